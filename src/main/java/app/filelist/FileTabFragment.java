/*
 * Runs the file-list tab: it turns a requested path into a concrete folder, stores it in the
 * shared MyApp.app state, saves it and asks the cache manager to load it. navigateTo and
 * resetState both go through applyPath, which tries a chain of fallbacks until the path is not
 * empty. A long click on an item either navigates at once or lists the item's sibling folders or
 * subfolders on folderCache. That list is shown as a popup whose FileItemClickListener calls
 * navigateTo again. When files load, updateSummary counts them on backgroundTask and showSummary
 * writes the result to the toolbar on the UI thread.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.alvario.ezlib.text.EzSimpleTextView;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FontSize;
import app.settings3.QuickPathMode;
import app.settings3.TabMenu;
import app.viewer.FileOps;
import app.viewer.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileTabFragment extends FileListPage {

	/**
	 * This is the toolbar summary text, found in bindTab. If the lookup fails it stays null, and
	 * then showSummary and onFilesLoaded do nothing.
	 */
	private EzSimpleTextView summaryView = null;
	/**
	 * This is the folder-info layout in the button bar. bindTab sets it, and closeSearchView looks
	 * it up again if it is still null.
	 */
	private View pathView = null;
	/**
	 * Runs updateSummary away from the UI thread, so counting a large list does not block drawing.
	 */
	protected final BackgroundTask backgroundTask = new BackgroundTask();

	public FileTabFragment(FileListPage.HostCallbacks host, boolean useFileType, FontSize fontSize, LayoutMode layoutMode) {
		super(host, TabMenu.MENU_TAB_FILE.getValue(), useFileType, fontSize, layoutMode);
	}

	/**
	 * The requested path is stored as both currentFolder and lastNavPath first. applyPath later
	 * replaces currentFolder with the resolved absolute path.
	 */
	@Override
	public boolean navigateTo(String path, boolean nextDir) {
		MyApp.app.currentFolder = path;
		MyApp.app.lastNavPath = path;
		return applyPath(path, nextDir);
	}

	/**
	 * An empty path sends applyPath into its fallback chain instead of to a named folder.
	 */
	@Override
	public boolean resetTab(boolean forceNavigating) {
		return navigateTo("", forceNavigating);
	}

	/**
	 * Shows or hides the folder-info bar to match MyApp.app.isFolderInfo(). It finds the view
	 * itself if bindTab did not.
	 */
	@Override
	public void closeSearchView() {
		if (pathView == null) {
			pathView = getButtonBar().findViewById(R.id.layout_folder_info);
		}
		if (pathView != null) {
			ViewUtils.setVisible(pathView, MyApp.app.isFolderInfo());
		}
	}

	/**
	 * Returns false when there is no adapter or when any step throws. It returns true once the
	 * load request has been made.
	 */
	private boolean applyPath(String targetPath, boolean initialLoad) {
		if (getAdapter() == null) {
			return false;
		}
		try {
			closeSearch();
			MyApp.app.applyPendingFlags(getActivity());

			// The saved scroll position is read before setCurrentPath, and the pending index is
			// cleared. The position is restored only if the target is found in the list below.
			int persistedIndex = getAdapter().getSavedFirstVisible();
			getAdapter().setPendingIndex(-1);
			getAdapter().setCurrentPath(getActivity(), targetPath);

			String navigationPath = "";
			// A path that parses as a BookEntry is navigated by its first segment, and any other
			// non-empty path is used as it is. A null or empty path stays empty.
			if (targetPath != null && !targetPath.isEmpty()) {
				BookEntry entry = BookEntry.parse(targetPath);
				if (entry == null) {
					navigationPath = targetPath;
				} else {
					// The saved first-visible position is kept only when the target is an item of
					// the current list.
					if (getAdapter().findFileIndex(targetPath, true) >= 0) {
						getAdapter().setPendingIndex(persistedIndex);
					}
					navigationPath = entry.getFirstSegment();
				}
			}
			super.navigateTo(navigationPath, initialLoad);
			// For an empty target these are tried in order: the remembered folder (skipped when it
			// is "/" or a named volume), StoragePaths.fallbackPath, the default path, the current
			// path, then the special path resolved for "#SD". The first non-empty one wins.
			if (navigationPath.isEmpty()) {
				String fallbackPath = MyApp.app.currentFolder;
				if (fallbackPath.equals("/")) {
					fallbackPath = "";
				} else if (StoragePaths.isNamedVolumePath(getActivity(), fallbackPath)) {
					fallbackPath = "";
				}
				if (fallbackPath.isEmpty()) {
					fallbackPath = StoragePaths.fallbackPath;
				}
				if (fallbackPath.isEmpty()) {
					fallbackPath = MyApp.app.getDefaultPath(getActivity());
				}
				if (fallbackPath.isEmpty()) {
					fallbackPath = MyApp.app.getCurrentPath();
				}
				if (fallbackPath.isEmpty()) {
					fallbackPath = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
				}
				navigationPath = fallbackPath;
			}
			String absolutePath = StoragePaths.resolveAbsolute(getActivity(), navigationPath);
			boolean externalPath = StoragePaths.isNamedVolumePath(getActivity(), absolutePath);
			// Only on initial load, a named-volume path that has a known remote profile is
			// rewritten as the profile name joined with a root path.
			if (externalPath && initialLoad) {
				RemoteProfile remote = MyApp.app.getDirEntry(getActivity(), absolutePath);
				if (remote != null) {
					BookEntry entry = BookEntry.parse(absolutePath);
					if (entry != null) {
						String remoteSubPath = ViewUtils.normalizePath(entry.getFirstSegment());
						int separatorIndex = remoteSubPath.indexOf('/');
						String rootPath;
						// The root comes from the text after the first '/' when that separator is
						// past index 0. For "vol/docs", indexOf gives 3, so substringFrom is
						// called with 4. Otherwise the profile's own normalized path is the root.
						if (separatorIndex > 0) {
							rootPath = ViewUtils.substringFrom(remoteSubPath, separatorIndex + 1);
						} else {
							rootPath = ViewUtils.normalizePath(remote.getPath());
							if (rootPath.isEmpty()) {
								rootPath = "";
							}
						}
						absolutePath = ViewUtils.joinPath(remote.getName(), rootPath);
					}
				}
			}
			// For a local path that is neither a named volume nor external, the path is kept if it
			// exists. Otherwise its parent is used if that exists and is not "/". Failing both,
			// the startup path is used, then "#SD".
			if (!externalPath && !StoragePaths.isExternalPath(absolutePath)) {
				String fallbackNavigationPath = "";
				if (new File(absolutePath).exists()) {
					fallbackNavigationPath = absolutePath;
				} else {
					String parentPath = ViewUtils.parentPath(absolutePath);
					parentPath = ViewUtils.normalizePath(parentPath);
					if (parentPath != null && !parentPath.isEmpty() && !parentPath.equals("/") && new File(parentPath).exists()) {
						fallbackNavigationPath = parentPath;
					}
				}
				if (fallbackNavigationPath != null && !fallbackNavigationPath.isEmpty()) {
					absolutePath = fallbackNavigationPath;
				} else {
					absolutePath = MyApp.app.getStartupPath(getActivity());
					if (absolutePath == null || absolutePath.isEmpty()) {
						absolutePath = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
					}
				}
			}
			// The named-volume branch can still leave the path empty here. These guards try the
			// startup, default and current paths, then "#SD", in that order.
			if (absolutePath.isEmpty()) {
				absolutePath = MyApp.app.getStartupPath(getActivity());
			}
			if (absolutePath.isEmpty()) {
				absolutePath = MyApp.app.getDefaultPath(getActivity());
			}
			if (absolutePath.isEmpty()) {
				absolutePath = MyApp.app.getCurrentPath();
			}
			if (absolutePath.isEmpty()) {
				absolutePath = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
			}
			// A local path is resolved to absolute form once more. A null or empty result keeps
			// the value already held.
			if (!externalPath) {
				String resolvedPath = StoragePaths.resolveAbsolute(getActivity(), absolutePath);
				if (resolvedPath != null && !resolvedPath.isEmpty()) {
					absolutePath = resolvedPath;
				}
			}
			// The final path becomes currentFolder and is saved in both the settings store and the
			// cache manager. Only then is the directory load requested with this tab's handler and
			// listener.
			MyApp.app.currentFolder = absolutePath;
			MyApp.app.getSettingsStore().saveLastPath(getActivity(), absolutePath);
			FileOps.getCacheManager().setLastPath(getActivity(), absolutePath);
			FileOps.getCacheManager().tryLoadDirectory(getActivity(), getHandler(), getOperationListener(), absolutePath, false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Works only while the file tab is current and summaryView exists. Callers such as
	 * updateSummary run on a background task, so the view is changed on the UI thread.
	 */
	private void showSummary(Context context, final String primaryText, final String accelText) {
		if (getCurrentTabIndex() != TabMenu.MENU_TAB_FILE.getValue()) {
			return;
		}
		try {
			if (summaryView == null) {
				return;
			}
			ThreadUtils.runOnUi(getActivity(), () -> {
				try {
					ViewUtils.setText(summaryView, primaryText);
					String fgColor = ThemeHelper.palette.accent;
					ViewUtils.setTextColor(summaryView, Color.parseColor(fgColor));
					// accelText holds the formatted total size. When it is present it is drawn in
					// the view's current paint colour, which was just set from the accent.
					if (accelText == null || accelText.isEmpty()) {
						summaryView.setAccelString("");
					} else {
						summaryView.setAccelString(accelText);
						summaryView.setAccelColor(summaryView.getPaint().getColor());
					}
				} catch (Exception ex) {
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only on the file tab and only for items that parse as a BookEntry. Returning true tells
	 * the list that the long click was handled.
	 */
	private boolean onItemLongClick(final View anchor, int position, String item) {
		try {
			if (getCurrentTab() != TabMenu.MENU_TAB_FILE) {
				return false;
			}
			final BookEntry entry = BookEntry.parse(item);
			if (entry == null) {
				return false;
			}
			ItemViewHelper.reloadNeeded = true;
			final QuickPathMode quickPathMode = MyApp.app.getQuickPath();
			// DIRECT mode navigates straight to the item. Every other mode runs loadQuickPath
			// through folderCache, which posts its popup back through ThreadUtils.runOnUi.
			if (quickPathMode == QuickPathMode.DIRECT) {
				navigateTo(item, false);
				return true;
			}
			folderCache.execute(() -> loadQuickPath(entry, quickPathMode, item, anchor));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * SUB_FOLDER_LIST mode lists the folders inside the selected one; any other mode lists the
	 * folders in its parent. version records folderCache's last touch, and every
	 * isAllowedAt(version) check stops the work once a newer task has taken over.
	 */
	private void loadQuickPath(final BookEntry entry, final QuickPathMode quickPathMode, final String item, final View anchor) {
		try {
			long version = this.folderCache.getLastTouched();
			List<BookEntry> items = new ArrayList<>();
			final String sourcePath = ViewUtils.normalizePath(StoragePaths.stripRootAlias(getActivity(), entry.getFirstSegment()));
			String parentPath = ViewUtils.parentPath(sourcePath);
			int iconId = R.drawable.ic_quick_path_dir_normal_118;
			if (quickPathMode == QuickPathMode.SUB_FOLDER_LIST) {
				iconId = R.drawable.ic_quick_path_dir_open_118;
				parentPath = sourcePath;
			}
			// Listing is skipped when the parent equals the source, unless subfolders are wanted.
			if (quickPathMode == QuickPathMode.SUB_FOLDER_LIST || !parentPath.equalsIgnoreCase(sourcePath)) {
				// A progress message is sent around the listing. The finally block sends the close
				// message again, so it is closed even after an exception or an early return.
				ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY.getValue());
				List<BookEntry> siblings = MyApp.app.loadSiblingList(getActivity(), parentPath, FileOps.EntryKind.FOLDER);
				ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
				if (siblings != null && !siblings.isEmpty()) {
					items.addAll(siblings);
					siblings.clear();
				}
			}
			// stop when a newer task has replaced this one
			if (!folderCache.isAllowedAt(version)) {
				return;
			}
			// With zero or one folder there is nothing to choose, so the long click just navigates
			// to the item.
			if (items.size() > 1) {
				// 선택한 항목(sourcePath)과 중복되는 항목을 제거하고, 리스트 첫번째로 추가함
				for (int i = items.size() - 1; i >= 0; i--) {
					if (!folderCache.isAllowedAt(version)) {
						return;
					}
					BookEntry item2 = items.get(i);
					String checkPath = ViewUtils.normalizePath(StoragePaths.stripRootAlias(getActivity(), item2.getFirstSegment()));
					if (checkPath.equalsIgnoreCase(sourcePath)) {
						items.remove(i);
						break;
					}
				}
				// The selected entry is always placed first, so popup index 0 leads back to it.
				items.add(0, entry);
				List<String> paths = new ArrayList<>();
				// paths gets one display string for each entry, built from its cache key. An entry
				// whose conversion throws is left out.
				for (int index = 0; index < items.size(); index++) {
					try {
						if (!folderCache.isAllowedAt(version)) {
							return;
						}

						BookEntry temp = items.get(index);
						String cacheKey = StoragePaths.toCacheKey(getActivity(), temp.getFirstSegment());
						paths.add(ViewUtils.toDisplay(ViewUtils.normalizePath(cacheKey)));
					} catch (Exception excption) {
					}
				}
				if (!folderCache.isAllowedAt(version)) {
					return;
				}
				// The values are copied into final locals for the UI lambda. The listener receives
				// the BookEntry list, so a chosen index maps back to an entry.
				final List<String> popupItems = paths;
				final List<BookEntry> finalItems = items;
				final int finalIconId = iconId;
				ThreadUtils.runOnUi(getActivity(), () -> showPathPopupList(anchor, popupItems, finalIconId, finalItems));
			} else {
				navigateTo(item, false);
			}
		} catch (Exception e) {
		} finally {
			ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
		}
	}

	/**
	 * Exceptions from building or showing the popup are swallowed.
	 */
	private void showPathPopupList(final View anchor, final List<String> items, final int iconId, final List<BookEntry> pathList) {
		try {
			ViewUtils.showListPopup(anchor, items, iconId, R.drawable.border_popuplist, new FileItemClickListener(this, pathList));
		} catch (Exception e) {
		}
	}

	/**
	 * Items that are not visible count as folders; all others count as files, sorted by type, with
	 * their uncompressed sizes added up. Example: two images, one PDF and one hidden item give
	 * "items (images, PDFs) / folders / size" when showCount is false.
	 */
	private void updateSummary(final List<BookEntry> items, final boolean showCount, Context context) {
		try {
			String results = "";
			String summary = "";
			long totalLength = 0;
			int fileCount = 0, folderCount = 0, zipFileCount = 0, imageCount = 0, etcCount = 0, epubCount = 0, pdfCount = 0;
			for (BookEntry item : items) {
				if (!item.isVisible()) {
					folderCount++;
				} else {
					FileType type;
					// When a filter is active, the type is taken from the joined segments;
					// otherwise it comes from the first segment.
					if (showCount) {
						String relative = item.joinSegments("/", true, false);
						type = FileType.typeOfViewable(relative);
					} else {
						type = FileType.typeOfViewable(item.getFirstSegment());
					}
					fileCount++;
					if (type == FileType.ZIP) {
						zipFileCount++;
					} else if (type == FileType.IMAGE) {
						imageCount++;
					} else if (type == FileType.EPUB) {
						epubCount++;
					} else if (type == FileType.PDF) {
						pdfCount++;
					} else {
						etcCount++;
					}
					totalLength += item.getUncompressedSize();
				}
			}
			String message = ViewUtils.getString(context, R.string.total_items);
			results = String.format(Locale.getDefault(), message, fileCount);
			String summary2 = results;

			message = ViewUtils.getString(context, R.string.total_folders);
			results = String.format(Locale.getDefault(), message, folderCount);
			String summary3 = results;

			// The detail list is comma-separated in a fixed order: other files, images, EPUBs,
			// PDFs, archives. Any zero count is left out.
			if (fileCount > 0) {
				String detail = "";
				if (etcCount > 0) {
					message = ViewUtils.getString(context, R.string.total_files);
					results = String.format(Locale.getDefault(), message, etcCount);
					detail = detail + results;
				}

				if (imageCount > 0) {
					if (!detail.isEmpty()) {
						detail = detail + ", ";
					}
					message = ViewUtils.getString(context, R.string.total_images);
					results = String.format(Locale.getDefault(), message, imageCount);
					detail = detail + results;
				}

				if (epubCount > 0) {
					if (!detail.isEmpty()) {
						detail = detail + ", ";
					}
					message = ViewUtils.getString(context, R.string.total_epubs);
					results = String.format(Locale.getDefault(), message, epubCount);
					detail = detail + results;
				}

				if (pdfCount > 0) {
					if (!detail.isEmpty()) {
						detail = detail + ", ";
					}
					message = ViewUtils.getString(context, R.string.total_pdfs);
					results = String.format(Locale.getDefault(), message, pdfCount);
					detail = detail + results;
				}

				if (zipFileCount > 0) {
					if (!detail.isEmpty()) {
						detail = detail + ", ";
					}
					message = ViewUtils.getString(context, R.string.total_archives);
					results = String.format(Locale.getDefault(), message, zipFileCount);
					detail = detail + results;
				}
				summary2 = summary2 + " (" + detail + ")";
			}
			// The file count always appears, even at zero. The folder count is added only when it
			// is non-zero.
			if (folderCount > 0) {
				summary = summary2 + " / " + summary3;
			} else {
				summary = summary2;
			}

			String summary4 = "";
			// The total size appears only for an unfiltered list that has files. summary4 is also
			// passed to showSummary as its accent text.
			if (fileCount > 0 && !showCount) {
				message = ViewUtils.getString(context, R.string.total_size);
				summary4 = ViewUtils.formatSize(totalLength);
				results = String.format(Locale.getDefault(), message, summary4);
				summary = summary + " / " + results;
			}

			showSummary(context, summary, summary4);
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the summary at once and rebuilds it on backgroundTask; a null list leaves it empty.
	 * showCount is true only when a filter is active and the list is not empty.
	 */
	@Override
	public void onFilesLoaded(final Context context, final List<BookEntry> items) {
		if (getCurrentTabIndex() != TabMenu.MENU_TAB_FILE.getValue()) {
			return;
		}
		try {
			if (this.summaryView == null) {
				return;
			}

			ViewUtils.setText(summaryView, "");
			if (items == null) {
				return;
			}
			final boolean showCount = getAdapter().isFilterActive() && items.size() > 0;
			backgroundTask.execute(() -> updateSummary(items, showCount, context));
		} catch (Exception e) {
			ViewUtils.setText(summaryView, "");
		}
	}

	/**
	 * Moves up one folder. It returns false when there is no parent, or the parent is empty or
	 * "/". It also returns false when the current folder's base name matches the root of an
	 * auto-connect remote profile.
	 */
	@Override
	public boolean resetState() {
		try {
			super.resetState();
			String returnPath = ViewUtils.toDirPath(MyApp.app.currentFolder);
			returnPath = StoragePaths.stripRootAlias(getActivity(), returnPath);
			returnPath = ViewUtils.normalizePath(returnPath);
			String parentPath = StoragePaths.getSafeParentPath(getActivity(), returnPath);
			if (parentPath == null || parentPath.isEmpty() || parentPath.equals("/")) {
				return false;
			}
			
			if (StoragePaths.isNamedVolumePath(getActivity(), returnPath)) {
				RemoteProfile remote = MyApp.app.getDirEntry(getActivity(), returnPath);
				if (remote != null && remote.isAutoConnect()) {
					String rootPath = remote.getPath();
					rootPath = ViewUtils.normalizePath(rootPath);
					if (rootPath != null && !rootPath.isEmpty()) {
						String rootName = ViewUtils.getBaseName(returnPath);
						String autoPath = ViewUtils.joinPath(remote.getName(), rootPath);
						String rootName2 = ViewUtils.getBaseName(StoragePaths.stripRootAlias(getActivity(), autoPath));
						if (rootName.equalsIgnoreCase(rootName2)) {
							return false;
						}
					}
				}
			}
			// The folder being left becomes lastNavPath and the adapter's previous path. applyPath
			// then replaces currentFolder with the resolved parent.
			ItemViewHelper.reloadNeeded = true;
			MyApp.app.lastNavPath = returnPath;
			MyApp.app.currentFolder = parentPath;
			getAdapter().setPreviousPath(getActivity(), MyApp.app.lastNavPath);
			return applyPath(parentPath, false);
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void bindTab(View rootView, int pageIndex, ViewPager2 viewPager, TabPagerAdapter pagerAdapter) {
		super.bindTab(rootView, pageIndex, viewPager, pagerAdapter);

		try {
			// Cleared before the lookup, so a failed lookup leaves null rather than a view from an
			// earlier bind.
			summaryView = null;
			pathView = getButtonBar().findViewById(R.id.layout_folder_info);
			try {
				summaryView = getButtonBar().findViewById(R.id.toolbar_summary);
				summaryView.setFileType(false);
				summaryView.setMultiLine(false);
			} catch (Exception e) {
			}
			ImageButton reloadView = getButtonBar().findViewById(R.id.menu_path_reload);
			if (reloadView != null) {
				// A reload first asks for confirmation.
				reloadView.setOnClickListener(v -> confirmReload(rootView, v));
			}
			closeSearchView();
		} catch (Exception e) {
		}
		try {
			// A long click goes to onItemLongClick, and the tab uses its result as the handled
			// flag.
			getListView().setOnItemLongClick((itemView, position, item) -> onItemLongClick(itemView, position, item));
			// A tap on a segment of the path bar goes to that folder.
			getListView().setListener((itemView, position, item) -> navigateTo(item, false));
		} catch (Exception e) {
		}
	}

	/**
	 * Only the dialog's confirm action runs onReloadClick.
	 */
	private void confirmReload(final View rootView, final View v) {
		ThemeHelper.showConfirmDialogRes(rootView.getContext(), 0, R.string.confirm_reload, () -> onReloadClick(rootView));
	}

	/**
	 * Hides folder info and reloads the list, then syncs the folder-info bar with the new flag.
	 */
	private void onReloadClick(final View rootView) {
		MyApp.app.setFolderInfoVisible(false);
		MyApp.app.loadList(rootView.getContext());
		closeSearchView();
	}

}
