package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.MainScreenTest;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.ezview.TEzViewImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The history's resume-or-restart choice for a book read to its end. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {

    /** The viewer that the launcher started, over the launcher, once its page is as wide as given. */
    private static ActivityController<actViewImage> viewer(actMain main, int width) throws Exception {
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(main).getNextStartedActivity();
        }
        new Instrumentation().callActivityOnPause(main);
        ActivityController<actViewImage> viewer = Robolectric.buildActivity(actViewImage.class, started).setup();
        TEzViewImage page = viewer.get().findViewById(R.id.image_view);
        for (int i = 0; i < 500 && (page.getDrawable() == null || page.getDrawable().getIntrinsicWidth() != width); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(width, page.getDrawable().getIntrinsicWidth());
        return viewer;
    }

    private static void key(View view, int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back closes the viewer; the launcher comes back. */
    private static void back(actMain main, ActivityController<actViewImage> viewer) {
        key(viewer.get().getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();
        new Instrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row with the name: the question it asks, or null when the book opened at once. */
    private static AlertDialog tapRow(actMain main, String name) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        MainScreenTest.tap(main, name);
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown != before && shown.isShowing() ? (AlertDialog) shown : null;
    }

    @Test
    public void aComicReadToItsEndAsksFromTheHistoryWhetherToStartAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        books.mkdirs();
        String[] names = {"a.zip", "b.zip"};
        for (String name : names) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(books, name)))) {
                for (int width : new int[] {100, 140}) {
                    zip.putNextEntry(new ZipEntry(width + ".png"));
                    Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
                }
            }
        }
        actMain main = MainScreenTest.start();
        MainScreenTest.tap(main, "Books");
        // two comics, each read to its last page (a tap on the page's foot turns it) and closed
        for (String name : names) {
            MainScreenTest.tap(main, name);
            ActivityController<actViewImage> reading = viewer(main, 100);
            TEzViewImage page = reading.get().findViewById(R.id.image_view);
            long t = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2F, page.getHeight() * 0.9F, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, page.getWidth() / 2F, page.getHeight() * 0.9F, 0));
            for (int i = 0; i < 500 && page.getDrawable().getIntrinsicWidth() != 140; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(140, page.getDrawable().getIntrinsicWidth());
            back(main, reading);
        }
        // the launcher menu's settings: a finished book starts again from its beginning
        key(main.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_theme_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.theme_setting1_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Start again from the beginning", ((TextView) settings.findViewById(R.id.theme_setting1_2)).getText().toString());
        settings.findViewById(R.id.btn_close_dialog).performClick();
        MainScreenTest.tap(main, "History");
        // OK starts the book again at its first page; Cancel opens it as the history keeps it, and a
        // finished comic is kept as the book without its page (handleLastPage): its first page too.
        tapRow(main, "a.zip").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(main, viewer(main, 100));
        tapRow(main, "b.zip").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        back(main, viewer(main, 100));
        // started again, a.zip is no longer marked read: the launcher's list shows that, and it opens at once
        assertNull(tapRow(main, "a.zip"));
        back(main, viewer(main, 100));
        // Back on the Files tab goes up to the storage root and there closes the app; the launcher
        // started again in the same process lists that root again, not the inside of a book.
        MainScreenTest.tap(main, "Files");
        assertNotNull(MainScreenTest.find(main, "#Storage/Books"));
        key(main.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertNotNull(MainScreenTest.find(main, "Books"));
        key(main.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
        new Instrumentation().callActivityOnDestroy(main);
        main = Robolectric.buildActivity(actMain.class).setup().get();
        assertNotNull(MainScreenTest.find(main, "Books"));
    }
}
