package panels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.remote.ColorUtils;

/**
 * Colours a bar of the image viewer with the page's edge colour: the bar takes the colour as its
 * background, and its texts and icons turn white on a dark colour and black on a light one, so
 * they stay readable.
 */
public final class BarColors {

    private BarColors() {
    }

    public static void apply(Context context, ViewGroup bar, int color) {
        if (bar == null) {
            return;
        }
        bar.setBackgroundColor(color);
        int foreground = ColorUtils.isDarkColor(color) ? Color.WHITE : Color.BLACK;
        tint(bar, foreground);
    }

    private static void tint(ViewGroup group, int foreground) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(foreground);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(foreground);
            } else if (child instanceof ViewGroup) {
                tint((ViewGroup) child, foreground);
            }
        }
    }
}
