package com.alvario.easyview.dialog;

import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the password of an encrypted archive; onPassword gets what was typed, onCancel runs
 * when the dialog is closed without one.
 */
public class ZipPassDialog
{
	public static abstract class Callback
	{
		public abstract void onPassword(String password);

		public void onCancel()
		{
		}
	}

	private final AlertDialog dialog;

	public ZipPassDialog(AppCompatActivity activity, String path, String password, final Callback callback)
	{
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setText(password == null ? "" : password);
		final boolean[] answered = {false};
		dialog = new AlertDialog.Builder(activity)
				.setTitle(path == null ? "" : path.substring(path.lastIndexOf('/') + 1))
				.setView(input)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					answered[0] = true;
					if (callback != null) callback.onPassword(input.getText().toString());
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(d -> {
					if (!answered[0] && callback != null) callback.onCancel();
				})
				.create();
	}

	public void show()
	{
		dialog.show();
	}
}
