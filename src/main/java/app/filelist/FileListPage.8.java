package app.filelist;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.prefs.SynchronizedStore;
import app.reader.options.FontSource;
import app.remote.ErrorLogger;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FontSize;
import app.settings3.NetworkDownMode;
import app.settings3.SortOrder;
import app.settings3.TabMenu;
import app.viewer.FileOps;
import app.viewer.PreviewCache;
import app.viewer.TabRefreshState;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.DocumentOpener;
import com.alvario.easyview.recyclerview.FavFilter;
import com.alvario.easyview.recyclerview.FileItemStore;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.LayoutMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for the tab pages that show a file list.
 */
public abstract class FileListPage {

	public static abstract class HostCallbacks {
		public abstract Handler getHandler();

		public abstract AppCompatActivity getActivity();

		public void onResult(boolean isFile, String path) {
		}

		public void onClose() {
		}

		public IntentLauncher createOptions() {
			return null;
		}
	}

	protected final BackgroundTask backgroundQueue = new BackgroundTask();
	private final List items = new ArrayList<>();
	protected final SynchronizedStore pathHistory = new SynchronizedStore();
	protected final BackgroundTask folderCache = new BackgroundTask();
	protected FavoriteFilter favFilter = FavoriteFilter.favAll;
	protected LayoutMode layoutMode = LayoutMode.VERT;
	protected String filterText = "";
	public boolean enabled = true;
	public boolean gridAllowed = true;
	public boolean refreshPending = false;
	public boolean dialogOpen = false;
	protected boolean paused = false;
	public final int[] favTabIds = {R.id.optionTabFilterFavAll, R.id.optionTabFilterFavReadNow, R.id.optionTabFilterFavReadCompleted, R.id.optionTabFilterFavFolder};
	public final int[] altIconIds = {R.id.optionTabFilterFavAllIcon, R.id.optionTabFilterFavReadNowIcon, R.id.optionTabFilterFavReadCompletedIcon, R.id.optionTabFilterFavFolderIcon};
	public final int[] favIds = {R.id.optionTabFilterFavAllText, R.id.optionTabFilterFavReadNowText, R.id.optionTabFilterFavReadCompletedText, R.id.optionTabFilterFavFolderText};
	private int tabIndex = 0;
	private ViewPager2 pager = null;
	private TabPagerAdapter pagerAdapter = null;
	private FileListController listAdapter = null;
	private FileListManager adapter = null;
	private View rootView = null;
	private FontSize gridMode;
	private String pendingPath;
	private String pendingQuery;

	public void updateTabVisibility(boolean enable) {
		try {
			for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
				// The find tab always keeps its toolbar. Other tabs swap the toolbar for the file
				// tab view when disabled.
				if (!enable && !(i == TabMenu.MENU_TAB_FIND.getValue())) {

					ViewUtils.hideView(pagerAdapter.getTabOrNull(i).getToolbar());
					ViewUtils.showView(pagerAdapter.getTabOrNull(i).getFileTabView());

				} else {
					ViewUtils.showView(pagerAdapter.getTabOrNull(i).getToolbar());
					ViewUtils.hideView(pagerAdapter.getTabOrNull(i).getFileTabView());
				}
			}
		} catch (Exception e) {
		}
	}

	public FavFilter getFavFilter() {
		try {
			// A missing adapter or a failing call both give NONE.
			if (getAdapter() != null) {
				return getAdapter().getViewMode();
			}
		} catch (Exception e) {
			return FavFilter.NONE;
		}
		return FavFilter.NONE;
	}

	protected void updateSortButtons(View btnSortName, View btnSortDate) {
		if (getAdapter() == null) {
			return;
		}
		ViewUtils.setSelected(btnSortName, getAdapter().sortType == SortField.NAME);
		ViewUtils.setSelected(btnSortDate, getAdapter().sortType != SortField.NAME);
	}

	//update toggle in button bar
	protected void updateFavButtons(View optionTabFilterFavAll, View optionTabFilterFavReadNow, View optionTabFilterFavReadCompleted) {
		ViewUtils.setSelected(optionTabFilterFavAll, favFilter == FavoriteFilter.favAll);
		ViewUtils.setSelected(optionTabFilterFavReadNow, favFilter == FavoriteFilter.favReadNow);
		ViewUtils.setSelected(optionTabFilterFavReadCompleted, favFilter == FavoriteFilter.favReadDone);
	}

	protected void applySort(List items, SortOrder sort, boolean includeSub) {
		if (ItemViewHelper.reloadList(getActivity(), getAdapter(), items, sort)) {
			getAdapter().setExpandAll(includeSub);
		}
	}

	// Loads the items into the list and remembers the opened folder
	protected boolean openPath(AppCompatActivity activity, String filterWord, List items, boolean clearFilter) {
		try {
			try {
				MyApp.app.getHistory().refresh(MyApp.app.lastFile);
				// The busy count is raised before the load and lowered in the finally block, so it
				// stays balanced even when loading throws.
				getAdapter().incrementBusy();
				SortOrder sort = SortOrder.SORT;
				// The bookmark tab skips loading here, but it still records the path below.
				if (getCurrentTab() != TabMenu.MENU_TAB_BOOKMARK) {
					if (clearFilter) {
						ItemViewHelper.reloadList(activity, getAdapter(), items, sort);
					} else {
						getAdapter().loadItems(items, false, false);
					}
				}
			} finally {
				getAdapter().decrementBusy();
			}
			getAdapter().setCurrentPath(activity, filterWord);
			getAdapter().postScrollPosition(true);
			MyApp.app.currentPath = filterWord;
			// The raw path goes to the adapter and MyApp first. Only the storage checks and
			// navigation below see the normalized form.
			filterWord = ViewUtils.normalizePath(filterWord);
			navigateTo(filterWord);
			onFilesLoaded(getActivity(), items);
			boolean isNamedVolume = StoragePaths.isNamedVolumePath(activity, filterWord);
			// The SD, external SD or USB slot is updated only for plain paths. Named volumes are
			// saved through MyApp instead.
			if (!isNamedVolume) {
				if (StoragePaths.isSdPath(activity, filterWord)) {
					StoragePaths.fallbackPath = filterWord;
				} else if (StoragePaths.isExtSdPath(activity, filterWord)) {
					StoragePaths.placeholderPath = filterWord;
				} else if (StoragePaths.isUsbPath(activity, filterWord)) {
					StoragePaths.unusedText = filterWord;
				}
			} else {
				MyApp.app.saveVolumePath(activity, filterWord);
			}
			if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
				DocumentOpener.getInstance().clearChanged();
			}
			// For a named volume opened on the file tab in FOLDER_OPEN mode, the first visible
			// item's text is used as the header. Nothing is shown when there is no visible item.
			if (getCurrentTab() == TabMenu.MENU_TAB_FILE && isNamedVolume && MyApp.app.getNetworkDownMode() == NetworkDownMode.FOLDER_OPEN) {
				String header = "";
				if (items != null && items.size() > 0) {
					for (BookEntry item : (List<BookEntry>) items) {
						if (item.isVisible()) {
							header = item.toString();
							break;
						}
					}
					if (header.length() > 0) {
						FileOps.getCacheManager().showFileList(activity, header, true);
					}
				}
			}
		} catch (Exception e) {
		}
		// This method returns false on every path, including success.
		return false;
	}

	protected String getStartPath() {
		return MyApp.app.getStartPath();
	}

	// Stores the normalized, trimmed query
	public void setQuery(String filterWord) {
		try {
			filterWord = MyApp.app.getTextNormalizer().normalize(filterWord);
		} catch(Exception e) {}
		// Trimming is skipped for null, so a null query is stored as null.
		if(filterWord != null) {
			try {
				filterWord = filterWord.trim();
			}catch(Exception e) {}
		}
		pendingQuery = filterWord;
	}

	// Reloads the current list
	public boolean reload() {
		this.requestRefresh(RefreshType.RELOAD);
		// The reload is requested before the list is rebuilt, so the refresh flag is already set
		// when reloadList runs.
		return reloadList(true);
	}

	protected void openInFileTab(String path) {
		try {
			TabMenu prev = getCurrentTab();
			MyApp.app.currentPath = path;
			TabMenu cur = getCurrentTab();
			TabRefreshState.setFlagChecked(cur, RefreshType.INVALIDATE, true);
			// Coming from another tab, the switch is requested by message. On the file tab itself,
			// it navigates directly. In both cases the file tab is flagged for invalidation.
			if (prev != TabMenu.MENU_TAB_FILE) {
				TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
				ViewUtils.sendMessage(getHandler(), AppMessage.WM_TAB_FILE.getValue());
			} else {
				TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
				navigateTo(path, false);
			}
		} catch(Exception e) {}
	}

	public void updateHeaderIcon(boolean skipped) {
		try {
			View footer = getFooterView();
			if (footer == null) {
				return;
			}
			ImageView btnOption = (ImageView) footer.findViewById(R.id.btnOption);
			if (btnOption == null) {
				return;
			}
			ItemViewHelper.setCheckIcon(btnOption, !skipped);
			ViewUtils.setTint(btnOption, MyApp.app.getIconColor(this.getActivity()));
		} catch(Exception e) {}
	}

	// Stores the mode and builds or resets the list controller if asked
	public void applyTabParams(FontSize mode, boolean isEnabled) {
		gridMode = mode;
		// An adapter is built only when none exists. Otherwise only its view holder factory is
		// replaced, and the layout is not reapplied.
		if(isEnabled) {
			if(adapter == null) {
				initListController();
			} else {
				int layoutId = this.getLayoutResId();
				adapter.resetItems(Collections.singletonList(new FileViewHolderFactory(layoutId)));
			}
		}
	}

	// Reloads the settings of the active tab
	public boolean refreshTab() {
		return updateTabState(getCurrentTab(), false);
	}

	public boolean supportsSearch() {
		return false;
	}

	// Starts preview loading and renders the list on the UI thread
	protected void loadListAsync(List entries, SortOrder sort, boolean expandAll) {
		// The preview cache is emptied before loading starts and again right after the render is
		// posted. The render itself runs later on the UI thread.
		PreviewCache.clearAll();
		PreviewCache.startLoading(getActivity(), entries, getFileListener());
		ThreadUtils.runOnUi(getActivity(), () -> renderList(entries, sort, expandAll));
		PreviewCache.clearAll();
	}

	// Reads the saved list settings and applies them to the given tab
	public boolean updateTabState(TabMenu tab, boolean freshBinding) {
		try {
			FileOps.getCacheManager().cancelPending();
			// The dialog flag is cleared for other tabs before it is read, so only the file tab
			// can pass true as the rebuild flag.
			if (tab != TabMenu.MENU_TAB_FILE) {
				dialogOpen = false;
			}
			boolean justOpened = dialogOpen;
			boolean config = tab == TabMenu.MENU_TAB_FILE && freshBinding;
			SortMode m = MyApp.app.getSortMode();
			SortField sortType = MyApp.app.getSortField();
			boolean hideHidden = MyApp.app.isHideHidden();
			boolean hideNonRead = MyApp.app.isHideNonRead();
			boolean descending = MyApp.app.isDescending();
			boolean autoScroll = MyApp.app.isAutoScroll();
			boolean includeSub = MyApp.app.isIncludeSubfolders();
			String selectedFileTypeText = getAdapter().nameFilter;
			String filterNameText = getAdapter().typeFilter;
			// On a fresh binding of the file tab, the saved type filter replaces the adapter's
			// current one. Otherwise the adapter keeps its own filter.
			if (config) {
				String inputType = MyApp.app.getTypeFilter(getActivity());
				return applyTabSettings(justOpened, m, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, inputType);
			} else {
				return applyTabSettings(justOpened, m, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, filterNameText);
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected void loadList(List items, boolean includeSub) {
		loadListAsync(items, SortOrder.NONE, includeSub);
	}

	/**
	 * Saves the list settings for the current tab and requests a reload.
	 * Returns whether a filter is active.
	 */
	public boolean applyTabSettings(boolean rebuildFile, SortMode sortBy, SortField sortType, boolean hideHidden, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSub, String selectedFileTypeText, String filterNameText) {
		return saveTabSettings(rebuildFile, getCurrentTab(), sortBy, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, filterNameText);
	}

	/**
	 * Binds this tab to the given root view and pager when {@code position}
	 * is this tab's index, then builds the list and binds the buttons.
	 */
	public void bindTab(View view, int position, ViewPager2 pager, TabPagerAdapter pagerAdapter) {
		try {
			// Only the page whose index matches the position binds. Other calls leave every field
			// untouched.
			if (getCurrentTabIndex() != position) return;
			this.filterText = "";
			this.rootView = view;
			this.tabIndex = position;
			this.pager = pager;
			this.pagerAdapter = pagerAdapter;
			updateTabVisibility();
			refreshRows();
			initListController();
			bindButtons();
			bindTabButtons();
			RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewFiles);
			FileItemStore store = new FileItemStore();
			listAdapter = new FileListController(rootView.getContext(), recyclerView, store);
			listAdapter.setMode(0);
			refreshView();
			bindActionButtons();
		} catch (Exception e){}
	}

	// Updates the list mode, header icon and theme of the button bar
	public void refreshView() {
		try {
			View buttonBar = getButtonBar();
			if (buttonBar == null) {
				return;
			}
			boolean isTreeEnabled = isBookmarkOrFindTab();
			ViewUtils.updateScreenSize(buttonBar.getContext());
			updateTabVisibility(MyApp.app.isToolbarVisible());
			FileListManager fileAdapter = getAdapter();
			if(fileAdapter != null) {
				fileAdapter.setTreeMode(isTreeEnabled);
				// Subfolder expansion is reset first and then turned on only for the bookmark tab,
				// so switching tabs cannot leave it on.
				fileAdapter.setExpandSubfolders(false);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					fileAdapter.setExpandSubfolders(true);
				}
			}
			updateHeaderIcon(isTreeEnabled);
			applyTheme(true);
			onRefreshClick(buttonBar);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the list settings for the given tab, applies them to the adapter
	 * and requests a reload. Returns whether a filter is active.
	 */
	public boolean saveTabSettings(boolean rebuildFile, TabMenu t, SortMode sortBy, SortField sortType, boolean hideHidden, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSub, String selectedFileTypeText, String filterNameText) {
		// Null filters become "" so the adapter fields are never null.
		if (selectedFileTypeText == null)
			selectedFileTypeText = "";
		if (filterNameText == null)
			filterNameText = "";
		try {
			FileOps.getCacheManager().cancelPending();
			boolean isFileList = t == TabMenu.MENU_TAB_FILE;
			if (isFileList) {
				dialogOpen = rebuildFile;
				String path = MyApp.app.currentPath;
				// An empty current path falls back to the home path. The history is kept only when
				// the path is unchanged.
				if(path.isEmpty()) {
					path = MyApp.app.homePath;
				}
				if (!isCurrentPath(path)) {
					pathHistory.clear();
				}
				setCurrentPath(path);
				// This check only counts when the font source is SYSTEM, and it must run before
				// the setters below. Otherwise the saved values would already equal the new ones
				// and no cache would be cleared.
				boolean storeFontFilterChanged = MyApp.app.getFontSource() == FontSource.SYSTEM && (MyApp.app.getSortField() != sortType || MyApp.app.isHideHidden() != hideHidden || MyApp.app.isHideNonRead() != hideNonRead || MyApp.app.isDescending() != descending);
				if (storeFontFilterChanged) {
					MyApp.app.clearListCache();
					// The cache manager's cache is dropped only when the sort direction flips.
					// Other changes clear only the list cache.
					if (MyApp.app.isDescending() != descending) {
						FileOps.getCacheManager().clearCache();
					}
				}
				MyApp.app.setSortMode(sortBy);
				MyApp.app.setSortField(sortType);
				MyApp.app.setHideHidden(hideHidden);
				MyApp.app.setHideNonRead(hideNonRead);
				MyApp.app.setDescending(descending);
			} else {
				dialogOpen = false;
				pathHistory.clear();
				setCurrentPath("");
			}
			MyApp.app.setAutoScroll(autoScroll);
			MyApp.app.setIncludeSubfolders(includeSub);
			MyApp.app.savePreferences(getActivity());
			getAdapter().autoScroll = autoScroll;
			getAdapter().includeSubfolders = includeSub;
			getAdapter().nameFilter = selectedFileTypeText;
			if (isFileList) {
				// The type filter is stored only for the file tab, while the name filter is stored
				// for every tab.
				getAdapter().typeFilter = filterNameText;
			}
			// The filter flag is only ever set here, never cleared, so the return value can stay
			// true after both filters are emptied.
			if (getAdapter().hasNameFilter() || getAdapter().hasTypeFilter()) {
				getAdapter().setFilterActive(true);
			}
			this.requestRefresh(RefreshType.RELOAD);
			return getAdapter().isFilterActive();
		} catch (Exception e) {
			return false;
		}
	}

	// Update layout mode, fall back from grid if not allowed, rebuild list controller if needed
	public void setLayoutMode(LayoutMode mode, boolean isEnabled) {
		this.layoutMode = mode;
		// Grid falls back to vertical when grids are not allowed. The adjusted mode is then the
		// one applied to the adapter.
		if(!gridAllowed && mode == LayoutMode.GRID) {
			this.layoutMode = LayoutMode.VERT;
		}
		if(isEnabled) {
			if(adapter == null) {
				initListController();
			} else {
				int layoutId = this.getLayoutResId();
				adapter.resetItems(Collections.singletonList(new FileViewHolderFactory(layoutId)));
				adapter.applyLayout(layoutMode, true);
			}
		}
	}

	public void closeSearch() {
		try {
			getAdapter().clearItemCache();
			getAdapter().cancelScroll();
		} catch(Exception e) {}
	}

	protected void bindButtons() {
		try {
			View footer = getFooterView();
			View optionTabFilterFavAll = footer.findViewById(R.id.btnFilterAll);
			View optionTabFilterFavReadNow = footer.findViewById(R.id.btnFilterReadNow);
			View optionTabFilterFavReadCompleted = footer.findViewById(R.id.btnFilterReadCompleted);
			updateFavButtons(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted);
			if (optionTabFilterFavAll != null) {
				optionTabFilterFavAll.setOnClickListener(btn -> setFavAllFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			if (optionTabFilterFavReadNow != null) {
				optionTabFilterFavReadNow.setOnClickListener(btn -> setFavReadNowFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			if (optionTabFilterFavReadCompleted != null) {
				optionTabFilterFavReadCompleted.setOnClickListener(btn -> setFavReadDoneFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			View optionTabFilterFavAllFlat = footer.findViewById(R.id.btnflatfolder);
			View optionTabFilterFavFolder = footer.findViewById(R.id.btnfolder);
			View optionTabFilterFavFile = footer.findViewById(R.id.btnfile);
			showFavTabs(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile);
			if (optionTabFilterFavAllFlat != null) {
				optionTabFilterFavAllFlat.setOnClickListener(btn -> setFavAllFilterFlat(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}
			if (optionTabFilterFavFolder != null) {
				optionTabFilterFavFolder.setOnClickListener(btn -> setFavFolderFilter(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}
			if (optionTabFilterFavFile != null) {
				optionTabFilterFavFile.setOnClickListener(btn -> setFavFileFilter(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}

			View btnOption = footer.findViewById(R.id.btnOption);
			if (btnOption != null) {
				// The header icon reflects the paused flag when the buttons are first bound.
				updateHeaderIcon(paused);
				btnOption.setOnClickListener(this::toggleShowHidden);
			}

			View btnSortName = footer.findViewById(R.id.btnSortName);
			View btnSortDate = footer.findViewById(R.id.btnSortDate);
			updateSortButtons(btnSortName, btnSortDate);
			if (btnSortName != null) {
				btnSortName.setOnClickListener(btn -> setSortByName(btnSortName, btnSortDate, btn));
			}
			if (btnSortDate != null) {
				btnSortDate.setOnClickListener(btn -> setSortByModifyDate(btnSortName, btnSortDate, btn));
			}
		} catch(Exception e) {}
	}

	public void applyConfiguration(Configuration newConfig) {
		// Both a missing adapter and a null configuration are ignored.
		if(getAdapter() == null || newConfig == null) return;
		try{
			getAdapter().applyLayoutSize(getActivity());
		}catch(Exception e){}
	}

	public void setTabIndex(int i) {
		this.tabIndex = i;
	}

	// Handle messages from the activity.
	public boolean handleMessage(Message msg) {
		try {
			String fileName = "";
			AppCompatActivity activity = getActivity();
			AppMessage msgId = AppMessage.fromValue(msg.what);
			try {
				if (msg.getData() != null) {
					fileName = msg.getData().getString("file");
					try {
						msg.getData().getStringArrayList("list");
					} catch (Exception ignored) {
					}
				}
			} catch (Exception ignored) {
			}
			switch (msgId) {
				case MSG_FILE_PROCESS_START:
					MyApp.app.showProgress(getActivity());
					return true;
				case MSG_FILE_PROCESS:
					MyApp.app.updateProgress(getActivity(), pendingPath);
					return true;
				case MSG_FILE_PROCESS_CLOSE:
					MyApp.app.closeProgress(getActivity());
					return true;
				case MSG_FILE_LIST_ERROR:
					ErrorLogger.clear();
					MyApp.app.showError(activity, msgId);
					MyApp.app.closeDialogs(activity);
					onRefreshClick(getButtonBar());
					// Fall back to the last known valid location when navigation fails.
					if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
						String revert = ViewUtils.normalizePath(MyApp.app.currentPath);
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = ViewUtils.normalizePath(StoragePaths.fallbackPath);
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = MyApp.app.getLastPath(activity);
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = MyApp.app.getDefaultPath();
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = StoragePaths.getAliasPath(activity, "#SD");
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = StoragePaths.getAliasPath(activity, "#SD");
						}
						// Alias and relative forms are resolved here, only after a candidate has
						// been chosen.
						revert = StoragePaths.resolvePath(activity, revert);
						navigateTo(revert, false);
					}
					return true;
				case MSG_FILE_LIST_REQ:
					navigateTo(fileName, false);
					return true;
				case MSG_FILE_LIST_ADD: {
					// An empty or missing path in the message falls back to the path in the cache
					// manager's last data. The list itself is still taken from this message.
					String p = ViewUtils.getBundleString(msg.getData(), "file_list_path");
					if (p == null || p.isEmpty()) {
						p = ViewUtils.getBundleString(FileOps.getCacheManager().getLastData(), "file_list_path");
					}
					List list = ViewUtils.getBundleList(msg.getData(), "file_list");
					return getOperationListener().onPrompt(activity, p, list);
				}
				case MSG_FILE_LIST_OK: {
					String p = ViewUtils.getBundleString(msg.getData(), "file_list_path");
					if (p == null || p.isEmpty()) {
						p = ViewUtils.getBundleString(FileOps.getCacheManager().getLastData(), "file_list_path");
					}
					List list = ViewUtils.getBundleList(msg.getData(), "file_list");
					return getOperationListener().onPromptList(activity, p, list);
				}
				case MSG_FILE_RENAME_ERROR:
					MyApp.app.showError(activity, msgId);
					MyApp.app.closeDialogs(activity);
					return true;
				case MSG_FILE_RENAME_OK:
					reload();
					return true;
				case MSG_FILE_DELETE_OK:
					reload();
					return true;
				case MSG_FILE_NEW_FOLDER_OK:
					reload();
					return true;
				case WM_FILELIST_REFRESH_UPDATE:
				case WM_FILELIST_REFRESH:
					if (getAdapter() != null) {
						try {
							// New paths are queued only while no scroll is pending. The queued
							// items are still committed in either case.
							if (!getAdapter().isPendingScroll()) {
								getAdapter().addPendingPaths(ItemViewHelper.buildItemListWith(getActivity(), getAdapter(), fileName));
							}
							getAdapter().commitItems();
							// The first path and item count are cleared before they are set, so an
							// empty list leaves "" and 0 rather than values from the previous
							// folder.
							MyApp.app.setFirstPath("");
							MyApp.app.setItemCount(0);
							if (getAdapter().getCount() > 0) {
								MyApp.app.setFirstPath(getAdapter().getPathAt(0));
								MyApp.app.setItemCount(getAdapter().getCount());
							}
							// Only the _UPDATE variant schedules a scroll to the rebuilt list. The
							// plain refresh keeps the saved position.
							if (msgId == AppMessage.WM_FILELIST_REFRESH_UPDATE) {
								getAdapter().scheduleScrollTo(false, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
							}
							getAdapter().postScrollPosition(true);
							return true;
						} catch (Exception e) {
							if (getAdapter() != null) {
								getAdapter().updateView();
							}
						} catch (Throwable e) {
							if (getAdapter() != null) {
								getAdapter().updateView();
							}
							throw e;
						}
					}
					return false;
				default:
					return false;
			}
		} catch(Exception e) {
			return false;
		}
	}

	public void initListController() {
		try {
			// This is captured before initAdapter creates the adapter. That way updateTabState
			// sees a fresh binding only on the first call.
			boolean active = this.adapter == null;
			initAdapter();
			setSelectionMode(MyApp.app.getListViewMode());
			adapter.applyLayout(layoutMode, true);
			adapter.setAnimateEnabled(false);
			adapter.setColumnSetting(getCurrentTabIndex());
			adapter.setIncludeSubfolders(refreshPending);
			adapter.setTouchEnabled(enabled);
			adapter.setSelectedPosition(-1);
			// The bookmark tab disables the adapter and uses its own saved sort field instead of
			// the general one.
			if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
				adapter.setEnabled(false);
				adapter.sortType = MyApp.app.getBookmarkSortField();
			}
			refreshConfiguration();
			updateTabState(getCurrentTab(), active);
		} catch (Exception e) {
		}
	}
}
