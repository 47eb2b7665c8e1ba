package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.BookEntry;
import app.settings3.TabMenu;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Favourites added and removed from the tab page, and the history's resume-or-restart choice. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {

    private static actMain start() {
        new android.app.Instrumentation().setInTouchMode(true); // a phone starts in touch mode
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the tab's page (as a swipe to it would), so that the page is bound to its views. */
    private static FileListPage tab(actMain main, TabMenu tab) {
        ViewPager2 pager = main.findViewById(R.id.main_pager);
        pager.setCurrentItem(tab.getValue(), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TabPagerAdapter) pager.getAdapter()).getTab(tab.getValue());
    }

    @Test
    public void aFinishedBookFromTheHistoryOpensFromItsStartOrWhereItWasLeft() throws Exception {
        String path = File.createTempFile("hist", ".epub").getAbsolutePath();
        actMain main = start();
        // the launcher menu's settings: a finished book starts again from its beginning
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_theme_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.theme_setting1_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Start again from the beginning", ((android.widget.TextView) settings.findViewById(R.id.theme_setting1_2)).getText().toString());
        settings.findViewById(R.id.btn_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FileListPage history = tab(main, TabMenu.MENU_TAB_HISTORY);
        BookEntry read = BookEntry.parse(path);
        read.setStarred(true);

        assertEquals(0, openAndChoose(main, history, read.toString(), DialogInterface.BUTTON_POSITIVE));
        assertEquals(-1, openAndChoose(main, history, read.toString(), DialogInterface.BUTTON_NEGATIVE));
    }

    /** Opens the entry from the page, answers the resume question, and gives the opened page floor. */
    private static int openAndChoose(actMain main, FileListPage page, String entry, int button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(FileListPage.callOpenEntry(page, page.getAdapter(), new View(main), 0, entry, true));
        AlertDialog asked = null;
        for (int i = 0; i < 1000 && asked == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != before && shown instanceof AlertDialog && shown.isShowing()) {
                asked = (AlertDialog) shown;
            }
        }
        assertNotNull(asked);
        asked.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return BookEntry.parse(MyApp.controller.lastPath).getPageFloor();
    }
}
