package com.alvario.easyview.dialog;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewText;

/**
 * Jumps in the open text: to a page number, to a percent of the text ("50%"), or, for an entry
 * that names a file (it holds a '/'), to that file through the listener. In select mode the
 * typed text is handed on as it is.
 */
public class JumpDialog
{
	public static abstract class Listener
	{
		public void onProgressStart()
		{
		}

		public void onProgressEnd()
		{
		}

		public void onTextChanged(TextView view, String text)
		{
		}

		/** A file of the book (or another one) to open; true when it was opened. */
		public abstract boolean onOpenFile(JumpDialog dialog, String path);

		/** A file for another viewer; true when it was opened. */
		public abstract boolean onOpenOther(JumpDialog dialog, String path);
	}

	private final AlertDialog dialog;

	public JumpDialog(AppCompatActivity activity, final boolean selectMode, final TEzViewText view, final Listener listener)
	{
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setHint(R.string.jump_hint);
		if (view != null) input.setText(String.valueOf(view.getInfo_Page() + 1));
		dialog = new AlertDialog.Builder(activity)
				.setView(input)
				.setPositiveButton(android.R.string.ok, (d, w) -> jump(input.getText().toString().trim(), selectMode, view, listener))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void jump(String text, boolean selectMode, TEzViewText view, Listener listener)
	{
		if (text.isEmpty()) return;
		if (listener != null) listener.onTextChanged(null, text);
		if (selectMode || text.indexOf('/') >= 0)
		{
			if (listener == null) return;
			listener.onProgressStart();
			try
			{
				if (!listener.onOpenFile(this, text)) listener.onOpenOther(this, text);
			}
			finally
			{
				listener.onProgressEnd();
			}
			return;
		}
		if (view == null) return;
		try
		{
			if (text.endsWith("%"))
			{
				int percent = Integer.parseInt(text.substring(0, text.length() - 1).trim());
				view.setPos((int) ((long) view.getFileBufLen() * Math.max(0, Math.min(100, percent)) / 100));
			}
			else
			{
				view.setPage(Math.max(0, Integer.parseInt(text) - 1));
			}
		}
		catch (NumberFormatException ignored)
		{
		}
	}

	public void show()
	{
		dialog.show();
	}
}
