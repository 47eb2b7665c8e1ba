/*
 * Forwards both display-settings changes, size and style, to the image viewer as a forced redraw;
 * the reported ratio itself is not used.
 */
package com.alvario.easyview;

import com.alvario.easyview.dialog.DisplaySettingsDialog;

class ImageDialogCallback extends DisplaySettingsDialog.DisplayListener {
	private final actViewImage owner;

	ImageDialogCallback(actViewImage owner) {
		this.owner = owner;
	}

	@Override
	public void onSizeChanged(int imageRatio) {
		actViewImage.refreshDisplay(owner, true);
	}

	@Override
	public void onStyleChanged() {
		actViewImage.refreshDisplay(owner, true);
	}
}
