package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.options.PageAction;
import app.settings3.MenuCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The settings screen, opened from the file list's settings button, and the launcher's backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    /** The file list header's settings button, then one of the screen's pages by its row. */
    private static actOption openSettings(actMain main, int pageRow) {
        main.findViewById(R.id.view_toggle).performClick();
        actOption options = Robolectric.buildActivity(actOption.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        options.findViewById(pageRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    private static Dialog tap(actOption options, int row) {
        options.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(Dialog list, int position) {
        shadowOf(((AlertDialog) list).getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog dialog, int button) {
        Button pressed = ((AlertDialog) dialog).getButton(button);
        assertTrue(pressed.isShown() && pressed.getHeight() > 0);
        pressed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(actOption options, int id) {
        return ((TextView) options.findViewById(id)).getText().toString();
    }

    /** A dialog control's text, which must be on screen. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertTrue(view.isShown() && view.getHeight() > 0);
        return view.getText().toString();
    }

    /** Waits for the worker threads (backup list loading) and the messages they post. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void theTitleBarRowShowsTheItemsItsDialogKeeps() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_action);
        assertEquals("File name/Page/Clock", text(options, R.id.summary2));
        Dialog titleBar = tap(options, R.id.about_entry_a);
        titleBar.findViewById(R.id.chkWordWrap).performClick();
        titleBar.findViewById(R.id.chkBattery).performClick();
        press(titleBar, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Page/Clock/Battery", text(options, R.id.summary2));

        options = openSettings(PassLockTest.startApp(), R.id.option_row_action);
        assertEquals("Page/Clock/Battery", text(options, R.id.summary2));
    }

    @Test
    public void theReadAloudDelayIsShownAndKeptAfterARestart() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_text);
        Dialog voice = tap(options, R.id.colors_images);
        voice.findViewById(R.id.label_delay).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        assertEquals("500ms", ((TextView) voice.findViewById(R.id.label_delay)).getText().toString());
        DialogJobsTest.back(voice);

        options = openSettings(PassLockTest.startApp(), R.id.option_row_text);
        voice = tap(options, R.id.colors_images);
        assertEquals("500ms", ((TextView) voice.findViewById(R.id.label_delay)).getText().toString());
        DialogJobsTest.back(voice);
    }

    @Test
    public void themeAndScreenModeAreKeptAfterARestart() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        choose(tap(options, R.id.zoom_label), 0);
        assertEquals("System", text(options, R.id.zoom_value));
        choose(tap(options, R.id.resolution_label), 0);

        options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        assertEquals("System", text(options, R.id.zoom_value));
        assertEquals("Normal", text(options, R.id.resolution_value));
    }

    /** The colour of the launcher header's settings button. */
    private static int headerIcon(actMain main) {
        return ((android.widget.ImageView) main.findViewById(R.id.view_toggle)).getImageTintList().getDefaultColor();
    }

    /** The red part of the colour of the shown text (a tab title or a toolbar label), or -1. */
    private static int textRed(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return android.graphics.Color.red(((TextView) view).getCurrentTextColor());
        }
        int red = -1;
        for (int i = 0; view instanceof ViewGroup && red < 0 && i < ((ViewGroup) view).getChildCount(); i++) {
            red = textRed(((ViewGroup) view).getChildAt(i), text);
        }
        return red;
    }

    @Test
    public void theLaunchersHeaderButtonsAreBlackOnTheLightThemeAndWhiteOnTheDarkOne() {
        actMain main = PassLockTest.startApp();
        assertEquals(android.graphics.Color.BLACK, headerIcon(main));
        for (String text : new String[]{"Files", "Select"}) {
            assertEquals(text, 0, textRed(main.getWindow().getDecorView(), text));
        }
        choose(tap(openSettings(main, R.id.option_row_app), R.id.zoom_label), 2);
        main = PassLockTest.startApp();
        assertEquals(main.getColor(R.color.dark_bg), ((android.graphics.drawable.ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(android.graphics.Color.WHITE, headerIcon(main));
        // the tab titles and the toolbar's labels are light on the dark background
        for (String text : new String[]{"Files", "Select"}) {
            assertEquals(text, 0xff, textRed(main.getWindow().getDecorView(), text));
        }
    }

    @Test
    public void theNavigationBarColourRowShowsItsOwnChoices() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        choose(tap(options, R.id.rotate_label), 1);
        assertEquals("Black", text(options, R.id.opt_color_scheme_value));
    }

    @Test
    public void aListDialogShowsItsChoicesAndKeepsThePickedOne() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_action);
        RecyclerView list = tap(options, R.id.level_label_a).findViewById(R.id.options);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertEquals("Top left", text(options, R.id.opt_corner_value));

        options = openSettings(PassLockTest.startApp(), R.id.option_row_action);
        assertEquals("Top left", text(options, R.id.opt_corner_value));
    }

    /** The picker's names in order, each shown in its row's container, which is selected for the saved name alone. */
    private static String pickerRows(Dialog picker, String saved) {
        RecyclerView list = picker.findViewById(R.id.files_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.optionItemTitle);
            View row = list.getChildAt(i).findViewById(R.id.optionItem);
            assertTrue(title.isShown() && title.getHeight() > 0 && title.getParent() == row);
            assertEquals(saved.equals(title.getText().toString()), row.isSelected());
            names.append(title.getText()).append('/');
        }
        return names.toString();
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void theAfRowOpensTheListPickerOfItsChoices() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        Dialog picker = tap(options, R.id.af_label);
        assertEquals("Default/Type 1/Type 2/Type 3/", pickerRows(picker, text(options, R.id.af_value)));
        assertEquals("Option switch", shown(picker, R.id.switch_btn));
        assertEquals("Close", picker.findViewById(R.id.btn_close_dialog).getContentDescription().toString());
        for (int row : new int[] {R.id.optionShortcut, R.id.optionArrange, R.id.optionLayout}) {
            assertEquals("Settings", shown(picker, row));
            picker.findViewById(row).performClick();
            assertEquals(actOption.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        }
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertFalse(picker.isShowing());
        // a tap on "Type 2" stores it and closes the picker, which starts on it after a restart
        picker = tap(options, R.id.af_label);
        ((RecyclerView) picker.findViewById(R.id.files_list)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        assertEquals("Type 2", text(options, R.id.af_value));
        assertEquals("Default/Type 1/Type 2/Type 3/", pickerRows(tap(options, R.id.af_label), "Type 2"));
    }

    @Test
    public void theTapAreaRowOpensItsGrid() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_text);
        Dialog grid = tap(options, R.id.colors_text_pick);
        Button middle = grid.findViewById(R.id.btn_g11);
        assertTrue(middle.isEnabled());
        // the cell offers every action by its name
        middle.performClick();
        Menu actions = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(PageAction.values().length, actions.size());
        actions.performIdentifierAction(PageAction.FILE_NEXT.getCode(), 0);
        assertEquals("Next file", middle.getText().toString());
        DialogJobsTest.back(grid);
    }

    @Test
    public void choicesAreNamedByWhatTheyDo() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        choose(tap(options, R.id.option_scope_value), 0);
        assertEquals("Tabs", text(options, R.id.option_scope_value));
        options.findViewById(R.id.option_row_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tap", text(options, R.id.button_label_b));
        options.findViewById(R.id.option_row_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog voice = tap(options, R.id.colors_images);
        assertEquals("Skip symbols", ((TextView) voice.findViewById(R.id.label_pitch_val)).getText().toString());
        assertEquals("Read aloud automatically", ((TextView) voice.findViewById(R.id.chk_auto)).getText().toString());
        DialogJobsTest.back(voice);
        Dialog choice = tap(options, R.id.colors_choice);
        assertEquals("Continue", ((AlertDialog) choice).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        DialogJobsTest.back(choice);
        options.findViewById(R.id.option_row_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog images = tap(options, R.id.general_images);
        assertEquals("Previous page", ((TextView) images.findViewById(R.id.picker_value_page_size)).getText().toString());
        assertEquals("Wait for a Bluetooth connection", ((TextView) images.findViewById(R.id.picker_button_flag)).getText().toString());
        assertEquals("Previous button", ((TextView) images.findViewById(R.id.picker_title_page_size)).getText().toString());
        DialogJobsTest.back(images);
    }

    @Test
    public void rowsAndHeaderShowTheirTexts() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        assertEquals("App", text(options, R.id.txtHeaderTitle));
        assertEquals("Version 1.0", text(options, R.id.txtVersion));
        assertEquals("Sleep timer", text(options, R.id.scroll_label));
        assertEquals("AF type", text(options, R.id.af_label));
        assertEquals("Second option", text(options, R.id.set2));
        options.findViewById(R.id.option_row_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pen = tap(options, R.id.preference_view_a);
        assertEquals("Pen button", ((TextView) pen.findViewById(R.id.prefLabel_wheel_third)).getText().toString());
        assertEquals("Next page", ((TextView) pen.findViewById(R.id.pref_wheel_third)).getText().toString());
        DialogJobsTest.back(pen);
    }

    @Test
    public void settingsAreBackedUpResetAndRestored() throws InterruptedException {
        actMain main = PassLockTest.startApp();
        tap(openSettings(main, R.id.option_row_app), R.id.switch_compat);
        Dialog backup = PassLockTest.openMenuItem(main, R.id.menu_backup);
        backup.findViewById(R.id.buttonBackup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        backup.findViewById(R.id.buttonPrefs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        DialogJobsTest.back(backup);

        main = PassLockTest.startApp();
        assertFalse(((SwitchCompat) openSettings(main, R.id.option_row_app).findViewById(R.id.switch_compat)).isChecked());
        backup = PassLockTest.openMenuItem(main, R.id.menu_backup);
        RecyclerView list = backup.findViewById(R.id.infoRecyclerView);
        settle();
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(ShadowDialog.getLatestDialog(), 0);
        DialogJobsTest.back(backup);

        main = PassLockTest.startApp();
        assertTrue(((SwitchCompat) openSettings(main, R.id.option_row_app).findViewById(R.id.switch_compat)).isChecked());
    }

    @Test
    public void closingTheSettingsLeavesTheMainLoopRunning() {
        // Opened from a viewer's menu (no main screen behind it), then closed by its close icon.
        ActivityController<actOption> settings = Robolectric.buildActivity(actOption.class).setup();
        settings.get().findViewById(R.id.icon_close).performClick();
        settings.pause().stop().destroy();
        boolean[] ran = {false};
        new Handler(Looper.getMainLooper()).post(() -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
    }

    /** The settings file outlives the test's app (its folder is cached app-wide): the next test starts from the defaults. */
    @After
    public void forgetSettings() {
        new File(MyApp.settings.getEzvcfgPath()).delete();
    }

    private static File picture() throws Exception {
        File pic = new File(Files.createTempDirectory("pics").toFile(), "a.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return pic;
    }

    private static ActivityController<actViewImage> view(File file) {
        ActivityController<actViewImage> viewer = Robolectric.buildActivity(actViewImage.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /** The image viewer's tool button "Screen orientation" and its menu of orientations. */
    private static Menu rotateMenu(actViewImage viewer) {
        for (int row : new int[] {R.id.layoutRecyclerTop, R.id.layoutRecyclerBottom}) {
            ViewGroup list = viewer.findViewById(row);
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("Screen orientation".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.menu_row_label)).getText())) {
                    list.getChildAt(i).performClick();
                    return ShadowPopupMenu.getLatestPopupMenu().getMenu();
                }
            }
        }
        throw new AssertionError("no rotate button");
    }

    @Test
    public void theImageViewersRotationStaysInTheImageViewer() throws Exception {
        PassLockTest.startApp();
        File pic = picture();
        ActivityController<actViewImage> viewer = view(pic);
        rotateMenu(viewer.get()).performIdentifierAction(3, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.get().getRequestedOrientation());
        // away to another app and back
        viewer.pause().stop().restart().start().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.get().getRequestedOrientation());

        // the next picture, after a restart, opens in landscape too
        PassLockTest.startApp();
        actViewImage next = view(pic).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
        assertTrue(rotateMenu(next).findItem(3).isChecked());
        File text = new File(pic.getParentFile(), "a.txt");
        Files.write(text.toPath(), "Some text".getBytes());
        actViewText reader = Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))).setup().get();
        assertFalse(reader.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Test
    public void hiddenBarsFollowTheScreenMode() throws Exception {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_app);
        choose(tap(options, R.id.resolution_label), 2);
        assertEquals("Full screen, hidden bars", text(options, R.id.resolution_value));
        // the image viewer hides the bars again as the user leaves it for another app
        ActivityController<actViewImage> viewer = view(picture());
        viewer.pause().stop();
        int shown = viewer.get().getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, shown & WindowInsets.Type.systemBars());
    }

    @Test
    public void theSyncAccountGoesToTheSyncWhichThisEditionRefuses() {
        actMain main = PassLockTest.startApp();
        RemoteJobsTest.addServer(main, MenuCommand.MENU_ID_DEVICE_ADD_FTP, "localhost", "pub", "reader", "secret");
        Dialog sync = PassLockTest.openMenuItem(main, MenuCommand.MENU_ID_DEVICE_LIST_SETTING.getValue());
        assertEquals("Storage list settings", shown(sync, R.id.cloud_title));
        assertEquals("Backup upload", shown(sync, R.id.cloud_type_label));
        assertEquals("SD card", shown(sync, R.id.swSD));
        assertEquals("Close", sync.findViewById(R.id.btn_close).getContentDescription().toString());
        assertEquals("Sync account", shown(sync, R.id.sel_profile_value));
        sync.findViewById(R.id.sel_profile_value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.options)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("None", ((TextView) sync.findViewById(R.id.sel_profile_label)).getText().toString());
        // a server's sync keeps a folder
        assertEquals("Sync folder", ((TextView) ((ViewGroup) sync.findViewById(R.id.wd_cloud_folder_row)).getChildAt(0)).getText().toString());
        assertTrue(sync.findViewById(R.id.wd_cloud_folder_label).isShown());
        DialogJobsTest.back(sync);

        // The account is the sync's host ("Sync.Host"), which the unpaid edition does not keep.
        sync = PassLockTest.openMenuItem(PassLockTest.startApp(), MenuCommand.MENU_ID_DEVICE_LIST_SETTING.getValue());
        assertEquals("None", ((TextView) sync.findViewById(R.id.sel_profile_label)).getText().toString());
        DialogJobsTest.back(sync);
    }

    @Test
    public void theUnpaidEditionRefusesAProOnlySwitch() {
        actOption options = openSettings(PassLockTest.startApp(), R.id.option_row_image);
        Dialog images = tap(options, R.id.general_images);
        SwitchCompat keep = images.findViewById(R.id.picker_switch_autoload_or_close);
        keep.performClick();
        assertFalse(keep.isChecked());
        DialogJobsTest.back(images);
    }
}
