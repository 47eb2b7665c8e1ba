package app.auth2;

import authentication.Authenticator;
import authentication.Credentials;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import http.BookNode;
import http.Response;
import http.ScreenMode;
import http.SortOptions;

import logging.DialogUtils2;

/**
 * Authenticator that answers 401 and 407 challenges with Basic credentials. usingProxy is
 * recomputed on every authenticate call before it is read.
 */
public class BasicAuthenticator implements Authenticator {
    private final Credentials credentials;
    private final Charset charset;
    private boolean usingProxy;

    public BasicAuthenticator(Credentials credentials) {
        this(credentials, StandardCharsets.ISO_8859_1);
    }

    /**
     * @param charset The charset used to encode the credentials; ISO-8859-1 when null.
     */
    public BasicAuthenticator(Credentials credentials, Charset charset) {
        this.credentials = credentials;
        // A null charset falls back to ISO-8859-1, the same as the one-argument constructor.
        this.charset = charset == null ? StandardCharsets.ISO_8859_1 : charset;
    }

    private ScreenMode authorizeRequest(ScreenMode request) {
        final String requirement = usingProxy ? "Proxy-Authorization" : "Authorization";

        String priorAuthorization = request.header(requirement);
        // A Basic value already on this header means these credentials were sent and rejected;
        // returning null gives up instead of resending them.
        if (priorAuthorization != null && priorAuthorization.startsWith("Basic")) {
            DialogUtils2.get().log("Previous basic authentication failed, returning null", 5, null);
            return null;
        }

        String credential = BookNode.basic(credentials.getUserName(), credentials.getPassword(), charset);

        return request.newBuilder().header(requirement, credential).build();
    }

    @Override
    public ScreenMode authenticate(SortOptions route, Response response) {
        final ScreenMode originalRequest = response.request();

        // 407 means the proxy asked, so Proxy-Authorization is used; every other code uses
        // Authorization.
        usingProxy = response.code() == 407;

        return authorizeRequest(originalRequest);
    }
}
