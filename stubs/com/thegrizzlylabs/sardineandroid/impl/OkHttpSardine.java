// Replacement for sardine-android's OkHttpSardine (com.thegrizzlylabs:sardine-android, served only
// from JitPack, not Maven Central): a WebDAV client over okhttp with the calls the app makes
// (PROPFIND listing and existence, GET, PUT, DELETE, MKCOL, MOVE). HTTP errors throw IOException.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpSardine {
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
            + "<D:getlastmodified/><D:displayname/></D:prop></D:propfind>";

    private OkHttpClient client;

    public OkHttpSardine() {
        this(new OkHttpClient());
    }

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    /** Answers a Basic challenge with these credentials. */
    public void setCredentials(String username, String password) {
        final String credential = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
        client = client.newBuilder().authenticator((route, response) -> {
            if (credential.equals(response.request().header("Authorization"))) {
                return null;
            }
            return response.request().newBuilder().header("Authorization", credential).build();
        }).build();
    }

    /** The folder itself first, then its children (PROPFIND, depth 1). */
    public List<DavResource> list(String url) throws IOException {
        return propfind(url, "1");
    }

    public boolean exists(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("Depth", "0")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.parse("text/xml; charset=utf-8"))).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404) {
                return false;
            }
            check(response);
            return true;
        }
    }

    /** The content of a file; the caller closes the stream. */
    public InputStream get(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            check(response);
        } catch (IOException e) {
            response.close();
            throw e;
        }
        return response.body().byteStream();
    }

    public void put(String url, File localFile, String contentType) throws IOException {
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        execute(new Request.Builder().url(url).put(RequestBody.create(localFile, type)).build());
    }

    public void delete(String url) throws IOException {
        execute(new Request.Builder().url(url).delete().build());
    }

    public void createDirectory(String url) throws IOException {
        execute(new Request.Builder().url(url).method("MKCOL", null).build());
    }

    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException {
        execute(new Request.Builder().url(sourceUrl).method("MOVE", null)
                .header("Destination", destinationUrl).header("Overwrite", overwrite ? "T" : "F").build());
    }

    private void execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            check(response);
        }
    }

    private static void check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected response (" + response.code() + " " + response.message() + ")");
        }
    }

    private List<DavResource> propfind(String url, String depth) throws IOException {
        Request request = new Request.Builder().url(url).header("Depth", depth)
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.parse("text/xml; charset=utf-8"))).build();
        try (Response response = client.newCall(request).execute()) {
            check(response);
            ResponseBody body = response.body();
            return body == null ? new ArrayList<>() : parseMultistatus(body.byteStream());
        }
    }

    private static List<DavResource> parseMultistatus(InputStream in) throws IOException {
        List<DavResource> resources = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element item = (Element) responses.item(i);
                String href = text(item, "href");
                if (href == null) {
                    continue;
                }
                boolean directory = item.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                String length = text(item, "getcontentlength");
                Long contentLength = -1L;
                try {
                    if (length != null) contentLength = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                }
                resources.add(new DavResource(nameOf(href), directory, contentLength, parseDate(text(item, "getlastmodified"))));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid WebDAV response", e);
        }
        return resources;
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("DAV:", localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        Node node = nodes.item(0);
        return node.getTextContent();
    }

    private static String nameOf(String href) {
        String path = href;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return new Date(0L);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return new Date(0L);
        }
    }
}
