package com.alvario.easyview.dialog;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the text that replaces a found text: the found text (given, editable), its
 * replacement, and whether every occurrence is replaced or only the next one.
 */
public class ReplaceTextDialog
{
	/** onReplace gets the replacement, the text to find and the every-occurrence choice. */
	public static abstract class Listener
	{
		public boolean onReplace(ReplaceTextDialog dialog, String inputText, String findText, boolean all)
		{
			return true;
		}
	}

	private final AlertDialog dialog;

	public ReplaceTextDialog(AppCompatActivity activity, String findText, final Listener listener)
	{
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		final EditText find = new EditText(activity);
		find.setSingleLine(true);
		find.setText(findText == null ? "" : findText);
		final EditText replace = new EditText(activity);
		replace.setSingleLine(true);
		final CheckBox all = new CheckBox(activity);
		all.setText(com.alvario.easyview.R.string.replace_all);
		box.addView(find);
		box.addView(replace);
		box.addView(all);
		dialog = new AlertDialog.Builder(activity)
				.setView(box)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					if (listener != null && find.getText().length() > 0) {
						listener.onReplace(this, replace.getText().toString(), find.getText().toString(), all.isChecked());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public void show()
	{
		dialog.show();
	}

	public void open()
	{
		show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
}
