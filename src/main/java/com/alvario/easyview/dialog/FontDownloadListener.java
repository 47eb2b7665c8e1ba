/*
 * Turns FontLoader download callbacks for one font into progress text and dialog state. Progress
 * shows the display name, an arrow and a percentage. Start and completion mark the owning dialog
 * as updated and hide the progress. Completion also posts MSG_LIST_UPDATE to the dialog's handler
 * after 50 ms and shows a font-loading message.
 */
package com.alvario.easyview.dialog;

import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.download.DownloadListener;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.viewer.MessageDispatcher;
import app.viewer.FontLoader.FontInfo;

class FontDownloadListener extends DownloadListener {
	final FontListAdapter adapter;
	final AppCompatActivity activity;
	final FontInfo fontInfo;

	FontDownloadListener(final FontListAdapter adapter, final AppCompatActivity activity, final FontInfo fontInfo) {
		this.adapter = adapter;
		this.activity = activity;
		this.fontInfo = fontInfo;
	}

	@Override
	public void onProgress(final long bytesCopied, final long totalBytes) {
		// An unknown total (0 or less) shows only the name, which avoids dividing by zero. For
		// example, 512 of 2048 bytes gives "25.00%", formatted in the device locale, so the
		// decimal separator may differ.
		if (totalBytes > 0L) {
			final String fscale = String.format(Locale.getDefault(), "%.2f%%", bytesCopied * 100.0f / totalBytes);
			final String msg = this.fontInfo.displayName + " " + '\u21d2' + " " + fscale;

			MyApp.settings.showProgress(this.activity, msg);
		} else {
			MyApp.settings.showProgress(this.activity, this.fontInfo.displayName);
		}
	}

	@Override
	public void onProgressEnd(final long bytesCopied, final long totalBytes) {
		this.onProgress(bytesCopied, totalBytes);
	}

	@Override
	public void onProgressStart(final long bytesCopied, final long totalBytes) {
	try {
		// Any download that starts counts as an update for the dialog's Listener.
		this.adapter.dialog.updated = true;
		MyApp.settings.hideProgress();
	} catch (Exception ignored) {}
	}

	@Override
	public void onError(final String message) {
		MyApp.settings.hideProgress();
	}

	@Override
	public void onComplete() {
	try {
		this.adapter.dialog.updated = true;
		MyApp.settings.hideProgress();

		// The delayed list refresh re-binds rows so the downloaded mark reflects the new file.
		ViewUtils.sendMessageDelayed(this.adapter.dialog.handler, AppMessage.MSG_LIST_UPDATE.getValue(), 50L);

		MessageDispatcher.showLevelResourceFlagged(this.activity.getApplicationContext(), LogLevel.SYSTEM, R.string.label_fontloading, false);
	} catch (final Exception ex) { }
	}
}
