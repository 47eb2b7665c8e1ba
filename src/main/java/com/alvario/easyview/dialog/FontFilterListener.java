/*
 * Applies a pick from the font filter popup. It maps the index to a fontStore key, saves it as the
 * "font.filter" preference, updates the button label, refilters the dialog and posts MSG_LIST_SHOW
 * so the rows reload.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;
import app.settings3.AppMessage;

class FontFilterListener extends ViewUtils.SelectionCallback {
	final FontDownloadDialog outer;
	final AppCompatActivity activity;
	final TextView view;

	FontFilterListener(final FontDownloadDialog outer, final AppCompatActivity activity, final TextView view) {
		this.outer = outer;
		this.activity = activity;
		this.view = view;
	}

	@Override
	public boolean onSelected(final int index) {
			String fileKey;

			// index 0 is the "all fonts" entry
			if (index > 0) {
				// Popup row i above 0 is fontStore entry i-1 because the all-fonts label comes
				// first; e.g. index 2 selects key 1.
				fileKey = this.outer.fontStore.keyAt(index - 1);
			} else {
				// An empty key is saved rather than nothing, so loadFontFilter keeps all fonts
				// next time instead of falling back to the current font file.
				fileKey = "";
			}

			MyApp.settings.putPrefString(this.activity, "font.filter", fileKey);
			final String fontName = this.outer.resolveFontName(this.activity, fileKey);

			ViewUtils.setText(this.view, fontName);

			this.outer.filterItems(fileKey);

			ViewUtils.sendMessage(this.outer.handler, AppMessage.MSG_LIST_SHOW.getValue());

	 	return super.onSelected(index);
	}
}
