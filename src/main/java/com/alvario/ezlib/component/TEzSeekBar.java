/*
 * A seek bar with two public float values, startValue and endValue, both -1 until a caller sets
 * them; it adds no behaviour.
 */
package com.alvario.ezlib.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

public class TEzSeekBar extends AppCompatSeekBar {
    public float startValue = -1;
    public float endValue = -1;

    public TEzSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
