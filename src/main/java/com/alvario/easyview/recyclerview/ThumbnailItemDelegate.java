/*
 * Binds compact list rows for FontListItemData items. The holder caches a container, a thumbnail
 * and a caption. Binding sets the check icon on the thumbnail and the unescaped display name on
 * the caption, and hides the thumbnail for hidden files. The view type is fixed per instance, so
 * the delegate can be registered for any type id.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import app.browse.list.ItemViewHelper;
import list.BaseItemDelegate;
import app.listitem.ListItemHolder;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import hangul.HtmlTextUtils;

public class ThumbnailItemDelegate extends BaseItemDelegate {
    private final int viewType;

    public ThumbnailItemDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return this.viewType;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
        // The cast holds only for holders made by this delegate's createViewHolder.
        ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
        bindItem(viewHolder, position, item);
    }

    @Override
    public ThumbnailViewHolder createViewHolder(View itemView) {
        return new ThumbnailViewHolder(itemView);
    }

    /**
     * An exception at any step, such as data that is not a FontListItemData, stops binding there.
     * Later views keep the recycled holder's old content.
     */
    public void bindItem(ThumbnailViewHolder viewHolder, int position, ListItemHolder item) {
        try {
            if (viewHolder.thumbnail != null) {
                ItemViewHelper.setCheckIcon(viewHolder.thumbnail, item.isChecked());
            }

            FontListItemData fontItem = (FontListItemData) item.getData();
            String v = fontItem.name;
            TextBuilder tb = new TextBuilder(v);
            // The unescaped text replaces the name only when unescapeBuffer returns true.
            if (HtmlTextUtils.unescapeBuffer(tb, true)) {
                v = tb.asString();
            }
            ViewUtils.setText(viewHolder.label, PathItem.displayName(v));

            if (fontItem.file.isHidden()) {
                ViewUtils.hide(viewHolder.thumbnail);
            } else {
                ViewUtils.show(viewHolder.thumbnail);
            }

        } catch (Exception ignored) {
        }
    }


    public static class ThumbnailViewHolder extends BaseItemDelegate.BaseViewHolder {
        private final ViewGroup container;
        private final ImageView thumbnail;
        private final TextView label;

        /**
         * Missing ids leave fields null; bindItem null-checks only the thumbnail.
         */
        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            label = itemView.findViewById(R.id.name);
        }

        @Override
        public ImageView getThumbnail() {
            return thumbnail;
        }

        @Override
        public ViewGroup getContainer() {
            return container;
        }

        public TextView getCaption() {
            return label;
        }


        /** The arrow that expands or collapses a folder row of a tree list; null when the row has none. */
        public ImageView getArrowView() {
            // Looked up on every call rather than cached, so a layout without the arrow simply
            // returns null.
            return itemView.findViewById(R.id.btn_expand);
        }
    }
}
