package app.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import app.remote.RemoteProfile;
import app.remote.StorageType;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The SFTP jobs against an SFTP server (Apache MINA SSHD) that the test runs on loopback. The server
 * takes the JDK's providers (its own registrars are off, see pom.xml): Conscrypt stays out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SftpStorageTest {
    private SshServer server;
    private File home;
    private AppCompatActivity activity;
    private SftpStorage storage;
    private final FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener();

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("sftp-home").toFile();
        File books = new File(home, "pub/books");
        assertTrue(books.mkdirs());
        Files.write(new File(books, "a.txt").toPath(), "first book".getBytes(StandardCharsets.UTF_8));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home.getParentFile(), home.getName() + ".key").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        storage = new SftpStorage(new FileTaskManager());
        storage.applySource(profile());
    }

    @After
    public void stopServer() throws Exception {
        if (storage != null) storage.disconnect(activity);
        if (server != null) server.stop(true);
    }

    /** A profile that opens at the server folder "pub"; its name is the volume of its paths. */
    private RemoteProfile profile() {
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(StorageType.SFTP);
        profile.setDirectory("box");
        profile.setName(profile.getIdentifier());
        profile.setHost("127.0.0.1:" + server.getPort() + "/pub");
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
}
