package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the recent search words (ScreenMode): one word per row, inflated from the given layout.
 * Taps and long presses go to the ScreenMode callback with the row's position and word.
 */
public class SortOptions extends RecyclerView.Adapter<SortOptions.ItemHolder> {

    final List<String> words = new ArrayList<>();
    private final int layoutRes;
    private final ScreenMode.Callback callback;

    public SortOptions(int layoutRes, ScreenMode.Callback callback) {
        this.layoutRes = layoutRes;
        this.callback = callback;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < words.size()) {
            words.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.getTextView().setText(words.get(position));
        if (callback == null) {
            return;
        }
        callback.onBindItem(holder, position);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < words.size()) {
                callback.onItemClick(v, pos, words.get(pos));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            return pos >= 0 && pos < words.size() && callback.onItemLongClick(v, pos, words.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ItemHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.popup_option_text);
        }

        public TextView getTextView() {
            return textView;
        }
    }
}
