/*
 * A fast-scroll RecyclerView whose drag and swipe item moves can be switched on and off through an
 * ItemTouchHelper built around a SwipeMoveCallback. The helper is created the first time moves are
 * enabled and reused afterwards: enabling attaches it to this view, disabling detaches it.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class ItemMoveRecyclerView extends FastScrollRecyclerView {
	private boolean moveEnabled = false;
	private ItemTouchHelper touchHelper = null;

	public ItemMoveRecyclerView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	public boolean isMoveEnabled() {
		return moveEnabled;
	}
	public void setItemMoveListener(ItemMoveListener itemMoveListener, boolean enabled) {
		// A null listener returns before moveEnabled changes, and once the helper exists a later
		// listener is not used.
		if (itemMoveListener == null) return;
		moveEnabled = enabled;
		try {
			if (touchHelper == null && isMoveEnabled()) {
				SwipeMoveCallback swipeHelperCallback = new SwipeMoveCallback(itemMoveListener);
				touchHelper = new ItemTouchHelper(swipeHelperCallback);
			}
			if (isMoveEnabled() && (touchHelper != null)) {
				touchHelper.attachToRecyclerView(this);
			} else {
				if (touchHelper != null)
					touchHelper.attachToRecyclerView(null);
			}
		} catch(Exception e) {
		}
	}
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
}
