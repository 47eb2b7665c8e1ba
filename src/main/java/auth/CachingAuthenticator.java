package auth;

import java.util.Map;

import p7.C_2;
import p7.E_2;
import p7.G_2;
import p7.b_2;

/**
 * An authenticator that caches its delegate under a key once the delegate has produced an authorized request.
 */
public class CachingAuthenticator implements b_2
{
    private final b_2 delegate;
    private final Map cache;
    private final CacheKeyer keyer;

    @Override
    public C_2 a(G_2 route, E_2 response) {
        // A null request means the delegate produced no credentials, so nothing is cached.
        C_2 request = delegate.a(route, response);

        // if the request carries an authorization header, cache the delegate under its key
        if (request != null &&
            (keyer.usesProxyKey() ?
                (request.d("Proxy-Authorization") != null) :
                (request.d("Authorization") != null)) &&
            delegate instanceof app.authcache.Authenticator) {

            // The proxy keyer needs the route's proxy and the route keyer needs the request;
            // swapping them fails the keyer's cast.
            String key = keyer.usesProxyKey() ?
                            keyer.toKey(route.b()) :
                            keyer.toKey(request);
            // The key is null when the proxy or address is missing; the map decides whether that
            // is accepted.
            cache.put(key, (app.authcache.Authenticator) delegate);
        }

        return request;
    }

    public CachingAuthenticator(b_2 delegate, Map cache, boolean useProxyKey) {
        this(delegate, cache, useProxyKey ? new ProxyCacheKeyer() : new RouteCacheKeyer());
    }

    public CachingAuthenticator(b_2 delegate, Map cache, CacheKeyer keyer) {
        this.delegate = delegate;
        this.cache = cache;
        this.keyer = keyer;
    }

    public CachingAuthenticator(b_2 delegate, Map cache) {
        this(delegate, cache, false);
    }
}
