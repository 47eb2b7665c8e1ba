/*
 * Asks for an integer scale value and a unit, percent or pixel, and reports them to a
 * NumberInputListener. The unit comes from a checkbox and is updated in unitType on each toggle,
 * while the number is parsed from the text field only when OK is pressed. The negative button and
 * cancelling the dialog both report onCancel. The constructor builds the alert dialog and shows it
 * immediately.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ViewOption;

public class NumberInputDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	/**
	 * These defaults are overwritten in the constructor.
	 */
	private ViewOption.ScaleUnit unitType = ViewOption.ScaleUnit.PERCENT;
	private int value = 10;
	private final NumberInputListener listener;

	// ==================== Constructors ====================
	public NumberInputDialog(AppCompatActivity activity, NumberInputListener listener) {
		// Starts from the unit and value stored in the app settings.
		this(activity, MyApp.settings.getScaleUnit(), MyApp.settings.getScaleValue(), listener);
	}

	public NumberInputDialog(AppCompatActivity activity, ViewOption.ScaleUnit defaultUnit, int defaultValue, NumberInputListener listener) {
		super(activity, R.layout.dialog_number, 0, THEME, true);
		getBuilder().adjustResizeInput = false;

		this.listener = listener;
		this.unitType = defaultUnit;
		this.value = defaultValue;

		// Percentage checkbox
		CheckBox percentCheckDialog = (CheckBox) getContentView().findViewById(R.id.percentCheck);
		if (percentCheckDialog != null) {
			// Checked exactly when the starting unit is PERCENT. Any other unit shows unchecked
			// and stays as given until the box is clicked.
			percentCheckDialog.setChecked(unitType == ViewOption.ScaleUnit.PERCENT);
			percentCheckDialog.setOnClickListener(v -> onPercentToggled(percentCheckDialog, v));
		}

		// Value input
		EditText sizeEditDialog = (EditText) getContentView().findViewById(R.id.valueEdit);
		if (sizeEditDialog != null) {
			// The value is shown fully selected and focused, so typing replaces it.
			sizeEditDialog.setText(String.valueOf(value));
			sizeEditDialog.selectAll();
			sizeEditDialog.requestFocus();
			sizeEditDialog.setShowSoftInputOnFocus(true);
		}

		// Show dialog
		this.setPositiveButton(android.R.string.ok, (dialog, which) -> onValueConfirmed(sizeEditDialog, dialog, which))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
				.setOnCancelListener(dialog -> onDismissed(dialog))
				.createAlertDialog();

		show();

		// Added after show(); the callback only defers to the base onShow.
		this.addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				super.onShow();
			}
		});
	}

	private void onPercentToggled(CheckBox percentCheckDialog, View v) {
		// Unchecked maps to PIXEL, so after any click the unit is either PERCENT or PIXEL.
		if (percentCheckDialog.isChecked()) {
			unitType = ViewOption.ScaleUnit.PERCENT;
		} else {
			unitType = ViewOption.ScaleUnit.PIXEL;
		}
	}
	private void onValueConfirmed(EditText sizeEditDialog, DialogInterface dialog, int which) {
		try {
			if (listener != null) {
				if (sizeEditDialog != null) {
					try {
						// Text that is not an integer, such as "12a" or "", leaves value at its
						// previous number. The listener then still gets the default or the last
						// parsed value.
						value = Integer.parseInt(sizeEditDialog.getText().toString());
					} catch (Exception ignored) {
					}
				}
				listener.onValueSet(this, unitType, value);
			}
		} catch (Exception ignored) {

		}
	}
	private void onCancelClicked(DialogInterface dialog, int which) {
		try {
			if (listener != null) {
				listener.onCancel(this);
			}
		} catch (Exception ignored) {

		}
	}
	private void onDismissed(DialogInterface dialog) {
		try {
			if (listener != null) {
				listener.onCancel(this);
			}
		} catch (Exception ignored) {

		}
	}

	// ==================== Listener ====================
	public static abstract class NumberInputListener {
		// Triggered when user confirms
		public abstract boolean onValueSet(NumberInputDialog dialog, ViewOption.ScaleUnit unitType, int value);

		public void onCancel(NumberInputDialog dialog) {
			// Default: do nothing
		}
	}
}
