/*
 * Asks the user to pick one tab entry from a spinner and returns that entry's key. populate fills
 * the spinner with the values of the file store's tab menu and preselects using a book's note or
 * the given title. It also wires the buttons: OK passes the selected position's key to onSelect,
 * and both Cancel and cancelling call onCancel. Both constructors end in populate. The
 * single-entry form wraps the entry in a list, or passes an empty list when the entry is null.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.prefs.KeyValueStore;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerChoiceDialog extends BaseDialog2 {
    private final ChoiceListener listener;
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Key last chosen with OK, trimmed. It stays empty until then, and also stays empty when no
     * listener is set.
     */
    public String selected = "";
    public SpinnerChoiceDialog(AppCompatActivity activity, String dialog_title, BookEntry entry, ChoiceListener callback) {
        super(activity, R.layout.dialog_spinner, 0, theme, true);
        this.listener = callback;
        List<BookEntry> entries = new ArrayList<BookEntry>();
        if (entry != null) {
            entries.add(entry);
        }
        populate(activity, dialog_title, entries, callback);
    }
    public SpinnerChoiceDialog(AppCompatActivity activity, String dialog_title, List<BookEntry> entries, ChoiceListener callback) {
        super(activity, R.layout.dialog_spinner, 0, theme, true);
        this.listener = callback;
        populate(activity, dialog_title, entries, callback);
    }
    public static abstract class ChoiceListener {
        public void onSelect(SpinnerChoiceDialog dialog, String spinnerText) {
//
        }
        public void onCancel(SpinnerChoiceDialog dialog) {
//
        }
    }
    private void onOkClicked(final AppCompatSpinner spinner, final KeyValueStore styles,
                             DialogInterface dialog, int which) {
        try {
            // Without a listener nothing is recorded. A negative position means the spinner has no
            // selection, so OK then does nothing.
            if (listener == null) return;

            int safeId = spinner.getSelectedItemPosition();
            if (safeId < 0) return;

            // The spinner shows values but the dialog returns keys: position 1 in the spinner
            // yields the key at index 1 of the same store.
            selected = styles.keyAt(safeId).trim();
            listener.onSelect(this, selected);
        }
        catch (Exception e) {
//
        }
    }
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception e) {
//
        }
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception e) {
//
        }
    }

    public void populate(final AppCompatActivity activity, String safeTitle,
                         List<BookEntry> entries, ChoiceListener callback) {
        final AppCompatSpinner spinner = (AppCompatSpinner) this.getContentView().findViewById(R.id.spinner_style);
        // The spinner list is built from this store's values in order, so spinner positions match
        // store indices.
        KeyValueStore styles = MyApp.config.getFileStore().buildTabMenu(activity, true);
        List<String> style_arr = new ArrayList<>();
        for (int i=0; i<styles.size(); i++) {
            style_arr.add(styles.getValueAt(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, style_arr);
        spinner.setAdapter(adapter);
        if (entries != null && !entries.isEmpty()) {
            for (BookEntry entry : entries) {
                entry.getNote();
            }
            // The first entry with a non-empty note overrides the passed title for preselection.
            for (BookEntry entry : entries) {
                String note = entry.getNote();
                if (!note.isEmpty()) {
                    safeTitle = note;
                    break;
                }
            }
        }
        if (!safeTitle.isEmpty()) {
            // Preselection matches the title against the displayed values, not the keys.
            spinner.setSelection(style_arr.indexOf(safeTitle));
        }
        // bind listeners
        setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(spinner, styles, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setOnCancelListener(dialog -> onDismissed(dialog))
                .createAlertDialog();
        rebuild();
    }

}
