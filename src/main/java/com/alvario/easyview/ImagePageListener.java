/*
 * Relays renderer page events to the image viewer: a page change seeks the viewer to that
 * position, and a view change refreshes its pages and requests updated page info.
 */
package com.alvario.easyview;

import app.download.ThreadUtils;

import app.settings3.AppMessage;

import com.alvario.easyview.ezview.ChmHtmlRenderer;

class ImagePageListener implements ChmHtmlRenderer.PageListener {
	private final actViewImage owner;

	ImagePageListener(actViewImage owner) {
		this.owner = owner;
	}

	private void updatePage(int page) {
		actViewImage.seekPosition(owner, page);
	}

	@Override
	public void onPageChanged(int positionPercent) {
		// The seek is wrapped in ThreadUtils.runOnUi, so the viewer is moved on the UI thread
		// whatever thread reports the change.
		ThreadUtils.runOnUi(owner, () -> updatePage(positionPercent));
	}

	@Override
	public void onScaleChanged(float scale) {
		// no-op
	}

	@Override
	public void onViewChanged(boolean bookmarkExists) {
		try {
			actViewImage.refreshPages(owner);
			actViewImage.dispatchRequest(owner, AppMessage.WM_VIEW_CHANGE_PAGE_INFO);
		} catch (Exception ignored) {}
	}
}
