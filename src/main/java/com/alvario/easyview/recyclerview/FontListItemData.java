/*
 * List item data wrapping a BookEntry. The name is the entry's tab-string form, fixed at
 * construction, and viewType picks the delegate that binds the row.
 */
package com.alvario.easyview.recyclerview;

import app.catalog.BookEntry;
import list.ListItem;

public class FontListItemData implements ListItem {
    public final String name;

    public int viewType;
    public  int depth = 0x00;
    public final BookEntry file;

    public FontListItemData(BookEntry item, int viewType) {
        this.viewType = viewType;
        this.file = item;
        this.name = item.toTabString();
    }

    @Override
    public int getViewType() {
        return this.viewType;
    }
}
