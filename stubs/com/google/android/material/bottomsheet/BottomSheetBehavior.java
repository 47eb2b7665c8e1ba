/*
 * Stand-in for Material's com.google.android.material.bottomsheet.BottomSheetBehavior (Material
 * is not served from Maven Central): holds the sheet's peek and maximum heights and sizes the
 * sheet view to them (a collapsed sheet shows its peek height, never more than the maximum).
 */
package com.google.android.material.bottomsheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private V sheet;
    private int peekHeight = -1;
    private int maxHeight = -1;

    void attach(V sheet) {
        this.sheet = sheet;
        apply();
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }


    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        apply();
    }

    private void apply() {
        if (sheet == null || sheet.getLayoutParams() == null) {
            return;
        }
        int height = peekHeight > 0 ? peekHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (maxHeight > 0 && (height < 0 || height > maxHeight)) {
            height = height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight;
        }
        sheet.getLayoutParams().height = height;
        sheet.requestLayout();
    }
}
