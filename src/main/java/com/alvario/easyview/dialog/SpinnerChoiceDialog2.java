/*
 * Offers the entries of the stored key-value settings in a spinner and reports choices through
 * ChoiceListener. The spinner shows each entry's value, but a pick reports the key at the same
 * index, trimmed, and keeps it in selectedValue. The optional confirm button sends that stored
 * selectedValue, while onCancelClick and a dismissal both report onCancelled.
 */
package com.alvario.easyview.dialog;

import app.prefs.KeyValueStore;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

// About: Display a spinner choice as a dialog.
public class SpinnerChoiceDialog2 extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Empty until a pick succeeds; onConfirmed passes whatever it holds, so confirming before
     * picking sends an empty string.
     */
    public String selectedValue = "";
    private final ChoiceListener listener;

    /**
     * Every callback has an empty default, so a listener overrides only what it needs.
     */
    public abstract static class ChoiceListener {
        public void onItemSelected(SpinnerChoiceDialog2 dialog, String result) {}
        public void onConfirmed(SpinnerChoiceDialog2 dialog, String result) {}
        public void onCancelled(SpinnerChoiceDialog2 dialog) {}
    }

    public SpinnerChoiceDialog2(AppCompatActivity activity, boolean showConfirm, ChoiceListener callback) {
        super(activity, R.layout.choicedialog2, 0, theme, true);

        this.listener = callback;
        // set contents
        AppCompatSpinner s = getContentView().findViewById(R.id.spnChoice);
        KeyValueStore kv = MyApp.settings.getSettingsStore().load(activity, true);

        List<CharSequence> objects = new ArrayList<>();
        // Labels come from values in store order, so spinner position i matches key i in
        // onItemChosen.
        for (int i = 0; i < kv.size(); ++i) objects.add(kv.getValueAt(i));

        ArrayAdapter<CharSequence> adbSpin = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, objects);
        s.setAdapter(adbSpin);

        setPositiveButton(R.string.add, (dialog, which) -> onItemChosen(s, kv, dialog, which))
            .setPositiveButton(R.string.cancel, (dialog, which) -> onCancelClick(dialog, which));

        // The confirm button is added only when showConfirm is true.
        if(showConfirm) setNegativeButton(R.string.select, (dialog, which) -> onSelectClick(dialog, which));

        // finishing for displaying the dialog
        setCancelAction(this::onDismissed).show();

        rebuild();
    }

    // handle events: positive
    private void onItemChosen(AppCompatSpinner s, KeyValueStore kv, DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                // Example: if index 0 holds key " a " with value "Alpha", picking "Alpha" sets
                // selectedValue to "a". A negative position means no selection and reports
                // nothing.
                int index = s.getSelectedItemPosition();
                if (index < 0) return;
                selectedValue = kv.keyAt(index).trim();
                listener.onItemSelected(this, selectedValue);
            }
        } catch (Exception ignored) {
        }
    }

    // handle events: neutral
    private void onCancelClick(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancelled(this);
            }
        } catch (Exception ignored) {
        }
    }

    private void onSelectClick(DialogInterface dialog, int which)
    {
        try {
            if (listener != null) {
                listener.onConfirmed(this, selectedValue);
            }
        } catch (Exception ignored) {
        }
    }

    // handle events: dismissed
    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onCancelled(this);
            }
        } catch (Exception ignored) {
        }
    }


}
