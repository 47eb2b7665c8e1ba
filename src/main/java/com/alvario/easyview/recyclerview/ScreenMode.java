package com.alvario.easyview.recyclerview;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The find screen's list of recent search words: shows the words of a SortOptions adapter in a
 * vertical list. Between beginUpdate and endUpdate, changes are shown once at the end.
 */
public class ScreenMode {

    /** Hears about the rows: binding, a tap, a long press and a tap on the row's extra button. */
    public abstract static class Callback {
        public boolean onBindItem(SortOptions.ItemHolder item, int position) {
            return true;
        }

        public boolean onItemClick(View v, int position, String listItem) {
            return true;
        }

        public boolean onItemLongClick(View v, int position, String listItem) {
            return false;
        }

        public boolean onItemExtraClick(View v, int position, String listItem) {
            return false;
        }
    }

    private final RecyclerView view;
    private final SortOptions items;
    private int updating = 0;

    public ScreenMode(AppCompatActivity activity, RecyclerView view, SortOptions items, Callback callback) {
        this.view = view;
        this.items = items;
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(items);
    }

    public SortOptions getItemManager() {
        return items;
    }

    public RecyclerView getView() {
        return view;
    }

    public void beginUpdate() {
        updating++;
    }

    public void endUpdate() {
        if (updating > 0) {
            updating--;
        }
        notifyChanged();
    }

    public void clear() {
        items.words.clear();
        notifyChanged();
    }

    public void add(String word) {
        items.words.add(word);
        notifyChanged();
    }

    /** Puts the word first, dropping an earlier copy of it; notify shows the change at once. */
    public void insertItem(String word, boolean notify) {
        items.words.remove(word);
        items.words.add(0, word);
        if (notify) {
            notifyChanged();
        }
    }

    public void notifyChanged() {
        if (updating == 0) {
            items.notifyDataSetChanged();
        }
    }
}
