package com.alvario.easyview.ezview;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Readies the viewer's bottom menu before it shows: it sits above the page and takes the touches
 * that land on it, so they don't turn pages underneath.
 */
public final class MenuBuilder {

    private MenuBuilder() {
    }

    public static void build(Activity activity, ViewGroup menu) {
        if (menu == null) return;
        menu.setClickable(true);
        menu.bringToFront();
    }
}
