package app.authcache;

/**
 * Marks an authenticator whose delegate CachingAuthenticator may keep under its key once it has
 * produced an authorized request.
 */
public interface Authenticator extends okhttp3.Authenticator {
}
