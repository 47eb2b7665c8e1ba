/*
 * Runs the history tab. On reset it picks one action from the requested refresh type: redraw the
 * adapter, refresh it fully, or reload the favourites list on folderCache with progress messages
 * around the load. A reset within 100 ms of the last one is ignored while the list holds more than
 * two entries.
 */
package app.filelist;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.LayoutMode;

import app.catalog.BookEntry;
import app.download.ThreadUtils;
import app.settings3.AppMessage;
import app.settings3.FontSize;
import app.settings3.TabMenu;

import java.util.List;

public class HistoryTabFragment extends FileListPage {

	public HistoryTabFragment(FileListPage.HostCallbacks host, boolean useFileType, FontSize fontSize, LayoutMode layoutMode) {
		super(host, TabMenu.MENU_TAB_HISTORY.getValue(), useFileType, fontSize, layoutMode);
	}

	@Override
	public boolean resetTab(boolean forceNavigating) {
		closeSearch();

		try {
			// The 100 ms window starts from lastUpdateTime, which is stamped below before each
			// reset.
			if (getAdapter().getCount() > 2) {
				long detectTime = System.currentTimeMillis() - lastUpdateTime;
				if (detectTime < 100) {
					return true;
				}
			}
			MyApp.app.applyPendingFlags(getActivity());
			
			lastUpdateTime = System.currentTimeMillis();
			super.resetTab(forceNavigating);

			RefreshType viewOption = getViewOption();
			// With two or fewer entries, a full reload happens whatever option was requested.
			if (getAdapter().getCount() <= 2) {
				viewOption = RefreshType.RELOAD;
			}
			if (viewOption == RefreshType.NONE) {
				return true;
			}

			if (viewOption == RefreshType.INVALIDATE) {
				// The request is set back to NONE before the redraw is posted.
				requestRefresh(RefreshType.NONE);
				ThreadUtils.runOnUi(getActivity(), () -> refreshEntries());
			} else if (viewOption == RefreshType.FORCE_INVALIDATE || viewOption == RefreshType.PATH_INVALIDATE) {
				requestRefresh(RefreshType.NONE);
				ThreadUtils.runOnUi(getActivity(), () -> refreshAll());
			} else {
				// RELOAD, and any option not matched above, reads the favourites again; the
				// auto-delete-history setting is passed as the force flag.
				final boolean forceReload = MyApp.app.isAutoDeleteHistory();
				folderCache.execute(() -> loadHistory(forceReload));
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	private void refreshEntries() {
		getAdapter().updateView();
	}

	private void refreshAll() {
		getAdapter().refreshIfNeeded(true);
	}

	/**
	 * Progress open and close are posted around the listing, and finally sends the close even if
	 * listing or loadList throws.
	 */
	private void loadHistory(boolean forceReload) {
		List<BookEntry> entryList = null;
		try {
			MyApp.app.postToMainHandlerNow(AppMessage.WM_MSG_PROGRESS_DELAY.getValue());
			entryList = MyApp.app.listFavorites(getActivity(), favFilter, forceReload, true);
			loadList(entryList, false);
		} catch (Exception e) {
		} finally {
			MyApp.app.postToMainHandlerNow(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
		}
	}

	@Override
	public void bindTab(View rootView, int pageIndex, ViewPager2 viewPager, TabPagerAdapter pagerAdapter) {
		super.bindTab(rootView, pageIndex, viewPager, pagerAdapter);
	}
}
