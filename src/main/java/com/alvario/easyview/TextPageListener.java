/*
 * Turns page and percent input from the renderer or a value editor into moves in the text viewer.
 * Page numbers go to hasPageAt, and percents become a position out of the fixed total given at
 * construction; both are applied on the UI thread. View changes refresh the pages and request
 * updated page info.
 */
package com.alvario.easyview;

import app.download.ThreadUtils;

import app.settings3.AppMessage;

import com.alvario.easyview.ezview.ChmHtmlRenderer;
import com.alvario.easyview.ezview.ValueEditor;

class TextPageListener implements ChmHtmlRenderer.PageListener, ValueEditor.ValueEditListener {
	private final actViewText owner;
	private final int total;

	TextPageListener(actViewText owner, int total) {
		this.owner = owner;
		this.total = total;
	}

	private void setPageIndex(int page) {
		actViewText.hasPageAt(owner, page);
	}

	private void setPosition(int pos) {
		actViewText.getEzViewText(owner).setPos(pos);
	}

	@Override
	public void onPageChanged(int page) {
		try {
			ThreadUtils.runOnUi(owner, () -> setPageIndex(page));
		} catch (Exception ignored) {}
	}

	@Override
	public void onScaleChanged(float scale) {
		try {
			int totalSize = total;
			// Percent of the total: with total 2000 and 25.0, (int)(2000 * 25.0 / 100) gives
			// position 500.
			int newPos = (int) (totalSize * scale / 100.0F);
			ThreadUtils.runOnUi(owner, () -> setPosition(newPos));
		} catch (Exception ignored) {}
	}

	/** The page input's number, counted from 0. */
	@Override
	public void onIntChosen(int page) {
		onPageChanged(page);
	}

	/** The page input's percent of the text. */
	@Override
	public void onFloatChosen(float percent) {
		onScaleChanged(percent);
	}

	/**
	 * Switching between page and percent input needs no action here.
	 */
	@Override
	public void onModeChanged(boolean percentMode) {
	}

	@Override
	public void onViewChanged(boolean bookmarkExists) {
		try {
			actViewText.refreshPages(owner);
			actViewText.dispatchRequest(owner, AppMessage.WM_VIEW_CHANGE_PAGE_INFO);
		} catch (Exception ignored) {}
	}
}
