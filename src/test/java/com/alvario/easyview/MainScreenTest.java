package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.viewpager2.widget.ViewPager2;

import app.catalog.BookEntry;
import app.filelist.FileListPage;
import app.filelist.TabPagerAdapter;
import app.settings3.FileKind;
import app.settings3.MenuCommand;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen's jobs: browsing a folder and opening a file in the viewer for its type. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static actMain start() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The user taps the screen: touch mode (a dialog that closes on a focus change stays open).
        new android.app.Instrumentation().setInTouchMode(true);
        return main;
    }

    /** The launcher's menu, as the Menu key opens it. */
    private static Menu pressMenu(actMain main) {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return shadowOf(main).getOptionsMenu();
    }

    private static FileListPage fileTab(actMain main) {
        ViewPager2 pager = main.findViewById(R.id.main_pager);
        return ((TabPagerAdapter) pager.getAdapter()).getTab(0);
    }

    /** The names the file tab lists once its folder load (on a background thread) brings in the wanted one. */
    private static List<String> names(FileListPage page, String wanted) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 50 && !names.contains(wanted); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            names.clear();
            for (Object o : page.getAdapter().getFiles()) {
                names.add(new File(((BookEntry) o).getFirstSegment()).getName());
            }
        }
        return names;
    }

    @Test
    public void browsingAFolderListsItsFiles() throws Exception {
        // At start the file tab lists the storage root (Robolectric's storage reads as removed
        // unless it is set mounted).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(Environment.getExternalStorageDirectory(), "start.txt").toPath(), "text".getBytes());
        File dir = Files.createTempDirectory("browse").toFile();
        Files.write(new File(dir, "notes.txt").toPath(), "text".getBytes());
        Files.write(new File(dir, "cover.jpg").toPath(), new byte[]{1, 2, 3});
        actMain main = start();

        FileListPage page = fileTab(main);
        assertTrue(names(page, "start.txt").contains("start.txt"));
        page.navigateTo(dir.getAbsolutePath(), false);

        List<String> names = names(page, "notes.txt");
        assertTrue(names.toString(), names.contains("notes.txt"));
        assertTrue(names.toString(), names.contains("cover.jpg"));
    }

    @Test
    public void openingAFileStartsTheViewerForItsType() {
        actMain main = start();

        assertTrue(main.openFile("/sdcard/book.txt", FileKind.AUTO));
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), text.getComponent().getClassName());
        assertEquals("/sdcard/book.txt", text.getStringExtra("file"));

        main.openFile("/sdcard/page.jpg", FileKind.AUTO);
        assertEquals(actViewImage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.openFile("/sdcard/comic.cbz", FileKind.AUTO);
        assertEquals(actViewImage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // An explicit kind wins over the name.
        main.openFile("/sdcard/page.jpg", FileKind.TEXT);
        assertEquals(actViewText.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.openFile("", FileKind.AUTO));
    }

    @Test
    public void anOpenRequestPostedToTheMainHandlerOpensTheViewer() {
        actMain main = start();
        actMain.postMessage(main, app.settings3.AppMessage.WM_FILE_OPEN_REQ, "/sdcard/a.epub");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(actViewText.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aViewerClosedWithItsSyncDueLeavesTheUploadToABackgroundJob() {
        actMain main = start();
        actMain.postMessage(main, app.settings3.AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE, "/sdcard/a.epub");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.job.JobScheduler jobs = main.getSystemService(android.app.job.JobScheduler.class);
        assertEquals("/sdcard/a.epub", jobs.getAllPendingJobs().get(0).getExtras().getString("file"));
    }

    @Test
    public void aFailedSyncPasswordClosesTheMainScreen() {
        actMain main = start();
        new PasswordErrorHandler(main).onFailure("x");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachLauncherMenuItemOpensItsScreen() {
        actMain main = start();
        Menu menu = pressMenu(main);
        assertEquals(21, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            MenuCommand command = MenuCommand.fromValue(menu.getItem(i).getItemId());
            // The clouds start their own sign-in and the network search a scan: no dialog at once.
            if (command.name().matches("MENU_ID_DEVICE_(ADD_(GDRIVE|DROPBOX|ONEDRIVE)|FIND_NETWORK)")) {
                continue;
            }
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(menu.getItem(i).getTitle().toString(), shown != before && shown.isShowing());
            shown.dismiss();
        }
    }
}
