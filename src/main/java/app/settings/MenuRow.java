/*
 * Wraps one RecyclerView row of toolbar buttons. setup stores the panel and recycler and builds a
 * ToolbarAdapter once, submit replaces the row's items, and updateItemState changes one item's
 * state and redraws just that cell. The adapter is created in initRecycler and stays null until
 * setup succeeds; before that, submit, updateItemState and notifyDataChanged have no effect. Every
 * public method catches its own exceptions. applyButtonState is a static helper that styles a
 * single icon for a ButtonState.
 */
package app.settings;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;

import java.util.List;

import app.remote.ViewUtils;

import app.settings3.LayoutItem;

public class MenuRow {
    /**
     * applyButtonState styles HIDE and DISABLED the same way: both only disable the icon.
     */
    public static enum ButtonState {
        HIDE,
        DISABLED,
        ENABLED,
        SELECTED
    }

    protected final ToolbarAdapter.Listener listener;
    /**
     * This is the item layout that setup uses; setupWithLayout lets a caller pass a different one.
     */
    private final int layoutRes = 2131493188;
    protected RecyclerView recyclerView = null;
    private ToolbarAdapter adapter = null;
    private ViewGroup container = null;

    public MenuRow(ToolbarAdapter.Listener listener) {
        this.listener = listener;
    }

    /**
     * A null icon returns at once. A null state makes the switch throw, the catch absorbs it, and
     * nothing changes. ENABLED restores the icon tint from preferences, while SELECTED puts a
     * fixed color filter in its place.
     */
    public static void applyButtonState(ImageView icon, ButtonState state, boolean iconSelected) {
        if (icon == null) {
            return;
        }
        try {
            switch (state) {
                default:
                    break;
                case HIDE:
                case DISABLED:
                    ViewUtils.setEnabled(icon, false);
                    break;
                case ENABLED:
                    ViewUtils.setEnabled(icon, true);
                    ViewUtils.setTint(icon, MyApp.prefs.getIconColor(icon.getContext()));
                    break;
                case SELECTED:
                    ViewUtils.setEnabled(icon, true);
                    // cyan highlight
                    ViewUtils.setColorFilter(icon, -16711681);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Calling reset before setItems makes each submit replace the row's contents rather than add
     * to them.
     */
    protected void submitItems(AppCompatActivity activity, List items) {
        try {
            // A null adapter means setup has not run or did not finish.
            if (getAdapter2() == null) {
                return;
            }
            getAdapter2().reset();
            getAdapter2().setItems(items);
        } catch (Exception e) {}
    }

    public ToolbarAdapter getAdapter2() {
        return adapter;
    }

    public void setup(AppCompatActivity activity, ViewGroup toolPanelLayout, RecyclerView recycler) {
        setupWithLayout(activity, toolPanelLayout, recycler, layoutRes);
    }

    public void setupWithLayout(AppCompatActivity activity, ViewGroup toolPanelLayout, RecyclerView recycler, int itemLayoutRes) {
        try {
            container = toolPanelLayout;
            recyclerView = recycler;
            initRecycler(activity, recycler, itemLayoutRes, true);
        } catch (Exception e) {}
    }

    public void initRecycler(AppCompatActivity activity, RecyclerView recycler, int itemLayoutRes, boolean flag) {
        try {
            // This guard means the adapter is created only once. After both fields are set, later
            // calls are ignored, even with another recycler or layout. Through setupWithLayout,
            // recyclerView is already assigned at this point, so the adapter alone decides.
            if (adapter != null && recyclerView != null) {
                return;
            }
            recyclerView = recycler;
            ToolbarAdapter.Config opt = new ToolbarAdapter.Config(itemLayoutRes, listener);
            adapter = new ToolbarAdapter(activity, recyclerView, opt);
            // When the flag is true the new adapter is reset; setupWithLayout always passes true.
            if (flag) {
                adapter.reset();
            }
        } catch (Exception e) {}
    }

    public void updateItemState(LayoutItem item, int state) {
        try {
            // Looks up the item by its LayoutItem key. An index below zero means this row does not
            // hold the item, which is the normal case for one row when a panel sends the update to
            // both rows.
            int layoutIndex = getAdapter2().getItemAdapter().indexOf(item);
            if (layoutIndex < 0) {
                return;
            }
            ((PositionedItem) getAdapter2().getItemAdapter().items.get(layoutIndex)).setPosition(state);
            // The state number is stored as the item's position, and only that one cell is rebound
            // rather than the whole list.
            getAdapter2().getItemAdapter().notifyItemChanged(layoutIndex);
        } catch (Exception e) {}
    }

    public void submit(AppCompatActivity activity, List items) {
        try {
            submitItems(activity, items);
        } catch (Exception e) {}
    }

    public void notifyDataChanged() {
        try {
            // Rebinds every cell through whatever adapter the RecyclerView currently has attached.
            if (getAdapter2().getRecyclerView().getAdapter() != null) {
                getAdapter2().getRecyclerView().getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {}
    }
}
