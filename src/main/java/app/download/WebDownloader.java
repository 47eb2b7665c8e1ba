package app.download;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.cache.CachePaths;
import app.catalog.SafFileUtils;
import app.prefs.TextBuilder;

import p7.A_2;
import p7.C_2;
import p7.E_2;
import p7.l_2;
import p7.q_2;
import p7.x_2;

public abstract class WebDownloader implements p7.f_2 {

    protected A_2 client = null;
    protected C_2 call = null;
    protected DownloadListener listener = null;
    protected String filePath = "";

    public String user = "";
    public String password = "";
    public boolean anonymous = false;

    protected String lastConfigKey = "";

    private int authAttempt = -1;

    public WebDownloader() {
        setCredentials("", "", true);
    }

    public WebDownloader(String user, String password, boolean anonymous) {
        setCredentials(user, password, anonymous);
    }

    public void reset() {
        if (client != null) {
            try {
                client.p().a();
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

    public void cancel() {
        if (client != null) {
            try {
                client.p().a();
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
                client.p().a();
            } catch (Exception e) {
                // silent
            }
            client = null;
        }
        reset();
    }

    public boolean createClient() {
        boolean ret = true;

        try {
            if (client == null) {
                final ConcurrentHashMap authCache = new ConcurrentHashMap<>();
                final T0.b_2 credentials = new T0.b_2(user, password);
                final S0.a_2 basicAuthenticator = new S0.a_2(credentials);
                final T0.c_2 digestAuthenticator = new T0.c_2(credentials);

                final R0.f_2 compositeAuthenticator = new R0.f_2.b_2()
                        .b("Basic", basicAuthenticator)
                        .b("Digest", digestAuthenticator)
                        .a();

                final A_2.a_2 clientBuilder = new A_2.a_2()
                        .h(z3.c_2.p(l_2.k, l_2.i, l_2.j, l_2.h));

                clientBuilder.O((hostname, session) -> { return verifyHostname(hostname, session); })
                        .b(new R0.c_2(compositeAuthenticator, authCache))
                        .a(new R0.a_2(authCache) {
                            @Override
                            public E_2 intercept(x_2.a_2 chain) throws IOException {
                                return WebDownloader.this.authenticate(chain);
                            }
                        })
                        .S(true)
                        .P(25L, TimeUnit.SECONDS);

                client = clientBuilder.c();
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
            final C_2 request = new C_2.a_2().m(url).b();
            call = request;
            client.a(request).e(this);
        } catch (Exception ex) {
            // silent
            if (this.listener != null)
                this.listener.onError("error");
            ret = false;
        }

        return ret;
    }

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

        final String key = extractHost(url) + "@" + user + "/" + password + "@" + anonymous;

        if (lastConfigKey.isEmpty() || !key.equals(lastConfigKey)) {
            lastConfigKey = key;
            return true;
        }

        return false;
    }

    public E_2 authenticate(x_2.a_2 chain) throws IOException {
        authAttempt = -1;

        String headerValue = q_2.a(user, password);

        final C_2 request = chain.b();
        final String method = request.g();
        C_2.a_2 requestBuilder = request.h();

        if(!request.g().equals("PROPFIND")) {
            requestBuilder = requestBuilder.g("Authorization", headerValue);
        }
        requestBuilder = requestBuilder.g("Authorization", headerValue);
        final C_2 authenticatedRequest = requestBuilder.b();

        E_2 response = chain.a(authenticatedRequest);

        if(response.n() == 401 && method.equalsIgnoreCase("PROPFIND")) {
            final String challenge = response.y("WWW-Authenticate");
            response.close();

            requestBuilder = requestBuilder.g("WWW-Authenticate", challenge);
            requestBuilder = requestBuilder.g("Authorization", headerValue);
            requestBuilder = requestBuilder.g("Nonce", challenge);
            requestBuilder = requestBuilder.g("cnonce", challenge);
            final C_2 authenticatedRequest2 = requestBuilder.b();

            response = chain.a(authenticatedRequest2); // retry
        }

        return response;
    }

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
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    @Override
    public void onFailure(p7.e_2 call, IOException e) {
        String error = "error";

        try {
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
    public void onResponse(p7.e_2 call, E_2 response) {
        try {
            if (client == null || this.call == null) {
                return;
            }

            final File file = new File(getFilePath());
            long totalBytesRead = 0;
            long fileSize = 0;

            try (InputStream input = response.a().a();
                 FileOutputStream output = new FileOutputStream(file);
                 BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {

                try { fileSize = response.a().e(); } catch(Exception ev) { fileSize = 0; }

                if(listener != null)
                    listener.onStarted(0, fileSize);

                // Read and write data to the file in chunks
                byte[] buffer = new byte[16384];
                int bytesRead;

                while ((bytesRead = input.read(buffer)) != -1) {
                    if (client == null || this.call == null)
                        return; // cancelled
                    totalBytesRead += bytesRead;
                    bufferedOutput.write(buffer, 0, bytesRead);
                    if(listener != null)
                        listener.onProgress(totalBytesRead, fileSize);
                }

                // Ensure all data is written to the file
                bufferedOutput.flush();

                if (client != null && this.call != null) {
                    if(listener != null)
                        listener.onDownloaded(totalBytesRead, fileSize);

                    if (client != null && this.call != null) {
                        if (listener != null)
                            listener.onFinished();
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
