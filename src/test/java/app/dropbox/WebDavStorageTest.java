package app.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import app.remote.RemoteProfile;
import app.remote.StorageType;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The WebDAV jobs against a WebDAV server that the test runs on loopback (okhttp's MockWebServer
 * answering PROPFIND, GET, PUT, MKCOL, MOVE and DELETE from a map of files, behind Basic auth).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavStorageTest {
    private final Map<String, byte[]> files = new TreeMap<>();
    private MockWebServer server;
    private AppCompatActivity activity;
    private WebDavStorage storage;
    private final FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener();

    private final Dispatcher dav = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (!Credentials.basic("reader", "secret").equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"dav\"");
            }
            String path = request.getPath().replaceAll("/+$", "");
            synchronized (files) {
                switch (request.getMethod()) {
                    case "PROPFIND":
                        return propfind(path, request.getHeader("Depth"));
                    case "GET":
                        return files.containsKey(path) ? new MockResponse().setBody(new okio.Buffer().write(files.get(path)))
                                : new MockResponse().setResponseCode(404);
                    case "PUT":
                        files.put(path, request.getBody().readByteArray());
                        return new MockResponse().setResponseCode(201);
                    case "MKCOL":
                        return new MockResponse().setResponseCode(405);
                    case "MOVE": {
                        String target = URI.create(request.getHeader("Destination")).getPath().replaceAll("/+$", "");
                        byte[] data = files.remove(path);
                        if (data == null) return new MockResponse().setResponseCode(404);
                        files.put(target, data);
                        return new MockResponse().setResponseCode(201);
                    }
                    case "DELETE":
                        return new MockResponse().setResponseCode(files.remove(path) != null ? 204 : 404);
                    default:
                        return new MockResponse().setResponseCode(405);
                }
            }
        }
    };

    private MockResponse propfind(String path, String depth) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
        boolean found = false;
        if (files.containsKey(path)) {
            response(xml, path, files.get(path));
            found = true;
        } else if (files.keySet().stream().anyMatch(k -> k.startsWith(path + "/"))) {
            response(xml, path + "/", null);
            found = true;
            if (!"0".equals(depth)) {
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    String rest = e.getKey().substring(path.length() + 1);
                    if (e.getKey().startsWith(path + "/") && !rest.contains("/")) {
                        response(xml, e.getKey(), e.getValue());
                    }
                }
            }
        }
        if (!found) return new MockResponse().setResponseCode(404);
        return new MockResponse().setResponseCode(207).setBody(xml.append("</d:multistatus>").toString());
    }

    private static void response(StringBuilder xml, String href, byte[] data) {
        xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>");
        if (data == null) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontentlength>").append(data.length).append("</d:getcontentlength>")
                    .append("<d:getlastmodified>Mon, 01 Jan 2024 10:00:00 GMT</d:getlastmodified>");
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    @Before
    public void startServer() throws Exception {
        files.put("/dav/books/a.txt", "first book".getBytes(StandardCharsets.UTF_8));
        server = new MockWebServer();
        server.setDispatcher(dav);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(StorageType.WEBDAV);
        profile.setDirectory("dav");
        profile.setName(profile.getIdentifier());
        profile.setHost("http://127.0.0.1:" + server.getPort() + "/dav");
        profile.setAccount("reader");
        profile.setToken("secret");
        storage = new WebDavStorage(new FileTaskManager());
        storage.applySource(profile);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void listsDownloadsUploadsRenamesAndDeletes() throws Exception {
        String folder = storage.getRootPath() + "/dav/books";
        List list = storage.listFolder(activity, null, listener, folder, "");
        assertNotNull(list);
        assertEquals(1, list.size());
        BookEntry entry = BookEntry.parse((String) list.get(0));
        assertEquals(folder + "/a.txt", entry.getFirstSegment());
        assertEquals(10, entry.getUncompressedSize());

        File local = new File(activity.getCacheDir(), "a.txt");
        assertTrue(storage.downloadRemote(true, activity, null, listener, folder + "/a.txt", folder + "/a.txt",
                10L, local.getAbsolutePath(), false, true));
        assertEquals("first book", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        File upload = new File(activity.getCacheDir(), "b.txt");
        Files.write(upload.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        assertTrue(storage.downloadWithSize(activity, null, listener, folder, upload.getAbsolutePath(), 6L));
        assertEquals("second", new String(files.get("/dav/books/b.txt"), StandardCharsets.UTF_8));

        assertTrue(storage.createEntry(activity, null, listener, folder + "/b.txt", folder + "/b.txt", folder + "/c.txt"));
        assertTrue(files.containsKey("/dav/books/c.txt"));

        assertTrue(storage.downloadMultiple(activity, null, listener, folder + "/c.txt"));
        assertFalse(files.containsKey("/dav/books/c.txt"));
    }
}
