package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HTTP download (as fonts and catalog books are fetched) from a loopback server that asks for Digest auth. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String REALM = "books";
    private static final String NONCE = "5f1c0a";
    private MockWebServer server;

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** True when the Authorization header answers the challenge for reader/secret (RFC 2617). */
    private static boolean digestOk(String header, String method) throws Exception {
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
        while (m.find()) {
            fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String ha1 = md5("reader:" + REALM + ":secret");
        String ha2 = md5(method + ":" + fields.get("uri"));
        String expected = md5(ha1 + ":" + NONCE + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2);
        return NONCE.equals(fields.get("nonce")) && expected.equals(fields.get("response"));
    }

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (!digestOk(request.getHeader("Authorization"), request.getMethod())) {
                        return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate",
                                "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + NONCE + "\", algorithm=MD5");
                    }
                    return new MockResponse().setBody("font data");
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsBehindDigestAuth() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fonts/book.ttf");
        final CountDownLatch done = new CountDownLatch(1);
        final String[] outcome = {""};
        FileDownloader downloader = new FileDownloader("reader", "secret", false);
        assertTrue(downloader.download(server.url("/fonts/book.ttf").toString(), target.getAbsolutePath(), new DownloadListener() {
            @Override
            public void onComplete() {
                outcome[0] = "done";
                done.countDown();
            }

            @Override
            public void onError(String message) {
                outcome[0] = "error " + message;
                done.countDown();
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("done", outcome[0]);
        assertEquals("font data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
