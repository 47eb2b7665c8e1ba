package auth;

import java.util.Map;

import okhttp3.Interceptor;

/**
 * Holds a cache and the keyer that builds its keys.
 */
public abstract class AbstractKeyedCache implements Interceptor
{
    private final Map cache;
    private final CacheKeyer keyer;

    public AbstractKeyedCache(Map cache, CacheKeyer keyer)
    {
        this.cache = cache;
        this.keyer = keyer;
    }

    /**
     * Without an explicit keyer, keys come from the request's address, not from the proxy.
     */
    public AbstractKeyedCache(Map cache)
    {
        this(cache, new RouteCacheKeyer());
    }
}
