package com.alvario.easyview.dialog;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ViewOption;

import app.viewer.ThemeHelper;

/**
 * Picks a size: its unit and its value, both starting from the stored ones. OK reports them; the
 * dialog closes when the listener returns true.
 */
public class SizePickerDialog {

    public interface OnSizeSelectedListener {
        boolean onSizeSelected(SizePickerDialog dialog, ViewOption.ScaleUnit unit, int value);
    }

    private final AlertDialog dialog;

    public SizePickerDialog(AppCompatActivity activity, OnSizeSelectedListener listener) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        RadioGroup units = new RadioGroup(activity);
        units.setId(R.id.size_picker_units);
        ViewOption.ScaleUnit current = MyApp.settings.getScaleUnit();
        for (ViewOption.ScaleUnit unit : ViewOption.ScaleUnit.values()) {
            RadioButton b = new RadioButton(activity);
            b.setId(View.generateViewId());
            b.setTag(unit);
            b.setText(unit.name());
            units.addView(b);
            if (unit == current) {
                units.check(b.getId());
            }
        }
        EditText value = new EditText(activity);
        value.setId(R.id.size_picker_value);
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        value.setText(String.valueOf(MyApp.settings.getScaleValue()));
        box.addView(units);
        box.addView(value);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_size_picker)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    View chosen = units.findViewById(units.getCheckedRadioButtonId());
                    ViewOption.ScaleUnit unit = chosen == null ? current : (ViewOption.ScaleUnit) chosen.getTag();
                    int size;
                    try {
                        size = Integer.parseInt(value.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (listener.onSizeSelected(this, unit, size)) {
                        d.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
