package app.filelist;

import app.prefs.KeyValueStore;
import app.prefs.SynchronizedStore;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SortField;
import app.catalog.SortMode;

import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.decode.ThumbnailBuilder;
import app.download.BackgroundTask;
import app.dropbox.FileTaskManager;
import app.dropbox.TlsStreamProxy;
import app.remote.ErrorLogger;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FileKind;
import app.settings3.FontSize;
import app.settings3.SortOrder;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.viewer.AppController;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PreviewCache;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FolderNameDialog;
import com.alvario.easyview.dialog.FolderPickerDialog;
import com.alvario.easyview.dialog.RenameDialog;
import com.alvario.easyview.recyclerview.PathBarAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Part of the file list page: path navigation, sorted list building, the favorites, options and
// remove dialogs, and the toolbar and view accessors.
public abstract class FileListPage {
	private final HostCallbacks mHost;
    public  final int[] MENU_FAV_BUTTON_ALS = new int[] { R.id.menu_all_folder, R.id.menu_folder, R.id.menu_file, R.id.menu_media };
	public  final int[] MENU_FAV_BUTTON_IMG = new int[] { R.id.ic_fav_folder_file, R.id.ic_fav_folder, R.id.ic_fav_files, R.id.ic_fav_media };
	public  final int[] MENU_SEARCH_BOTTOM_IDS = new int[] {R.id.menu_fav_all, R.id.menu_search_folder, R.id.menu_search_file, R.id.menu_search_media};
	protected final BackgroundTask folderCache = new BackgroundTask();
    protected final BackgroundTask backgroundQueue = new BackgroundTask();
    protected final BackgroundTask saveTaskQueue = new BackgroundTask();
    private FontSize fontSize;
    private final List items = new ArrayList<>();
    public boolean clickBlocked = false;
    public boolean gridAllowed = true;
    public boolean refreshPending = false;
    public boolean dialogOpen = false;
    public String currentFilter = "";
    private String pendingPath2;
    private static boolean busy = false;
    protected final SynchronizedStore pathHistory = new SynchronizedStore();
    public String currentPath = "";
    protected boolean paused = false;
    protected FavoriteFilter favFilter = FavoriteFilter.favAll;

    protected com.alvario.easyview.recyclerview.LayoutMode layoutMode = com.alvario.easyview.recyclerview.LayoutMode.VERT;
    private ViewPager2 pager = null;
	private TabPagerAdapter adapter = null;
	private PathBarAdapter listAdapter = null;
	private FastScrollRecyclerView recyclerView = null;
	private View rootView = null;
	private View fabView = null;
	private View fileTabView = null;
	private View emptyView = null;
	private View bottomBarView = null;
	/**
	 * Returns without doing anything when hasPermission() is true. Otherwise it rebuilds the path
	 * bar for the current tab.
	 */
	public void navigateTo(String path) {
		if (hasPermission()!=false) return;
	    try {
	    	// This is cleared first, so a failure partway through leaves the page with an empty
	    	// current path, not the previous one.
	    	this.currentPath = "";
	        if (this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
	            String cleanPath = StoragePaths.stripRootAlias( this.getActivity(), path);
	            cleanPath = ViewUtils.cleanPath(cleanPath);
	            BookEntry entry = BookEntry.parse(cleanPath);
	            String downloadPath = StoragePaths.getFilesDirPath( this.getActivity()).toLowerCase();
	            String cachePath = CachePaths.getCacheDirPath( this.getActivity()).toLowerCase();
	            // Paths inside the app's files or cache directories are never shown in the bar.
	            // The bar jumps to the "#SD" location instead. The match is a case-insensitive
	            // prefix test on the raw path.
	            if (path.toLowerCase().startsWith(downloadPath) || path.toLowerCase().startsWith(cachePath)) {
	                cleanPath = StoragePaths.resolveSpecialPath( this.getActivity(), "#SD");
	                cleanPath = StoragePaths.stripRootAlias( this.getActivity(), cleanPath);
	                cleanPath = ViewUtils.cleanPath(cleanPath);
	            }
	            this.currentPath = cleanPath;
	            String normalized = ViewUtils.normalizePath(cleanPath);
	            cleanPath = StoragePaths.toStoragePath( this.getActivity(), normalized);
	            cleanPath = ViewUtils.cleanPath(cleanPath);
	            // Splitting a leading "/" yields an empty first part. For "/a/b" the parts are "",
	            // "a" and "b".
	            String[] parts = cleanPath.split("/");
	            List tokens = new ArrayList();
	            BookEntry ve = new BookEntry();
	            // Each non-empty part becomes one cumulative token holding all parts up to and
	            // including it. For "/a/b" the tokens are "/a" and "/a/b", because the empty first
	            // part contributes nothing before the separator.
	            for (int i = 0; i < parts.length; i++) {
	                if (parts[i].isEmpty())
	                    continue;
	                StringBuilder sb = new StringBuilder();
	                for (int id2 = 0; id2 <= i; id2++) {
	                    if (id2 > 0) {
	                        sb.append('/');
	                    }
	                    sb.append(parts[id2]);
	                }
	                ve.setSegment(0, StoragePaths.stripRootAlias( this.getActivity(), sb.toString()));
	                // Every token is hidden except the last one, and the last one only when the
	                // parsed entry is visible.
	                ve.setHidden( true);
	                if (entry != null && i == parts.length - 1 && entry.isVisible()) {
	                    ve.setHidden( false);
	                }
	                // The single BookEntry is reused for every token. It is turned into a string
	                // at once, so each token keeps its own segment.
	                tokens.add(ve.toString());
	            }
	            // With no non-empty parts, for example at the root, the bar still gets one "/"
	            // token.
	            if (tokens.isEmpty()) {
	                tokens.add("/");
	            }
	            this.getAdapter().pathLabel = tokens.toString();
	            this.getListView().setItems(tokens);
	        } else {
	            // Tabs other than the file tab show the plain cleaned path. It is also handed to
	            // the app as the next path.
	            String cleanPath = ViewUtils.cleanPath(StoragePaths.stripRootAlias( this.getActivity(), path));
	            this.getAdapter().pathLabel = cleanPath;
	            MyApp.a.setNextPath(cleanPath);
	            if (this.getCurrentTab() == TabMenu.MENU_TAB_FIND)  {
	            	// Only the find tab shows the cache key form of the path in the status text.
	            	cleanPath = ViewUtils.cleanPath(StoragePaths.toCacheKey(this.getActivity(), cleanPath));
	                ViewUtils.setText(this.getStatusText(), cleanPath);
	            }
	        }
	    } catch (Exception ignored) {}
	}
	public View getToolbar() {
	    try {
	        if (fabView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	fabView = buttonBar.findViewById(R.id.icontoolbar_fab);
	        }
	        return fabView;
	    } catch(Exception e) {}
	    return null;
	}
	public View getFileTabView() {
	    try {
	        if (fileTabView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	fileTabView = buttonBar.findViewById(2131297455);
	        }
	        return fileTabView;
	    } catch(Exception e) {}
	    return null;
	}
	public void showSearchDialog(View arialabel) {
	    try {
	        boolean isFileTab = this.getCurrentTab() == TabMenu.MENU_TAB_FILE;
	        // This becomes true only on the file tab, and only when more than three selected
	        // entries have HTML names. Counting stops at the fourth match.
	        boolean hasEpubLimit = false;
	        if (isFileTab) {
	            try {
	            	Iterator iterator = getAdapter().getSelected().iterator();
	                int count = 0;
	                while (iterator.hasNext()) {
	                	String fileName = ((BookEntry) iterator.next()).getFirstSegment();
	                    if (FileType.isHtmlName(fileName)) {
	                        count++;
	                        if (count > 3) {
	                        	hasEpubLimit = true;
	                        	break;
	                        }
	                    }
	                }
	            } catch(Exception e) {}
	        }
	        RenameDialog dialog = new RenameDialog(
	        		getActivity(),
	        		new RenameDialog.RenameListener() {
	        		@Override public void onCreate(RenameDialog d) { }
	        		@Override public void onShow(RenameDialog d) { super.onShow(d); }
	        		// Commits the pending rename and clears the filter text. A refresh is flagged
	        		// only when a search or selection is active.
	        		@Override public boolean onSave(RenameDialog dialog) {
	        			try {
	        				FileOps.getCacheManager().commitRename();
	        			    getAdapter().filterText = "";
	        			    if (getAdapter().hasSearch() ||  getAdapter().hasSelection()) {
	        			    	getAdapter().setRefreshNeeded(true);
	        			    }
	        			    ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
	        				return true;
	        			} catch(Exception e) {}
	        			return false;
	        		}
	        		@Override
	        		public boolean isSortFirst() { return MyApp.a.isSortFirst(); }
	                @Override
	                public boolean isFileFilterExclude() {
	                    return MyApp.a.isFileFilterExclude();
	                }
	               
	                @Override
	                public String getTitle() {
	                	return getAdapter().getCurrentName();
	                }
	               
	                @Override
	                public boolean isFolderFilter() {
	                    return MyApp.a.isFolderFilter();
	                }
	               
	                @Override
	                public String getPath() {
	                    return getAdapter().getCurrentPath();
	                }
	               
	                @Override
	                public SortMode getSortMode() {
	                    return MyApp.a.getFileSortFolder();
	                }
	               
	                @Override
	                public boolean isShowHidden() {
	                    return MyApp.a.isShowHidden();
	                }
	               
	                @Override
	                public boolean isSortReverse() {
	                    return MyApp.a.isSortReverse();
	                }
	               
	                @Override
	                public SortField getSortField() {
	                    return MyApp.a.getSortType();
	                }
	                // onApply and onApplyAll both apply the same settings through
	                // applyTabSettings. Each returns false if that call throws.
	                @Override
	                public boolean onApply(RenameDialog dialog,
	                                       boolean sortFirst, SortMode sortMode, SortField sortField,
	                                       boolean reverse, boolean hidden, boolean fileFilter,  boolean folderFilter, boolean resetFavorites,
	                                       String filter, String session) {
		       			boolean success = false;
		    			try {
		    				FileListPage.this.applyTabSettings( sortFirst, sortMode, sortField, reverse, hidden, fileFilter, folderFilter, resetFavorites, filter, session);
		       	            ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
		    				success = true;
		    			} catch(Exception e) {}
	                    return success;
	                }
	               
	                @Override
	                public boolean onApplyAll(RenameDialog dialog,
	                                          boolean sortFirst, SortMode sortMode, SortField sortField,
	                                          boolean reverse, boolean hidden, boolean fileFilter,  boolean folderFilter, boolean resetFavorites,
	                                          String filter, String session) {
	                	boolean success = false;
		    			try {
		    				FileListPage.this.applyTabSettings( sortFirst, sortMode, sortField, reverse, hidden, fileFilter, folderFilter, resetFavorites, filter, session);
		       	            ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
		    				success = true;
		    			} catch(Exception e) {}
	                    return success;
	                }
	            }
    		);
	        dialog.setOptionA(isFileTab)
	                .setOptionB(isFileTab)
	                .setOptionC(hasEpubLimit)
	                .build();
	        dialog.setPath(getAdapter().getCurrentPath());
	        dialog.show();
	        
	    } catch(Exception e) {}
	}
	public void closeSearchView() {
	}
	public View getButtonBar() {
		return rootView;
	}
    /**
     * Returns the filtered list only when the path does not open as a folder. In every other case
     * it returns null, either after showing the picker dialog or after opening a file directly.
     */
    protected List filterItems(AppCompatActivity activity, String path, List items) {
        List filtered;
        String folder;
        try {
        	ErrorLogger.reset();
            onRefreshClick(getButtonBar());
            TabMenu tab = this.getCurrentTab();
            TabMenu fileTab = TabMenu.MENU_TAB_FILE;
			// Only the file tab is handled. Other tabs get null before any refresh flag or adapter
			// path is touched.
			if (tab != fileTab) {
				return null;
			}
			TabRefreshState.setFlag(fileTab, RefreshType.NONE);
            try {
                getAdapter().setPath(path);
            } catch(Exception ex2) {}
            if (items == null)
            	return null;
           	// Root entries are filtered out of a copy, so the caller's list is left unchanged.
           	filtered  = ViewUtils.copyList(items);
			FileOps.filterRootList(filtered, FileOps.EntryKind.BOTH);
            if (ItemViewHelper.resolveOpenModeByPath(activity, path) != StartView.FOLDER) {
                // The preview queue is cleared before the new entries are queued, so previews from
                // the previous folder are not processed.
                PreviewCache.clearQueue();
                PreviewCache.enqueue(activity, filtered, getFileListener());
                return filtered;
            }
            BookEntry first1 = new BookEntry();
            first1.reparse(path);
            String first = first1.getFirstSegment();
            // A visible entry's first segment is reduced to its directory. Otherwise the segment
            // is used as given.
            folder = first1.isVisible() ? ViewUtils.toDirectoryPath(first) : first;
            MyApp.a.currentFolder = folder;
            this.navigateTo(ViewUtils.toParentPath(folder));
            FolderPickerDialog dialog = new FolderPickerDialog(activity, R.style.RoundedCornersDialog, filtered, path, new FolderPickerDialog.PickListener() {
                @Override
                public boolean onPick(FolderPickerDialog dialog, String value) {
                    boolean picked = false;
                    try {
                        AppController app = MyApp.a;
                        app.currentFile = value;
                        app.setPrevPath(value);
                        SyncManager.skipNext = false;
                        FileOps.getCacheManager().openFileFromPath(FileListPage.this.getActivity(), FileListPage.this.getHandler(), FileListPage.this.createOpenListener(), value, FileKind.AUTO, false);
                        picked = true;
                    } catch(Exception e) {}
                    return picked;
                }
            });
            // When the picker has entries, the user chooses and onPick opens the file. The direct
            // open below runs only when the picker is empty.
            if (dialog.hasItems()) {
                dialog.show();
                return null;
            }
        } catch(Exception ex) {
        	return null;
        }
        try {
            AppController app = MyApp.a;
            app.currentFile = folder;
            app.setPrevPath(folder);
            // Prefers the book the app resolves for this path. If none resolves, it falls back to
            // the first filtered entry. Nothing opens when both are missing.
            BookEntry be = MyApp.a.resolveBook2(activity, BookEntry.parse(path));
            if (be == null && !filtered.isEmpty()) {
                be = (BookEntry) filtered.get(0);
            }
            if (be != null) {
                SyncManager.skipNext = false;
                FileOps.getCacheManager().openFileFromPath(this.getActivity(), this.getHandler(), this.createOpenListener(), be.toString(), FileKind.AUTO, false);
            }
        } catch(Exception e) {}
        return null;
    }
    /**
     * Rebuilds items in the order of the store's keys. Each key carries a prefix that places files
     * and folders apart. Folders also carry a group name.
     */
    protected void buildSortedFileList(AppCompatActivity activity, List items) {
    	try {
            // Keys get a prefix so that folders and files sort apart.
            String fileKeyPrefix = "0";
            boolean sortFirst = MyApp.a.isSortFirst();
            String folderKeyPrefix = "9";
            // By default files get "0" and folders get "9", so files come first. With sortFirst,
            // folders get "2" and files get "9".
            if (sortFirst) {
                folderKeyPrefix = "2";
                fileKeyPrefix = "9";
            }
            KeyValueStore sorted = new KeyValueStore();
            KeyValueStore groupCounts = new KeyValueStore();
            int size = items.size();
            String progressLabel = ViewUtils.getStringRes(activity, 2131821674);
            Iterator iterator = items.iterator();
            int index = 0;
            int keyLength = 0;
            while (iterator.hasNext()) {
                BookEntry entry = (BookEntry) iterator.next();
                index++;
                String lowerPath = entry.getFirstSegment().toLowerCase();
                String key;
                if (entry.isVisible()) {
                    // Group names are cached per lower-cased path in pathHistory, so an entry is
                    // looked up only once until the history is cleared. An empty value means not
                    // cached yet, and "-" means no group.
                    String group = pathHistory.get(lowerPath);
                    if (group.isEmpty()) {
                        group = ThumbnailBuilder.getGroupName(activity, entry.getFirstSegment());
                        pathHistory.put(lowerPath, group);
                    }
                    if (!group.isEmpty() && !group.equals("-")) {
                        String message = progressLabel + "\n" + index + " / " + size + " \u21d2 " + ViewUtils.getFileName(entry.getFirstSegment());
                        MyApp.a.showProgress(activity, message);
                        // Only folders with a real group are counted. With the default prefix,
                        // group "abc" gives the key "9abc_$_", which is 7 characters long.
                        String groupKey = folderKeyPrefix + group + "_$_";
                        groupCounts.putInt(groupKey, groupCounts.getInt(groupKey) + 1);
                        // Holds the length of the last counted group key only. It is not a maximum
                        // over all groups.
                        keyLength = groupKey.length();
                    }
                    key = folderKeyPrefix + group + "_$_" + lowerPath;
                } else {
                    key = fileKeyPrefix + lowerPath;
                }
                // Lower-cased paths in the key make the ordering case-insensitive. Two entries
                // with the same key keep only the later one.
                sorted.put(key, entry.toString());
            }
            items.clear();
            KeyValueStore result = new KeyValueStore();
            // Regrouping happens only when that last group key is longer than 10 characters.
            // Otherwise the keys are used unchanged.
            if (keyLength > 10) {
                // Only groups holding at least two folders are kept together.
                for (int i = groupCounts.size() - 1; i >= 0; i--) {
                    String countText = groupCounts.valueAt(i);
                    int count;
                    if (!countText.isEmpty()) {
                        try {
                            count = Integer.parseInt(countText);
                        } catch(Exception e) {
                            count = 0;
                        }
                    } else {
                        count = 0;
                    }
                    if (count < 2) {
                        groupCounts.removeAt(i);
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    String key = sorted.keyAt(i);
                    String value = sorted.valueAt(i);
                    if (!key.startsWith(fileKeyPrefix)) {
                        // Folders in a group with two or more members have their first character
                        // replaced with "1". This places them ahead of folders with prefix "2" or
                        // "9". With the default prefixes they still come after files, which use
                        // "0".
                        if (startsWithAnyPrefix(groupCounts, key)) {
                            key = "1" + key.substring(1);
                        } else {
                            BookEntry entry = BookEntry.parse(value);
                            if (entry != null) {
                                // Folders in single-member groups lose their group name and fall
                                // back to the shared "-" group.
                                key = folderKeyPrefix + "-_$_" + entry.getFirstSegment().toLowerCase();
                            }
                        }
                    }
                    result.put(key, value);
                }
            } else {
                result.putAll(sorted);
            }
            sorted.clear();
            // Entries are re-parsed from their stored strings. items therefore holds fresh
            // BookEntry objects, not the originals.
            for (int i = 0; i < result.size(); i++) {
                items.add(BookEntry.parse(result.valueAt(i)));
            }
    	} catch(Exception e) {}
    }
    public void onFilesLoaded(Context context, List items) {
        this.closeSearchView();
    }
    public String getCurrentTitle() {
    	return pendingPath2;
    }
    /**
     * Returns true when the path is already the current one, telling the caller to skip the
     * rebuild. Otherwise the group cache is cleared so group names are recomputed.
     */
    protected boolean prepareSortedList(AppCompatActivity activity, String path, List items) {
        try {
            String sortKey = path;
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
            	if (this.isCurrentPath(sortKey) != false) {
            		return true;
            	}
                pathHistory.clear();
            	ItemViewHelper.sortFileList_BAK(items, SortOrder.SORT == SortOrder.SORT_NAME);
            }
        } catch (Exception ex) { }
        return false;
    }
	protected FileTaskManager.TaskListener createOpenListener() {
        return new FileTaskManager.TaskListener() {
            @Override public boolean isActive() { return true; }
            // Both branches send the same bundle, reporting one file of one. They differ only in
            // the message: streaming for supported archives on named volumes, and plain download
            // otherwise.
            @Override public void onSession(AppCompatActivity activity, String msg, TlsStreamProxy session) {
                try {
                    BookEntry entry = BookEntry.parse(msg);
                    if (entry == null) return;
                    boolean useRemote = (StoragePaths.isNamedVolumePath(activity, entry.getFirstSegment()) && TlsStreamProxy.isSupportedArchive(activity, entry.getFirstSegment()) );
                    if (useRemote) {
                        Bundle bundle = new Bundle();
                        ViewUtils.putInt(bundle, "file_count_all", 1);
                        ViewUtils.putInt(bundle, "file_count", 1);
                        IntHolder.setValue( 0);
                        ViewUtils.putString(bundle, "file_name", msg);
                        ViewUtils.putString(bundle, "file_dest", msg);
                        ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_OPEN_STREAM_DOWN_OK.getValue(), bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        ViewUtils.putInt(bundle, "file_count_all", 1);
                        ViewUtils.putInt(bundle, "file_count", 1);
                        IntHolder.setValue( 0);
                        ViewUtils.putString(bundle, "file_name", msg);
                        ViewUtils.putString(bundle, "file_dest", msg);
                        ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), bundle);
                    }
                } catch(Exception e){}
            }
        };
    }
    public void onRefreshClick(View view) {
    	reloadListView();
	}
	public void addFavoriteItems(View view) {
        try {
            // The selection is captured when the dialog opens. Entries selected afterward are not
            // added.
            List selected = getAdapter().getSelectedEntries();
            if (selected != null && !selected.isEmpty()) {
                FolderNameDialog dialog = new FolderNameDialog(getActivity(), false, new FolderNameDialog.Listener() {
					@Override
					public void onOpen(FolderNameDialog dialog, String name) {
						super.onOpen(dialog, name);
					}
					@Override
					public void onCancel(FolderNameDialog dialog) {
						super.onCancel(dialog);
						dialog.dismiss();
					}
					@Override
		            public void onConfirm(FolderNameDialog dialog, String target) {
						super.onConfirm(dialog, target);
						for (BookEntry entry : (List<BookEntry>) selected) {
		                    FileListPage.this.addToFavorites( entry.toString(), target, entry.isVisible());
		                }
		                MessageDispatcher.showSystemResource(FileListPage.this.getActivity(), R.string.dialog_button_add_fav);
		                FileListPage.this.onRefreshClick(null);
		                TabMenu favorTab = TabMenu.MENU_TAB_FAVOR;
		                FileListPage.this.applyItemOption(favorTab.getValue(), RefreshType.RELOAD);
		                FileListPage.this.getAdapter().updateItems(true, ItemViewHelper.buildItemList(FileListPage.this.getActivity(), FileListPage.this.getAdapter()));
		                if (FileListPage.this.getCurrentTab() == favorTab) {
		                   ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
					    }
		                dialog.dismiss();
					}
				});
                dialog.show();
            }
        } catch (Exception ex) {
        }
    }
	public void toggleHiddenFiles() {
        try {
        	View list = rootView.findViewById(R.id.icontoolbar_list);
        	// busy is static, so every page shares the flipped state. It is set to the opposite of
        	// the list button's current selection and then passed to the app before the list
        	// reloads.
        	busy = !ViewUtils.isViewSelected(list) ;
        	ViewUtils.setVisibleState(list, busy);
        	MyApp.a.setFileListNavigation(busy);           
        	MyApp.a.loadList( this.getActivity()); 
        } catch (Exception ex) {
        }
    }
	protected void showFavTabs(View allTab, View folderTab, View fileTab) {
        ViewUtils.setSelectedState(allTab, favFilter == FavoriteFilter.favAll);
        ViewUtils.setSelectedState(folderTab, favFilter == FavoriteFilter.favFolder);
        ViewUtils.setSelectedState(fileTab, favFilter == FavoriteFilter.favFile);
    }
    public AppCompatActivity getHostActivity() {
        return this.getActivity();
    }
    public View getBottomBar() {
    	try {
	        if (bottomBarView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	bottomBarView = buttonBar.findViewById(R.id.view_bottombar);
	        }
	        return bottomBarView;
    	} catch(Exception e) {}
        return null;
    }
	public void onTabRefresh() {
		try {
			// Reapplies the shared busy state to this page's list button.
			ViewUtils.setVisibleState(rootView.findViewById(R.id.icontoolbar_list), busy);
		} catch(Exception e) {}
	}
	public void loadPathAsync(String path, boolean selected, Runnable r) {
		Runnable refreshTask = r;
		try {
			showRemoveDialog(this.getActivity(), this,path, selected, refreshTask);
		} catch(Exception e) {};
	}
	/**
	 * Always false unless dialogOpen is set and getPath() is non-empty. The entry's first segment
	 * is compared with getPath() ignoring case.
	 */
	public boolean isCurrentPath(String sortKey) {
	try {
	    if (dialogOpen==false) return false;
		String mayBePath = sortKey;
	    String parent = getPath();
	    if (parent.isEmpty()) {  return false; } 
	    BookEntry be = BookEntry.parse(mayBePath);
	    if (be == null) {
	        return false;
	    }
	    String filesDir = ViewUtils.normalizePath(be.getFirstSegment());
	    StoragePaths.stripRootAlias(this.getActivity(), filesDir);
	    String fullPath = ViewUtils.normalizePath(be.getFirstSegment());
	    return  parent.equalsIgnoreCase(fullPath);
	} catch(Exception e) {}
	return false;
	}
	public void showConfirmDialog(View view) {
        try {
        	List selected = getAdapter().getSelectedEntries();
            if (selected != null && ! selected.isEmpty()) {
            	FileListPage c = this;
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity())
                    .i(R.string.dialog_message_remove_favorites)
                    .r(R.string.confirm_ok, (dialog, which) -> c.onDeleteSelected(selected, dialog, which))
                    .k(R.string.cancel_cancel, (dialog, which) -> FileListPage.dismissRemoveDialog(dialog, which));
		          ThemeHelper.showBuilderDialog(getActivity(), builder);
            }
        } catch (Exception ex) { }
    }
	/**
	 * Sizes above XLARGE use the xxlarge layout. The grid layout takes precedence over every size
	 * when grid is allowed and the view mode is GRID.
	 */
	public int getLayoutResId() {
        FontSize size = this.getIconSizeMode();
        int result;
        if (size == FontSize.SMALL) {
            result = R.layout.file_list_view_small;
        } else if (size == FontSize.NORMAL) {
            result = R.layout.file_list_view_normal;
        } else if (size == FontSize.LARGE) {
            result = R.layout.file_list_view_large;
        } else if (size == FontSize.XLARGE) {
            result = R.layout.file_list_view_xlarge;
        } else if (size.getIndex() > FontSize.XLARGE.getIndex()) {
            result = R.layout.file_list_view_xxlarge;
        } else {
            result = R.layout.file_list_view_normal;
        }

        // Grid cells are fixed-size, so the RecyclerView is told its size does not change. List
        // mode turns this back off.
        if (gridAllowed == true && this.getViewMode() == com.alvario.easyview.recyclerview.LayoutMode.GRID) {
            try {
                RecyclerView list = recyclerView;
                if (list != null)  list.setHasFixedSize(true);
            } catch(Exception e) {}
            result = R.layout.file_list_view_grid;
		} else {
            try {
                RecyclerView list = recyclerView;
                if (list != null) list.setHasFixedSize(false);
            } catch(Exception e) {}
		}
        return result;
    }
	public Handler getHandler() {
		return mHost.getHandler();
	}
	public void refreshListView() {
	    try {
	        if (this.getAdapter() != null) {
	            this.getAdapter().refreshAll();
	        }
	    } catch (Exception ex) {}
	}
	public FontSize getIconSizeMode() {
    	return this.fontSize;
    }
	/**
	 * The adapter is cleared even if the folder handling below fails. A null or empty path falls
	 * back to the app's current folder.
	 */
	public void changeFolder(String path) {
        try {
			this.getAdapter().clearState();
        } catch (Exception ignored) { }
        try {
        	PreviewCache.reset(true) ;
            String folder = path == null || path.isEmpty() ? MyApp.a.currentFolder : path;
            folder = ViewUtils.cleanPath(StoragePaths.stripRootAlias(getActivity(), folder));
            // The session is closed and the loader and cache are reset only when leaving for a
            // path that is not a named volume.
            if (StoragePaths.isNamedVolumePath(getActivity(), folder) == false)  {
                FileOps.getCacheManager().getSession().close();
				FileOps.getCacheManager().getLoader().reset();
            	FileOps.getCacheManager().getLoader().stop();
		        FileOps.getCacheManager().clearCache();
			}
        } catch (Exception ignored) { }
	}

	public String getDefaultString() {
		return "";
	}
}
