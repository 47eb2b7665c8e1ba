/*
 * Shows a picker dialog that browses internal storage, external SD and USB storage, and returns a
 * chosen file or folder through a DialogAdapter. The constructor maps the PickerType to an
 * extension filter and layout flags. initLayout then builds up to three lists: a path-crumb bar
 * (listAdapter), the folder listing (fileList) and, for some picker types, a list of app entries
 * that are opened as remote profiles (swipeBinder). Every navigation goes through openPath, which
 * asks the cache manager to load a folder. The result comes back through fileCallback, whose
 * onListLoaded filters and shows the entries, rebuilds the crumbs and stores the folder in
 * initialPath. Preview and list updates arrive as Messages on a main-looper Handler and are
 * dispatched in handleMessage.
 */
package com.alvario.easyview.dialog;

import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;

import app.browse.list.ItemViewHelper;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileValidator;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import app.cache.CachePaths;

import app.dropbox.FileTaskManager;

import app.filelist.RefreshType;

import app.remote.ErrorLogger;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.TabMenu;

import app.viewer.FileOps;
import app.viewer.PreviewCache;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListActions;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileItemStore;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.ItemTouchBinder;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.alvario.easyview.recyclerview.FontListItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileDialog extends BaseDialog2 {
	/**
	 * Theme passed to the base dialog for every instance of this picker.
	 */
	private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

	/**
	 * Fixed at construction. It decides the extension filter and the layout flags, and whether the
	 * remote-entry list and the select/cancel buttons appear.
	 */
	public final  PickerType                    pickerType;
	private       DialogAdapter                    listener;
	/**
	 * Starting folder, worked out once in initLayout and normalized to an absolute path without a
	 * trailing slash. openPath uses it as the first fallback while initialPath is still empty.
	 */
	public        String                         defaultPath   = "";
	/**
	 * When true, file taps are refused, only folders are listed, and the select button returns
	 * currentDir instead of selectedPath. It receives the constructor's auto flag, so only
	 * ffFolder sets it.
	 */
	public        boolean                        folderOnly;
	/**
	 * Receives the constructor's image flag, so only ffImage sets it. It switches the listing to
	 * GRID layout and shows content_layout.
	 */
	public        boolean                      gridMode;
	public        boolean                        compactLayout;
	/**
	 * Lower-cased, trimmed extension list for the picker type, passed to loadFileList and
	 * FileOps.filterEntries to choose which files are listed. It stays empty for ffFolder and for
	 * ffAll, which matches no constructor branch.
	 */
	public        String                         sortKey       = "";
	/**
	 * Folder of the most recently loaded listing, set in onListLoaded. Refresh, back navigation,
	 * folder creation and openPath's empty-path case all read it, so it is empty until the first
	 * load finishes.
	 */
	public        String                         initialPath   = "";
	/**
	 * Last file picked. It starts as the constructor's path and is also the first scroll target
	 * after each load.
	 */
	public        String                         selectedPath  = "";
	/**
	 * Folder last requested through openPath, stored there with a trailing slash. In folder-only
	 * mode the select button returns it.
	 */
	public        String                         currentDir    = "";
	public        String                         title         = "";
	private       FileListManager                fileList      = null;
	/**
	 * Created on the main looper in initLayout, so list, preview and folder-creation messages are
	 * handled on the UI thread whatever thread sends them.
	 */
	private       Handler                        handler       = null;
	/**
	 * Remote-entry list. It stays null unless initFileList runs for one of the picker types
	 * checked in initViews.
	 */
	private       ItemTouchBinder              swipeBinder      = null;
	/**
	 * Crumb bar adapter; each item is a cumulative path prefix built in updatePathCrumbs.
	 */
	private       FileListController             listAdapter    = null;
	private       LayoutMode                  layoutMode    = LayoutMode.VERT;
	/**
	 * Built lazily by createCallback and reused for every folder load.
	 */
	private       FileTaskManager.TaskListener fileCallback   = null;
	/**
	 * Cached by createRefreshListener so every preview load reports through the same handler
	 * messages.
	 */
	private       PreviewCache.Callback refreshListener = null;

	/**
	 * Picks the filter and flags for the picker type, adjusts the content view for compact
	 * layouts, derives the starting folder and hands everything to initLayout, which shows the
	 * dialog. A null path is treated as empty. initLayout receives currentPath as its title, the
	 * derived folder as selPath, auto as folderOnly and image as gridMode.
	 */
	public FileDialog(AppCompatActivity activity, PickerType pickerType, String currentPath, boolean cancelable, DialogAdapter listener) {
		super(activity, R.layout.dialog_confirm, R.style.Confirm_Fullscreen, THEME, true, cancelable);
		this.pickerType = pickerType;
		if (currentPath == null) currentPath = "";

		String type = "";
		boolean auto  = false;
		boolean image = false;
		compactLayout = false;
		// Folder picking lists folders only, uses no extension filter and uses the compact
		// bottom-aligned layout.
		if (pickerType == PickerType.ffFolder) {
			type = "";
			auto = true;
			image = false;
			compactLayout = true;
		} else
		if (pickerType == PickerType.ffFont) {
			// Font and image pickers fall back to the user's last font or last image path when no
			// path was given, so the dialog opens near the previous choice.
			type = AppPaths.getFontExtensions();
			auto = false;
			image = false;
			currentPath = currentPath.isEmpty() ? MyApp.app.getUserFont() : currentPath;
		} else
		if (pickerType == PickerType.ffImage) {
			getBuilder().setGravity2(Gravity.BOTTOM);
			currentPath = currentPath.isEmpty() ? MyApp.app.getLastImagePath() : currentPath;
			type = AppPaths.getImageExtensions();
			auto = false;
			image = true;
		} else
		if (pickerType == PickerType.ffConfig) {
			auto = false;
			image = false;
			type = ".ezvcfg";
		} else
		if (pickerType == PickerType.ffCertFile) {
			// Certificate picking uses the compact layout but still lists files filtered by the
			// certificate extensions.
			compactLayout = true;
			auto = false;
			image = false;
			type = AppPaths.getCertificateExtensions();
		}

		selectedPath = currentPath; // 현재폴더 설정

		try {
			// FFolder Layout Aligin Bottom
			if (compactLayout) {
				// setForegroundGravity is only called from API 23 on, while the gravity of the
				// main LinearLayout below is set on every version. Any failure here, such as a
				// missing main view, is ignored.
				if (Build.VERSION.SDK_INT >= 23) {
					getContentView().setForegroundGravity(Gravity.BOTTOM);
				}
				LinearLayout main = (LinearLayout) getContentView().findViewById(R.id.main);
				main.setGravity(Gravity.BOTTOM);
			}
		} catch (Exception e) {
		}

		// 다이얼로그의 너비를 조절하기 위함
		if ((!compactLayout) && (activity.getWindow() != null)) {
			// In the full layout the content view is stretched to at least the activity's visible
			// window frame.
			Rect sz = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(sz);
			getContentView().setMinimumWidth(sz.width());
			getContentView().setMinimumHeight(sz.height());
			// 높이가 너비의 1.2배 이상이면 세로모드임
			int w = sz.width();
			int h = sz.height();
			// For example, a 1080×2340 frame gives 2340 > 1296, so the fixed tab menu bar is set
			// up, while a 1920×1080 frame skips it.
			if (h > (w * 1.2f)) {
				MyApp.app.setupMenuBar(activity, getContentView().findViewById(R.id.tb_menu_fixed), false);
			}
		}

		// For ffFolder the starting folder is the path's first segment itself; other types use the
		// folder containing it. An unparsable path leaves it empty, so initLayout falls back to
		// remembered paths.
		String context = "";
		BookEntry ufile = BookEntry.parse(currentPath);
		if (ufile != null) {
			if (auto) {
				context = ufile.getFirstSegment();
			} else {
				BookEntry file = ufile;
				context = ViewUtils.getFolderPath(file.getFirstSegment());
			}
		}

		initLayout(activity, currentPath, context, type, auto, image, listener);
	}

	/**
	 * Handles a tap in the remote-entry list. APP entries launch an app and return true. Other
	 * entries select the storage for the profile and open a folder, then return false. That folder
	 * is the cache manager's last listed path when it starts with the profile name plus "/".
	 * Otherwise it is the name joined with the profile path, or the bare name for SMB. Example:
	 * name "nas" with last path "nas/docs" opens "nas/docs". Parse failures and exceptions return
	 * false.
	 */
	private boolean onFileItemClicked(AppCompatActivity activity, View view, int position, String value) {
		try {
			RemoteProfile item = RemoteProfile.parse(value);
			if (item == null) return false;
			FileOps.reloadConfig(getContentView().getContext());
			StorageType protocol = item.getProtocol();
			if ((protocol == StorageType.APP)) {
				ViewUtils.launchApp(getContentView().getContext(), item.getHost());
				return true;
			} else {
				FileOps.getCacheManager().selectStorageForProfile(activity, item);
				String linkPath = ViewUtils.joinPath(item.getName(), item.getPath());
				if ((item.getProtocol() == StorageType.SMB)) {
					linkPath = item.getName();
				}
				String filePath = FileOps.getCacheManager().getLastListPath();
				String userPath = ((!filePath.isEmpty()) && filePath.startsWith(item.getName() + "/") ? filePath : linkPath);
				openPath(activity, userPath, true);
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Acts only in grid mode when the RecyclerView width changes. Column sizes are recomputed, and
	 * 100 ms later a WM_FILELIST_LISTVIEW_UPDATE message rebuilds and re-scrolls the list in
	 * handleMessage. Height-only changes are ignored.
	 */
	private void onGridLayoutChange(AppCompatActivity activity, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		try {
			int width = right - left;
			int oldWidth = oldRight - oldLeft;
			if (layoutMode == LayoutMode.GRID && width != oldWidth) {
				fileList.applyLayoutSize(activity);
				ViewUtils.sendMessageDelayed(handler, AppMessage.WM_FILELIST_LISTVIEW_UPDATE.getValue(), 100);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Internal storage button. It reuses StoragePaths.fallbackPath unless that path is empty or a
	 * bare named volume, in which case the "#SD" location is opened.
	 */
	private void onSdCardClick(AppCompatActivity activity, View view) {
		try {
			String path = StoragePaths.fallbackPath;
			if (path.isEmpty() || StoragePaths.isNamedVolumePath(activity, path)) {
				path = StoragePaths.resolveSpecialPath(activity, "#SD");
			}
			openPath(activity, path, true);
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by the external SD and USB buttons. A remembered path that is empty or no longer
	 * external is opened directly, with empty becoming the "#SD" location. With at most one
	 * device, the remembered path goes to openStorageOptions, or "#SD" opens when the device list
	 * is empty. With several devices, a popup lists their display paths, sorted and without
	 * trailing slashes, and the chosen index is looked up in paths.
	 */
	private void showStorageMenu(View view, boolean isUsb) {
		try {
			String currentPath = (isUsb ? StoragePaths.lastUsbPath : StoragePaths.lastExtSdPath);
			if (currentPath.isEmpty() || !StoragePaths.isExternalPath(currentPath)) {
				if (currentPath.isEmpty()) {
					currentPath = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
				}
				openPathSafely(currentPath);
				return;
			}
			final List<String> paths = (isUsb ? StoragePaths.getUsbDeviceList().getPaths() : StoragePaths.getExtVolumePaths().getPaths());
			if (paths == null || paths.size() <= 1) {
				if (currentPath.isEmpty() || StoragePaths.isExternalPath(currentPath)) {
					if (!paths.isEmpty()) {
						openStorageOptions(isUsb, currentPath.isEmpty() ? paths.get(0) : currentPath);
					} else {
						openPathSafely(StoragePaths.resolveSpecialPath(getActivity(), "#SD"));
					}
				} else {
					openPathSafely(currentPath);
				}
				return;
			}
			ViewUtils.sortPaths(paths, true);
			final List<String> names = new ArrayList<>();
			for (String item : paths) {
				try {
					String path = StoragePaths.toStoragePath(getActivity(), item);
					String displayPath = StoragePaths.getDisplayPath(getActivity(), path);
					String label = ViewUtils.trimTrailingSlash(displayPath);
					names.add(label);
				} catch (Exception e) {
				}
			}
			ViewUtils.showPopupMenu(view, names, new ViewUtils.SelectionCallback() {
				@Override
				public boolean onSelected(int value) {
					try {
						openStorageOptions(isUsb, paths.get(value));
					} catch (Exception e) {
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the remote-entry list with the string form of each MyApp entry, in order, and
	 * notifies once at the end. It does nothing when swipeBinder was never created.
	 */
	private void loadPathHistory() {
		if (swipeBinder != null) {
			swipeBinder.clearItems();
			for (int i = 0; i < MyApp.app.getEntries().size(); i++) {
				swipeBinder.addItem(MyApp.app.getEntries().get(i).toString(), false);
			}
			swipeBinder.notifyChanged();
		}
	}

	/**
	 * Sizes the dialog window from the visible frame; it runs once right after setup and again
	 * from onShown. Image pickers fill the window in landscape and take 3/5 of the frame height
	 * otherwise, so 2000 px gives 1200. Compact layouts size main instead of the window. Other
	 * layouts use the full height when the width exceeds 1.2 × the height, and 5/7 of the height
	 * otherwise. The method returns early when there is no window, and errors are swallowed.
	 */
	private void adjustWindowLayout(AppCompatActivity activity) {
		try {
			Window dialogWindow = getDialogInstance().getWindow();
			if (dialogWindow == null) return;
			if (pickerType == PickerType.ffImage) {
				if (ViewUtils.isLandscape(activity)) {
					dialogWindow.setLayout(-1, -1);
					dialogWindow.setGravity(17);
				} else {
					Rect visibleFrame = new Rect();
					dialogWindow.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
					dialogWindow.setLayout(-1, (visibleFrame.height() * 3) / 5);
					dialogWindow.setGravity(80);
				}
			} else if (compactLayout) {
				LinearLayout linearLayout = (LinearLayout) getContentView().findViewById(R.id.main);
				if (linearLayout != null) {
					linearLayout.setGravity(17);
					Rect visibleFrame2 = new Rect();
					dialogWindow.getDecorView().getWindowVisibleDisplayFrame(visibleFrame2);
					int header = getContentView().getResources().getDimensionPixelSize(R.dimen.tab_menubar_height_size);
					int footer = getContentView().getResources().getDimensionPixelSize(R.dimen.list_footer_padding_size);
					// For example, a 1800 px frame with a 150 px tab bar and a 100 px footer gives
					// main a height of 1550.
					linearLayout.getLayoutParams().height = (visibleFrame2.height() - header) - footer;
				}
			} else {
				dialogWindow.setGravity(8388693);
				Rect visibleFrame3 = new Rect();
				dialogWindow.getDecorView().getWindowVisibleDisplayFrame(visibleFrame3);
				getContentView().setMinimumWidth(visibleFrame3.width());
				getContentView().setMinimumHeight(visibleFrame3.height());
				float width = visibleFrame3.width();
				float height = visibleFrame3.height();
				LinearLayout main = (LinearLayout) getContentView().findViewById(R.id.main);
				if (main != null) {
					// A 2340×1080 frame counts as landscape (2340 > 1296) and keeps the full 1080
					// px. A 1080×2100 frame gets 1500 px, and so does a near-square frame through
					// the last branch.
					if (width > height * 1.2f) {
						dialogWindow.setLayout(-1, (int) height);
						main.getLayoutParams().height = (int) height;
					} else if (height > width * 1.2f) {
						dialogWindow.setLayout(-1, (int) ((height * 5.0f) / 7.0f));
						main.getLayoutParams().height = (int) ((height * 5.0f) / 7.0f);
					} else {
						dialogWindow.setLayout(-1, (int) ((height * 5.0f) / 7.0f));
						main.getLayoutParams().height = (int) ((height * 5.0f) / 7.0f);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the crumb bar for path. A path inside the app data folder or the default cache
	 * folder, compared case-insensitively, is shown as the "#SD" location instead. Each non-empty
	 * segment yields the prefix up to and including it: "/a/b" splits into "", "a" and "b" and
	 * gives "/a" and "/a/b". An empty result shows "/". The list's string form also becomes the
	 * file list label.
	 */
	private void updatePathCrumbs(String path) {
		try {
			Context context = getContentView().getContext();
			String absolutePath = ViewUtils.trimTrailingSlash(StoragePaths.stripRootAlias(context, path));
			String rootPath = StoragePaths.getAppDataPath(context).toLowerCase();
			String cachePath = CachePaths.getDefaultCacheDir(context).toLowerCase();
			if (path.toLowerCase().startsWith(rootPath) || path.toLowerCase().startsWith(cachePath)) {
				absolutePath = ViewUtils.trimTrailingSlash(StoragePaths.stripRootAlias(context, StoragePaths.resolveSpecialPath(context, "#SD")));
			}
			String currentPath = StoragePaths.addRootAlias(context, absolutePath);
			String[] segments = ViewUtils.trimTrailingSlash(currentPath).split("/");
			List<String> crumbs = new ArrayList<>();
			for (int i = 0; i < segments.length; i++) {
				if (!segments[i].isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j <= i; j++) {
						if (j > 0) sb.append('/');
						sb.append(segments[j]);
					}
					crumbs.add(StoragePaths.stripRootAlias(context, sb.toString()));
				}
			}
			if (crumbs.isEmpty()) crumbs.add("/");
			getFileList().label = crumbs.toString();
			getListAdapter().setItems(crumbs);
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes one handler message on the UI thread. The optional "file" string is read first, and
	 * the progress indicator is hidden for every message. Most codes just refresh fileList. The
	 * two update codes also schedule a scroll over the current items, CODE_FILELIST_UPDATE_ITEM
	 * scrolls to the given file, and MSG_FILE_NEW_FOLDER_OK reloads the current folder. Listed
	 * codes return true, while other codes and exceptions return false.
	 */
	private boolean handleMessage(AppCompatActivity activity, Message msg) {
		try {
			AppMessage mid = AppMessage.fromValue(msg.what);
			String path = "";
			try {
				if (msg.getData() != null) {
					path = msg.getData().getString("file");
				}
			} catch (Exception vvv) {
			}
			ViewUtils.hideProgress(activity);
			switch (mid) {
				case MSG_FILE_NEW_FOLDER_OK:
					refreshCurrentDir(activity);
					break;
				case WM_FILELIST_GRID_CHANGE:
					fileList.updateView();
					break;
				case WM_FILELIST_UPDATE:
				case WM_FILELIST_LISTVIEW_UPDATE:
					getFileList().scheduleScrollTo(false, ItemViewHelper.buildItemList(activity, getFileList()));
					fileList.updateView();
					break;
				case WM_FILELIST_INVALIDATE:
					getFileList().preloadVisible(true);
					break;
				case WM_FILELIST_RELOAD:
					fileList.updateView();
					break;
				case WM_FILELIST_UPDATE_CHECK:
					fileList.updateView();
					break;
				case CODE_FILELIST_UPDATE_ITEM:
					if (!path.isEmpty()) {
						getFileList().scrollToPath(path);
					}
					break;
				case MSG_FILE_LIST_REQ:
					fileList.updateView();
					break;
				case MSG_FILE_LIST_ERROR:
					fileList.updateView();
					break;
				// The listing path comes from the cache manager's last result and falls back to
				// initialPath when absent. The names come from the message's "file_list" entry,
				// and onListLoaded's result is returned.
				case MSG_FILE_LIST_OK:
					String usePath = ViewUtils.getString(FileOps.getCacheManager().getResult(), "file_list_path");
					if (usePath == null || usePath.isEmpty()) {
						usePath = ViewUtils.getString(FileOps.getCacheManager().getResult(), "file_list_path");
					}
					if (usePath == null || usePath.isEmpty()) {
						usePath = initialPath;
					}
					List<String> resulFolders = ViewUtils.getStringList(msg.getData(), "file_list");
					if (fileCallback == null) {
						createCallback(activity);
					}
					return fileCallback.onListLoaded(activity, usePath, resulFolders);
				default:
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens a tapped listing entry. It counts as a file only when the validator says it is not a
	 * directory and the entry is visible; anything else is treated as a folder. Files are refused
	 * in folder-only mode, otherwise stored in selectedPath and reported through onFileClicked,
	 * whose result is returned. Folders are opened and reported through onFolderChanged. Without a
	 * listener the result is true; a parse failure or an exception gives false.
	 */
	private boolean openFileItem(AppCompatActivity activity, FileListManager failList, String path) {
		try {
			final BookEntry file = BookEntry.parse(path);
			if (file == null) return false;
			boolean isFile = !new FileValidator(activity, file.getFirstSegment()).isDirectory();
			if (isFile) isFile = file.isVisible();
			final String uFile = file.getPath();
			if (isFile) {
				if (folderOnly) return false;
				selectedPath = path;
				if (listener != null) {
					return listener.onFileClicked(getDialogInstance(), selectedPath);
				}
			} else {
				// Stored here without a trailing slash, but openPath overwrites currentDir with
				// the slashed form when it starts the load.
				currentDir = uFile;
				openPath(activity, uFile, true);
				if (listener != null) {
					return listener.onFolderChanged(getDialogInstance(), currentDir);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks for a folder name and creates the folder under initialPath, read once when the dialog
	 * is built so later navigation does not change the target. The dialog's handler is passed
	 * along; its MSG_FILE_NEW_FOLDER_OK case reloads the current folder.
	 */
	private void showCreateFolderDialog(AppCompatActivity activity) {
		try {
			final String parentPath = initialPath;
			InputDialog2 folderDialog = new InputDialog2(getActivity(), parentPath, new InputDialog2.InputResultListener() {
				@Override
				public void onCancelled(InputDialog2 dialog) {
				}

				@Override
				public void onConfirmed(InputDialog2 dialog, String dir) {
					try {
						FileOps.getCacheManager().createFolder(getActivity(), handler, new FileTaskManager.TaskListener() {
						}, parentPath, dir);
					} catch (Exception e) {
					}
				}
			});
			folderDialog.showDialog();
		} catch (Exception e) {
		}
	}

	/**
	 * Moves one level up from the current folder, which is initialPath after special-path
	 * resolution. At the storage root it returns false without navigating, so the back key event
	 * is left unconsumed.
	 */
	private boolean navigateStorageRoot(AppCompatActivity activity) {
		String path = StoragePaths.resolveSpecialPath(activity, initialPath);
		if (StoragePaths.isRootPath(activity, path)) return false;
		openPath(activity, ViewUtils.getParentPath(path), true);
		return true;
	}

	/**
	 * Reloads whatever folder was loaded last; when initialPath is still empty, openPath's
	 * fallback chain picks the folder.
	 */
	private void refreshCurrentDir(AppCompatActivity activity) {
		openPath(activity, initialPath, true);
	}

	/**
	 * Opens a path that may be on removable storage, after resolving it through the settings
	 * store. For an external path that is not a bare named volume, missing access is requested
	 * first and the folder then opens through openPathDirect. When access is present, a path saved
	 * for that volume replaces the request unless the request already lies under it. The finally
	 * block opens the path in every other case, including after an exception.
	 */
	private void openPathSafely(String path) {
		boolean openStarted = false;
		try {
			path = MyApp.app.getSettingsStore().resolveStoragePath(getActivity(), path);
			if (StoragePaths.isExternalPath(path) && !StoragePaths.isNamedVolumePath(getActivity(), path)) {
				if (!MyApp.app.hasStorageAccess(getActivity(), path, "")) {
					openStarted = true;
					final String logPath = path;
					MyApp.app.requestAccessThen(getActivity(), path, FileOps.obtainTaskRunner(getActivity()), () -> openPathDirect(logPath));
				} else {
					String rootUuid = MyApp.app.getVolumeId(getActivity(), path);
					String currentUuid = ViewUtils.withTrailingSlash(path);
					String savedPath = ViewUtils.findSavedPath(getActivity(), rootUuid, path);
					if (!savedPath.isEmpty()) {
						String recoveredPath = StoragePaths.toStoragePath(getActivity(), savedPath);
						// Example: a request for "/storage/X/Books" with saved path
						// "/storage/X/Books/New" switches to the saved path. With saved path
						// "/storage/X", the request already starts with "/storage/X/" and is kept.
						if (!recoveredPath.isEmpty() && !currentUuid.startsWith(ViewUtils.withTrailingSlash(recoveredPath))) {
							path = recoveredPath;
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (!openStarted) {
				openPath(getActivity(), path, true);
			}
		}
	}

	/**
	 * Remembers defaultPath as the last USB or external SD path, then fetches the paths of that
	 * volume. With one path or none it opens directly. With several, a list dialog shows each one
	 * as the part of its display path from the first slash ("/" when there is none), all with the
	 * USB or SD card icon, and opens the chosen one. Any exception opens defaultPath directly.
	 */
	private void openStorageOptions(boolean isUsb, String defaultPath) {
		try {
			// Stored before the substitution below, so the remembered value can be empty or a bare
			// volume; showStorageMenu opens "#SD" when it finds it empty.
			if (isUsb) StoragePaths.lastUsbPath = defaultPath; else StoragePaths.lastExtSdPath = defaultPath;
			// An empty path or a bare named volume is replaced by the "#USB" location for USB, or
			// the "#EXT_SD" location for the external SD card.
			defaultPath = (defaultPath.isEmpty() || StoragePaths.isNamedVolumePath(getActivity(), defaultPath) ? StoragePaths.resolveSpecialPath(getActivity(), isUsb ? "#USB" : "#EXT_SD") : defaultPath);
			final List<String> items = MyApp.app.getVolumePaths(getActivity(), defaultPath);
			if (items.size() <= 1) {
				openPathSafely(defaultPath);
			} else {
				// icons is sized to items and indexed by names.size(), so icon i always belongs to
				// label i.
				final int[] icons = new int[items.size()];
				List<String> names = new ArrayList<>();
				for (String item : items) {
					String path = StoragePaths.toStoragePath(getActivity(), item);
					String relativePath = StoragePaths.getDisplayPath(getActivity(), path);
					int position = relativePath.indexOf('/');
					String name = ((position < 0) ? "/" : ViewUtils.substringFrom(relativePath, position));
					icons[names.size()] = (isUsb ? R.drawable.ic_folder_storage_usb : R.drawable.ic_folder_storage_sdcard);
					names.add(name);
				}
				ListDialog2 dlg = new ListDialog2(getActivity(), false, 0, 0, names, icons, -1, new ListDialog2.ListDialogListener() {
					@Override
					public void onDismissed(ListDialog2 dialog) {
						super.onDismissed(dialog);
					}

					@Override
					public boolean onItemChosen(int position) {
						openPathSafely(items.get(position));
						return true;
					}
				});
				dlg.showDialog();
			}
		} catch (Exception e) {
			openPathSafely(defaultPath);
		}
	}

	/**
	 * Stores the picker settings, works out defaultPath, wires the buttons and lists, then shows
	 * the dialog. fileList is built in initFileAdapter before anything can call openPath, which
	 * would otherwise fail silently. The first folder is loaded from the onShown callback
	 * registered below.
	 */
	private void initLayout(AppCompatActivity activity, String title, String selPath, String extFile, boolean folderOnly, boolean gridMode, DialogAdapter handler) {
		this.listener = handler;
		this.title = title;
		this.folderOnly = folderOnly;
		this.gridMode = gridMode;
		this.sortKey = extFile.toLowerCase().trim();
		LayoutMode layoutType = LayoutMode.VERT;
		if (gridMode) {
			layoutType = LayoutMode.GRID;
			// fitCenter is a static flag in ItemViewHelper; the onDismissed lifecycle callback
			// below resets it so later lists are not affected.
			ItemViewHelper.fitCenter = true;
		}

		if (selPath != null) defaultPath = selPath.trim();
		// Fallback chain when no folder was derived: app current folder,
		// StoragePaths.fallbackPath, app default path, app current path, then "#SD". After each
		// step a root "/" or a bare named volume is discarded so the next source is tried.
		if (defaultPath.isEmpty()) {
			defaultPath = MyApp.app.currentFolder;
			if (defaultPath.equals("/") || StoragePaths.isNamedVolumePath(activity, defaultPath)) defaultPath = "";

			if (defaultPath.isEmpty()) defaultPath = StoragePaths.fallbackPath;
			if (defaultPath.equals("/") || StoragePaths.isNamedVolumePath(activity, defaultPath)) defaultPath = "";

			if (defaultPath.isEmpty()) defaultPath = MyApp.app.getDefaultPath(activity);
			if (defaultPath.equals("/") || StoragePaths.isNamedVolumePath(activity, defaultPath)) defaultPath = "";

			if (defaultPath.isEmpty()) defaultPath = MyApp.app.getCurrentPath();
			if (defaultPath.equals("/") || StoragePaths.isNamedVolumePath(activity, defaultPath)) defaultPath = "";

			if (defaultPath.isEmpty()) {
				String currentPath = StoragePaths.resolveSpecialPath(activity, "#SD");
				defaultPath = currentPath;
			}
		}
		// Normalized to an absolute path with the root alias stripped and the trailing slash
		// trimmed.
		defaultPath = ViewUtils.trimTrailingSlash(defaultPath = StoragePaths.stripRootAlias(activity, defaultPath = StoragePaths.resolveAbsolute(activity, defaultPath)));
		this.handler = new Handler(Looper.getMainLooper(), (msg) -> onHandlerMessage(activity, msg));
		LinearLayout layout = (LinearLayout) getContentView().findViewById(R.id.content_layout);
		if (gridMode) ViewUtils.showView(layout); else ViewUtils.hideView(layout);
		View fbtn = getContentView().findViewById(R.id.dialog_button_refresh);
		if (fbtn != null) {
			ViewUtils.setTooltip(fbtn, R.string.tips_refresh);
			fbtn.setOnClickListener(v -> onRefreshClick(activity, v));
		}

		fbtn = getContentView().findViewById(R.id.dialog_button_home);
		if (fbtn != null) {
			ViewUtils.setTooltip(fbtn, R.string.tips_tohome);
			fbtn.setOnClickListener(v -> onHomeClick(activity, v));
		}

		fbtn = getContentView().findViewById(R.id.dialog_button_dir_add);
		if (fbtn != null) {
			ViewUtils.setTooltip(fbtn, R.string.dialog_file_new_folder);
			fbtn.setOnClickListener(v -> onCreateFolderClick(activity, v));
		}

		RecyclerView lv = (RecyclerView) getContentView().findViewById(2131297555);
		FileItemStore ls = new FileItemStore();
		listAdapter = new FileListController(activity, lv, ls);
		try {
			getListAdapter().setListener((v, position, item) -> onFileItemSelected(activity, v, position, item));
		} catch (Exception e) {
		}
		// The crumb adapter starts with its first entry selected.
		listAdapter.setSelectedIndex(0);
		initFileAdapter(activity, layoutType);
		initViews(activity);
		setKeyAction((dialog, keyCode, event) -> onKeyBack(activity, dialog, keyCode, event)).setOnDismissListener(dialog -> onDismissed(dialog));
		ViewUtils.hideView(getContentView().findViewById(R.id.path_view));
		// Only folder and certificate pickers set folderOnly or compactLayout, so only they get
		// select/cancel buttons and a caption. Folder pickers show the selection hint, and
		// certificate pickers show the all-files text.
		if (folderOnly || compactLayout) {
			TextView txtTitleCaption = (TextView) getContentView().findViewById(R.id.path_view);
			if (folderOnly) {
				ViewUtils.showView(txtTitleCaption);
				ViewUtils.setTextRes(txtTitleCaption, R.string.dialog_file_select_hint);
			} else if (pickerType == PickerType.ffCertFile) {
				ViewUtils.showView(txtTitleCaption);
				ViewUtils.setTextRes(txtTitleCaption, R.string.dialog_file_all_files);
			}
			setPositiveButton(
					R.string.select,
					(dialog, which) -> onPositiveClick(dialog, which)
			).setNegativeButton(
					R.string.cancel,
					(dialog, which) -> onNegativeClick(dialog, which)
			);
		} else {
			ViewUtils.hideView(getContentView().findViewById(R.id.path_view));
		}

		try {
			ThemeHelper.tintImageViews(activity, getContentView());
		} catch (Exception vvv) {
		}

		// show runs before rebuild and before the lifecycle callbacks are registered; window
		// sizing is then applied immediately and again once the dialog reports it is shown.
		show();
		rebuild();

		final AppCompatActivity a = activity;
		addLifecycle(new BaseDialog.DialogCallback() {

			@Override
			public void onDismissed() {
				ItemViewHelper.fitCenter = false;
			}

			@Override
			public void onShown() {
				try {
					if (getDialogInstance() == null) return;
					// The window is resized first, then defaultPath is loaded with isResume false.
					adjustWindowLayout(a);
					showPath(a, defaultPath);
				} catch (Exception e) {
				}
			}
		});

		adjustWindowLayout(activity);
	}

	/**
	 * Sets up the storage shortcuts, tints their icons and cuts the title caption to 12 characters
	 * through ViewUtils.truncate. Only folder, all-files, config and certificate pickers get the
	 * remote-entry list; font and image pickers leave swipeBinder null.
	 */
	private void initViews(AppCompatActivity activity) {
		try {
			initStorageShortcuts(activity);

			Integer[] imagIds = new Integer[] {R.id.dialog_button_sdcard, R.id.dialog_button_sdext, R.id.dialog_button_usb, 2131296513};
			ThemeHelper.applyTintToViewIds(getContentView().getContext(), R.color.text_hint, true, imagIds);
			TextView txtTitleCaption = (TextView) getContentView().findViewById(R.id.title_caption);
			String txt = txtTitleCaption.getText().toString();
			ViewUtils.setText(txtTitleCaption, ViewUtils.truncate(txt, 12));
			if (pickerType == PickerType.ffFolder || pickerType == PickerType.ffAll || pickerType == PickerType.ffConfig || pickerType == PickerType.ffCertFile) {
				initFileList(activity);
				loadPathHistory();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the file_list RecyclerView and binds it to an ItemTouchBinder whose taps go to
	 * onFileItemClicked.
	 */
	private void initFileList(AppCompatActivity activity) {
		try {
			RecyclerView listView = getContentView().findViewById(R.id.file_list);
			ViewUtils.showView(listView);
			FileListActions hook = new FileListActions();
			swipeBinder = new ItemTouchBinder(getContentView().getContext(), listView, hook);
			swipeBinder.setOnItemClickListener((v, position, item) -> onFileItemClicked(activity, v, position, item));
		} catch (Exception e) {
		}
	}

	/**
	 * Resolves the internal, external SD and USB roots and shows a shortcut button only for each
	 * root that is found. A root found for the first time seeds the remembered path that
	 * showStorageMenu starts from.
	 */
	private void initStorageShortcuts(AppCompatActivity activity) {
		try {
			StoragePaths.ensureInitialized(activity);
		String rawSdcard = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#SD");
		String rawExtcard = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#EXT_SD");
		String rawUsb = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#USB");
		// An external or USB root equal to the internal one, ignoring case, is blanked so no
		// duplicate button is shown.
		if (!rawExtcard.isEmpty() && rawExtcard.equalsIgnoreCase(rawSdcard)) rawExtcard = "";
		if (!rawUsb.isEmpty() && rawUsb.equalsIgnoreCase(rawSdcard)) rawUsb = "";
		if (!rawExtcard.isEmpty() && StoragePaths.lastExtSdPath.isEmpty()) StoragePaths.lastExtSdPath = rawExtcard;
		if (!rawUsb.isEmpty()     && StoragePaths.lastUsbPath.isEmpty()) StoragePaths.lastUsbPath = rawUsb;

		LinearLayout btnSdcard = getContentView().findViewById(R.id.dialog_button_sdcard);
		if (btnSdcard != null) btnSdcard.setOnClickListener((v) -> onSdCardClick(activity, v));
		
		LinearLayout buttonExt = getContentView().findViewById(R.id.dialog_button_sdext);
		if (!rawExtcard.isEmpty()) {
			ViewUtils.showView(buttonExt);
			if (buttonExt != null) buttonExt.setOnClickListener(this::onExternalSdClick);
		} else {
			ViewUtils.hideView(buttonExt);
		}

		LinearLayout buttonUsb = getContentView().findViewById(R.id.dialog_button_usb);
		if (!rawUsb.isEmpty()) {
			ViewUtils.showView(buttonUsb);
			if (buttonUsb != null) buttonUsb.setOnClickListener(this::onUsbClick);
		} else {
			ViewUtils.hideView(buttonUsb);
		}
		} catch (Exception e) {
		}
	}

	/**
	 * Target of the deferred open that runs after storage access is granted.
	 */
	private void openPathDirect(String sharedPath) {
		openPath(getActivity(), sharedPath, true);
	}

	/**
	 * Copies the delivered message with copyFrom and passes the copy to handleMessage. The boolean
	 * result tells the Handler whether the message was handled.
	 */
	private boolean onHandlerMessage(AppCompatActivity activity, Message msg) {
		Message messageCopy = new Message();
		messageCopy.copyFrom(msg);
		return handleMessage(activity, messageCopy);
	}

	private void onRefreshClick(AppCompatActivity activity, View view) {
		refreshCurrentDir(activity);
	}

	private void onHomeClick(AppCompatActivity activity, View view) {
		navigateStorageRoot(activity);
	}

	private void onCreateFolderClick(AppCompatActivity activity, View view) {
		showCreateFolderDialog(activity);
	}

	/**
	 * Handles a crumb tap. It sets ItemViewHelper.reloadNeeded and opens the crumb's first segment
	 * with isResume false. Unparsable items return false.
	 */
	private boolean onFileItemSelected(AppCompatActivity activity, View view, int position, String item) {
		try {
			BookEntry file = BookEntry.parse(item);
			if (file == null) return false;
			ItemViewHelper.reloadNeeded = true;

			String localPath = file.getFirstSegment();
			showPath(activity, localPath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reacts only to the release of the back key, so each press navigates once; it returns false
	 * at the storage root.
	 */
	private boolean onKeyBack(AppCompatActivity activity, DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			return navigateStorageRoot(activity);
		}
		return false;
	}

	/**
	 * Reports the dialog's closing to the listener, whichever way it was dismissed.
	 */
	private void onDismissed(DialogInterface dialog) {
		try {
			if (listener != null) {
				listener.onClose(getDialogInstance());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns selectedPath, or currentDir in folder-only mode. A listener answering false keeps
	 * the dialog open; without a listener the dialog closes.
	 */
	private void onPositiveClick(DialogInterface dialog, int which) {
		try {
			if (listener != null) {
				String path = (((!folderOnly)) ? (selectedPath) : (currentDir));
				if (!listener.onSelect(getDialogInstance(), path)) return;
			}
			handleClose();
		} catch (Exception vvv) {
		}
	}

	/**
	 * Notifies the listener and then closes the dialog unconditionally.
	 */
	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			if (listener != null) {
				listener.onClose(dialog);
			}
			handleClose();
		} catch (Exception vvv) {
		}
	}

	/**
	 * Opens a folder with isResume false, as used for the first load and for crumb taps.
	 */
	public void showPath(AppCompatActivity activity, String newPath) {
		openPath(activity, newPath, false);
	}

	/**
	 * Central navigation. It turns off tree mode and subfolder expansion, resolves the target,
	 * records it and asks the cache manager to load it. The listing returns through fileCallback
	 * or handler messages. An empty newPath means the current folder; if that is also empty, a
	 * fallback chain runs, starting with defaultPath and the selected file's folder. A path
	 * resolving to "/" is never loaded, and exceptions are swallowed.
	 */
	public void openPath(AppCompatActivity activity, String newPath, boolean isResume) {
		try {
			fileList.setTreeMode(false);
			fileList.setExpandSubfolders(false);
			if (newPath.isEmpty()) newPath = initialPath;
			if (newPath.isEmpty()) {
				newPath = defaultPath;
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = ViewUtils.getFolderPath(selectedPath);
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = ViewUtils.getFolderPath(selectedPath);
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = MyApp.app.currentFolder;
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = StoragePaths.fallbackPath;
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = MyApp.app.getDefaultPath(activity);
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = MyApp.app.getCurrentPath();
				if (newPath.equals("/") || StoragePaths.isNamedVolumePath(activity, newPath)) newPath = "";

				if (newPath.isEmpty()) newPath = StoragePaths.resolveSpecialPath(activity, "#SD");
			}
			newPath = StoragePaths.stripRootAlias(activity, StoragePaths.resolveAbsolute(activity, newPath));
			if (newPath.isEmpty()) newPath = StoragePaths.resolveSpecialPath(activity, "#SD");
			if (!newPath.isEmpty() && !newPath.equals("/")) {
				// The folder gets a trailing slash before it is handed to the cache manager and
				// stored in currentDir: "/storage/X/Books" becomes "/storage/X/Books/".
				String resolvedPath = ViewUtils.withTrailingSlash(newPath);
				FileOps.getCacheManager().setCurrentFolder(activity, resolvedPath);
				this.currentDir = resolvedPath;
				if (fileCallback == null) {
					createCallback(activity);
				}
				FileOps.getCacheManager().loadFileList(activity, handler, fileCallback, resolvedPath, sortKey, isResume);
			}
		} catch (Exception e) {
		}
	}

	public void onExternalSdClick(View view) {
		showStorageMenu(view, false);
	}

	public void onUsbClick(View view) {
		showStorageMenu(view, true);
	}

	public FileListManager getFileList() {
		return fileList;
	}

	/**
	 * Builds fileCallback once and keeps it in the field. The method always returns null, so
	 * callers read fileCallback after calling it.
	 */
	protected FileTaskManager.TaskListener createCallback(AppCompatActivity activity) {
		if (fileCallback == null) {
			fileCallback = new FileTaskManager.TaskListener() {

				@Override
				public boolean onListLoaded(AppCompatActivity activity, String currentPath, List resulFolders) {
					super.onListLoaded(activity, currentPath, resulFolders);
					try {
						ErrorLogger.clear();
						TabRefreshState.setFlag(TabMenu.MENU_TAB_FILE, RefreshType.NONE);

						PreviewCache.clearAll();
						if (resulFolders != null) {
							if (currentPath == null || currentPath.isEmpty()) {
								currentPath = FileTaskManager.resolveFileListPath(currentPath, resulFolders);
							}
							List<String> folderList = ViewUtils.copyList(resulFolders);
							FileOps.filterEntries(folderList, (folderOnly ? FileOps.EntryKind.FOLDER : FileOps.EntryKind.BOTH), sortKey);
							PreviewCache.startLoading(activity, folderList, createRefreshListener(activity));
							try {
								// The busy counter is raised around sorting and loading, and the
								// finally lowers it even when loading throws, so the counter stays
								// balanced.
								getFileList().incrementBusy();
								ItemViewHelper.sortFileList(folderList, true);
								getFileList().loadItems(folderList, true, true);
							} finally {
								getFileList().decrementBusy();
							}
							getFileList().setCurrentPath(activity, currentPath);
							updatePathCrumbs(currentPath);

							initialPath = currentPath;
							// Scroll candidates in order: the selected file, the loaded folder,
							// then the folder and the parent of the selected path's first segment.
							// The last two are added only when selectedPath parses.
							List<String>  posList = new ArrayList<>();
							posList.add(selectedPath);
							posList.add(initialPath);
							BookEntry sfile = BookEntry.parse(selectedPath);
							BookEntry cfile = BookEntry.parse(selectedPath);
							if (sfile != null) posList.add(ViewUtils.getFolderPath(sfile.getFirstSegment()));
							if (cfile != null) posList.add(ViewUtils.getParentPath(cfile.getFirstSegment()));
							fileList.scheduleScrollTo(false, posList);
						}
						return true;
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				public boolean useCallbacks() {
					return true;
				}

			};
		}
		return null;
	}

	/**
	 * Returns the cached callback or builds it once. Completion posts WM_FILELIST_UPDATE, and each
	 * finished item posts CODE_FILELIST_UPDATE_ITEM with the item under "file", which
	 * handleMessage passes to scrollToPath.
	 */
	protected PreviewCache.Callback createRefreshListener(AppCompatActivity activity) {
		if (refreshListener != null) return refreshListener;
		refreshListener = new PreviewCache.Callback() {
			@Override
			public void onDone(Context context) {
				try {
					ViewUtils.sendMessage(handler, AppMessage.WM_FILELIST_UPDATE.getValue());
				} catch (Exception e) {
				}
			}

			@Override
			public void onItem(Context context, String uFile) {
				try {
					ViewUtils.sendMessage(handler, AppMessage.CODE_FILELIST_UPDATE_ITEM.getValue(), "file", uFile);
				} catch (Exception e) {
				}
			}
		};
		return refreshListener;
	}

	public FileListController getListAdapter() {
		return listAdapter;
	}

	/**
	 * Builds fileList on the listview RecyclerView with a single view holder factory and the
	 * selection listener below. Grid mode uses the grid item layout and list mode the text-below
	 * one. A span count of 3 is applied both before and after applyLayout. A layout change
	 * listener then reacts to width changes in grid mode.
	 */
	public void initFileAdapter(AppCompatActivity activity, LayoutMode viewType) {
		try {
			RecyclerView adapterView = getContentView().findViewById(R.id.listview);
			ListItemCallbacks.SelectionListener listener = new ListItemCallbacks.SelectionListener() {
				// Only for items that are not leaves: the item is updated, then the thumbnail
				// turns to 180° when expanded and 0° otherwise, both set directly and animated to
				// the same value.
				private void rotateArrow(ListItemHolder item, FileViewHolderFactory.ItemViewHolder holder, View view) {
					if (!item.isLeaf()) {
						try {
							getFileList().updateItem(item);
							boolean expanded = item.isExpanded();
							int rotation = (((expanded)) ? (180) : (0));
							holder.getThumbnailView().setRotation(rotation);
							holder.getThumbnailView().animate().rotation(rotation).start();
						} catch (Exception e) {
						}
					}
				}

				@Override
				public AppCompatActivity getActivity() {
					return activity;
				}

				@Override
				public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
					if (holder == null) return;
					try {
						FileViewHolderFactory.ItemViewHolder h = (FileViewHolderFactory.ItemViewHolder) holder;
						// -----------------------
						// List Expend/Collapse Button Event -- 하위폴더 확장, 트리구조 보기시 사용하는 버튼
						if (h.getThumbnailView() != null) {
							try {
								h.getThumbnailView().setOnClickListener(v -> rotateArrow(item, h, v));
							} catch (Exception e) {
							}
						}
						// -----------------------
						// Grid mode: fit the image height to the item width
						try {
							View imageView = h.getThumbnail();
							// In grid mode the image height is set to the item width so cells are
							// square; for example, a 300 px item gives a 300 px image. The height
							// is only written when it differs.
							final int imageSize = getFileList().getItemWidth();
							if (imageSize > 0 && fileList.getLayoutType() == LayoutMode.GRID) {
								if ((imageView != null) && (imageView.getLayoutParams().height != imageSize)) {
									imageView.getLayoutParams().height = imageSize;
								}
							}
						} catch (Exception vvv) {
						}
						FontListItemData listItem = (FontListItemData) item.getData();
						BookEntry uFile = listItem.file;
						boolean selected = item.isChecked();
						ItemViewHelper.bindItem(uFile.toString(), activity, true, h, FileDialog.this.fileList, position, selected, uFile, "");
						// List mode drops the image padding and scales thumbnails with FIT_CENTER.
						if (fileList.getLayoutType() != LayoutMode.GRID) {
							ViewUtils.setImagePadding(h.getThumbnail(), 0);
							ViewUtils.setScaleType(h.getThumbnail(), ImageView.ScaleType.FIT_CENTER);
						}
						// Hide Text
						ViewUtils.hideView(h.getTitleArea());
						ViewUtils.hideView(h.getInfoArea());
					} catch (Exception vvv) {
					}
				}

				@Override
				public void onExpandChanged(boolean i, RecyclerView.ViewHolder holder) {
					FileViewHolderFactory.ItemViewHolder h = (FileViewHolderFactory.ItemViewHolder) holder;
					h.getThumbnailView().setRotation((i) ? 180 : 0);
				}

				@Override
				public boolean onItemClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
					boolean handledClick = false;
					try {
						FontListItemData listItem = (FontListItemData) item.getData();
						BookEntry selectEntry = listItem.file;
						if (selectEntry == null) return false;
						MyApp.app.currentFile = "";
						// A tap opens the entry. Before that, the app's current file is
						// cleared.
						handledClick = openFileItem(activity, FileDialog.this.fileList, selectEntry.toString());
					} catch (Exception e) {
					}
					return handledClick;
				}

				@Override
				public boolean onItemLongClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
					return false;
				}
			};
			int flIds = R.layout.list_image_item_text_right_grid;
			if (viewType != LayoutMode.GRID) flIds = R.layout.list_image_item_text_below;
			TabMenu mid = TabMenu.MENU_TAB_FILE;
			fileList = new FileListManager(mid.getValue(), null, adapterView, Collections.singletonList(new FileViewHolderFactory(flIds)), listener);
			fileList.setColumnSetting(mid.getValue());
			fileList.applySpanCount(activity, 3);
			fileList.applyLayout(viewType, true);
			fileList.applySpanCount(activity, 3);
			this.layoutMode = viewType;
			fileList.getRecyclerView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onGridLayoutChange(activity, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
		} catch (Exception evv) {
		}
	}
}
