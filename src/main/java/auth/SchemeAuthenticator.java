package auth;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import p7.C_2;
import p7.E_2;
import p7.G_2;
import p7.b_2;
import p7.h_2;

/**
 * An authenticator that delegates to the authenticator registered for a challenge's scheme.
 */
public class SchemeAuthenticator implements app.authcache.Authenticator
{
    private final Map delegates;

    private final Map schemeAuthenticators;

    /**
     * Challenges are tried in order and the first one with a registered scheme wins; returns null
     * if none match.
     */
    public C_2 a(G_2 route, E_2 response) {
        List challenges = response.h();
        if (!challenges.isEmpty()) {
            for (Iterator i$ = challenges.iterator(); i$.hasNext(); ) {
                h_2 challenge = (h_2) i$.next();
                b_2 schemeHandler = null;
                String scheme = challenge.c();
                if (scheme != null) {
                    // Lowercased with the default locale, as withScheme stores keys, so scheme
                    // matching ignores case.
                    schemeHandler = (b_2) delegates.get(scheme.toLowerCase(Locale.getDefault()));
                }
                if (schemeHandler != null) {
                    return schemeHandler.a(route, response);
                }
            }
        }
        return null;
    }

    /**
     * Keeps only the delegates that are also app.authcache.Authenticator, in registration order.
     */
    private SchemeAuthenticator(Map delegates) {
        this.delegates = delegates;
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
            // The builder's map is used as is, so later withScheme calls also change this
            // instance's lookups.
            return new SchemeAuthenticator(schemes);
        }

        public SchemeAuthenticatorBuilder withScheme(String scheme, b_2 delegate) {
            // A repeated scheme replaces the earlier delegate; a null scheme throws
            // NullPointerException.
            schemes.put(scheme.toLowerCase(Locale.getDefault()), delegate);
            return this;
        }
    }

}
