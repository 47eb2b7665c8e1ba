package util.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory helpers that wrap a bounded pool so acquire never returns null and release resets the
 * object first.
 */
public abstract class Pools {
    private static final PoolResetter noopPoolResetter = new PoolResetter() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Poolable {
        Q0.c_2 getPoolState();
    }

    public interface PoolFactory {
        Object create();
    }

    public interface PoolResetter {
        void reset(Object obj);
    }

    // Wraps a pool: creates instances when the pool is empty and resets them on release.
    private static final class FactoryPool implements x.d_2 {
        private final PoolFactory factory;
        private final x.d_2 pool;
        private final PoolResetter resetter;

        FactoryPool(x.d_2 pool, PoolFactory poolFactory, PoolResetter poolResetter) {
            this.pool = pool;
            this.factory = poolFactory;
            this.resetter = poolResetter;
        }

        @Override // x.d_2
        public boolean a(Object obj) {
            // Objects implementing Poolable get their pool state flag set to true on release and
            // back to false on acquire.
            if (obj instanceof Poolable) {
                ((Poolable) obj).getPoolState().b(true);
            }
            // Reset runs before the object is offered back, so an object the pool rejects is still
            // reset.
            this.resetter.reset(obj);
            return this.pool.a(obj);
        }

        @Override // x.d_2
        public Object b() {
            Object instance = this.pool.b();
            // An empty pool returns null here, so a new instance is created instead; the result is
            // never null unless the factory returns null.
            if (instance == null) {
                instance = this.factory.create();
                // Verbose logging is guarded so the class-name string is only built when the tag
                // is enabled.
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            if (instance instanceof Poolable) {
                ((Poolable) instance).getPoolState().b(false);
            }
            return instance;
        }
    }

    private static x.d_2 wrapPool(x.d_2 pool, PoolFactory poolFactory) {
        return newFactoryPool(pool, poolFactory, getNoopResetter());
    }

    private static x.d_2 newFactoryPool(x.d_2 pool, PoolFactory poolFactory, PoolResetter poolResetter) {
        return new FactoryPool(pool, poolFactory, poolResetter);
    }

    private static PoolResetter getNoopResetter() {
        return noopPoolResetter;
    }

    /**
     * Pooled objects are returned as they are, because the resetter does nothing.
     */
    public static x.d_2 createPool(int maxSize, PoolFactory poolFactory) {
        return wrapPool(new x.f_2(maxSize), poolFactory);
    }

    public static x.d_2 createDefaultPool() {
        return createListPool(20);
    }

    /**
     * Lists are cleared on release, so a reused list always starts empty.
     */
    public static x.d_2 createListPool(int maxSize) {
        return newFactoryPool(new x.f_2(maxSize), new PoolFactory() {
            @Override
            public List create() {
                return new ArrayList();
            }
        }, new PoolResetter() {
            @Override
            public void reset(Object obj) {
                clearList((List) obj);
            }

            public void clearList(List list) {
                list.clear();
            }
        });
    }
}
