package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.j_2;

/**
 * A layout manager that returns 0 instead of throwing when the base measurement fails.
 */
public abstract class SafeLinearLayoutManager extends j_2
{
	public SafeLinearLayoutManager(Context context)
	{
		super(context);
	}

	@Override
	public int d(View child)
	{
		try {
			return super.d(child);
		}
		catch(Exception ignored) {}
		return 0;
	}
}
