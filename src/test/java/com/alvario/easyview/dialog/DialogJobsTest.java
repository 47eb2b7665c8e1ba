package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.catalog.BookEntry;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

/** One job of each dialog group, through the dialogs as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    private AppCompatActivity activity;

    @Before
    public void openHost() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theAutoScrollDialogKeepsTheNewPageTimeInTheController() {
        MyApp.controller.setAutoScrollTime2(2000);
        ReaderSettingsDialog dialog = new ReaderSettingsDialog(activity, 0, false, null);
        dialog.showDialog();

        dialog.getContentView().findViewById(R.id.btn_scroll_small_inc).performClick();

        assertEquals(2100, MyApp.controller.getAutoScrollTime2());
        TextView label = dialog.getContentView().findViewById(R.id.scroll_info);
        assertTrue(label.getText().toString().startsWith("2.1"));
    }

    @Test
    public void theColourPickerReturnsTheTypedColour() {
        String[] picked = {null};
        ColorInputDialog dialog = new ColorInputDialog(activity, "#FF0000", "", new ColorInputDialog.ColorInputListener() {
            @Override
            public void onColorSelected(ColorInputDialog d, String color) {
                picked[0] = color;
            }
        });
        dialog.show();
        idle();

        ((EditText) dialog.getDialog().findViewById(R.id.colorLayoutHexInput)).setText("0000FF");
        dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Color.BLUE, Color.parseColor(picked[0]));
    }

    @Test
    public void theFontPickerListsTheFontsOfTheDownloadFolder() throws Exception {
        String down = ViewUtils.normalizePath(StoragePaths.resolveSpecialPath(activity, "#DOWN"));
        File folder = new File(ViewUtils.isSubfolderMode() ? ViewUtils.joinPath(down, "/font/") : down);
        folder.mkdirs();
        File font = new File(folder, "Reader.ttf");
        font.createNewFile();

        FontPickerDialog dialog = new FontPickerDialog(activity, false, null);
        for (int i = 0; i < 200 && FontPickerDialog.getFontFiles(dialog).isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }

        assertTrue(FontPickerDialog.getFontFiles(dialog).toString().contains("Reader.ttf"));
    }

    @Test
    public void theFolderPickerReportsTheTappedFolder() {
        List<String> chosen = new ArrayList<>();
        // the file list hands over the entries of an archive; the picker shows their folders
        List<BookEntry> entries = Arrays.asList(BookEntry.parse("/sdcard/comic.zip\tBooks/p01.jpg"), BookEntry.parse("/sdcard/comic.zip\tComics/p01.jpg"));
        FolderPickerDialog dialog = new FolderPickerDialog(activity, 0, entries, "/sdcard/comic.zip\tBooks", new FolderPickerDialog.SelectionCallback() {
            @Override
            public boolean onSelect(FolderPickerDialog d, String selection) {
                chosen.add(selection);
                return true;
            }
        });
        dialog.showDialog();
        idle();

        RecyclerView list = dialog.getContentView().findViewById(R.id.list_pager);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        list.getChildAt(0).performClick();

        assertEquals(1, chosen.size());
        assertTrue(chosen.get(0).contains("Books"));
    }

    @Test
    public void theConfirmDialogButtonsReachTheirCallbacks() {
        int[] counts = new int[2];
        ConfirmDialog2.ResultCallback callback = new ConfirmDialog2.ResultCallback() {
            @Override
            public void onConfirmed() {
                counts[0]++;
            }

            @Override
            public void onCancelled() {
                counts[1]++;
            }
        };
        ConfirmDialog2 ok = new ConfirmDialog2(activity, callback);
        ok.showDialog();
        ok.getDialogInstance().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, counts[0]);
        assertEquals(0, counts[1]);

        ConfirmDialog2 cancel = new ConfirmDialog2(activity, callback);
        cancel.showDialog();
        cancel.getDialogInstance().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, counts[0]);
        assertEquals(1, counts[1]);
    }

    @Test
    public void theInputDialogReturnsItsText() {
        List<String> texts = new ArrayList<>();
        InputDialog2 dialog = new InputDialog2(activity, "", new InputDialog2.InputResultListener() {
            @Override
            public void onConfirmed(InputDialog2 d, String text) {
                texts.add(text);
            }

            @Override
            public void onCancelled(InputDialog2 d) {
            }
        });
        dialog.showDialog();

        ((EditText) dialog.getContentView().findViewById(R.id.txt_value)).setText("New folder");
        dialog.getDialogInstance().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Arrays.asList("New folder"), texts);
    }
}
