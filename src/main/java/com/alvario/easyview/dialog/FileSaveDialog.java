package com.alvario.easyview.dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks how an edited text file is saved: over the file itself, or as a new file beside it.
 */
public class FileSaveDialog
{
	/** onResult gets true for saving over the file; it returns whether the dialog may close. */
	public static abstract class Callback
	{
		public boolean onResult(FileSaveDialog window, boolean overwrite)
		{
			return true;
		}
	}

	private final AlertDialog dialog;

	public FileSaveDialog(AppCompatActivity activity, String path, final Callback callback)
	{
		dialog = new AlertDialog.Builder(activity)
				.setTitle(path == null ? "" : path.substring(path.lastIndexOf('/') + 1))
				.setItems(new CharSequence[]{activity.getString(com.alvario.easyview.R.string.save_overwrite), activity.getString(com.alvario.easyview.R.string.save_as_new)}, (d, which) -> {
					if (callback != null) callback.onResult(this, which == 0);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public void showDialog()
	{
		dialog.show();
	}
}
