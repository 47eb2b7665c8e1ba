package com.alvario.easyview.recyclerview;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzPathTextView;

import app.listitem.ListItemHolder;

/**
 * Delegate for the rows of the font picker's tree list; the row layout is the view type. The
 * picker's selection listener fills the rows through FontItemHolder.
 */
public class FontListAdapter extends list.BaseItemDelegate {
    private final int viewType;

    public FontListAdapter(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public FontItemHolder createViewHolder(View view) {
        return new FontItemHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
        // The rows are filled by the picker's selection listener.
    }

    /** A font row: name, file line, icon, expand arrow and menu button. */
    public static class FontItemHolder extends list.BaseItemDelegate.BaseViewHolder {
        public FontItemHolder(View itemView) {
            super(itemView);
        }

        public EzPathTextView getTitleView() {
            return itemView.findViewById(R.id.font_title);
        }

        public EzPathTextView getSubtitleView() {
            return itemView.findViewById(R.id.font_subtitle);
        }

        public ImageView getThumbnailView() {
            return itemView.findViewById(R.id.font_icon);
        }

        public ImageView getArrowView() {
            return itemView.findViewById(R.id.font_arrow);
        }

        public ImageView getMenuButton() {
            return itemView.findViewById(R.id.font_menu);
        }
    }
}
