/*
 * A smooth scroller whose getChildPosition returns 0 instead of passing on any exception from the
 * base lookup.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;

public abstract class SafeLinearLayoutManager extends LinearSmoothScroller
{
	public SafeLinearLayoutManager(Context context)
	{
		super(context);
	}

	@Override
	public int getChildPosition(View child)
	{
		try {
			return super.getChildPosition(child);
		}
		catch(Exception ignored) {}
		return 0;
	}
}
