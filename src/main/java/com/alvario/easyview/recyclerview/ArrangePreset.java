/*
 * Callbacks that ListAdapter fires when a row is bound, clicked or long-clicked; only the
 * long-click result is used.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;

public interface ArrangePreset {
    boolean onItemClick(View view, int position, IconItem item);

    boolean onItemBound(ViewGroup container, int position, IconItem item);

    boolean onItemLongClick(View view, int position, IconItem item);
}
