/*
 * Wraps an OkHttp Authenticator and, after each authenticate call, stores the delegate in a shared
 * map under a key when the returned request carries the credential header the keyer selects and
 * the delegate is an app.authcache.Authenticator. The keyer decides both which header is checked
 * and whether the key comes from the route's proxy or from the request. The delegate's request is
 * returned unchanged, null included.
 */
package auth;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * An authenticator that caches its delegate under a key once the delegate has produced an authorized request.
 */
public class CachingAuthenticator implements Authenticator
{
    private final Authenticator delegate;
    private final Map cache;
    private final CacheKeyer keyer;

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request request = delegate.authenticate(route, response);

        // if the request carries an authorization header, cache the delegate under its key
        if (request != null &&
            (keyer.usesProxyKey() ?
                (request.header("Proxy-Authorization") != null) :
                (request.header("Authorization") != null)) &&
            delegate instanceof app.authcache.Authenticator) {

            // With proxy keying the key is route.proxy().toString(); with route keying it is the
            // request URL as scheme:host:port, for example https:example.com:443.
            String key = keyer.usesProxyKey() ?
                            keyer.toKey(route.proxy()) :
                            keyer.toKey(request);
            cache.put(key, (app.authcache.Authenticator) delegate);
        }

        return request;
    }

    public CachingAuthenticator(Authenticator delegate, Map cache, boolean useProxyKey) {
        // true selects proxy keying and false selects route keying; the two-argument constructor
        // passes false.
        this(delegate, cache, useProxyKey ? new ProxyCacheKeyer() : new RouteCacheKeyer());
    }

    public CachingAuthenticator(Authenticator delegate, Map cache, CacheKeyer keyer) {
        this.delegate = delegate;
        this.cache = cache;
        this.keyer = keyer;
    }

    public CachingAuthenticator(Authenticator delegate, Map cache) {
        this(delegate, cache, false);
    }
}
