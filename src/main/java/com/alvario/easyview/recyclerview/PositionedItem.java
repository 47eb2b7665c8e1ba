/*
 * Holds a LayoutItem together with a mutable position, a span count and a scale. The scale stays
 * at -1 until setScale is called, and setScale returns the same object so calls can chain.
 */
package com.alvario.easyview.recyclerview;

import app.settings3.LayoutItem;

public class PositionedItem
{
	public PositionedItem(LayoutItem item, int position, int spanCount)
	{
		this.item = item;
		this.position = position;
		this.spanCount = spanCount;
	}

	public LayoutItem getItem()
	{
		return item;
	}

	public int getPosition()
	{
		return position;
	}

	public int getSpanCount()
	{
		return spanCount;
	}

	public float getScale()
	{
		return scale;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public PositionedItem setScale(float scale)
	{
		this.scale = scale;
		return this;
	}

	private final LayoutItem item;
	private int position;
	private int spanCount;
	private float scale = -1;
}
