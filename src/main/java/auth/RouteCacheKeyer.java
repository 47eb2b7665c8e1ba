package auth;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * A CacheKeyer that keys by the address of a request.
 */
public final class RouteCacheKeyer implements CacheKeyer {
    public boolean usesProxyKey() {
        return false;
    }

    /**
     * Expects a Request; any other type fails the cast.
     */
    public String toKey(Object route) {
        return routeKey((Request) route);
    }

    public String routeKey(Request route) {
        HttpUrl address = route.url();
        if (address == null) {
            return null;
        }
        // The three address fields joined by colons; a null address yields a null key.
        return address.scheme() +
               ":" +
               address.host() +
               ":" +
               address.port();
    }
}
