package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One job of each dialog group, through the screen that opens the dialog; each is closed as a user closes it. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Back key on the dialog. */
    static void back(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** A tap in the text viewer's page middle, then its menu's auto scroll: the quick menu shows. */
    static void startAutoScroll(actViewText viewer) {
        View page = viewer.findViewById(R.id.textView);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        idle();
        viewer.findViewById(R.id.menu_auto_scroll).performClick();
        idle();
    }

    /** The quick menu's auto-scroll options. */
    static Dialog autoScrollOptions(actViewText viewer) {
        viewer.findViewById(R.id.auto_scroll_option).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAutoScrollDialogKeepsTheNewPageTime() throws Exception {
        File book = File.createTempFile("book", ".txt");
        Files.write(book.toPath(), "line\n".repeat(400).getBytes(StandardCharsets.UTF_8));
        actViewText viewer = Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        idle();
        startAutoScroll(viewer);

        Dialog options = autoScrollOptions(viewer);
        TextView time = options.findViewById(R.id.scroll_info);
        float before = Float.parseFloat(time.getText().toString().split(" ")[0]);
        options.findViewById(R.id.btn_scroll_small_inc).performClick();
        String after = time.getText().toString();
        assertEquals(before + 0.1f, Float.parseFloat(after.split(" ")[0]), 0.01f);
        // the control button's switch, flipped, reopens as it was left
        android.widget.Checkable button = options.findViewById(R.id.enable_switch);
        boolean shown = !button.isChecked();
        ((View) button).performClick();
        back(options);

        options = autoScrollOptions(viewer);
        assertEquals(after, ((TextView) options.findViewById(R.id.scroll_info)).getText().toString());
        assertEquals(shown, ((android.widget.Checkable) options.findViewById(R.id.enable_switch)).isChecked());
        back(options);
    }

    /** The file list header's settings button, then one of the settings screen's pages by its row. */
    static actOption openSettings(actMain main, int pageRow) {
        main.findViewById(R.id.view_toggle).performClick();
        actOption options = Robolectric.buildActivity(actOption.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        options.findViewById(pageRow).performClick();
        idle();
        return options;
    }

    @Test
    public void theColourPickerGivesTheReadAloudColourTheTypedOne() throws Exception {
        actOption options = openSettings(RemoteJobsTest.start(), R.id.option_row_text);
        options.findViewById(R.id.colors_images).performClick();
        idle();
        Dialog voice = ShadowDialog.getLatestDialog();
        TextView colour = voice.findViewById(R.id.label_view);
        colour.performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.colorLayoutHexInput)).setText("0000FF");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Color.BLUE, ((ColorDrawable) colour.getBackground()).getColor());
        back(voice);
    }

    @Test
    public void theFolderPickerMakesANewFolderAndABlankNameMakesNone() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Books").mkdirs();
        actMain main = RemoteJobsTest.start();
        RemoteJobsTest.menu(main, R.id.menu_folder_path);
        Dialog folderPath = ShadowDialog.getLatestDialog();
        folderPath.findViewById(R.id.btnPickIcon).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RemoteJobsTest.await(() -> RemoteJobsTest.find(RemoteJobsTest.laidOut(picker), "Books") != null);
        for (String name : new String[]{"   ", "New folder"}) {
            picker.findViewById(R.id.dialog_button_dir_add).performClick();
            idle();
            AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.txt_value)).setText(name);
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // the picker lists the new folder; the blank name made none
        RemoteJobsTest.await(() -> RemoteJobsTest.find(RemoteJobsTest.laidOut(picker), "New folder") != null);
        assertNotNull(RemoteJobsTest.find(RemoteJobsTest.laidOut(picker), "New folder"));
        String[] made = Environment.getExternalStorageDirectory().list();
        java.util.Arrays.sort(made);
        assertEquals("[Books, New folder]", java.util.Arrays.toString(made));
        back(picker);
        back(folderPath);
    }

    @Test
    public void aBackupsDeleteAndTheResetRemoveTheFilesAndTheirRows() throws Exception {
        actMain main = RemoteJobsTest.start();
        String[] names = {"a.ezvcfg", "b.ezvcfg", "c.ezvcfg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(main.getFilesDir(), names[i]);
            Files.write(file.toPath(), "backup".getBytes(StandardCharsets.UTF_8));
            file.setLastModified(1_600_000_000_000L + i * 60_000L); // c is the newest, the first row
        }
        RemoteJobsTest.menu(main, R.id.menu_backup);
        Dialog backups = ShadowDialog.getLatestDialog();
        RecyclerView list = backups.findViewById(R.id.infoRecyclerView);
        RemoteJobsTest.await(() -> RemoteJobsTest.rows(list).size() == 3);
        assertEquals(3, RemoteJobsTest.rows(list).size());

        // the first row's long-press menu: Delete, confirmed; its file and its row go
        RemoteJobsTest.rows(list).get(0).performLongClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(main.getFilesDir(), "c.ezvcfg").exists());
        assertTrue(new File(main.getFilesDir(), "b.ezvcfg").exists());
        assertEquals(2, RemoteJobsTest.rows(list).size());

        backups.findViewById(R.id.buttonReset).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteJobsTest.await(() -> RemoteJobsTest.rows(list).isEmpty());
        // the files are gone, and so are their rows
        assertFalse(new File(main.getFilesDir(), "a.ezvcfg").exists() || new File(main.getFilesDir(), "b.ezvcfg").exists());
        assertEquals(0, RemoteJobsTest.rows(list).size());
        back(backups);
    }
}
