package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.BookEntry;
import app.filelist.FileListPage;
import app.filelist.TabPagerAdapter;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.MenuCommand;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The remote storage jobs from the launcher: a server is added by the menu's form, then browsed and
 * used in the file tab, against servers the tests run on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    private FtpServer ftp;
    private File home;
    private int port;

    private Process smbd;

    @After
    public void stop() {
        if (ftp != null) ftp.stop();
        if (smbd != null) {
            smbd.destroy();
            // the share list's RPC helper that smbd started on its own
            try {
                long helper = Long.parseLong(new String(Files.readAllBytes(new File(home, "samba-dcerpcd.pid").toPath())).trim());
                ProcessHandle.of(helper).ifPresent(ProcessHandle::destroy);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Samba's smbd (installed by .ci/run) on a free port, serving the share "books" from a temp
     * folder to the user root with the password "secret"; its state stays in the temp folder.
     */
    private void startSmbd() throws Exception {
        home = serverFolder("smb-home");
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File conf = new File(home, "smb.conf");
        String dir = home.getAbsolutePath();
        Files.write(conf.toPath(), ("[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "disable netbios = yes\nserver role = standalone server\nload printers = no\nprintcap name = /dev/null\n"
                + "pid directory = " + dir + "\nlock directory = " + dir + "\nstate directory = " + dir + "\n"
                + "cache directory = " + dir + "\nprivate dir = " + dir + "\nncalrpc dir = " + dir + "/rpc\n"
                + "log file = " + dir + "/log\npassdb backend = tdbsam:" + dir + "/passdb.tdb\n"
                + "[books]\npath = " + dir + "/pub\nread only = no\n").getBytes(StandardCharsets.UTF_8));
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
        passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(home, "out")).start();
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** A server's folder "pub/books" with a text and an image. */
    static File serverFolder(String name) throws Exception {
        File root = Files.createTempDirectory(name).toFile();
        File books = new File(root, "pub/books");
        assertTrue(books.mkdirs());
        Files.write(new File(books, "a.txt").toPath(), "first book".getBytes(StandardCharsets.UTF_8));
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(books, "b.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return root;
    }

    private void startFtp() throws Exception {
        home = serverFolder("ftp-home");
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    /** The launcher, on a Wi-Fi network with internet access. */
    static actMain start() throws Exception {
        // a new process: no storage root of an earlier test's storage is remembered
        java.lang.reflect.Field filesDir = app.remote.StoragePaths.class.getDeclaredField("filesDirPath");
        filesDir.setAccessible(true);
        filesDir.set(null, "");
        app.remote.StoragePaths.fallbackPath = "";
        app.remote.StoragePaths.initialize(org.robolectric.RuntimeEnvironment.getApplication(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a phone starts in touch mode
        new android.app.Instrumentation().setInTouchMode(true);
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks an item of the launcher's menu, as the Menu key opens it. */
    static void menu(actMain main, int itemId) {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 15 s) for the background work that the condition waits on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 150);
    }

    static void await(BooleanSupplier condition, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static FileListPage fileTab(actMain main) {
        ViewPager2 pager = main.findViewById(R.id.main_pager);
        return ((TabPagerAdapter) pager.getAdapter()).getTab(0);
    }

    static List<String> names(FileListPage page) {
        List<String> names = new ArrayList<>();
        for (Object o : page.getAdapter().getFiles()) {
            names.add(new File(((BookEntry) o).getFirstSegment()).getName());
        }
        return names;
    }

    /** Fills the server form that the menu item opened and saves it; the dialog is handed back. */
    static Dialog addServer(actMain main, MenuCommand item, String host, String path, String user, String password) {
        menu(main, item.getValue());
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.txtDirectory)).setText("books");
        ((TextView) form.findViewById(R.id.txtHost)).setText(host);
        ((TextView) form.findViewById(R.id.txtPath)).setText(path);
        ((TextView) form.findViewById(R.id.txtAccount)).setText(user);
        ((TextView) form.findViewById(R.id.txtToken)).setText(password);
        form.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** The stored server whose folder label the form gave (the newest). */
    static RemoteProfile server() {
        List<RemoteProfile> all = MyApp.app.getProfiles();
        return all.get(all.size() - 1);
    }

    /**
     * Goes to the folder and waits until the file tab lists the name. A stored server's folder is
     * reached as a user does: a tap on the server in the main screen's list of stored entries opens
     * it at its own folder, then taps go into the folders of the rest of the path.
     */
    static List<String> browse(actMain main, String folder, String wanted) throws InterruptedException {
        FileListPage page = fileTab(main);
        RemoteProfile server = MyApp.app.getProfiles().isEmpty() ? null : server();
        if (server == null || !folder.startsWith(server.getName() + "/")) {
            page.navigateTo(folder, false);
        } else {
            View screen = main.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            find(screen.findViewById(R.id.file_list), server.getDisplayName()).performClick();
            await(() -> listed(main, page).startsWith(server.getName()));
            for (int step = 0; step < 5 && !listed(main, page).equals(folder); step++) {
                String now = listed(main, page);
                String into = folder.substring(now.length() + 1).split("/")[0];
                await(() -> names(page).contains(into));
                row(main, into).performClick();
                await(() -> !listed(main, page).equals(now));
            }
        }
        await(() -> names(page).contains(wanted));
        return names(page);
    }

    /** The folder the file tab lists, as its path on its storage. */
    static String listed(actMain main, FileListPage page) {
        return ViewUtils.normalizePath(StoragePaths.stripRootAlias(main, page.getAdapter().getCurrentPath()));
    }

    /** The Back key, pressed and let go. */
    static void back(actMain main) throws InterruptedException {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The row of the file tab's list that shows the name. */
    static View row(actMain main, String name) {
        RecyclerView list = fileTab(main).getButtonBar().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name + "|")) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the row and waits for the viewer that opens it. */
    static Intent open(actMain main, String name) throws InterruptedException {
        row(main, name).performClick();
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void anFtpServerAddedFromTheMenuIsListed() throws Exception {
        startFtp();
        actMain main = start();
        // an empty host keeps the form open and stores nothing
        Dialog form = addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "", "pub", "reader", "secret");
        assertTrue(form.isShowing());
        assertTrue(MyApp.app.getProfiles().isEmpty());
        ((TextView) form.findViewById(R.id.txtHost)).setText("127.0.0.1:" + port);
        form.findViewById(R.id.btnCancel).performClick();
        assertFalse(form.isShowing());

        List<String> names = browse(main, server().getName() + "/pub/books", "a.txt");
        assertEquals(List.of("a.txt", "b.png"), names);
        // Back goes up the server's folders, then from its root to the device storage.
        FileListPage page = fileTab(main);
        for (String shown : new String[]{"books", "pub"}) {
            back(main);
            await(() -> names(page).equals(List.of(shown)));
            assertEquals(List.of(shown), names(page));
        }
        back(main);
        await(() -> find(main.getWindow().getDecorView(), "#Storage") != null);
        assertNotNull(find(main.getWindow().getDecorView(), "#Storage"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        startFtp();
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "127.0.0.1:" + port, "pub", "reader", "secret");
        RemoteProfile profile = server();
        // the server's folder "pub" is listed (the login stays open); a folder listed before is
        // shown again from its stored list, so the one browsed after the change is a new one
        assertTrue(browse(main, profile.getName() + "/pub", "books").contains("books"));

        // the server's password is changed in its form ("Edit a server")
        menu(main, MenuCommand.MENU_ID_FTP_ADD.getValue());
        android.widget.ListView servers = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // each server is listed by its type and the label its form gave
        assertEquals("FTP books", servers.getAdapter().getItem(0).toString());
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.txtToken)).setText("wrong");
        form.findViewById(R.id.btnCancel).performClick();

        // opened again from the launcher's list, the server refuses its folder "books"
        FileListPage page = fileTab(main);
        browse(main, profile.getName() + "/pub", "books");
        row(main, "books").performClick();
        String failed = main.getString(R.string.msg_operation_failed);
        await(() -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), names(page));
    }

    @Test
    public void anSmbShareAddedFromTheMenuIsListed() throws Exception {
        startSmbd();
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_SMB, "127.0.0.1:" + port, "books", "root", "secret");
        List<String> names = browse(main, server().getName() + "/books/books", "a.txt");
        assertTrue(names.toString(), names.containsAll(List.of("a.txt", "b.png")));
        Thread.sleep(11000); // the app sits idle for more than 10 s before the tap
        Intent text = open(main, "a.txt");
        assertEquals(actViewText.class.getName(), text.getComponent().getClassName());
        assertEquals("first book", new String(Files.readAllBytes(new File(text.getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
    }

    /** The SFTP server (SSHD) takes the JDK's security providers: Conscrypt stays out of this test. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void anSftpServerAddedFromTheMenuIsListedAndATextOpened() throws Exception {
        File sftpHome = serverFolder("sftp-home");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(sftpHome, "host.key").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome.toPath()));
        sshd.start();
        try {
            actMain main = start();
            addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_SFTP, "127.0.0.1:" + sshd.getPort(), "pub", "reader", "secret");
            assertTrue(browse(main, server().getName() + "/pub/books", "a.txt").containsAll(List.of("a.txt", "b.png")));
            assertEquals("first book", new String(Files.readAllBytes(new File(open(main, "a.txt").getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void aWebDavServerAddedFromTheMenuIsListedAndATextOpened() throws Exception {
        MockWebServer dav = new MockWebServer();
        dav.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!Credentials.basic("reader", "secret").equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"dav\"");
                }
                if (request.getMethod().equals("GET")) return new MockResponse().setBody("dav book");
                String folder = "<d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>";
                if (!request.getPath().contains("books")) {
                    return new MockResponse().setResponseCode(207).setBody("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/dav/</d:href>" + folder
                            + "</d:response><d:response><d:href>/dav/books/</d:href>" + folder + "</d:response></d:multistatus>");
                }
                String file = "<d:response><d:href>/dav/books/a.txt</d:href><d:propstat><d:prop><d:resourcetype/>"
                        + "<d:getcontentlength>8</d:getcontentlength></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
                return new MockResponse().setResponseCode(207).setBody("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/dav/books/</d:href>"
                        + "<d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status>"
                        + "</d:propstat></d:response>" + file + "</d:multistatus>");
            }
        });
        dav.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            actMain main = start();
            addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_WEBDAV, "127.0.0.1:" + dav.getPort(), "dav", "reader", "secret");
            assertEquals(List.of("a.txt"), browse(main, server().getName() + "/dav/books", "a.txt"));
            assertEquals("dav book", new String(Files.readAllBytes(new File(open(main, "a.txt").getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
        } finally {
            dav.shutdown();
        }
    }

    /**
     * A secure WebDAV server's CA file (TlsConfig, shared by every server): one that cannot be
     * read leaves no CA of an earlier server in force, so the WebDAV client falls back to the
     * platform's trust instead.
     */
    @Test
    public void aMissingCaFileLeavesNoEarlierCaInForce() throws Exception {
        File ca = File.createTempFile("dav-ca", ".pem");
        Files.write(ca.toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + "MIIBcjCCARegAwIBAgIUJKVuLHmHXwtdg7cEEuLrTaMSlp8wCgYIKoZIzj0EAwIw\n"
                + "DTELMAkGA1UEAwwCY2EwIBcNMjYxMjE3MDQzNTA4WhgPMjEyNjExMjMwNDM1MDha\n"
                + "MA0xCzAJBgNVBAMMAmNhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtz6Tb1c1\n"
                + "vJ37xMlLliqaDVEsaQgSFTIuMOG0GRzMCH4zCTMi8WzoykO1KisvG8WNrFmUQCMS\n"
                + "zWv78kBmwoPDYKNTMFEwHQYDVR0OBBYEFLn/WliHRi9rwfuqtwO/RBF+B9dbMB8G\n"
                + "A1UdIwQYMBaAFLn/WliHRi9rwfuqtwO/RBF+B9dbMA8GA1UdEwEB/wQFMAMBAf8w\n"
                + "CgYIKoZIzj0EAwIDSQAwRgIhAKn4laXYQBT9CtvOcY2Lbnq9JGqnWGMCOum/2MsG\n"
                + "cYFQAiEAliyzMw8txgAE9sgRER+Xg0UFkKJrvGdJ+PGF7vx7LRo=\n"
                + "-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        app.dropbox.TlsConfig tls = app.dropbox.TlsConfig.instance();
        tls.setCaPath(null, ca.getPath());
        assertNotNull(tls.applyTls(new okhttp3.OkHttpClient.Builder(), "127.0.0.1"));
        tls.setCaPath(null, ca.getPath() + ".gone");
        org.junit.Assert.assertThrows(NullPointerException.class, () -> tls.applyTls(new okhttp3.OkHttpClient.Builder(), "127.0.0.1"));
    }

    @Test
    public void aTextAndAnImageOnAServerOpenInTheViewer() throws Exception {
        startFtp();
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "127.0.0.1:" + port, "pub", "reader", "secret");
        browse(main, server().getName() + "/pub/books", "b.png");

        Intent image = open(main, "b.png");
        assertEquals(actViewImage.class.getName(), image.getComponent().getClassName());
        assertTrue(Files.exists(new File(image.getStringExtra("file")).toPath()));
        Intent text = open(main, "a.txt");
        assertEquals(actViewText.class.getName(), text.getComponent().getClassName());
        assertEquals("first book", new String(Files.readAllBytes(new File(text.getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
    }

    /** Taps the info area of the row: its file menu opens; picks the command. */
    static void rowMenu(actMain main, String name, MenuCommand command) {
        row(main, name).findViewById(R.id.leftArea1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(command.getValue()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the file: its viewer comes up over the launcher, then Back closes it. */
    @SuppressWarnings("unchecked")
    static void viewAndComeBack(actMain main, String name) throws Exception {
        Intent intent = open(main, name);
        android.app.Instrumentation device = new android.app.Instrumentation();
        device.callActivityOnPause(main);
        Robolectric.buildActivity((Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().pause().stop();
        device.callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aServerFileIsRenamedAndDeletedFromItsMenu() throws Exception {
        startFtp();
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "127.0.0.1:" + port, "pub", "reader", "secret");
        browse(main, server().getName() + "/pub/books", "b.png");
        viewAndComeBack(main, "b.png");

        // the name is edited without its extension, which the rename keeps
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FILE_RENAME);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.edit_text)).setText("c");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FileListPage page = fileTab(main);
        await(() -> names(page).contains("c.txt"));
        assertTrue(new File(home, "pub/books/c.txt").exists());
        assertFalse(new File(home, "pub/books/a.txt").exists());

        rowMenu(main, "c.txt", MenuCommand.MENU_ID_FILE_DEL);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File deleted = new File(home, "pub/books/c.txt");
        await(() -> !deleted.exists());
        assertFalse(deleted.exists());
        // the folder is listed again without the row
        await(() -> names(page).equals(List.of("b.png")));
        assertEquals(List.of("b.png"), names(page));
    }

    /** Whether the launcher's list of stored servers, clouds and apps shows the label. */
    static boolean stored(actMain main, String label) {
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        return find(screen.findViewById(R.id.file_list), label) != null;
    }

    @Test
    public void aServerStaysListedAfterAFileWasOpenedAndGoesWhenDeleted() throws Exception {
        startFtp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(Environment.getExternalStorageDirectory(), "x.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "127.0.0.1:" + port, "pub", "reader", "secret");
        browse(main, server().getName() + "/pub/books", "a.txt");
        viewAndComeBack(main, "a.txt");
        assertTrue(stored(main, "books"));

        menu(main, MenuCommand.MENU_ID_FTP_DEL.getValue());
        android.widget.ListView servers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored(main, "books"));
        // a new start, where the list is read back from storage once a file was opened
        actMain again = start();
        await(() -> names(fileTab(again)).contains("x.txt"));
        viewAndComeBack(again, "x.txt");
        assertFalse(stored(again, "books"));
    }

    /** An EPUB book (over 4 KB: the catalogue refuses smaller downloads) with its title and author. */
    static byte[] epub() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>Alice</dc:title><dc:creator>Lewis Carroll</dc:creator></metadata>"
                    + "<manifest><item id=\"c1\" href=\"one.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "OEBPS/one.xhtml", "<html><body><p>" + "Down the rabbit hole. ".repeat(300) + "</p></body></html>");
        }
        return bytes.toByteArray();
    }

    /** A stored entry, its size and checksum in its header as book tools write them. */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** Lays the list out on a phone-sized screen and hands back its rows. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    @Test
    public void anOpdsCatalogueIsAddedBrowsedAndABookDownloadedAndOpened() throws Exception {
        byte[] book = epub();
        MockWebServer http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!Credentials.basic("reader", "secret").equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"opds\"");
                }
                if (request.getPath().equals("/books/alice.epub")) return new MockResponse().setBody(new okio.Buffer().write(book));
                return new MockResponse().setBody("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Home Library</title>"
                        + "<entry><title>Alice</title><id>urn:1</id><author><name>Lewis Carroll</name></author>"
                        + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/alice.epub\" type=\"application/epub+zip\"/></entry></feed>");
            }
        });
        http.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            actMain main = start();
            menu(main, R.id.menu_catalogs);
            Dialog catalogues = ShadowDialog.getLatestDialog();
            catalogues.findViewById(R.id.item_list_dialog_button_action).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog form = ShadowDialog.getLatestDialog();
            ((TextView) form.findViewById(R.id.edit_catalog_url)).setText(http.url("/opds").toString());
            ((TextView) form.findViewById(R.id.edit_catalog_user)).setText("reader");
            ((TextView) form.findViewById(R.id.edit_catalog_password)).setText("secret");
            form.findViewById(R.id.btn_catalog_load).performClick();
            // the catalogue's title shows once its feed loads; then it can be saved
            await(() -> form.findViewById(R.id.btn_catalog_browse).isEnabled());
            assertEquals("Home Library", ((TextView) form.findViewById(R.id.text_catalog_title)).getText().toString());
            form.findViewById(R.id.btn_catalog_browse).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            View catalogue = rows(catalogues.findViewById(R.id.item_list_dialog_list)).get(0);
            assertTrue(texts(catalogue).contains("Home Library|"));
            catalogue.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView entries = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
            await(() -> !rows(entries).isEmpty());
            View entry = rows(entries).get(0);
            assertTrue(texts(entry).contains("Alice|"));
            entry.findViewById(R.id.actionIcon).performClick();

            Intent[] started = {null};
            await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
            assertEquals(actViewText.class.getName(), started[0].getComponent().getClassName());
            assertEquals(book.length, new File(started[0].getStringExtra("file")).length());
        } finally {
            http.shutdown();
        }
    }

    @Test
    public void anOpdsCatalogueEditedAndSavedKeepsItsSignInOption() throws Exception {
        actMain main = start();
        opds.DictionaryEntry stored = new opds.DictionaryEntry();
        stored.setName("home");
        stored.setUrl("http://localhost/opds");
        stored.setOptionEnabled(true);
        MyApp.settings.putCatalog(main, stored);
        menu(main, R.id.menu_catalogs);
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.item_list_dialog_list)).get(0).performLongClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn_catalog_browse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the edit saves the catalog it opened, under its name, and adds none
        List<?> catalogs = MyApp.settings.loadCatalogs(main);
        assertEquals(1, catalogs.size());
        assertEquals("home", ((opds.DictionaryEntry) catalogs.get(0)).getName());
        assertTrue(((opds.DictionaryEntry) catalogs.get(0)).getAuthType());
    }

    @Test
    public void aDownloadedFontIsOfferedByTheFontChoice() throws Exception {
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setBody("font data"));
        http.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // the font list's addresses lie on the font server that this setting names
        System.setProperty("font.server", http.url("/").toString());
        try {
            actMain main = start();
            menu(main, R.id.menu_font_download);
            View font = rows(ShadowDialog.getLatestDialog().findViewById(R.id.result_list)).get(0);
            assertTrue(texts(font).contains("Nanum Gothic|"));
            font.findViewById(R.id.downloadBtn).performClick();
            // the download's progress dialog names the font, and closes when the download is done
            android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Nanum Gothic", shadowOf(progress).getMessage().toString());
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "font/NanumGothic.ttf");
            await(() -> saved.exists() && !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("/fonts/NanumGothic.ttf", http.takeRequest(1, java.util.concurrent.TimeUnit.SECONDS).getPath());

            // the text viewer's view settings: their font-file choice lists it and a long press picks it
            File book = File.createTempFile("book", ".txt");
            Files.write(book.toPath(), "first book".getBytes(StandardCharsets.UTF_8));
            actViewText viewer = Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(book))).setup().get();
            View page = viewer.findViewById(R.id.textView);
            long t = android.os.SystemClock.uptimeMillis();
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
            page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
            viewer.findViewById(R.id.menu_view_option).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.radio_font_file).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView fonts = ShadowDialog.getLatestDialog().findViewById(R.id.commonList);
            await(() -> !rows(fonts).isEmpty());
            View row = rows(fonts).get(0);
            assertTrue(texts(row).contains("NanumGothic"));
            row.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the path is kept; the font itself is the Pro edition's (a licence this build never has)
            assertEquals(saved.getAbsolutePath(), MyApp.app.getFileStore2().getString("TextView", "Font.User", ""));
            assertEquals(viewer.getString(R.string.s_msg_pro_only), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("font.server");
            http.shutdown();
        }
    }

    @Test
    public void aFontThatTheServerLacksIsNotSaved() throws Exception {
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setResponseCode(404).setBody("Not Found"));
        http.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("font.server", http.url("/").toString());
        try {
            actMain main = start();
            menu(main, R.id.menu_font_download);
            rows(ShadowDialog.getLatestDialog().findViewById(R.id.result_list)).get(0).findViewById(R.id.downloadBtn).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            await(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            // the server's error page is not kept as the font
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "font/NanumGothic.ttf").exists());
        } finally {
            System.clearProperty("font.server");
            http.shutdown();
        }
    }

    /** The shown view with the text (the first found), or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Checks the row in selection mode and copies it to a folder picked in the folder picker: the
     * picker goes to a storage of its list (or, for none, to the device storage, where it opens at
     * the folder last picked there), then into the folder when that is listed.
     */
    static void copyTo(actMain main, String name, String storage, String folder) throws InterruptedException {
        row(main, name).findViewById(R.id.checkbox).performClick();
        main.findViewById(R.id.copy_button).performClick();
        await(() -> false, 5);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        (storage == null ? picker.findViewById(R.id.dialog_button_sdcard) : find(laidOut(picker).findViewById(R.id.file_list), storage)).performClick();
        await(() -> find(laidOut(picker).findViewById(R.id.listview), folder) != null || find(laidOut(picker), "#Storage/" + folder) != null);
        View into = find(laidOut(picker).findViewById(R.id.listview), folder);
        if (into != null) {
            while (!into.hasOnClickListeners()) into = (View) into.getParent();
            into.performClick();
            // the picker's path bar names the folder once it lists it
            await(() -> texts(laidOut(picker)).contains("/" + folder + "|"));
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The toolbar's Select: the list's selection mode. */
    static void select(actMain main) {
        View select = find(main.getWindow().getDecorView(), "Select");
        while (!select.hasOnClickListeners()) select = (View) select.getParent();
        select.performClick();
    }

    static View laidOut(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    @Test
    public void aFileIsUploadedToAServerAndOneDownloadedFromIt() throws Exception {
        startFtp();
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        assertTrue(books.mkdirs());
        Files.write(new File(books, "up.txt").toPath(), "upload me".getBytes(StandardCharsets.UTF_8));
        actMain main = start();
        addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "127.0.0.1:" + port, "pub", "reader", "secret");

        browse(main, books.getAbsolutePath(), "up.txt");
        select(main);
        copyTo(main, "up.txt", server().getDisplayName(), "books");
        File uploaded = new File(home, "pub/books/up.txt");
        await(() -> uploaded.length() == 9);
        assertEquals("upload me", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
        // the upload's worker lets go of the storage
        await(() -> false, 20);

        // the copy ended the selection mode
        browse(main, server().getName() + "/pub/books", "a.txt");
        select(main);
        copyTo(main, "a.txt", null, "Books");
        await(() -> new File(books, "a.txt").length() == 10);
        assertEquals("first book", new String(Files.readAllBytes(new File(books, "a.txt").toPath()), StandardCharsets.UTF_8));
    }
}
