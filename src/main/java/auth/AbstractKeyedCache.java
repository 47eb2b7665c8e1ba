package auth;

import java.util.Map;

import p7.x_2;

/**
 * Holds a cache and the keyer that builds its keys.
 */
public abstract class AbstractKeyedCache implements x_2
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
