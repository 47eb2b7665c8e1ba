package auth;

/**
 * Stores information on how a caching authenticator creates keys.
 */
public interface CacheKeyer
{
    /**
     * When true, toKey receives a Proxy; otherwise it receives the request itself.
     */
    boolean usesProxyKey();
    String toKey(Object route);
}
