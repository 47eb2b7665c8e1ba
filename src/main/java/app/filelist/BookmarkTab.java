/*
 * Tab page that shows bookmarks and decides on each reset whether to skip, redraw, re-preload or
 * fully reload the list. A full reload runs loadBookmarks on the folderCache executor.
 * loadBookmarks fetches the list using the adapter's sortType and hands it to loadListAsync, with
 * a progress message shown around the work.
 */
package app.filelist;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.LayoutMode;

import app.download.ThreadUtils;
import app.settings3.AppMessage;
import app.settings3.FontSize;
import app.settings3.SortOrder;
import app.settings3.TabMenu;
import app.viewer.BookmarkList;

import java.util.List;

public class BookmarkTab extends FileListPage {
    public BookmarkTab(HostCallbacks listener, boolean paused, FontSize fontSize, LayoutMode layoutMode) {
        super(listener, TabMenu.MENU_TAB_BOOKMARK.getValue(), paused, fontSize, layoutMode);
    }


    private void rebuildPage() {
        getAdapter().refreshUi();
    }

    private void refreshPage() {
        getAdapter().preloadVisible(true);
    }

    private void loadBookmarks() {
        try {
            MyApp.global.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY.getValue());

            List list = MyApp.global.loadBookmarkList(getActivity(), getAdapter().sortType);
            // The dirty flag is cleared once the list is read, so the next reset is not forced to
            // RELOAD unless the flag is set again.
            BookmarkList.dirty2 = false;

            loadListAsync(list, SortOrder.NONE, paused);
        } catch (Exception e) {
        } finally {
            // Runs in finally, so the progress message is closed even when loading throws.
            MyApp.global.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
        }
    }

    @Override
    public boolean resetTab(boolean animate) {
        closeSearch();


        try {
            // Calls within 100 ms of the last update are ignored once the adapter holds more than
            // two items; with two or fewer items the reset always goes ahead.
            if ((getAdapter().getItemCount() > 2) && (System.currentTimeMillis() - lastUpdateTime) < 100) {
                return true;
            }

            MyApp.global.prepareBookmarks(getActivity());
            lastUpdateTime = System.currentTimeMillis();
            super.resetTab(animate);

            RefreshType rt = getViewOption();

            // A dirty bookmark list, or an adapter with at most two items, forces a full reload
            // whatever getViewOption returned; for example, INVALIDATE with 2 items becomes
            // RELOAD.
            if (BookmarkList.dirty2) {
                rt = RefreshType.RELOAD;
            }

            if (getAdapter().getItemCount() <= 2) {
                rt = RefreshType.RELOAD;
            }

            if (rt == RefreshType.NONE) {
                return true;
            }

            if (rt == RefreshType.INVALIDATE) {
                // The pending request is cleared before the UI work is posted.
                requestRefresh(RefreshType.NONE);
                ThreadUtils.runOnUi(getActivity(), () -> rebuildPage());
                return true;
            }

            if ((rt == RefreshType.FORCE_INVALIDATE) || (rt == RefreshType.PATH_INVALIDATE)) {
                requestRefresh(RefreshType.NONE);
                ThreadUtils.runOnUi(getActivity(), () -> refreshPage());
                return true;
            }

            folderCache.execute(() -> loadBookmarks());
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    @Override
    public void bindTab(View rootView, int position, ViewPager2 pager, TabPagerAdapter actionMessageHandler) {
        super.bindTab(rootView, position, pager, actionMessageHandler);
        updateHeaderIcon(paused);
    }
}
