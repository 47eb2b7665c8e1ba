package list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.listitem.ListItemHolder;

/**
 * Makes and binds the rows of one view type for a tree list (ListItemCallbacks). The view type is
 * the layout id the row is inflated from.
 */
public abstract class BaseItemDelegate {

    public abstract int getViewType();

    public abstract BaseViewHolder createViewHolder(View view);

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, int position, ListItemHolder item);

    /**
     * A row's holder; a row layout may lack any of these views, and then its getter gives null.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public ViewGroup getContainer() {
            return null;
        }

        public ImageView getIconView() {
            return null;
        }

        public ImageView getThumbnail() {
            return null;
        }

        /** The view marked selected on the focused row. */
        public View getSelectionView() {
            return null;
        }

        /** The view that opens or closes a group row. */
        public View getExpandView() {
            return null;
        }

        public CheckedTextView getCheckBox() {
            return null;
        }
    }
}
