package app.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.viewer.FileOps;

import com.alvario.easyview.MyApp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The FTP jobs against an FTP server (Apache FtpServer) that the test runs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpStorageTest {
    private FtpServer server;
    private File home;
    private int port;
    private AppCompatActivity activity;
    private FtpStorage storage;
    private final FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener();

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("ftp-home").toFile();
        File books = new File(home, "pub/books");
        assertTrue(books.mkdirs());
        Files.write(new File(books, "a.txt").toPath(), "first book".getBytes(StandardCharsets.UTF_8));
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        factory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        storage = new FtpStorage(new FileTaskManager());
        storage.applySource(profile());
    }

    @After
    public void stopServer() {
        if (storage != null) storage.disconnect(activity);
        if (server != null) server.stop();
    }

    /** A profile that opens at the server folder "pub"; its name is the volume of its paths. */
    private RemoteProfile profile() {
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(StorageType.FTP);
        profile.setDirectory("nas");
        profile.setName(profile.getIdentifier());
        profile.setHost("127.0.0.1:" + port + "/pub");
        profile.setAccount("reader");
        profile.setToken("secret");
        return profile;
    }

    private String volume() {
        return storage.getRootPath();
    }

    @Test
    public void listsTheFolderBelowTheProfilePath() {
        List list = storage.listFolder(activity, null, listener, volume() + "/pub/books", "");
        assertNotNull(list);
        assertEquals(1, list.size());
        BookEntry entry = BookEntry.parse((String) list.get(0));
        assertEquals(volume() + "/pub/books/a.txt", entry.getFirstSegment());
        assertEquals(10, entry.getUncompressedSize());
        assertFalse(entry.isFolder());
    }

    @Test
    public void downloadsUploadsRenamesAndDeletes() throws Exception {
        File local = new File(activity.getCacheDir(), "a.txt");
        assertTrue(storage.downloadRemote(true, activity, null, listener, volume() + "/pub/books/a.txt",
                volume() + "/pub/books/a.txt", -1L, local.getAbsolutePath(), false, true));
        assertEquals("first book", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        File upload = new File(activity.getCacheDir(), "b.txt");
        Files.write(upload.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        assertTrue(storage.downloadWithSize(activity, null, listener, volume() + "/pub/books", upload.getAbsolutePath(), 6L));
        assertEquals("second", new String(Files.readAllBytes(new File(home, "pub/books/b.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(storage.createEntry(activity, null, listener, volume() + "/pub/books/b.txt",
                volume() + "/pub/books/b.txt", volume() + "/pub/books/c.txt"));
        assertTrue(new File(home, "pub/books/c.txt").exists());
        assertFalse(new File(home, "pub/books/b.txt").exists());

        assertTrue(storage.downloadMultiple(activity, null, listener, volume() + "/pub/books/c.txt"));
        assertFalse(new File(home, "pub/books/c.txt").exists());
    }

    /** The task manager finds the FTP profile of a path, connects and hands the listing back. */
    @Test
    public void taskManagerListsAFolderOfAProfile() throws Exception {
        // the device is on a Wi-Fi network with internet access
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        RemoteProfile profile = profile();
        MyApp.instance.addOrUpdateEntry(activity, profile, false);
        final List<String> listed = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        FileTaskManager.TaskListener callback = new FileTaskManager.TaskListener() {
            @Override
            public boolean useCallbacks() {
                return true;
            }

            @Override
            public boolean onListLoaded(AppCompatActivity ctx, String path, List items) {
                listed.addAll(items);
                done.countDown();
                return true;
            }
        };
        FileOps.getCacheManager().openFolder(activity, new android.os.Handler(Looper.getMainLooper()), callback,
                profile.getName() + "/pub/books", true);
        long end = System.currentTimeMillis() + 15000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, listed.size());
        assertEquals("a.txt", new File(BookEntry.parse(listed.get(0)).getFirstSegment()).getName());
    }
}
