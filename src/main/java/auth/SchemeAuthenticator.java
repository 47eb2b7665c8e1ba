/*
 * Picks an authenticator by challenge scheme. authenticate walks the response's challenges in
 * order and hands the first challenge whose lowercased scheme has a registered delegate to that
 * delegate, returning its result. The builder lowercases scheme names at registration, so lookups
 * match whatever case the server sends, and a later withScheme call for the same scheme replaces
 * the earlier entry. null is returned when there are no challenges or none of them match.
 */
package auth;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * An authenticator that delegates to the authenticator registered for a challenge's scheme.
 */
public class SchemeAuthenticator implements app.authcache.Authenticator
{
    private final Map delegates;

    private final Map schemeAuthenticators;

    public Request authenticate(Route route, Response response) throws IOException {
        List challenges = response.challenges();
        if (!challenges.isEmpty()) {
            for (Iterator i$ = challenges.iterator(); i$.hasNext(); ) {
                Challenge challenge = (Challenge) i$.next();
                Authenticator schemeHandler = null;
                String scheme = challenge.scheme();
                if (scheme != null) {
                    // Uses the same default-locale lowercasing as withScheme, so the stored and
                    // looked-up keys agree.
                    schemeHandler = (Authenticator) delegates.get(scheme.toLowerCase(Locale.getDefault()));
                }
                if (schemeHandler != null) {
                    return schemeHandler.authenticate(route, response);
                }
            }
        }
        return null;
    }

    private SchemeAuthenticator(Map delegates) {
        this.delegates = delegates;
        // Keeps, in insertion order, only the delegates that are app.authcache.Authenticator; the
        // delegates map itself is the builder's own map, so later withScheme calls change
        // delegates but not this subset.
        schemeAuthenticators = new LinkedHashMap();
        for (Iterator i$ = delegates.entrySet().iterator(); i$.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i$.next();
            if (entry.getValue() instanceof app.authcache.Authenticator) {
                schemeAuthenticators.put(entry.getKey(), (app.authcache.Authenticator) entry.getValue());
            }
        }
    }

    public static final class SchemeAuthenticatorBuilder
    {
        Map schemes = new LinkedHashMap();
        public SchemeAuthenticator build() {
            return new SchemeAuthenticator(schemes);
        }

        public SchemeAuthenticatorBuilder withScheme(String scheme, Authenticator delegate) {
            // A null scheme throws NullPointerException here.
            schemes.put(scheme.toLowerCase(Locale.getDefault()), delegate);
            return this;
        }
    }

}
