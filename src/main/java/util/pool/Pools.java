/*
 * Object pools built on androidx SynchronizedPool. A wrapper creates an instance from a factory
 * when the pool is empty, and on release it runs a resetter before handing the object back.
 * Objects implementing Poolable have their StateVerifier flagged as recycled on release and
 * cleared on acquire. createListPool gives pooled ArrayLists that are emptied on release, while
 * createPool uses a resetter that does nothing.
 */
package util.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

import com.bumptech.glide.util.pool.StateVerifier;

import java.util.ArrayList;
import java.util.List;

public abstract class Pools {
    /**
     * Shared resetter that leaves released objects untouched.
     */
    private static final PoolResetter noopPoolResetter = new PoolResetter() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Poolable {
        StateVerifier getPoolState();
    }

    public interface PoolFactory {
        Object create();
    }

    public interface PoolResetter {
        void reset(Object obj);
    }

    // Wraps a pool: creates instances when the pool is empty and resets them on release.
    private static final class FactoryPool implements Pool {
        private final PoolFactory factory;
        private final Pool pool;
        private final PoolResetter resetter;

        FactoryPool(Pool pool, PoolFactory poolFactory, PoolResetter poolResetter) {
            this.pool = pool;
            this.factory = poolFactory;
            this.resetter = poolResetter;
        }

        @Override // Pool
        public boolean release(Object obj) {
            if (obj instanceof Poolable) {
                ((Poolable) obj).getPoolState().setRecycled(true);
            }
            // The reset runs before the inner pool decides whether to keep the object, so it runs
            // even when the pool is full and release returns false.
            this.resetter.reset(obj);
            return this.pool.release(obj);
        }

        @Override // Pool
        public Object acquire() {
            Object instance = this.pool.acquire();
            if (instance == null) {
                instance = this.factory.create();
                // Level 2 is Log.VERBOSE, so the message appears only when verbose logging is on
                // for this tag.
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            // Cleared on every acquire, fresh or reused, so a newly created object also starts as
            // not recycled.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getPoolState().setRecycled(false);
            }
            return instance;
        }
    }

    private static Pool wrapPool(Pool pool, PoolFactory poolFactory) {
        return newFactoryPool(pool, poolFactory, getNoopResetter());
    }

    private static Pool newFactoryPool(Pool pool, PoolFactory poolFactory, PoolResetter poolResetter) {
        return new FactoryPool(pool, poolFactory, poolResetter);
    }

    private static PoolResetter getNoopResetter() {
        return noopPoolResetter;
    }

    /**
     * Keeps up to maxSize idle objects; extra released objects are dropped.
     */
    public static Pool createPool(int maxSize, PoolFactory poolFactory) {
        return wrapPool(new SynchronizedPool(maxSize), poolFactory);
    }

    /**
     * The default list pool holds up to 20 idle lists.
     */
    public static Pool createDefaultPool() {
        return createListPool(20);
    }

    public static Pool createListPool(int maxSize) {
        return newFactoryPool(new SynchronizedPool(maxSize), new PoolFactory() {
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
