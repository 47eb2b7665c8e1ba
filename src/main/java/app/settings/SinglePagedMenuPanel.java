/*
 * A one-row form of the paged tool panel. setupViews binds a single MenuRow to the bottom recycler
 * and bottom arrow of the given layout, and show fills it once with nine items: four main-screen
 * buttons separated, and framed at both ends, by SPACE entries. The arrow's visibility follows the
 * row's scroll state, and a tap moves the row one position on. It keeps its own holder rather than
 * extending the two-row base, and isReady checks only that one row.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.settings3.LayoutItem;

public class SinglePagedMenuPanel {
    protected final ToolbarAdapter.Listener listener;

    public SinglePagedMenuPanel(ToolbarAdapter.Listener listener) {
        this.listener = listener;
    }

    /**
     * Stays null until setupViews runs; show checks it through isReady.
     */
    private MenuRow holder = null;
    private ViewGroup container = null;

    private void onArrowClick(View v) {
        try {
            // The adapter supplies the current scroll position; for example, 5 scrolls to 6.
            int second = holder.getAdapter2().getScrollPosition();
            holder.getAdapter2().getRecyclerView().scrollToPosition(second + 1);
        } catch (Exception e) {}
    }

    protected void setupViews(AppCompatActivity activity, ViewGroup toolPanelLayoutSingle) {
        try {
            container = toolPanelLayoutSingle;
            holder = new MenuRow(listener);
            // It binds to the bottom recycler id, so the layout passed in must contain that view.
            holder.setup(activity, toolPanelLayoutSingle, toolPanelLayoutSingle.findViewById(R.id.layoutRecyclerBottom));
            ImageView arrow = toolPanelLayoutSingle.findViewById(R.id.buttonBottomArrow);
            // This needs the adapter that setup just built. If setup failed, getAdapter2 is null
            // and the catch ends setupViews here.
            holder.getAdapter2().getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    ViewUtils.setVisible(arrow, ToolbarAdapter.scrollStateOf(recyclerView));
                }
            });
            arrow.setOnClickListener(view -> SinglePagedMenuPanel.this.onArrowClick(view));
        } catch (Exception e) {}
    }

    public MenuRow getHolder() {
        return holder;
    }

    public void show(AppCompatActivity activity, ViewGroup toolPanelLayoutSingle) {
        if (isReady(activity)) {
            return;
        }
        try {
            // setupViews must run before getHolder is used, because the holder is null until then.
            setupViews(activity, toolPanelLayoutSingle);
            List items = new ArrayList();
            // With SPACE at both ends and between each pair of buttons, the row has five spacers
            // and four buttons, nine entries in all.
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.MAIN_PAGE_MOVE, 2131231386, 2131820964));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.MAIN_CHECKBOX, 2131231345, 2131820951));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.MAIN_FILTER, 2131231346, 2131820967));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.MAIN_LIST_OPTION, 2131231367, 2131820963));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            getHolder().submit(activity, items);
        } catch (Exception e) {}
    }

    /**
     * Returns true once the holder and its adapter exist, and false if the check throws.
     */
    public boolean isReady(AppCompatActivity activity) {
        boolean z = false;
        try {
            if (getHolder() != null && getHolder().getAdapter2() != null) {
                z = true;
            }
            return z;
        } catch (Exception e) {
            return false;
        }
    }
}
