/*
 * Shared base for panels with two scrollable button rows, top and bottom. Each row is a MenuRow
 * bound to a recycler found by id in the panel layout, with an arrow button next to it. Subclasses
 * call setupViews first, then fill the rows through getTopHolder and getBottomHolder. While a row
 * scrolls, its arrow's visibility follows the row's scroll state, and tapping the arrow moves the
 * row one position past its current scroll position. updateItemState and refresh send the same
 * call to both rows.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ToolbarAdapter;

import app.remote.ViewUtils;

import app.settings3.LayoutItem;

public abstract class PagedMenuPanel {
    protected final ToolbarAdapter.Listener listener;

    public PagedMenuPanel(ToolbarAdapter.Listener listener) {
        this.listener = listener;
    }

    /**
     * Both rows stay null until setupViews runs. Every method that reaches them either checks for
     * null or relies on its catch.
     */
    private MenuRow topHolder = null;
    private MenuRow bottomHolder = null;
    private ViewGroup container = null;

    private void onTopArrowClick(View v) {
        try {
            // For example, a scroll position of 3 scrolls to position 4, so each tap moves the row
            // on by one item.
            int second = topHolder.getAdapter2().getScrollPosition();
            topHolder.getAdapter2().getRecyclerView().scrollToPosition(second + 1);
        } catch (Exception e) {}
    }

    private void onBottomArrowClick(View v) {
        try {
            int second = bottomHolder.getAdapter2().getScrollPosition();
            bottomHolder.getAdapter2().getRecyclerView().scrollToPosition(second + 1);
        } catch (Exception e) {}
    }

    protected void setupViews(AppCompatActivity activity, ViewGroup toolPanelLayout) {
        try {
            container = toolPanelLayout;
            topHolder = new MenuRow(listener);
            // setup builds the row's adapter, which the scroll listener below needs. If it fails,
            // getAdapter2 is null and the catch ends setupViews before the bottom row is made.
            topHolder.setup(activity, toolPanelLayout, toolPanelLayout.findViewById(R.id.layoutRecyclerTop));
            ImageView topArrow = toolPanelLayout.findViewById(R.id.buttonTopArrow);
            topHolder.getAdapter2().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Visibility is worked out again on every scroll callback, from the recycler's
                    // own state.
                    ViewUtils.setVisible(topArrow, ToolbarAdapter.scrollStateOf(recyclerView));
                }
            });
            // The arrow may be absent from the layout, so a click handler is attached only when
            // the view exists.
            if (topArrow != null) {
                topArrow.setOnClickListener(view -> PagedMenuPanel.this.onTopArrowClick(view));
            }
            bottomHolder = new MenuRow(listener);
            bottomHolder.setup(activity, toolPanelLayout, toolPanelLayout.findViewById(R.id.layoutRecyclerBottom));
            ImageView bottomArrow = toolPanelLayout.findViewById(R.id.buttonBottomArrow);
            bottomHolder.getAdapter2().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    ViewUtils.setVisible(bottomArrow, ToolbarAdapter.scrollStateOf(recyclerView));
                }
            });
            if (bottomArrow != null) {
                bottomArrow.setOnClickListener(view -> PagedMenuPanel.this.onBottomArrowClick(view));
            }
        } catch (Exception e) {}
    }

    public MenuRow getBottomHolder() {
        return bottomHolder;
    }

    public MenuRow getTopHolder() {
        return topHolder;
    }

    /**
     * An item normally lives in only one row; the other row finds no index for it and returns
     * unchanged.
     */
    public void updateItemState(LayoutItem item, int flags) {
        try {
            if (getTopHolder() != null) {
                getTopHolder().updateItemState(item, flags);
            }
            if (getBottomHolder() != null) {
                getBottomHolder().updateItemState(item, flags);
            }
        } catch (Exception e) {}
    }

    public void refresh() {
        try {
            // The rows are refreshed top first. If the top row is null, its call throws and the
            // catch skips the bottom row as well.
            getTopHolder().notifyDataChanged();
            getBottomHolder().notifyDataChanged();
        } catch (Exception e) {}
    }
}
