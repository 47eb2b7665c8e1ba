package app.filelist;

import app.prefs.KeyValueStore;
import app.prefs.SynchronizedStore;

import app.catalog.BookEntry;
import app.catalog.FileValidator;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.dialog.SpinnerChoiceDialog;
import com.alvario.easyview.ezview.DocumentOpener;
import com.alvario.easyview.recyclerview.FileListController;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import app.download.BackgroundTask;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;

import app.archive.ArchiveReader;

import app.settings3.AppMessage;
import app.settings3.MenuCommand;
import app.settings3.TabMenu;
import app.settings3.LogLevel;

public abstract class FileListPage {
	public final int[] favTabIds = {R.id.menu_tab_all2, R.id.menu_tab_doc_all2, R.id.menu_tab_epub_all2, R.id.menu_tab_pdf_all2};
	public final int[] altIconIds = {R.id.menu_tab_icon2, R.id.menu_tab_doc_icon2, R.id.menu_tab_epub_icon2, R.id.menu_tab_pdf_icon2};
	public final int[] favIds = {R.id.menu_tab_fav_all, R.id.menu_tab_fav_text, R.id.menu_tab_fav_epub, R.id.menu_tab_fav_pdf};

	private static boolean busy = false;

	protected final BackgroundTask folderCache = new BackgroundTask();
	protected final BackgroundTask backgroundQueue = new BackgroundTask();
	protected final BackgroundTask saveTaskQueue = new BackgroundTask();

	public boolean clickBlocked = false;
	public boolean refreshPending = false;
	public boolean dialogOpen = false;
	protected final SynchronizedStore pathHistory = new SynchronizedStore();
	public String currentPath = "";
	protected FavoriteFilter favFilter = FavoriteFilter.favAll;
	private int tabIndex = 0;
	private FastScrollRecyclerView recyclerView = null;
	private View rootView = null;
	private String pendingPath;

	private void showClearDialog(final String path) {
		try {
			new ConfirmDialog(getActivity(), new ConfirmDialog.ConfirmListener() {
				@Override
				public void onClearAll(ConfirmDialog dialog, boolean isAllTab) {
					try {
						List list = isAllTab ? MyApp.instance.getHistory().getItems() : null;
						callResetState(FileListPage.this);
						if (isAllTab && list != null) {
							for (Object objItem : list) {
								BookEntry entry = (BookEntry) objItem;
								if (entry == null) {
									continue;
								}
								String path = entry.getFirstSegment();
								if (!StoragePaths.isNamedVolumePath(getActivity(), path)) {
									path = StoragePaths.resolveAbsolute(getActivity(), path);
									new FileValidator(getActivity(), path).validate();
								}
							}
						}
						dialog.dismiss();
					} catch (Exception e) {}
				}

				@Override
				public void onConfirm(ConfirmDialog dialog, boolean isAllTab) {
					try {
						String path2 = path;
						if (path2 == null || path2.isEmpty()) {
							path2 = MyApp.instance.lastSelectedPath;
						}
						openItemAndRefresh(path2, isAllTab);
						dialog.dismiss();
					} catch (Exception e) {}
				}

				@Override
				public void onCancel(ConfirmDialog dialog) {
					super.onCancel(dialog);
					try {
						dialog.dismiss();
					} catch (Exception e) {}
				}
			}).show();
		} catch (Exception e) {}
	}

	private void clearSelectedItems(final List items) {
		try {
			getAdapter().setRefreshLocked(true);
			int total = items.size();
			boolean updateHistory;
			boolean removeAllHistory;
			if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
				removeAllHistory = items.size() == MyApp.instance.getHistory().getCount();
				updateHistory = true;
			} else {
				removeAllHistory = false;
				updateHistory = false;
			}
			boolean updateFavor;
			boolean removeAllFavor;
			if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
				removeAllFavor = items.size() == MyApp.instance.getHistory().getCount();
				updateFavor = true;
			} else {
				removeAllFavor = false;
				updateFavor = false;
			}
			boolean removeBookmark = getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK;
			if (getCurrentTab() != TabMenu.MENU_TAB_FAVOR) {
				updateHistory = true;
				removeBookmark = true;
			}
			if (getCurrentTab() != TabMenu.MENU_TAB_HISTORY) {
				updateHistory = true;
				updateFavor = true;
			}
			BookEntry current = BookEntry.parse(MyApp.instance.getCurrentFilePath(getActivity()));
			FileListController.NameMode nameMode = FileListController.NameMode.ALL;
			int processed = 0;
			boolean historyChanged = false;
			boolean favorChanged = false;
			boolean bookmarkChanged = false;
			// The whole list is selected: clear the store at once instead of item by item
			if (removeAllHistory) {
				processed = items.size();
				total = items.size();
				items.clear();
				MyApp.instance.getHistory().clear();
				MyApp.instance.getHistory().save(getActivity());
				getAdapter().clearItems();
				historyChanged = true;
			}
			if (removeAllFavor) {
				processed = items.size();
				total = items.size();
				items.clear();
				MyApp.instance.getFavorites().clear();
				MyApp.instance.getFavorites().writeAll(getActivity());
				getAdapter().clearItems();
				favorChanged = true;
			}
			for (Object objItem : items) {
				BookEntry entry = (BookEntry) objItem;
				if (entry == null) {
					continue;
				}
				processed++;
				// A failure on one entry skips the rest of that entry only
				try {
					String textPath = entry.toString();
					if (removeBookmark) {
						Lock lock = MyApp.instance.getBookmarks().lock();
						try {
							int index = FileListController.findFileIndex(MyApp.instance.getBookmarks().getList(), entry, nameMode);
							if (index >= 0) {
								MyApp.instance.getBookmarks().getList().remove(index);
								bookmarkChanged = true;
								TabRefreshState.requestBookmarkReload();
							}
						} catch (Exception e) {
						} finally {
							if (lock != null) {
								MyApp.instance.getBookmarks().unlock(lock);
							}
						}
					}
					if (updateHistory) {
						MyApp.instance.closeIfCurrent(getActivity(), current, entry);
						if (MyApp.instance.removeFromHistory(getActivity(), textPath)) {
							historyChanged = true;
							TabRefreshState.requestHistoryAndFileReload();
						}
						if (MyApp.instance.removeFromRecent(getActivity(), textPath, false)) {
							historyChanged = true;
							TabRefreshState.requestHistoryAndFileReload();
						}
					}
					if (updateFavor && MyApp.instance.removeFromFavorites(getActivity(), textPath, entry.isVisible(), false)) {
						try {
							TabRefreshState.requestFavorReload();
						} catch (Exception e) {}
						favorChanged = true;
					}
				} catch (Exception e) {}
			}
			if (historyChanged) {
				MyApp.instance.getHistory().reindex();
				MyApp.instance.saveHistory(getActivity());
			}
			if (favorChanged) {
				MyApp.instance.saveFavorites(getActivity());
			}
			if (bookmarkChanged) {
				MyApp.instance.saveBookmarks(getActivity());
			}
			int failMessage;
			int doneMessage;
			if (getCurrentTab() != TabMenu.MENU_TAB_FILE) {
				failMessage = 2131821585;
				doneMessage = 2131821585;
			} else {
				failMessage = 2131821584;
				doneMessage = 2131821583;
			}
			if (processed == total) {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, doneMessage);
			} else {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.ERROR, failMessage);
			}
		} catch (Exception e) {}
	}

	private void confirmClearHistory() {
		try {
			androidx.appcompat.app.c_2.a_2 dialogBuilder = ThemeHelper.createDialogBuilder(getActivity()).i(2131820815).r(2131820700, (dlg, which) -> onClearHistoryConfirmed(dlg, which))
					.k(2131820695, (dlg, which) -> onClearHistoryCancelled(dlg, which));
			ThemeHelper.showBuilderDialog(getActivity(), dialogBuilder);
		} catch (Exception e) {}
	}

	private void processFileAsync(Context context, String targetDir, String sourcePath) {
		folderCache.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_START.getValue(), new String[0]);
					if (ArchiveReader.extractArchive(FileListPage.this.getActivity(), sourcePath, targetDir, new ArchiveReader.ExtractListener() {
						@Override
						public void onOpened(String path) {
							super.onOpened(path);
						}

						@Override
						public void onStart(int entryCount, String firstEntryName) {
							super.onStart(entryCount, firstEntryName);
						}

						@Override
						public void onOpenFailed(String message) {
							super.onOpenFailed(message);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}

						@Override
						public void onFailure(int index, int total) {
							super.onFailure(index, total);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}

						@Override
						public void onProgress(int total, int index, String entryName) {
							super.onProgress(total, index, entryName);
							FileListPage.setPendingPath(FileListPage.this, index + " / " + total + " " + ViewUtils.fileNameOf(entryName));
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS.getValue(), new String[0]);
						}

						@Override
						public void onComplete(int elapsedMs) {
							super.onComplete(elapsedMs);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}
					})) {
						MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						MessageDispatcher.showLevelResource(FileListPage.this.getActivity(), LogLevel.NORMAL, 2131821636);
						if (FileListPage.this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
							DocumentOpener.getInstance().invalidate();
							MyApp.instance.sendAppMessage(AppMessage.WM_FILELIST_RELOAD.getValue(), new String[0]);
						}
					} else {
						MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						MessageDispatcher.showLevelResource(FileListPage.this.getActivity(), LogLevel.ERROR, 2131821566);
					}
				} catch (Exception e) {}
			}
		});
	}

	private void showPathPopup(View v) {
		try {
			List<String> names = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			String startPath = getStartPath();
			boolean hasChoices = !startPath.isEmpty();
			for (BookEntry item : (List<BookEntry>) MyApp.instance.getFavorites().getItems()) {
				if (item.isVisible()) {
					continue;
				}
				paths.add(item.toString());
				names.add(ViewUtils.fileNameOf(ViewUtils.toSourcePath(item.getFirstSegment())));
				hasChoices = true;
			}
			if (!hasChoices) {
				return;
			}
			KeyValueStore map = new KeyValueStore();
			String sep = String.format(Locale.getDefault(), "%c", 1);
			// Key: lowercase name, position and display name, separated by \u0001
			for (int i = 0; i < names.size(); i++) {
				String key = names.get(i).toLowerCase() + sep + (i + 1) + sep + names.get(i);
				map.putString(key, paths.get(i));
			}
			names.clear();
			paths.clear();
			for (int i = 0; i < map.size(); i++) {
				String key = map.keyAt(i);
				String val = map.getValueAt(i);
				int pos = key.lastIndexOf(sep);
				if (pos > 0) {
					names.add(key.substring(pos + 1));
					paths.add(val);
				}
			}
			if (!startPath.isEmpty()) {
				paths.add(0, startPath);
				names.add(0, "[" + ViewUtils.getResString(getActivity(), 2131820767) + "]");
			}
			ButtonLayoutHelper.showChoiceDialog(v, names, -1, new ViewUtils.SelectionCallback() {
				@Override
				public boolean onSelected(int which) {
					try {
						String p = paths.get(which);
						navigateTo(p);
					} catch (Exception e) {}
					return true;
				}
			});
		} catch (Exception e) {}
	}

	private boolean handleItemClick(FileListController controller, View v, String rawText, int pos) {
		try {
			BookEntry book = BookEntry.parse(StoragePaths.stripRootAlias(getActivity(), rawText));
			if (book != null) {
				boolean visible = book.isVisible();
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					visible = true;
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					visible = true;
				}
				book.setHidden(!visible);
				String text = book.toString();
				MyApp.instance.lastSelectedPath = text;
				if (visible && (text == null || text.isEmpty())) {
					MyApp.instance.lastSelectedPath = book.getPath();
				}
				MyApp.instance.lastSelectedPosition = pos;
				if (getCurrentTab() == TabMenu.MENU_TAB_FILE || getCurrentTab() == TabMenu.MENU_TAB_FIND) {
					return showFileMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					return showHistoryMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
					return showFavorMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					return showBookmarkMenu(controller, v, text, book, visible);
				}
			}
		} catch (Exception e) {}
		return false;
	}

	private void addToHistory(String rawText, boolean notify) {
		try {
			BookEntry book = BookEntry.parse(rawText);
			if (book == null) {
				return;
			}
			MyApp.instance.getHistory().addEntry(getActivity(), book);
			if (notify) {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821663);
				applyItemOption(TabMenu.MENU_TAB_HISTORY.getValue(), RefreshType.RELOAD);
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					canRefreshTab();
				}
			}
		} catch (Exception e) {}
	}

	private boolean showBookmarkMenu(FileListController controller, View v, String rawText, BookEntry book, boolean visible) {
		try {
			PopupMenu popupMenu = ViewUtils.getPopupMenu(v);
			if (popupMenu == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= 23) {
				popupMenu.setGravity(GravityCompat.END);
			}
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_DEL.getValue(), Menu.NONE, 2131820678);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_FILE_DEL.getValue(), Menu.NONE, 2131820679);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_CLEAR_SEL.getValue(), Menu.NONE, 2131820677);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_CLEAR.getValue(), Menu.NONE, 2131820676);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_MEMO.getValue(), Menu.NONE, 2131820680);
			if (Build.VERSION.SDK_INT >= 26 && visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), Menu.NONE, 2131820945);
			}
			if (StoragePaths.isNamedVolumePath(getActivity(), book.getFirstSegment())) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), Menu.NONE, 2131820914);
			}
			popupMenu.setOnMenuItemClickListener(createMenuListener(controller, book));
			popupMenu.setOnDismissListener(menu2 -> onBookmarkMenuDismissed(menu2));
			popupMenu.show();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void showCategoryDialog() {
		try {
			if (getSelectedItems().isEmpty()) {
				return;
			}
			new SpinnerChoiceDialog(getActivity(), "", getSelectedItems(), new SpinnerChoiceDialog.ChoiceListener() {
				@Override
				public void onSelect(SpinnerChoiceDialog dialog, String selectedLabel) {
					try {
						MyApp.instance.prepareUpdate();
						onRefreshClick(getButtonBar());
						MyApp.instance.getFavorites().setCategory(getActivity(), getSelectedItems(), selectedLabel, true);
						requestRefresh(RefreshType.RELOAD);
						ViewUtils.sendMessageDelayed(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150L);
					} catch (Exception e) {}
				}

				@Override
				public void onCancel(SpinnerChoiceDialog dialog) {
					onRefreshClick(getButtonBar());
				}
			}).show();
		} catch (Exception e) {}
	}

	private boolean isBookmarkOrFindTab() {
		return getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK || getCurrentTab() == TabMenu.MENU_TAB_FIND;
	}

	private boolean showFavorMenu(FileListController controller, View v, String rawText, BookEntry book, boolean visible) {
		try {
			PopupMenu popupMenu = ViewUtils.getPopupMenu(v);
			if (popupMenu == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= 23) {
				popupMenu.setGravity(GravityCompat.END);
			}
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_CATE_EDIT.getValue(), Menu.NONE, 2131820904);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_DEL.getValue(), Menu.NONE, 2131820910);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_CLEAR.getValue(), Menu.NONE, 2131820908);
			if (!visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_DEF_PATH_ADD.getValue(), Menu.NONE, 2131820768);
			}
			if (Build.VERSION.SDK_INT >= 26 && visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), Menu.NONE, 2131820945);
			}
			if (StoragePaths.isNamedVolumePath(getActivity(), book.getFirstSegment())) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), Menu.NONE, 2131820914);
			}
			popupMenu.setOnMenuItemClickListener(createMenuListener(controller, book));
			popupMenu.setOnDismissListener(menu2 -> onFavorMenuDismissed(menu2));
			popupMenu.show();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
