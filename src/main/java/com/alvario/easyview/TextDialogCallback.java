/*
 * Forwards both display-settings changes, size and style, to the text viewer as a forced redraw;
 * the reported ratio itself is not used.
 */
package com.alvario.easyview;

import com.alvario.easyview.dialog.DisplaySettingsDialog;

class TextDialogCallback extends DisplaySettingsDialog.DisplayListener {
	private final actViewText owner;

	TextDialogCallback(actViewText owner) {
		this.owner = owner;
	}

	@Override
	public void onSizeChanged(int imageRatio) {
		actViewText.refreshDisplay(owner, true);
	}

	@Override
	public void onStyleChanged() {
		actViewText.refreshDisplay(owner, true);
	}
}
