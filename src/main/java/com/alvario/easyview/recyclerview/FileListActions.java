package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteProfile;

/**
 * Rows of the stored entries' list (the file dialog's and the main screen's): each row is a stored
 * entry string and shows the profile's label, getDisplayName (or the string itself when it is not a
 * profile). Clicks go to the listener that ItemTouchBinder sets.
 */
public class FileListActions extends RecyclerView.Adapter<FileListActions.RowHolder> {

    final List<String> items = new ArrayList<>();
    ItemTouchBinder.OnItemClickListener clickListener;

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        String value = items.get(position);
        RemoteProfile profile = RemoteProfile.parse(value);
        ((TextView) holder.itemView).setText(profile != null && !profile.getDisplayName().isEmpty() ? profile.getDisplayName() : value);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (clickListener != null && pos >= 0 && pos < items.size()) {
                clickListener.onItemClick(v, pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }
}
