package com.alvario.easyview.ezview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Small view steps of the text viewer's panels. */
public final class EzViewHelper {

    private EzViewHelper() {
    }

    /** Empties a container that panels were added to. */
    public static void reset(View container) {
        if (container instanceof ViewGroup) ((ViewGroup) container).removeAllViews();
    }

    /** Back closes an open option panel; returns true when it did. */
    public static boolean handleBack(Context context, View optionLayout) {
        if (optionLayout == null || optionLayout.getVisibility() != View.VISIBLE) return false;
        optionLayout.setVisibility(View.GONE);
        return true;
    }
}
