package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binds a list of entry strings to a RecyclerView through a FileListActions adapter: items are
 * cleared and added, then shown on notifyChanged; a tap on a row reports its position and string.
 */
public class ItemTouchBinder {

    public interface OnItemClickListener {
        boolean onItemClick(View view, int position, String item);
    }

    private final FileListActions actions;

    public ItemTouchBinder(Context context, RecyclerView listView, FileListActions actions) {
        this.actions = actions;
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(actions);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        actions.clickListener = listener;
    }

    public void clearItems() {
        actions.items.clear();
    }

    public void addItem(String item, boolean notify) {
        actions.items.add(item);
        if (notify) {
            notifyChanged();
        }
    }

    public void notifyChanged() {
        actions.notifyDataSetChanged();
    }
}
