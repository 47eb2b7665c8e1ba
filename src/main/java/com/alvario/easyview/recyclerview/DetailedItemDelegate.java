/*
 * Binds a list row whose data is a FontListItemData. The delegate reports the view type it was
 * built with and creates a DetailedViewHolder for an inflated row. On bind, it sets the check
 * icon, the unescaped display name and the thumbnail's visibility. The holder looks its views up
 * once, so binding only touches cached references.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzSimpleTextView;

import app.browse.list.ItemViewHelper;
import list.BaseItemDelegate;
import app.listitem.ListItemHolder;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import hangul.HtmlTextUtils;

public class DetailedItemDelegate extends BaseItemDelegate {
    /**
     * Returned by getViewType and set per instance, so the same class can serve more than one view
     * type id.
     */
    private final int viewType;

    public DetailedItemDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return this.viewType;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
        // The cast holds only when this delegate's createViewHolder made the holder, which ties it
        // to the view type above.
        DetailedViewHolder viewHolder = (DetailedViewHolder) holder;
        bindItem(viewHolder, position, item);
    }

    @Override
    public DetailedViewHolder createViewHolder(View itemView) {
        return new DetailedViewHolder(itemView);
    }

    /**
     * Any exception, such as data that is not a FontListItemData, ends binding at that step. Views
     * not yet set keep whatever the recycled holder showed before.
     */
    public void bindItem(DetailedViewHolder viewHolder, int position, ListItemHolder item) {
        try {
            // findViewById gives null when the layout has no thumbnail view, so the check icon is
            // skipped then.
            if (viewHolder.thumbnail != null) {
                ItemViewHelper.setCheckIcon(viewHolder.thumbnail, item.isChecked());
            }

            FontListItemData fontItem = (FontListItemData) item.getData();
            String v = fontItem.name;
            // The name goes through HtmlTextUtils.unescapeBuffer. The unescaped text is used only
            // when that call returns true; otherwise the raw name stays.
            TextBuilder tb = new TextBuilder(v);
            if (HtmlTextUtils.unescapeBuffer(tb, true)) {
                v = tb.asString();
            }
            ViewUtils.setText(viewHolder.titleView, PathItem.displayName(v));

            // A hidden file's row drops the thumbnail that was just given its check icon.
            if (fontItem.file.isHidden()) {
                ViewUtils.hide(viewHolder.thumbnail);
            } else {
                ViewUtils.show(viewHolder.thumbnail);
            }

        } catch (Exception ignored) {
        }
    }


    public static class DetailedViewHolder extends BaseItemDelegate.BaseViewHolder {
        private final EzSimpleTextView titleView;
        private final EzSimpleTextView subtitleView;
        private final ImageView thumbnail;
        private final LinearLayout container;
        private final ImageView icon;
        private final ImageView badge;

        /**
         * Each lookup runs once per holder. Any id missing from the inflated layout leaves that
         * field null.
         */
        public DetailedViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            icon = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.desc);
            badge = itemView.findViewById(R.id.badge);
        }

        @Override
        public ImageView getThumbnail() {
            return thumbnail;
        }

        public ImageView getBadge() {
            return badge;
        }

        public ImageView getIcon() {
            return icon;
        }

        @Override
        public LinearLayout getContainer() {
            return container;
        }

        public EzSimpleTextView getTitleView() {
            return titleView;
        }

        public EzSimpleTextView getSubtitleView() {
            return subtitleView;
        }
    }
}
