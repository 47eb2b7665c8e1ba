/*
 * RecyclerView adapter over a list of strings, each parsed into a BookEntry when its row is bound.
 * Binding fills the title from the entry's first segment and shows the description only when there
 * is more than one row. It colors the row from ThemeHelper.palette, turned gray when grayscale
 * mode is on. Clicks and long clicks on a row's click area go to the two SectionItem listeners
 * with the row's position and its raw string. The items list is public and filled from outside,
 * for example by FileListController.setItems, which then calls notifyDataSetChanged.
 */
package com.alvario.easyview.recyclerview;

import app.catalog.BookEntry;
import app.remote.ColorUtils;
import app.remote.ItemAdapter;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.ThemeHelper;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class FileItemStore extends RecyclerView.Adapter<FileItemStore.ItemViewHolder> {
    // 데이터
    public final List items = new ArrayList();
    public SectionItem clickListener;
    public SectionItem longClickListener;

    public FileItemStore() {
        items.clear();
    }

    public String getItem(int position) {
        // Out-of-range positions, such as -1 from getAdapterPosition for a row being removed, give
        // an empty string instead of throwing.
        if (position < 0 || position >= items.size()) {
            return "";
        }
        return (String) items.get(position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        LinearLayout container = holder.getContainer();
        LinearLayout layBody = holder.getClickArea();
        TextView titleView = holder.getTitleView();
        TextView descView = holder.getDescView();
        // Rows whose layout lacks any of these four views are left unbound.
        if (container == null) {
            return;
        }
        if (layBody == null) {
            return;
        }
        if (titleView == null) {
            return;
        }
        if (descView == null) {
            return;
        }

        try {
            int adapterPosition = holder.getAdapterPosition();
            // Binding happens only while the holder has a valid adapter position. The outer catch
            // swallows any parsing, lookup or color error and leaves the row as it was.
            if (adapterPosition >= 0 && adapterPosition < items.size()) {
                // A string that BookEntry.parse cannot turn into an entry leaves the row unbound.
                BookEntry item = BookEntry.parse((String) items.get(position));
                if (item == null) {
                    return;
                }

                // 첨부이미지
                ThemeHelper.applyTintToViews(container.getContext(), R.drawable.ic_attach, false, titleView);


                String displayName = item.getFirstSegment();
                // The first segment is mapped through StoragePaths.toCacheKey, then normalized and
                // converted for display. An empty result leaves the previous title in place.
                String useName = StoragePaths.toCacheKey(container.getContext(), displayName);

                String title = ViewUtils.normalizeText(useName);
                title = ViewUtils.toDisplayText(title);

                if (!title.isEmpty()) {
                    ViewUtils.setText(titleView, ViewUtils.normalizeText(title));
                }

                // With a single row, or none, the description line is hidden.
                if (getItemCount() <= 1) {
                    ViewUtils.hide(descView);
                } else {
                    ViewUtils.show(descView);
                }

                ItemAdapter palette = ThemeHelper.palette;
                String bgColor, fgColor;

                bgColor = palette.backgroundColor;
                fgColor = palette.textColor;

                // Grayscale conversion is optional; if it fails, the palette colors are used as
                // they are.
                try {
                    if (MyApp.settings.isGrayscaleMode()) {
                        bgColor = ColorUtils.toGrayHex(bgColor);
                        fgColor = ColorUtils.toGrayHex(fgColor);
                    }
                } catch (Exception ignored) {
                }
                // Color.parseColor throws on a string it cannot parse. The outer catch then keeps
                // the row's previous colors, because nothing is applied until both strings parse.
                int bgColorInt = Color.parseColor(bgColor);
                int textColorInt = Color.parseColor(fgColor);
                container.setBackgroundColor(bgColorInt);

                titleView.setTextColor(textColorInt);
                descView.setTextColor(textColorInt);
            }
        } catch (Exception e) {
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false);
        return new ItemViewHolder(view);
    }

    public void setClickListener(SectionItem listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }
    
    /**
     * Inner rather than static, so its handlers read the adapter's current listeners and items at
     * click time.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final LinearLayout clickArea;
        private final TextView titleView;
        private final TextView descView;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_container);
            clickArea = itemView.findViewById(R.id.clickarea);
            titleView = itemView.findViewById(R.id.item_title);
            descView = itemView.findViewById(R.id.item_desc);

            // Listeners are set once per holder, but the position is looked up on each click, so a
            // recycled holder reports the row it shows now.
            clickArea.setOnClickListener(this::onItemClick);
            clickArea.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            if (clickListener == null) {
                return;
            }
            int position = getAdapterPosition();
            clickListener.onItemClick(view, position, getItem(position));
        }

        private boolean onItemLongClick(View view) {
            if (longClickListener == null) {
                return false;
            }
            int position = getAdapterPosition();
            // The long-click listener is also a SectionItem, called through onItemClick. Its
            // return value tells Android whether the long press was consumed.
            return longClickListener.onItemClick(view, position, getItem(position));
        }

        public LinearLayout getContainer() {
            return container;
        }


        public LinearLayout getClickArea() {
            return clickArea;
        }

        public TextView getDescView() {
            return descView;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
