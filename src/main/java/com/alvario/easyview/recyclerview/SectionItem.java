package com.alvario.easyview.recyclerview;

import android.view.View;

/**
 * Click or long-click handler of a path list row (FileItemStore): gets the row's view, position and
 * stored path; true when it handled the event.
 */
public interface SectionItem {
    boolean onItemClick(View view, int position, String item);
}
