package app.filelist;

import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.catalog.SortField;
import app.download.BackgroundTask;
import app.listitem.ListItemHolder;
import app.prefs.SynchronizedStore;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.ArrangeType;
import app.settings3.MenuCommand;
import app.settings3.TabMenu;
import app.viewer.FeatureAccessChecker;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.FolderPickDialog;
import com.alvario.easyview.dialog.SpinnerChoiceDialog;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class FileListPage {
	private static boolean busy = false;

	final public int[] favTabIds = { 2131297464, 2131297466, 2131297462, 2131297460 };
	final public int[] altIconIds = { 2131297463, 2131297465, 2131297461, 2131297459 };
	final public int[] favIds = { 2131297441, 2131297443, 2131297440, 2131297439 };

	protected final BackgroundTask folderCache = new BackgroundTask();
	protected final BackgroundTask backgroundQueue = new BackgroundTask();
	protected final BackgroundTask saveTaskQueue = new BackgroundTask();
	final private List items = new ArrayList();
	public boolean clickBlocked = false;
	public boolean refreshPending = false;
	final protected SynchronizedStore pathHistory = new SynchronizedStore();
	public String currentPath = "";
	protected long lastUpdateTime = 0;
	protected boolean paused = false;
	
	protected FavoriteFilter favFilter = FavoriteFilter.favAll;

	protected LayoutMode layoutMode = LayoutMode.VERT;
	private ViewPager2 viewPager = null;
	private FastScrollRecyclerView fastScrollView = null;
	private String pendingPath;

	public abstract static class HostCallbacks {
        public abstract Handler getHandler();
        public abstract AppCompatActivity getActivity();
        public void onResult(boolean isPopup, String path) {}
        public void onClose() {}
        public IntentLauncher createOptions() { return null; }
    }
	
	private final HostCallbacks host;

	private boolean handleMenuItem(BookEntry book, FileListController controller, MenuItem item) {
	
		MenuCommand id = MenuCommand.fromValue(item.getItemId());

		// case labels are MenuCommand ordinals
		switch (id.ordinal()) {
			case 25:
				showNewFolderDialog2(ViewUtils.normalizePath(MyApp.controller.currentFolder));
				break;

			case 1:
				loadPathAsync(book.toString(), !book.isStarred(), () -> {
					openFile(controller, book);
				});
				break;

			case 19:
				// For visible entries the parent is taken from the real path of the first segment
				// rather than the displayed one.
				String parentFolder = ViewUtils.getParentPath(book.getFirstSegment());
				if (book.isVisible()) {
					parentFolder = ViewUtils.getParentPath(ViewUtils.toRealPath(book.getFirstSegment()));
				}

				String path = book.toString();

				BookEntry bookctr = new BookEntry();
				bookctr.reparse(MyApp.controller.currentFolder);
				String startPath = bookctr.joinSegments("/", false, false);
				bookctr.reparse(path);
				String endPath = bookctr.joinSegments("/", false, false);
				// Focus is dropped only when the target differs from the current folder, compared
				// without case after both are normalised by BookEntry with "/" separators.
				if (!startPath.equalsIgnoreCase(endPath)) {
					controller.setFocusIndex(-1);
				}

				MyApp.controller.currentFolder = parentFolder;
				MyApp.controller.previousFile = path;
				MyApp.controller.currentFile = path;

				TabMenu tabValue = getCurrentTab();
				RefreshType invalidateFlag = RefreshType.INVALIDATE;
				TabRefreshState.setFlagChecked(tabValue, invalidateFlag, true);

				if (!startPath.equalsIgnoreCase(endPath)) {
					controller.setFocusIndex(-1);
				}

				// The file tab is always marked for invalidation; from another tab a message
				// switches to it, while on the file tab the parent folder is opened directly.
				if (getCurrentTab() != TabMenu.MENU_TAB_FILE) {
					TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, invalidateFlag, true);
					ViewUtils.sendMessage(getHandler(), AppMessage.WM_TAB_FILE.getValue());
				} else {
					TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, invalidateFlag, true);
					navigateTo(parentFolder, false);
				}
				break;

			case 11:
			case 12:
				showClearDialog(book.toString());
				break;

			case 18:
				showBookmarkDialog(getActivity());
				break;

			case 13:
				MyApp.controller.requestAccess(getActivity(), null, () -> {
					showHistory();
				});
				break;

			case 14:
				if (MyApp.controller.markBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				// The bookmark tab is reloaded and a scroll scheduled whether or not marking
				// succeeded; the message only shows on success.
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 15:
				if (MyApp.controller.markFolderBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 24:
				showAddBookmarkDialog(MyApp.controller.currentFile);
				break;

			case 16:
				if (MyApp.controller.unmarkBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 17:
				AlertDialog.Builder bookdialog = ThemeHelper.createDialogBuilder(getActivity())
					.i(2131820797)
					.r(2131820700, (dialog, which) -> {
						clearBookmarks(dialog, which);
					})
					.k(2131820695, (dialog, which) -> {
						dismissDialog(dialog, which);
					});
				ThemeHelper.showBuilderDialog(getActivity(), bookdialog);
				break;

			case 9:
				BookEntry bookfavor = BookEntry.parse(MyApp.controller.currentFile);
				// Adding a favourite needs a parseable current file; otherwise the item is
				// reported as not handled.
				if (bookfavor == null) return false;
				MyApp.controller.addFavorite(getActivity(), MyApp.controller.currentFile, bookfavor.isVisible(), true);
				MessageDispatcher.showNormalResource(getActivity(), 2131821579);
				applyItemOption(TabMenu.MENU_TAB_FAVOR.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
					canRefreshTab();
				}
				break;

			case 10:
				// Show confirmation dialog for clearing favorites
				AlertDialog.Builder favordialog = ThemeHelper.createDialogBuilder(getActivity())
					.i(2131820803)
					.r(2131820700, (dialog, which) -> {
						// Clear all favorites
						clearFavorites(dialog, which);
					})
					.k(2131820695, (dialog, which) -> {
						dismissFavorDialog(dialog, which);
					});
				ThemeHelper.showBuilderDialog(getActivity(), favordialog);
				break;

			case 7:
			case 8:
				// Open folder picker dialog
				FolderPickDialog picker = new FolderPickDialog(getActivity(), id == MenuCommand.MENU_ID_FAVOR_ADD_FOLDER ? true : false, new FolderPickListener(this, book));
				picker.dismissDialog();
				break;

			case 6:
				// Open file name input dialog
				SpinnerChoiceDialog dialog = new SpinnerChoiceDialog(getActivity(), "", book, new FileNameInputListener(this, book));
				dialog.dismissDialog();
				break;

			case 20:
				// When deleting is hidden the command is not handled and no confirmation appears.
				if (MyApp.controller.isDeleteHide()) return false;

				List paths = new ArrayList<>();
				paths.add(BookEntry.parse(MyApp.controller.currentFile));
				confirmDelete(paths);
				break;

			case 22:
				// Copy operation
				this.items.clear();
				this.items.add(BookEntry.parse(MyApp.controller.currentFile));
				showCopyMoveDialog(ArrangeType.COPY);
				break;

			case 23:
				// Move operation
				this.items.clear();
				this.items.add(BookEntry.parse(MyApp.controller.currentFile));
				showCopyMoveDialog(ArrangeType.MOVE);
				break;

			case 5:
				// The default path is set only for a current file that parses; the list is then
				// reloaded and the main toolbar told to update.
				if (BookEntry.parse(MyApp.controller.currentFile) == null) return false;
				MyApp.controller.setDefaultPath(getActivity(), MyApp.controller.currentFile);
				MyApp.controller.loadList(getActivity());
				MessageDispatcher.showNormalResource(getActivity(), 2131821561);
				MyApp.controller.postToMainHandlerNow(AppMessage.WM_MAIN_TOOLBAR_UPDATE.getValue(), new String[0]);
				break;

			case 26:
				// Upload needs the access check to pass; on the file tab the entry is resolved
				// first, falling back to the original entry when resolving gives null.
				if (!FeatureAccessChecker.requireEcAccess(getActivity())) return false;
				BookEntry rootDelete =  book;
				if (getCurrentTab() == TabMenu.MENU_TAB_FILE ) {
					rootDelete = MyApp.controller.resolveBook2(getActivity(), book);
				}
				if( rootDelete == null ) {
					rootDelete = book;
				}
				SyncManager.confirmAndUpload(getActivity(), ListUtils.asList(rootDelete.toString()), true);
				break;

			case 35:
				BookEntry bookddML = BookEntry.parse(MyApp.controller.currentFile);
				if (bookddML == null) return false;
				String ddmlEntry = bookddML.getFirstSegment();
				// Only entries under the cache type directory may have their cache deleted; others
				// return false.
				if (!ddmlEntry.startsWith(CachePaths.getTypeDir(getActivity(), StorageType.NONE))) {
					return false;
				}
				// Visible cache entries are deleted by their real path, hidden ones by the stored
				// segment.
				String cacheTarget = bookddML.isVisible() ? ViewUtils.toRealPath(ddmlEntry) : ddmlEntry;
				MyApp.controller.deleteCache(getActivity(), cacheTarget, "");
				break;

			case 33:
				MyApp.controller.showFileDetail(getActivity(), MyApp.controller.currentFile);
				break;

			case 28:
				showNewFolderDialog(book.getFirstSegment());
				// Returns directly, but with the same true as the shared exit below.
				return true;

			default:
				break;
		}
		
		return true;
	}

	static void setPendingPath(FileListPage fileListPage, String path) {
		fileListPage.pendingPath = path;
	}

	static boolean callOpenEntry(FileListPage fileListPage, FileListController fileListController, View listItemBinder, int viewType, String data, boolean isSelected) {
		return fileListPage.openEntry(fileListController, listItemBinder, viewType, data, isSelected);
	}

	static boolean callOnItemLongPress(FileListPage fileListPage, FileListController fileListController, View view, String str, int i, long j) {
		return fileListPage.onItemLongPress(fileListController, view, str, i, j);
	}

	static void callApplyList(FileListPage fileListPage, List list) {
		fileListPage.clearSelectedItems(list);
	}

	static void callOpenDialog(FileListPage fileListPage, Context context, String str, String str1) {
		fileListPage.processFileAsync(context, str, str1);
	}

	static boolean callIsListShown(FileListPage fileListPage) {
		return fileListPage.isListShown();
	}

	static void callAddFavorite(FileListPage fileListPage, String path, String name, boolean flag) {
		fileListPage.addFavorite(path, name, flag);
	}

	static void callResetState(FileListPage fileListPage) {
		fileListPage.showConfirmDialog();
	}

	static void callToggleItemChecked(FileListPage fileListPage, RecyclerView.E_2 viewHolder, int index, ListItemHolder holder) {
		fileListPage.toggleItemChecked(viewHolder, index, holder);
	}

	static void callSelectAll(FileListPage fileListPage) {
		fileListPage.selectAll();
	}

	static void callSelectNone(FileListPage fileListPage) {
		fileListPage.selectNone();
	}

	static void callInvertSelection(FileListPage fileListPage) {
		fileListPage.invertSelection();
	}

	static void callShowNewFolderDialog2(FileListPage fileListPage, String path) {
		fileListPage.showNewFolderDialog2(path);
	}

	static boolean callOpenTabItem(Context context, FileListPage fileListPage, String path, boolean flag) {
		return openTabItem(context, fileListPage, path, flag);
	}

	private PopupMenu.OnMenuItemClickListener createMenuListener(FileListController controller, BookEntry book) {
		return (item) -> handleMenuItem(book, controller, item);
	}

	private void togglePaused(View hostContent) {
		try {
			// paused is flipped in place before it is passed, so the header icon and the adapter
			// both receive the new state, not the old one.
			updateHeaderIcon(paused ^= true);
			getAdapter().setPaused(paused);
		} catch (Exception e) {
		}
	}

	private void setFavAllFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			// Each filter setter acts only on a change, so reselecting the active filter causes no
			// reload or tab reset.
			if (favFilter != FavoriteFilter.favAll) {
				favFilter = FavoriteFilter.favAll;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavReadNowFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favReadNow) {
				favFilter = FavoriteFilter.favReadNow;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavReadDoneFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favReadDone) {
				favFilter = FavoriteFilter.favReadDone;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavFileFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favFile) {
				favFilter = FavoriteFilter.favFile;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavFolderFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favFolder) {
				favFilter = FavoriteFilter.favFolder;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavAllFilterFlat(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favAll) {
				favFilter = FavoriteFilter.favAll;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setSortByName(View hostContent, View buttonModifyDate, View buttonSize) {
		try {
			// Choosing the sort already in use does nothing; for the bookmark tab the new order is
			// also saved to the controller and the list reloaded before the refresh.
			if (getAdapter().sortType != SortField.NAME) {
				getAdapter().sortType = SortField.NAME;
				updateSortButtons(hostContent, buttonModifyDate);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					MyApp.controller.setBookmarkSort(getAdapter().sortType);
					MyApp.controller.loadList(getActivity());
				}
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setSortByModifyDate(View hostContent, View buttonName, View buttonSize) {
		try {
			if (getAdapter().sortType != SortField.MODIFY_DATE) {
				getAdapter().sortType = SortField.MODIFY_DATE;
				updateSortButtons(hostContent, buttonName);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					MyApp.controller.setBookmarkSort(getAdapter().sortType);
					MyApp.controller.loadList(getActivity());
				}
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void selectAll() {
		try {
			// The busy counter is raised before the bulk change and lowered in finally, so it
			// stays balanced even when setting the checks throws.
			getAdapter().incrementBusy();
			getAdapter().setAllChecked(true);
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}

	private void selectNone() {
		try {
			getAdapter().incrementBusy();
			getAdapter().setAllChecked(false);
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}

	private void invertSelection() {
		try {
			getAdapter().incrementBusy();
			getAdapter().toggleAllChecked();
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}
	
	private void reloadAll(View hostContent) {
		reloadFiles();
	}

	private void onResetState(View hostContent) {
		resetState();
	}

	private void scrollToTop(View hostContent) {
		try {
			getAdapter().scrollTo(0);
			getAdapter().getRecyclerView().x1(0);
		} catch (Exception e) {
		}
	}

	private void scrollToBottom(View hostContent) {
		getAdapter().scrollTo(getAdapter().getCount());
	}

	private void setOptionOff(View hostContent) {
		getAdapter().scrollUp(false);
	}

	private void setOptionOffAlt(View hostContent) {
		getAdapter().scrollDown(false);
	}

	private void toggleOption(View hostContent) {
		// The option is inverted, stored and the list reloaded before the tab visibility is
		// updated with the new value.
		boolean isChecked = !MyApp.controller.isMenuFileTop();
		MyApp.controller.setMenuFileTop(isChecked);
		MyApp.controller.loadList(getActivity());
		updateTabVisibility(isChecked);
	}

	private boolean openEntry(FileListController controller, View view, int index, String path, boolean flag) {
		try {
			SyncManager.running = false;
			try {
				HostCallbacks callbacks = host;
				// onClose is called before the list check and its failures are swallowed, so a
				// failing host callback never stops the open.
				if (callbacks != null) {
					callbacks.onClose();
				}
			} catch (Exception e) {
			}
			try {
				// While the list is shown the click is consumed as handled without opening
				// anything.
				if (isListShown()) {
					return true;
				}
			} catch (Exception e) {
			}
			MyApp.controller.prepareOpen(getActivity());
			// currentFile is cleared before the path is resolved, so a failed parse or permission
			// check leaves no stale current file behind.
			MyApp.controller.currentFile = "";
			String resolvedPath = StoragePaths.resolvePath(getActivity(), path);
			BookEntry book = BookEntry.parse(resolvedPath);
			if (book == null) {
				return false;
			}
			TabMenu tab = getCurrentTab();
			boolean visible = book.isVisible();
			// history and bookmark entries are always opened as visible
			if (tab == TabMenu.MENU_TAB_HISTORY || tab == TabMenu.MENU_TAB_BOOKMARK) {
				visible = true;
			}
			book.setVisible(visible);
			// A visible entry on storage that is not directly accessible needs a granted
			// permission on its storage root; without it an error message is shown and nothing is
			// queued.
			if (visible && !StoragePaths.isAccessible(getActivity(), book.getFirstSegment())) {
				String storageRoot = StoragePaths.getStorageRoot(getActivity(), book.getFirstSegment());
				if (!SafFileUtils.hasPermission(getActivity(), storageRoot)) {
					MessageDispatcher.showErrorResource(getActivity(), 2131821593);
					return false;
				}
			}
			boolean openVisible = visible;
			Runnable runnable = () -> openItem(controller, index, resolvedPath, book, flag, openVisible);
			// Opening runs on saveTaskQueue, not here; returning true only means the open was
			// queued, and openItem gets the visibility decided above, captured as a final copy.
			saveTaskQueue.post(runnable);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean onItemLongPress(FileListController controller, View view, String path, int index, long itemId) {
		try {
			if (clickBlocked) {
				return false;
			}
			// The current file and selected index are reset on every long press that gets past
			// clickBlocked, even when the press is then ignored.
			MyApp.controller.currentFile = "";
			MyApp.controller.selectedIndex = -1;
			// Outside grid layout a long press while the list is shown is not handled; in grid
			// layout it falls through to handleItemClick.
			if (isListShown() && controller.getLayoutMode() != LayoutMode.GRID) {
				return false;
			}
			return handleItemClick(controller, view, path, index);
		} catch (Exception e) {
			return false;
		}
	}

	private void reloadItems(View hostContent) {
		// The selection is rebuilt from the adapter's checked items; if reading them fails the
		// selection stays empty and the dialog still opens.
		getSelectedItems().clear();
		try {
			getSelectedItems().addAll(getAdapter().getCheckedItems());
		} catch (Exception e) {
		}
		// On the favourites tab the selection goes to the category dialog, elsewhere to a move.
		if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
			showCategoryDialog();
		} else {
			showCopyMoveDialog(ArrangeType.MOVE);
		}
	}

	private void showSelectMenu(View anchor) {
		try {
			List menuItems = new ArrayList<>();
			List<MenuCommand> menuIds = new ArrayList<>();

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 0));
			menuIds.add(MenuCommand.MENU_ID_SELECT_ALL);

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 1));
			menuIds.add(MenuCommand.MENU_ID_SELECT_NONE);

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 2));
			menuIds.add(MenuCommand.MENU_ID_SELECT_REVERSAL);

			ViewUtils.showSelectionMenu(anchor, menuItems, new ViewUtils.SelectionCallback() {
				@Override
				public boolean onSelected(int index) {
					try {
						// menuIds is filled in the same order as menuItems, so the chosen index
						// maps straight to its command.
						MenuCommand selectedId = menuIds.get(index);
						switch (selectedId) {
							case MENU_ID_SELECT_ALL:
								callSelectAll(FileListPage.this);
								break;
							case MENU_ID_SELECT_NONE:
								callSelectNone(FileListPage.this);
								break;
							case MENU_ID_SELECT_REVERSAL:
								callInvertSelection(FileListPage.this);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						// Exception ignored
					}
					return true;
				}
			});
		} catch (Exception e) {
		}
	}

}
