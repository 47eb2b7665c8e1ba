package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.remote.StorageType;
import app.settings3.MenuCommand;
import app.viewer.FileOps;

import cloudserver.CloudServer;

import com.dropbox.core.android.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.microsoft.identity.client.PublicClientApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The cloud storages' jobs (Google Drive, Dropbox, OneDrive) from the launcher, each signed in
 * through its stand-in and served by its replacement server of stubs/cloudserver on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobsTest {
    private static final StorageType[] CLOUDS = {StorageType.GDRIVE, StorageType.DROPBOX, StorageType.ONEDRIVE};
    private File folder;
    private CloudServer[] servers;

    @Before
    public void startServers() throws Exception {
        folder = Files.createTempDirectory("cloud").toFile();
        File books = new File(folder, "books");
        assertTrue(books.mkdirs());
        Files.write(new File(books, "a.txt").toPath(), "first book".getBytes(StandardCharsets.UTF_8));
        Bitmap page = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(books, "p.png"))) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        servers = CloudServer.startAll(folder);
    }

    @After
    public void stopServers() {
        for (CloudServer server : servers) server.stop();
        GoogleSignIn.refuse(false);
        Auth.refuse(false);
        PublicClientApplication.refuse(false);
    }

    /** The launcher, on a device with a network, started as a new process. */
    private static actMain start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        java.lang.reflect.Field filesDir = app.remote.StoragePaths.class.getDeclaredField("filesDirPath");
        filesDir.setAccessible(true);
        filesDir.set(null, "");
        app.remote.StoragePaths.fallbackPath = "";
        // a new process holds no stored profile of an earlier test in memory
        app.remote.StoragePaths.getVolumeKeys().clear();
        app.remote.StoragePaths.initialize(org.robolectric.RuntimeEnvironment.getApplication(), true);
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

    /** Lets the background work finish and the screen take its size. */
    private static View settle(actMain main) throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** The shown view with the text, waited for while the list loads; null when none comes. */
    private static View find(actMain main, String text) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 30 && found == null; i++) found = find(settle(main), text);
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the file tab's list that shows the name, waited for while the list loads. */
    private static View row(actMain main, String name) throws InterruptedException {
        assertNotNull(name, find(main, name));
        View view = find(main.getWindow().getDecorView(), name);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Taps the info area of the row that shows the name: its menu opens; picks the command. */
    private static void rowMenu(actMain main, String name, MenuCommand command) throws InterruptedException {
        row(main, name).findViewById(R.id.leftArea1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(command.getValue()));
        settle(main);
    }

    /** Types the text (if any) into the shown dialog's field and presses its button. */
    private static void answer(actMain main, int field, String text, int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(button).performClick();
        settle(main);
    }

    /**
     * Adds the cloud from the launcher's menu (the Menu key) and completes its sign-in. Google's
     * sign-in screen hands its result back to the launcher, as Android would (Robolectric starts
     * no screen for it); Dropbox's browser sign-in pauses the launcher, which takes the result as
     * it comes back.
     */
    private static void signIn(actMain main, StorageType type) throws InterruptedException {
        org.robolectric.shadows.ShadowToast.reset();
        // the menu is opened once the screen has taken what its listings sent: a listing's connect
        // answer that came later would be taken for the sign-in's
        settle(main);
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        MenuCommand add = type == StorageType.GDRIVE ? MenuCommand.MENU_ID_DEVICE_ADD_GDRIVE
                : type == StorageType.DROPBOX ? MenuCommand.MENU_ID_DEVICE_ADD_DROPBOX : MenuCommand.MENU_ID_DEVICE_ADD_ONEDRIVE;
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(add.getValue(), 0));
        settle(main);
        if (type == StorageType.GDRIVE) {
            // the app asks for Google's sign-in as it shows that it waits for the connection
            for (int i = 0; i < 30 && !org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.err_wait_connect)); i++) settle(main);
            shadowOf(main).callOnActivityResult(33777, Activity.RESULT_OK, new Intent());
            settle(main);
        }
        if (type == StorageType.DROPBOX) comeBack(main);
    }

    /** Whether the launcher's list of stored entries shows the cloud, waited for while it loads. */
    private static boolean listed(actMain main, StorageType type) throws InterruptedException {
        for (int i = 0; i < 30 && find(main.findViewById(R.id.file_list), label(type)) == null; i++) settle(main);
        return find(main.findViewById(R.id.file_list), label(type)) != null;
    }

    /** Whether the row that shows the name leaves the screen, waited for while the list reloads. */
    private static boolean gone(actMain main, String name) throws InterruptedException {
        View root = settle(main);
        for (int i = 0; i < 30 && find(root, name) != null; i++) root = settle(main);
        return find(root, name) == null;
    }

    /** The cloud's row in the main screen's list of stored entries (its label). */
    private static String label(StorageType type) {
        return type.name().toLowerCase() + "_reader";
    }

    /** Taps the view that shows the text (or the row holding it). */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Opens the cloud from the main screen's list of stored entries: at its root, where a tap goes
     * into "books", or in the folder last listed there. Rows are read once the path bar names the
     * cloud (the list shown before the tap stays until the cloud's list comes).
     */
    private static void openBooks(actMain main, StorageType type) throws InterruptedException {
        assertNotNull(type.name(), find(main, label(type)));
        tap(main.getWindow().getDecorView(), label(type));
        assertNotNull(type.name(), find(main, "#" + label(type)));
        if (find(main.getWindow().getDecorView(), "#" + label(type) + "/books") == null) row(main, "books").performClick();
        assertNotNull(type.name(), find(main, "#" + label(type) + "/books"));
        assertNotNull(type.name(), find(main, "p.png"));
    }

    /** The launcher is paused (a viewer or the browser came up) and comes back. */
    private static void comeBack(actMain main) throws InterruptedException {
        android.app.Instrumentation device = new android.app.Instrumentation();
        device.callActivityOnPause(main);
        device.callActivityOnResume(main);
        // the screen takes what came in at once, as a device does
        shadowOf(Looper.getMainLooper()).idle();
        settle(main);
    }

    /** The Back key, pressed and let go. */
    private static void back(actMain main) throws InterruptedException {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(main);
    }

    /**
     * Checks the file's row in selection mode and copies it into the cloud's folder "books" with the
     * folder picker: a tap on the cloud in the picker's list of entries, a tap on "books", then
     * Select (the copy ends the selection mode). The picker lists each folder afresh; a signed-in
     * Google Drive does not ask again.
     */
    private static void upload(actMain main, StorageType type, String name) throws InterruptedException {
        tap(settle(main), "Select");
        row(main, name).findViewById(R.id.checkbox).performClick();
        main.findViewById(R.id.copy_button).performClick();
        settle(main);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String folder : new String[]{label(type), "books"}) {
            for (int i = 0; i < 30 && find(laidOut(picker), folder) == null; i++) settle(main);
            tap(laidOut(picker), folder);
            settle(main);
        }
        for (int i = 0; i < 30 && find(laidOut(picker), "#" + label(type) + "/books") == null; i++) settle(main);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View laidOut(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** Waits until the file exists (or, with gone, no longer exists) on the cloud's server. */
    private static boolean waitFor(File file, boolean gone) throws InterruptedException {
        // a file counts as there once the server has written its bytes
        for (int i = 0; i < 50 && (file.length() > 0) == gone; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return (file.length() > 0) != gone;
    }

    @Test
    public void eachCloudSignsInFromTheMenuOpensFromTheListAndIsLeftByBack() throws Exception {
        actMain main = start();
        for (StorageType type : CLOUDS) {
            signIn(main, type);
            assertTrue(type.name(), listed(main, type));
            openBooks(main, type);
            assertNotNull(type.name(), find(main, "a.txt"));
            // a file opened there: the launcher comes back from its viewer
            assertNotNull(type.name(), open(main, "a.txt"));
            comeBack(main);
            // The path bar shows the cloud; Back goes up to its root, then to the device storage.
            assertNotNull(type.name(), find(main, "#" + label(type) + "/books"));
            back(main);
            assertNotNull(type.name(), find(main, "books"));
            back(main);
            assertNotNull(type.name(), find(main, "#Storage"));
            assertFalse(main.isFinishing());
        }
        // the launcher still lists each cloud, as stored, and so after a new start
        comeBack(main);
        for (StorageType type : CLOUDS) assertTrue(type.name(), listed(main, type));
        actMain again = start();
        for (StorageType type : CLOUDS) assertTrue(type.name(), listed(again, type));
    }

    /** The screen that the tap on the row starts. */
    private static Intent open(actMain main, String name) throws InterruptedException {
        row(main, name).performClick();
        Intent started = null;
        for (int i = 0; i < 30 && started == null; i++) {
            started = shadowOf(main).getNextStartedActivity();
            if (started == null) settle(main);
        }
        return started;
    }

    @Test
    public void aTextAndAnImageOnEachCloudOpenInTheViewers() throws Exception {
        Files.write(new File(folder, "books/o.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        actMain main = start();
        for (StorageType type : CLOUDS) {
            signIn(main, type);
            openBooks(main, type);
            Intent text = open(main, "a.txt");
            assertEquals(type.name(), actViewText.class.getName(), text.getComponent().getClassName());
            assertEquals("first book", new String(Files.readAllBytes(new File(text.getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
            // a one-byte book is kept as downloaded
            assertEquals(type.name(), "1", new String(Files.readAllBytes(new File(open(main, "o.txt").getStringExtra("file")).toPath()), StandardCharsets.UTF_8));
            Intent image = open(main, "p.png");
            assertEquals(type.name(), actViewImage.class.getName(), image.getComponent().getClassName());
            assertTrue(type.name(), new File(image.getStringExtra("file")).length() > 0);
        }
    }

    @Test
    public void eachCloudTakesAnUploadARenameAndADelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File local = new File(Environment.getExternalStorageDirectory(), "b.txt");
        Files.write(local.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        actMain main = start();
        for (StorageType type : CLOUDS) {
            signIn(main, type);
            upload(main, type, "b.txt");
            File uploaded = new File(folder, "books/b.txt");
            assertTrue(type.name(), waitFor(uploaded, false));
            assertEquals("second", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
            // the copy's end reloads the list it started from
            settle(main);

            openBooks(main, type);
            rowMenu(main, "a.txt", MenuCommand.MENU_ID_FILE_RENAME);
            answer(main, R.id.edit_text, "c", DialogInterface.BUTTON_POSITIVE);
            assertTrue(type.name(), waitFor(new File(folder, "books/c.txt"), false));
            assertFalse(new File(folder, "books/a.txt").exists());

            rowMenu(main, "p.png", MenuCommand.MENU_ID_FILE_DEL);
            answer(main, 0, null, DialogInterface.BUTTON_POSITIVE);
            assertTrue(type.name(), waitFor(new File(folder, "books/p.png"), true));
            // the folder is listed again without the row, with its other rows
            assertTrue(type.name(), gone(main, "p.png"));
            assertNotNull(type.name(), find(main, "c.txt"));
            assertNotNull(type.name(), find(main, "b.txt"));
            uploaded.delete();
            new File(folder, "books/c.txt").renameTo(new File(folder, "books/a.txt"));
            Files.write(new File(folder, "books/p.png").toPath(), new byte[]{1});
            back(main);
            back(main);
        }
    }

    /** The storage list settings (the launcher's menu): the dialog that picks the sync source. */
    private static Dialog syncSource(actMain main) throws InterruptedException {
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(MenuCommand.MENU_ID_DEVICE_LIST_SETTING.getValue(), 0));
        settle(main);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSignedInCloudIsPickedAsTheSyncSourceAndShownByItsName() throws Exception {
        actMain main = start();
        signIn(main, StorageType.GDRIVE);
        Dialog source = syncSource(main);
        source.findViewById(R.id.sel_profile_value).performClick();
        settle(main);
        View account = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "reader@localhost");
        ((View) account.getParent()).performClick();
        settle(main);
        // shown at once; this unpaid edition keeps no sync host (SettingsPageTest)
        assertNotNull(find(source.getWindow().getDecorView(), "reader@localhost"));
        DialogJobsTest.back(source);
    }

    @Test
    public void aRefusedSignInAddsNoCloud() throws Exception {
        GoogleSignIn.refuse(true);
        Auth.refuse(true);
        PublicClientApplication.refuse(true);
        actMain main = start();
        for (StorageType type : CLOUDS) {
            signIn(main, type);
            // The refusal is shown as the app's error, once the sign-in's result is taken.
            String error = main.getString(R.string.msg_operation_failed);
            for (int i = 0; i < 30 && !org.robolectric.shadows.ShadowToast.showedToast(error); i++) settle(main);
            assertTrue(type.name(), org.robolectric.shadows.ShadowToast.showedToast(error));
            assertTrue(type.name(), MyApp.app.getProfiles().isEmpty());
            assertFalse(type.name(), FileOps.getCacheManager().getCurrentStorage().isEnabled());
            // with no client built, a OneDrive folder lists as nothing (null), not as a thrown error
            if (type == StorageType.ONEDRIVE) assertNull(FileOps.getCacheManager().listFiles(main, null, null, "/books"));
        }
    }
}
