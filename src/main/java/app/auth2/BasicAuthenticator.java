/*
 * Supplies HTTP Basic credentials when OkHttp reports a challenge. authenticate records whether
 * the challenge came from a proxy (status 407), and authorizeRequest then rebuilds the failed
 * request with the matching header. If the failed request already carried a Basic header, it
 * returns null, which tells OkHttp to give up instead of resending the same rejected credentials.
 */
package app.auth2;

import com.burgstaller.okhttp.digest.Credentials;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.platform.Platform;

public class BasicAuthenticator implements Authenticator {
    private final Credentials credentials;
    private final Charset charset;
    /**
     * Set by each authenticate call and read straight after by authorizeRequest to choose between
     * Proxy-Authorization and Authorization.
     */
    private boolean usingProxy;

    public BasicAuthenticator(Credentials credentials) {
        this(credentials, StandardCharsets.ISO_8859_1);
    }

    /**
     * @param charset The charset used to encode the credentials; ISO-8859-1 when null.
     */
    public BasicAuthenticator(Credentials credentials, Charset charset) {
        this.credentials = credentials;
        this.charset = charset == null ? StandardCharsets.ISO_8859_1 : charset;
    }

    private Request authorizeRequest(Request request) {
        final String requirement = usingProxy ? "Proxy-Authorization" : "Authorization";

        String priorAuthorization = request.header(requirement);
        if (priorAuthorization != null && priorAuthorization.startsWith("Basic")) {
            Platform.get().log("Previous basic authentication failed, returning null", 5, null);
            return null;
        }

        // Builds the "Basic " header value from the user name and password, encoded with the
        // chosen charset. header() then replaces any existing value instead of adding a second
        // one.
        String credential = okhttp3.Credentials.basic(credentials.getUserName(), credentials.getPassword(), charset);

        return request.newBuilder().header(requirement, credential).build();
    }

    @Override
    public Request authenticate(Route route, Response response) {
        final Request originalRequest = response.request();

        usingProxy = response.code() == 407;

        return authorizeRequest(originalRequest);
    }
}
