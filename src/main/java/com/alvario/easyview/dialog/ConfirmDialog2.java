/*
 * Shows a non-cancelable OK/Cancel dialog and reports its outcome to a ResultCallback. The OK
 * handler sets the confirmed flag and calls onConfirmed. Any dismissal without that flag, Cancel
 * included, ends in onCancelled from the dismiss callback.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class ConfirmDialog2 extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK;

	private boolean confirmed = false;
	private final ResultCallback callback;

	public abstract static class ResultCallback
	{
		public abstract void onConfirmed();
		public abstract void onCancelled();
	}

	public ConfirmDialog2(AppCompatActivity host, ResultCallback callback)
	{
		super(host, R.layout.dialog_confirm, 0, theme, true);

		// redefine the attributes of the dialog.
		this.getBuilder().cancelable = false;

		// set callback.
		this.callback = callback;

		// build the dialog.
		final ConfirmDialog2 self = this;
		this.setPositiveButton(R.string.btn_ok, (dlg, idx) -> self.onConfirm(dlg, idx))
				.setNegativeButton(R.string.btn_cancel, (dlg, idx) -> onCancel(dlg, idx))
				.build();
		this.rebuild();

		// report a cancel when dismissed without confirming.
		this.getBuilder().setCallback(new EasyDialog.DialogCallback()
		{
			@Override
			public void onDismiss()
			{
				// confirmed is still false after Cancel, so Cancel is reported here rather than in
				// onCancel.
				if (!confirmed && callback != null)
				{
					callback.onCancelled();
				}

				super.onDismiss();
			}
		});
	}

	private void onConfirm(DialogInterface dlg, int idx)
	{
		// Must be set before the dialog is dismissed; otherwise the dismiss callback would also
		// report onCancelled.
		this.confirmed = true;

		if (this.callback != null)
		{
			this.callback.onConfirmed();
		}
	}

	/**
	 * Empty because a Cancel press is reported by the dismiss callback, where confirmed is still
	 * false.
	 */
	private static void onCancel(DialogInterface dlg, int idx) { }
}
