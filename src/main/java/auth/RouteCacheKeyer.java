package auth;

import p7.C_2;
import p7.w_2;

/**
 * A CacheKeyer that keys by the address of a request.
 */
public final class RouteCacheKeyer implements CacheKeyer {
    public boolean usesProxyKey() {
        return false;
    }

    /**
     * Expects a C_2 request; any other type fails the cast.
     */
    public String toKey(Object route) {
        return routeKey((C_2) route);
    }

    public String routeKey(C_2 route) {
        w_2 address = route.j();
        if (address == null) {
            return null;
        }
        // The three address fields joined by colons; a null address yields a null key.
        return address.q() +
               ":" +
               address.h() +
               ":" +
               address.m();
    }
}
