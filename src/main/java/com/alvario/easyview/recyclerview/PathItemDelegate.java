/*
 * Binds rows that show PathItem paths. bindEntry sets the check icon, unescapes HTML in the stored
 * line, derives the display name through PathItem.displayName, and shows or hides the icon from
 * the item's hidden flag. PathViewHolder looks up the row's views once and exposes them to the
 * base delegate and to bindEntry.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.browse.list.ItemViewHelper;

import com.alvario.easyview.R;

import hangul.HtmlTextUtils;

public class PathItemDelegate extends list.BaseItemDelegate {
    private final int viewType;

    public PathItemDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, app.listitem.ListItemHolder item) {
        // The cast has no check, so it relies on the holder coming from createViewHolder.
        bindEntry((PathViewHolder) holder, position, item);
    }

    /**
     * No exception is caught here, so a data object that is not a PathItem throws
     * ClassCastException to the caller.
     */
    public void bindEntry(PathViewHolder holder, int position, app.listitem.ListItemHolder item) {
        String line, display = "";

        if (holder.iconOf(holder) != null) {
            ItemViewHelper.setCheckIcon(holder.iconOf(holder), item.isChecked());
        }
        line = ((PathItem) item.getData()).path;

        TextBuilder text = new TextBuilder(line);
        // unescapeBuffer rewrites the builder in place. When it returns false the original line is
        // kept.
        line = HtmlTextUtils.unescapeBuffer(text, true) ? text.asString() : line;

        // displayName returns an empty string on any parse failure, which leaves the row text
        // empty.
        display = PathItem.displayName(line);
        ViewUtils.setText(holder.nameOf(holder), display);

        // Visibility is set from the hidden flag on every bind, so a recycled row never keeps the
        // previous item's icon state.
        if (((PathItem) item.getData()).hidden) {
            ViewUtils.hideView(holder.iconOf(holder));
        } else {
            ViewUtils.showView(holder.iconOf(holder));
        }
    }

    @Override
    public PathViewHolder createViewHolder(View view) {
        return new PathViewHolder(view);
    }

    public static class PathViewHolder extends list.BaseItemDelegate.BaseViewHolder {

        private final ImageView iconView;
        private final ViewGroup container;
        private final TextView nameText;
        private final TextView extraText;

        /**
         * Only the description lookup is guarded, so a type mismatch there leaves extraText null,
         * while the other three fields come straight from findViewById.
         */
        public PathViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.pathLayout);
            this.iconView = view.findViewById(R.id.pathIcon);
            this.nameText = view.findViewById(R.id.pathName);

            TextView temp = null;
            try {
                temp = view.findViewById(R.id.pathDescription);
            } catch (Exception e) {
            }
            this.extraText = temp;
        }

        /**
         * Static accessors that bindEntry calls through the holder instance.
         */
        static ImageView iconOf(PathViewHolder vh) {
            return vh.iconView;
        }

        static TextView nameOf(PathViewHolder vh) {
            return vh.nameText;
        }


        @Override
        public ImageView getIconView() {
            return iconView;
        }

        @Override
        public ViewGroup getContainer() {
            return this.container;
        }

        public TextView getExtraText() {
            return extraText;
        }
    }
}
