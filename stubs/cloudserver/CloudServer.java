/*
 * Replacement servers for the cloud storages (Dropbox, Google Drive, OneDrive), whose services
 * cannot be had here. This is their base: an HTTP server (the JDK's com.sun.net.httpserver) on
 * this machine's loopback that serves a local folder. Each subclass answers only the calls the app
 * makes through that cloud's served SDK, doing the work on the folder. start() also sets the
 * setting "<sdk>.server" that points the SDK at the server (see RemoteFileCache.serverUrl); stop()
 * clears it, so the SDK's own host comes back.
 */
package cloudserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class CloudServer implements HttpHandler {
    protected final Gson gson = new Gson();
    protected final File root;
    private final String sdk;
    private HttpServer server;

    protected CloudServer(String sdk, File root) {
        this.sdk = sdk;
        this.root = root;
    }

    /** Starts the three servers on folder, each on a free port, and points each SDK at its own. */
    public static CloudServer[] startAll(File folder) throws IOException {
        return new CloudServer[]{new DropboxServer(folder).start(), new DriveServer(folder).start(), new GraphServer(folder).start()};
    }

    public CloudServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty(sdk + ".server", url());
        return this;
    }

    public void stop() {
        System.clearProperty(sdk + ".server");
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            serve(exchange, exchange.getRequestURI().getPath(), (gzip ? new GZIPInputStream(in) : in).readAllBytes());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Answers one call: path is the decoded request path, body the request's body. */
    protected abstract void serve(HttpExchange exchange, String path, byte[] body) throws IOException;

    protected void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    protected void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The file at a path relative to the served folder ("" is the folder itself). */
    protected File file(String rel) {
        return rel.isEmpty() ? root : new File(root, rel);
    }

    /** The path of f relative to the served folder, with "/" between names. */
    protected String rel(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** An item id: the relative path, URL-safe; the folder itself is "root". */
    protected static String id(String rel) {
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    protected static String pathOf(String id) {
        return id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /** The entries of a folder, by name. */
    protected static File[] children(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    protected static String time(File f) {
        return Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    protected static String mimeType(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    protected static boolean delete(File f) {
        for (File child : children(f)) delete(child);
        return f.delete();
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
