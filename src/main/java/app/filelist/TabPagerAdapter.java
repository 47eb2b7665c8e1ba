/*
 * RecyclerView adapter for a ViewPager2 whose items are FileListPage tabs. It also forwards
 * refresh, scroll, visibility and message calls to the tab at a given index. Binding a holder
 * binds the tab to its view and to the stored pager, applies the global touch setting, and then
 * loads content only when the tab's index matches MyApp's current tab. The selected index is kept
 * here and drives the current-controller and message-routing calls. Tabs bound before setPager
 * receive a null pager.
 */
package app.filelist;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileListManager;

import app.settings3.TabMenu;

import java.util.ArrayList;

public class TabPagerAdapter extends RecyclerView.Adapter {
    private int selectedPosition = 0;
    private final ArrayList tabs;

    /**
     * Null until setPager; bindTab hands this value to each tab.
     */
    private ViewPager2 pager = null;
    private final FileListPage.HostCallbacks listener;

    public TabPagerAdapter(AppCompatActivity activity, ArrayList tabs, FileListPage.HostCallbacks listener2) {
        listener = listener2;
        this.tabs = tabs;
    }


    private void resetTab(int pos) {
        try {
            // getTabOrNull gives null for a bad index; the call on null then throws and is caught,
            // so the reset does nothing.
            FileListPage page = getTabOrNull(pos);
            page.refreshContentView();
        } catch (Exception e) {
        }
    }

    public void bindTab(TabItemHolder holder, int position) {
        // holder.bind runs before the tab binds itself to the holder's view.
        holder.bind(position, (FileListPage) getTabs().get(position));
        try {
            ((FileListPage) getTabs().get(position)).bindTab(
                    holder.itemView,
                    position,
                    pager,
                    this
            );

            // Touch state is pushed to the tab's adapter on every bind; tabs without an adapter
            // are skipped.
            FileListManager adapter = ((FileListPage) getTabs().get(position)).getAdapter();
            if (adapter != null) {
                adapter.setTouchEnabled(MyApp.global.isTouchEnabled());
            }

            TabMenu currentTab = MyApp.global.getCurrentTab();

            // Only the tab matching the current menu gets its content loaded here
            if (currentTab == TabMenu.MENU_TAB_FILE && position == TabMenu.MENU_TAB_FILE.getValue()) {
                String dir = MyApp.global.getStartPath(getActivity());
                // An empty start path keeps the previous lastPath; for example, if lastPath is
                // folder X and the start path is empty, the file tab navigates to X.
                if (!dir.isEmpty()) {
                    MyApp.global.lastPath = dir;
                }
                ((FileListPage) getTabs().get(position)).navigateTo(MyApp.global.lastPath, false);
            } else if (currentTab == TabMenu.MENU_TAB_HISTORY && position == TabMenu.MENU_TAB_HISTORY.getValue()) {
                ((FileListPage) getTabs().get(position)).resetTab(false);
            } else if (currentTab == TabMenu.MENU_TAB_FAVOR && position == TabMenu.MENU_TAB_FAVOR.getValue()) {
                ((FileListPage) getTabs().get(position)).resetTab(false);
            } else if (currentTab == TabMenu.MENU_TAB_BOOKMARK && position == TabMenu.MENU_TAB_BOOKMARK.getValue()) {
                ((FileListPage) getTabs().get(position)).resetTab(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public TabItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tab_page, parent, false);
        return new TabItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindTab((TabItemHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        try {
            return getTabs().size();
        } catch (Exception e) {
        }
        return 0;
    }

    public ArrayList getTabs() {
        return tabs;
    }

    /**
     * Returns null for indexes outside the list, as getTab does.
     */
    public FileListPage getTabOrNull(int position) {
        try {
            if (position >= 0 && position < getTabs().size()) {
                return (FileListPage) getTabs().get(position);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public View getTabView(int position) {
        try {
            return ((FileListPage) getTabs().get(position)).getContentView();
        } catch (Exception e) {
        }
        return null;
    }

    public FileListManager getCurrentController() {
        return getControllerAt(getSelectedPosition());
    }

    public FileListManager getControllerAt(int position) {
        // Unlike getTab, this does not check the index.
        return ((FileListPage) getTabs().get(position)).getAdapter();
    }


    public FileListController getCurrentListView() {
        return getListViewAt(getSelectedPosition());
    }

    public FileListController getListViewAt(int position) {
        return ((FileListPage) getTabs().get(position)).getListView();
    }


    public AppCompatActivity getActivity() {
        return getHostActivity();
    }

    public AppCompatActivity getHostActivity() {
        // The activity comes from the host callbacks passed to the constructor.
        return listener.getActivity();
    }


    public boolean dispatchMessage(Message msg) {
        try {
            // The selected tab gets the message first. The others follow in index order, skipping
            // the selected one, and the first tab that returns true ends the search.
            FileListPage current = getTabOrNull(getSelectedPosition());
            // If no tab exists at the selected index, the call on null throws; the exception is
            // caught and false is returned without asking any other tab.
            if (current.handleMessage(msg)) {
                return true;
            }

            int count = getTabs().size();
            for (int i = 0; i < count; i++) {
                if (i == getSelectedPosition()) {
                    continue;
                }

                FileListPage page = getTabOrNull(i);
                if (page.handleMessage(msg)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * False for indexes outside the list, or when the tab throws.
     */
    public boolean isTabLoaded(int position) {
        try {
            if (position >= 0 && position < getTabs().size()) {
                return ((FileListPage) getTabs().get(position)).isLoaded();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean canGoBack() {
        FileListManager controller = getCurrentController();
        if (controller == null) {
            return false;
        }

        // Returns the current controller's scrollDown(false) result; false when the selected tab
        // has no adapter.
        return controller.scrollDown(false);
    }

    public boolean canGoForward() {
        FileListManager controller = getCurrentController();
        if (controller == null) {
            return false;
        }

        // Returns the current controller's scrollUp(false) result.
        return controller.scrollUp(false);
    }

    public int getItemCountAt(int position) {
        FileListPage page = getTab(position);
        if (page == null) {
            return -1;
        }

        if (page.getAdapter() == null) {
            return -1;
        }
        // Returns the adapter's focus index rather than a row count; -1 marks a missing tab or
        // adapter.
        return page.getAdapter().getFocusIndex();
    }

    public void reloadAll() {
        try {
            for (FileListPage page : (ArrayList<FileListPage>) getTabs()) {
                // Each tab has its own try, so one failing tab does not stop the rest.
                try {
                    page.refreshRows();
                    if (page.initAdapter()) {
                        // canRefreshTab runs only when initAdapter returns true.
                        page.canRefreshTab();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public FileListPage getTab(int position) {
        if (position < 0 || position >= getTabs().size()) {
            return null;
        }

        try {
            return (FileListPage) getTabs().get(position);
        } catch (Exception e) {
        }
        return null;
    }

    public void setRefreshType(int position, RefreshType refreshType) {
        try {
            // Out-of-range indexes are ignored.
            if (position >= 0 && position < getTabs().size()) {
                ((FileListPage) getTabs().get(position)).requestRefresh(refreshType);
            }
        } catch (Exception e) {
        }
    }


    public void setTabActive(int position, boolean active) {
        try {
            ((FileListPage) getTabs().get(position)).updateTabVisibility(active);
        } catch (Exception e) {
        }
    }

    /**
     * getItemCount() is re-evaluated each iteration, so the loop follows the current tab count.
     */
    public void resetAll() {
        try {
            for (int i = 0; i < getItemCount(); i++) {
                // resetTab calls refreshContentView on each tab.
                resetTab(i);
            }
        } catch (Exception e) {
        }
    }

    public void setTabScroll(int position, int index) {
        FileListPage page = getTab(position);
        if (page == null) {
            return;
        }

        if (page.getAdapter() == null) {
            return;
        }

        // Sets the adapter's focus index, the same value getItemCountAt reads back.
        page.getAdapter().setFocusIndex(index);
    }

    public int getSelectedPosition() {
        try {
            return selectedPosition;
        } catch (Exception e) {
        }
        return 0;
    }

    public int getCurrentPosition() {
        // Returns the same value as getSelectedPosition.
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setPager(ViewPager2 pager2) {
        pager = pager2;
    }

    public void pauseAll() {
        try {
            for (FileListPage page : (ArrayList<FileListPage>) getTabs()) {
                try {
                    if (page.getAdapter() != null) {
                        // Cancels any scroll in progress on each tab's adapter; tabs without an
                        // adapter are skipped.
                        page.getAdapter().cancelScroll();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
