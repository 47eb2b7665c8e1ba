package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.PreferencesPanel;
import app.settings.SettingsPanel4;

import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.dialog.OptionsDialog2;
import com.alvario.easyview.ezview.TEzViewText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The rules the dialog jobs rest on: closing, and the theme, through the screens that open the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher menu's item: its dialog. */
    private static Dialog menuDialog(actMain main, int item) {
        RemoteJobsTest.menu(main, item);
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's content (its close icon's row), where a tap on its background lands. */
    private static View content(Dialog dialog) {
        return (View) dialog.findViewById(R.id.btn_close_dialog).getParent();
    }

    @Test
    public void aTapOnTheContentClosesOnlyADialogThatATapCloses() throws Exception {
        actMain main = RemoteJobsTest.start();
        Dialog catalogues = menuDialog(main, R.id.menu_catalogs);
        content(catalogues).performClick();
        idle();
        assertTrue(catalogues.isShowing());
        catalogues.findViewById(R.id.btn_close_dialog).performClick();
        idle();
        assertFalse(catalogues.isShowing());

        Dialog folderPath = menuDialog(main, R.id.menu_folder_path);
        content(folderPath).performClick();
        idle();
        assertFalse(folderPath.isShowing());
    }

    @Test
    public void theFolderPathDialogsButtonsAreBlackOnTheLightThemeOnly() throws Exception {
        actMain main = RemoteJobsTest.start();
        int[] colours = new int[2];
        for (int i = 0; i < 2; i++) {
            DialogJobsTest.openSettings(main, R.id.option_row_app).findViewById(R.id.zoom_label).performClick();
            idle();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i == 0 ? 3 : 2); // Light, then Dark
            idle();
            Dialog folderPath = menuDialog(main, R.id.menu_folder_path);
            colours[i] = ((TextView) folderPath.findViewById(R.id.btnPickIcon)).getCurrentTextColor();
            DialogJobsTest.back(folderPath);
        }
        assertEquals(Color.BLACK, colours[0]);
        assertNotEquals(Color.BLACK, colours[1]);
    }

    private static void press(actViewText viewer, int keyCode, int meta) {
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    @Test
    public void aDialogLeftOpenClosesAsTheViewerStopsAndItsKeysWorkOnItsReturn() throws Exception {
        File book = File.createTempFile("book", ".txt");
        Files.write(book.toPath(), "line\n".repeat(400).getBytes(StandardCharsets.UTF_8));
        ActivityController<actViewText> controller = Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
        idle();
        actViewText viewer = controller.get();
        DialogJobsTest.startAutoScroll(viewer);
        Dialog options = DialogJobsTest.autoScrollOptions(viewer);
        assertTrue(options.isShowing());

        controller.pause().stop(); // the Home key
        idle();
        assertFalse(options.isShowing());
        controller.restart().start().resume();
        idle();
        TEzViewText text = viewer.findViewById(R.id.textView);
        int before = text.getInfo_Page();
        press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(before + 1, text.getInfo_Page());
    }

    @Test
    public void thePageListStartsOnTheGivenPageAsItIsSpelt() throws Exception {
        actMain main = RemoteJobsTest.start();
        ImageViewerDialog pages = new ImageViewerDialog(main, false, java.util.Arrays.asList("Pics/A.JPG", "Pics/B.JPG"), "Pics/B.JPG", null);
        idle();
        assertEquals("Pics/A.JPG", pages.getPathAt(0));
        assertEquals("Pics/B.JPG", pages.mstrPath);
    }

    /** The text viewer options' percent-step caption, on a container of its own: the panel's tab holds no controls in this build. */
    @Test
    public void aPickedPercentStepIsTheEntryItsCaptionShows() throws Exception {
        actMain main = RemoteJobsTest.start();
        LinearLayout panel = new LinearLayout(main);
        TextView caption = new TextView(main);
        caption.setId(R.id.caption_pager_no);
        panel.addView(caption);
        new SettingsPanel4(main, true, panel, new SettingsPanel4.Callback() {
            @Override public AppCompatActivity getActivity() { return main; }
            @Override public void onGuillotoShownChanged() {} @Override public void onAngkaShownChanged() {}
            @Override public void onLambShownChanged() {} @Override public void onDasarShownChanged() {}
            @Override public void onIconReset() {} @Override public void onIconPathSelected(String path) {}
            @Override public void onIconCleared() {} @Override public void onIconCancelled() {}
            @Override public void onZaShownChanged() {} @Override public void onSearchModeChanged() {}
            @Override public void onTextOptionsSaved() {} @Override public void onTextSaved(String path) {}
            @Override public void onDirectionChanged() {} @Override public void onShuffleChanged() {}
            @Override public void onFlipShownChanged() {} @Override public void onPercentStepChanged() {}
            @Override public void onSecondaryToggled() {}
        });
        caption.performClick();
        Menu steps = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        steps.performIdentifierAction(1, 0);
        assertEquals(steps.findItem(1).getTitle().toString(), caption.getText().toString());

        // the image viewer's preferences tab picks the same step (the controls' opacity)
        TextView opacity = new TextView(main);
        opacity.setId(R.id.theme_text);
        panel.addView(opacity);
        new PreferencesPanel(main, true, panel, new PreferencesPanel.PreferencesListener() {
            @Override public AppCompatActivity getActivity() { return main; }
            @Override public void onColorSelected() {} @Override public void onNightModeChanged() {}
            @Override public void onThemeChanged() {} @Override public void onAutoStartChanged() {}
            @Override public void onVibrateChanged() {} @Override public void onLockChanged() {}
            @Override public void onNotifyChanged() {} @Override public void onImageChanged() {}
            @Override public void onImagePathChanged(String path) {} @Override public void onKeepScreenChanged() {}
        });
        opacity.performClick();
        steps = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        steps.performIdentifierAction(2, 0);
        assertEquals(steps.findItem(2).getTitle().toString(), opacity.getText().toString());
    }

    @Test
    public void theOptionsDialogReportsOneAnswerForEachClose() throws Exception {
        actMain main = RemoteJobsTest.start();
        int[] answers = new int[2]; // confirms, cancels
        OptionsDialog2.Callback count = new OptionsDialog2.Callback() {
            @Override public void onConfirmed(OptionsDialog2 d, boolean a, boolean b, boolean c) { answers[0]++; }
            @Override public void onCancelled(OptionsDialog2 d) { answers[1]++; }
        };
        for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) { // Confirm, then Cancel
            new OptionsDialog2(main, count).showDialog();
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
            idle();
        }
        new OptionsDialog2(main, count).showDialog();
        idle();
        DialogJobsTest.back(ShadowDialog.getLatestDialog());
        assertEquals(1, answers[0]);
        assertEquals(2, answers[1]);
    }
}
