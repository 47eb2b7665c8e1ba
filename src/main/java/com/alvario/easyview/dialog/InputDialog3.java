/*
 * Asks for a name and a value, plus an encode-URI checkbox, and on OK passes all three to an
 * InputListener. The constructor wires the views, the button handlers and a dismiss hook that
 * hides the keyboard, then rebuilds and shows itself, so creating an instance is enough to display
 * it.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;

import com.alvario.easyview.R;

public class InputDialog3 extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	// ==================== Instance Fields ====================
	private final InputListener listener;

	private final EditText nameInput;
	private final EditText valueInput;

	// ==================== Constructors ====================
	public InputDialog3(final AppCompatActivity activity, final String title, final InputListener listener) {
		super(activity, R.layout.dialog_input3, 0,THEME, true, true);
		this.listener = listener;

		// Get the input fields
		nameInput = getContentView().findViewById(R.id.ebArgument);
		valueInput = getContentView().findViewById(R.id.ebValue);
		// Both fields start with the same title text.
		ViewUtils.setText(nameInput, title);
		ViewUtils.setText(valueInput, title);

		// Get the close button and set a click listener
		ImageButton closeButton = getContentView().findViewById(R.id.buttonClose);
		if (closeButton != null) {
			closeButton.setOnClickListener(this::onCloseClicked);
		}

		// Get the checkbox
		CheckBox encodeUri = (CheckBox) getContentView().findViewById(R.id.cbEncodeUri);

		// Add dialog listener
		addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onDismiss() {
				try {
					ViewUtils.hideKeyboard(nameInput);
					ViewUtils.hideKeyboard(valueInput);
				} catch (Exception ignored) {
				}
				// The keyboard is hidden first; then the base callback's onDismiss runs.
				super.onDismiss();
			}
		});
		this.setPositiveButton(R.string.title_ok, (dialog, which) -> onOkClicked(encodeUri, dialog, which))
			.setNegativeButton(R.string.title_cancel, (dialog, which) -> onCancelClicked(dialog, which));

		this.rebuild();
		this.show();
	}

	// ==================== Click Handlers ====================
	private void onOkClicked(CheckBox encodeUri, DialogInterface dialog, int which) {
		try {
			// The keyboard is hidden before the fields are read, even when no listener is set.
			ViewUtils.hideKeyboard(nameInput);
			ViewUtils.hideKeyboard(valueInput);
			if (listener != null) {
				String argument = nameInput.getText().toString();
				String value = valueInput.getText().toString();
				boolean encodeUrl = encodeUri.isChecked();
				// An empty name ends here without calling the listener, while an empty value is
				// allowed. For example, name "q" with value "" is still confirmed.
				if (argument.isEmpty()) {
					return;
				}
				listener.onConfirm(this, argument, value, encodeUrl);
			}
		} catch (Exception ignored) {
		}
	}
	private void onCancelClicked(DialogInterface dialog, int which) {
		try {
			handleClose();
		} catch (Exception ignored) {

		}
	}
	/**
	 * The close button dismisses the underlying dialog directly, bypassing both the cancel handler
	 * and handleClose.
	 */
	private void onCloseClicked(View view) {
		getBuilder().getDialog().dismiss();
	}
	// ==================== Listener ====================
	public static abstract class InputListener {
		/**
		 * The default confirm does nothing and returns false; override it to receive the input.
		 */
		public boolean onConfirm(InputDialog3 dialog, String name, String value, boolean encodeUri) {
			return false;
		}
	}
}
