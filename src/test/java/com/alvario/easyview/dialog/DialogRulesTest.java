package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the dialog jobs rest on: opening, closing, and the branches of the settings. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    private AppCompatActivity activity;

    @Before
    public void openHost() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private ConfirmDialog2 confirmDialog(List<String> events) {
        return new ConfirmDialog2(activity, new ConfirmDialog2.ResultCallback() {
            @Override
            public void onConfirmed() {
                events.add("confirmed");
            }

            @Override
            public void onCancelled() {
                events.add("cancelled");
            }
        });
    }

    @Test
    public void showOpensADialogThatItsConstructorBuilt() {
        ConfirmDialog2 dialog = confirmDialog(new ArrayList<>());
        dialog.show();
        assertTrue(dialog.getDialogInstance().isShowing());
    }

    @Test
    public void dismissAllClosesEveryOpenDialogAndTheCountStaysAtZero() {
        BaseDialog2.setDialogCount(0);
        ConfirmDialog2 first = confirmDialog(new ArrayList<>());
        ConfirmDialog2 second = confirmDialog(new ArrayList<>());
        first.showDialog();
        second.showDialog();

        BaseDialog2.dismissAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.getDialogInstance().isShowing());
        assertFalse(second.getDialogInstance().isShowing());
        assertFalse(BaseDialog2.isAnyShowing());
        assertEquals(0, BaseDialog2.getDialogCount());
    }

    @Test
    public void aTapOnTheContentClosesTheDialogOnlyWhileAutoCloseIsOn() {
        List<String> events = new ArrayList<>();
        ConfirmDialog2 kept = confirmDialog(events);
        kept.getBuilder().autoClose = false;
        kept.showDialog();
        kept.getContentView().performClick();
        assertTrue(kept.getDialogInstance().isShowing());

        ConfirmDialog2 closed = confirmDialog(events);
        closed.showDialog();
        closed.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.getDialogInstance().isShowing());
        assertEquals(1, events.size());
        assertEquals("cancelled", events.get(0));
    }

    @Test
    public void aDialogTakesBlackButtonTextOnTheLightThemeOnly() {
        MyApp.controller.setTheme("light");
        FolderPathDialog light = new FolderPathDialog(activity, new FolderPathDialog.FolderPathListener() {});
        assertEquals(Color.BLACK, ((TextView) light.getContentView().findViewById(R.id.btnPickIcon)).getCurrentTextColor());

        MyApp.controller.setTheme("dark");
        FolderPathDialog dark = new FolderPathDialog(activity, new FolderPathDialog.FolderPathListener() {});
        assertNotEquals(Color.BLACK, ((TextView) dark.getContentView().findViewById(R.id.btnPickIcon)).getCurrentTextColor());
    }

    @Test
    public void aBlankInputIsReportedAsCancelled() {
        List<String> events = new ArrayList<>();
        InputDialog2 dialog = new InputDialog2(activity, "", new InputDialog2.InputResultListener() {
            @Override
            public void onConfirmed(InputDialog2 d, String text) {
                events.add("confirmed " + text);
            }

            @Override
            public void onCancelled(InputDialog2 d) {
                events.add("cancelled");
            }
        });
        dialog.showDialog();
        ((EditText) dialog.getContentView().findViewById(R.id.txt_value)).setText("   ");

        dialog.getDialogInstance().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertFalse(events.isEmpty());
        assertFalse(events.toString().contains("confirmed"));
    }
}
