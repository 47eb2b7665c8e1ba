/*
 * Base for OkHttp downloads that stream a response body into a file and report progress to a
 * DownloadListener. createClient builds the OkHttpClient lazily and reuses it until reset, cancel
 * or abort drop it. configChanged forces that drop when the host or credentials differ from the
 * previous request. startDownload points filePath at a cache temp file and enqueues the request
 * with this object as Callback, so onResponse or onFailure run later on an OkHttp thread. The
 * client and call fields double as the cancellation flag that onResponse checks while it copies
 * data.
 */
package app.download;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.cache.CachePaths;
import app.catalog.SafFileUtils;
import app.prefs.TextBuilder;

import app.auth2.BasicAuthenticator;
import auth.AbstractKeyedCache;
import auth.CachingAuthenticator;
import auth.SchemeAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class WebDownloader implements Callback {

    protected OkHttpClient client = null;
    /**
     * Holds the last built Request, not an OkHttp Call. Together with a non-null client, a
     * non-null value means the download is still wanted.
     */
    protected Request call = null;
    protected DownloadListener listener = null;
    protected String filePath = "";

    public String user = "";
    public String password = "";
    public boolean anonymous = false;

    /**
     * Key of the form host@user/password@anonymous from the last request. Empty means no request
     * has been made yet.
     */
    protected String lastConfigKey = "";

    private int authAttempt = -1;

    public WebDownloader() {
        setCredentials("", "", true);
    }

    public WebDownloader(String user, String password, boolean anonymous) {
        setCredentials(user, password, anonymous);
    }

    /**
     * Cancels queued and running calls and nulls client and call. An onResponse already copying
     * data then stops at its next chunk. The file at getFilePath is also deleted.
     */
    public void reset() {
        if (client != null) {
            try {
                client.dispatcher().cancelAll();
            } catch (Exception e) {
                // silent
            }
            client = null;
        }
        if (call != null) {
            call = null;
        }

        new File(getFilePath()).delete();
    }

    /**
     * Ends in the same state as reset; abort below behaves the same way.
     */
    public void cancel() {
        if (client != null) {
            try {
                client.dispatcher().cancelAll();
            } catch (Exception e) {
                //silent
            }
            client = null;
        }
        reset();
    }

    public void abort() {
        if (client != null) {
            try {
                client.dispatcher().cancelAll();
            } catch (Exception e) {
                // silent
            }
            client = null;
        }
        reset();
    }

    /**
     * Builds a client only when none exists, so credentials are fixed when it is built and only a
     * reset lets new ones take effect. The result says whether a client exists afterwards; an
     * exception while building triggers reset and yields false.
     */
    public boolean createClient() {
        boolean ret = true;

        try {
            if (client == null) {
                final ConcurrentHashMap authCache = new ConcurrentHashMap<>();
                final Credentials credentials = new Credentials(user, password);
                final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
                final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

                // Picks Basic or Digest by the scheme named in the server's challenge. The
                // CachingAuthenticator wrapping it shares authCache with the interceptor below.
                final SchemeAuthenticator compositeAuthenticator = new SchemeAuthenticator.SchemeAuthenticatorBuilder()
                        .withScheme("Basic", basicAuthenticator)
                        .withScheme("Digest", digestAuthenticator)
                        .build();

                final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.RESTRICTED_TLS));

                clientBuilder.hostnameVerifier((hostname, session) -> { return verifyHostname(hostname, session); })
                        .authenticator(new CachingAuthenticator(compositeAuthenticator, authCache))
                        .addInterceptor(new AbstractKeyedCache(authCache) {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                // Every request, including retries, passes through authenticate
                                // before it goes out.
                                return WebDownloader.this.authenticate(chain);
                            }
                        })
                        .retryOnConnectionFailure(true)
                        .readTimeout(25L, TimeUnit.SECONDS);

                client = clientBuilder.build();
            }
        } catch (Exception ex) {
            // silent
            reset();
        }

        ret = (client == null) ? false : true;

        return ret;
    }

    public boolean startDownload(Context context, String url, DownloadListener listener) {
        boolean ret = true;

        this.listener = listener;
        // Every startDownload uses the same cache file name, so each download overwrites the
        // previous one.
        filePath = CachePaths.getCachePathFor(context, "_$_temp_$_.tmp");

        if(configChanged(url) == true)
            reset();

        if (!createClient()) {
            ret = false;
            if (this.listener != null)
                this.listener.onError("error");
            return ret;
        }

        try {
            this.listener = listener;
            final Request request = new Request.Builder().url(url).build();
            call = request;
            client.newCall(request).enqueue(this);
        } catch (Exception ex) {
            // silent
            if (this.listener != null)
                this.listener.onError("error");
            ret = false;
        }

        return ret;
    }

    /**
     * Reads the temp file into content and returns false on any exception. onResponse deletes the
     * file once the listener returns, so this only finds data when called from onComplete.
     */
    public boolean exportTo(Context context, TextBuilder content) {
        boolean ret = false;

        try {
            ret = SafFileUtils.readTextInto(context, content, getFilePath());
        } catch (Exception ex) {
            // silent
        }

        return ret;
    }

    protected String extractHost(String endPoint) {
        String ret = "";

        if (endPoint != null && !endPoint.isEmpty()) {
            try {
                String tmp = endPoint;
                final int sep = tmp.indexOf("://");
                if (sep >= 0)
                    tmp = tmp.substring(sep + 3);

                final int slash = tmp.indexOf('/');
                ret = (slash >= 0) ? tmp.substring(0, slash) : tmp;
            } catch (Exception ex) {
                // silent
                ret = "";
            }
        }

        return ret;
    }

    public String getFilePath() {
        return filePath;
    }

    protected boolean configChanged(String url) {
        if (lastConfigKey == null)
            lastConfigKey = "";

        // The first call always returns true because lastConfigKey starts empty. Later calls
        // return true only when this key differs, and they store the new key.
        final String key = extractHost(url) + "@" + user + "/" + password + "@" + anonymous;

        if (lastConfigKey.isEmpty() || !key.equals(lastConfigKey)) {
            lastConfigKey = key;
            return true;
        }

        return false;
    }

    /**
     * HTTPS requests other than PROPFIND get a Basic Authorization header up front; every other
     * request goes out unchanged. On a 401 to PROPFIND, the first response is closed and the
     * request is retried once with the challenge copied into extra headers and Basic credentials
     * added. The second response is returned whatever its code.
     */
    public Response authenticate(Interceptor.Chain chain) throws IOException {
        authAttempt = -1;

        String headerValue = okhttp3.Credentials.basic(user, password);

        final Request request = chain.request();
        final String method = request.method();
        Request.Builder requestBuilder = request.newBuilder();

        if(!request.method().equals("PROPFIND") && request.isHttps()) {
            requestBuilder = requestBuilder.header("Authorization", headerValue);
        }
        final Request authenticatedRequest = requestBuilder.build();

        Response response = chain.proceed(authenticatedRequest);

        if(response.code() == 401 && method.equalsIgnoreCase("PROPFIND")) {
            final String challenge = response.header("WWW-Authenticate");
            response.close();

            requestBuilder = requestBuilder.header("WWW-Authenticate", challenge);
            requestBuilder = requestBuilder.header("Authorization", headerValue);
            requestBuilder = requestBuilder.header("Nonce", challenge);
            requestBuilder = requestBuilder.header("cnonce", challenge);
            final Request authenticatedRequest2 = requestBuilder.build();

            response = chain.proceed(authenticatedRequest2); // retry
        }

        return response;
    }

    /**
     * In anonymous mode user and password are blanked, so the config key and the Basic header use
     * empty strings. A new value affects only a client built after the next reset.
     */
    public void setCredentials(String user, String password, boolean anonymous) {
        this.anonymous = anonymous;
        if(!anonymous) {
            this.user = user;
            this.password = password;
        } else {
            this.user = "";
            this.password = "";
        }
    }

    private static boolean verifyHostname(String hostname, SSLSession session) {
        // Hostname checking is left to the platform's default HTTPS verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String error = "error";

        try {
            // The localized message can be null when the exception has none, and the listener
            // receives it as is.
            error = e.getLocalizedMessage();
        } catch (Exception ex) {
            // silent
        }

        try {
            if (listener != null)
                listener.onError(error);
        } catch (Exception ex) {
            // silent
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // If reset ran after the request was queued, the response is dropped without any
            // listener call.
            if (client == null || this.call == null) {
                return;
            }

            if (!response.isSuccessful()) {
                response.close();
                if (listener != null)
                    listener.onError("error");
                return;
            }

            final File file = new File(getFilePath());
            long totalBytesRead = 0;
            long fileSize = 0;

            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(file);
                 BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {

                // -1 means the server gave no length, and it is passed on as the total.
                try { fileSize = response.body().contentLength(); } catch(Exception ev) { fileSize = 0; }

                if(listener != null)
                    listener.onProgressStart(0, fileSize);

                // Read and write data to the file in chunks
                byte[] buffer = new byte[16384];
                int bytesRead;

                while ((bytesRead = input.read(buffer)) != -1) {
                    // Checked before each chunk is written. A cancel in mid-transfer returns
                    // without onProgressEnd, onComplete or onError, and the finally still deletes
                    // the partial file.
                    if (client == null || this.call == null)
                        return; // cancelled
                    totalBytesRead += bytesRead;
                    bufferedOutput.write(buffer, 0, bytesRead);
                    if(listener != null)
                        listener.onProgress(totalBytesRead, fileSize);
                }

                // Ensure all data is written to the file
                bufferedOutput.flush();

                // Checked again after the flush, so a cancel during the last chunk suppresses both
                // end callbacks.
                if (client != null && this.call != null) {
                    if(listener != null)
                        listener.onProgressEnd(totalBytesRead, fileSize);

                    if (client != null && this.call != null) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        return; // cancelled
                    }
                } else {
                    return; // cancelled
                }

            } catch (Exception e) {
                // silent
                if (listener != null)
                    listener.onError("error");
            } finally {
                // should delete the file
                try { file.delete(); } catch(Exception e) { }
            }
        } catch(Exception ex) {
            // silent
            if (this.listener != null)
                this.listener.onError("error");
        }
    }

}
