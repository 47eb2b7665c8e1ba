/*
 * Stand-in for com.google.android.material.tabs.TabItem (Material Components is not served from
 * Maven Central): a tab declared in a layout; TabLayout turns it into a tab with its text and icon.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TabItem extends View {
    final CharSequence text;
    final Drawable icon;

    public TabItem(Context context) {
        this(context, null);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.icon, android.R.attr.text});
        text = a.getText(1);
        icon = a.getDrawable(0);
        a.recycle();
    }
}
