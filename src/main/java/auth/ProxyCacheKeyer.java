package auth;

import java.net.Proxy;

/**
 * A CacheKeyer that keys by the Proxy of the session.
 */
public final class ProxyCacheKeyer implements CacheKeyer {
    public boolean usesProxyKey() {
        return true;
    }

    /**
     * Throws ClassCastException for anything but a Proxy; a null proxy yields a null key.
     */
    public String toKey(Object key) {
        return proxyKey((Proxy) key);
    }

    public String proxyKey(java.net.Proxy proxy) {
        if (proxy == null) {
            return null;
        }

        return proxy.toString();
    }
}
