package com.alvario.easyview.dialog;

import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;

import app.browse.list.ItemViewHelper;

import app.prefs.KeyValueStore;

import app.remote.ErrorLogger;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileValidator;

import app.cache.CachePaths;

import app.filelist.RefreshType;

import app.settings3.AppMessage;
import app.settings3.TabMenu;

import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.PreviewCache;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import app.dropbox.FileTaskManager;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileItemStore;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.ItemTouchBinder;
import com.alvario.easyview.recyclerview.LayoutMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileListDialog extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    private DialogAdapter callback;
    private FileTaskManager.TaskListener fileListCallback = null;
    private PreviewCache.Callback updateListener = null;
    private Handler handler = null;
    private ItemTouchBinder listLayout = null;
    private FileListManager adapter = null;
    private FileListController pathList = null;
    private LayoutMode layoutMode = LayoutMode.VERT;
    public final PickerType options;
    public boolean fullScreen = false;
    public String initialPath = "";
    public String sortKey = "";
    public String lastPath = "";
    public String basePath = "";
    public String currentPath = "";
    public String pathText = "";




    public FileListDialog(final AppCompatActivity activity, PickerType options, String initialText, boolean fullscreen, DialogAdapter callback) {
        super(activity, R.layout.dialog_file_list2, R.id.dialog_titlebar, theme, true, false);
        this.options = options;
        final String path = (initialText != null) ? initialText : "";
        this.fullScreen = fullscreen;

        this.getBuilder().setGravity2(Gravity.BOTTOM);
        final String initPath = path.isEmpty() ? MyApp.instance.getDefaultPath() : path;
        final String sortKey = AppPaths.getDefaultExtensions();
        basePath = initPath;

        if (fullScreen) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    getContentView().setForegroundGravity(Gravity.BOTTOM);
                LinearLayout parent = (LinearLayout) getContentView().findViewById(R.id.dialog_container);
                parent.setGravity(Gravity.BOTTOM);
            } catch (Exception ignored) { }
        }

        if(!fullScreen   && activity.getWindow()!=null) {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            getContentView().setMinimumWidth(rect.width());
            getContentView().setMinimumHeight(rect.height());

            if ((float) rect.height() > ((float) rect.width() * 1.2f))
                MyApp.instance.applyImmersive(activity, getContentView().findViewById(R.id.dialog_refresh_view), false);
        }

        BookEntry entry = BookEntry.parse(initPath);
        final String rootPath = entry != null ? ViewUtils.normalizePath(entry.getFirstSegment()) : "";

        setupDialog(activity, initPath, rootPath, sortKey, callback);
    }



    protected String getHomePath() {
        return MyApp.instance.getHomeDir();
    }

    public void openPath(AppCompatActivity activity, String path) {
        showDirectory(activity, path, false);
    }

    public FileListManager getAdapter() {
        return adapter;
    }

    public FileListController getPathList() {
        return pathList;
    }

    private boolean onMessage(AppCompatActivity activity, Message copyM) {
        Message  m = new Message();
        m.copyFrom(copyM);
        return handleMessage(activity, m);
    }

    private void onLastPathClick(AppCompatActivity activity, View v) {
        lastPathAction(activity);
    }

    private void onHomeClick(AppCompatActivity activity, View v) {
        navigateHomeCheck(activity);
    }

    private void onHistoryClick(AppCompatActivity activity, View anchor, View v) {
        showHistoryMenu(activity, anchor);
    }

    private void onFullScreenToggle(ImageView icon, AppCompatActivity activity, View v) {
        fullScreen = !fullScreen;
        if (fullScreen) {
            ViewUtils.setIconRes(icon, R.drawable.ic_target_circle);
        } else {
            ViewUtils.setIconRes(icon, R.drawable.ic_bullseye);
        }
        updateWindowLayout(activity);
    }

    private boolean onFileItemSelected(AppCompatActivity activity, View v, int pos, String select) {
        try {
            BookEntry entry = BookEntry.parse(select);
            if (entry == null) return false;

            ItemViewHelper.reloadNeeded = true;
            openPath(activity, entry.getFirstSegment());
            return true;

        } catch (Exception exception) {
            return false;
        }
    }

    private boolean onKeyPressed(AppCompatActivity activity, DialogInterface di, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            return navigateHomeCheck(activity);
        return false;
    }

    private void onDismiss(DialogInterface di) {
        try {
            if (callback != null) callback.onClose(getDialogInstance());
        } catch (Exception ignored) { }
    }

    private void onLayoutChanged(AppCompatActivity activity, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            if (layoutMode == LayoutMode.GRID) {
                if ((right - left) != (oldRight - oldLeft)) {
                    adapter.applyLayoutSize(activity);
                    ViewUtils.postDelayed(handler, AppMessage.WM_FILELIST_LISTVIEW_UPDATE.getValue(), 100);
                }
            }
        } catch (Exception ignored) { }
    }

    private boolean handleMessage(AppCompatActivity activity, Message m) {
        try {
            AppMessage message = AppMessage.fromValue(m.what);
            String data = "";
            try {
                if (m.getData() != null) data = m.getData().getString("file");
            } catch (Exception ignored) { }

            ViewUtils.dismissPending(activity);

            switch (message) {

                case WM_FILELIST_LISTVIEW_UPDATE:
                case WM_FILELIST_UPDATE:

                    getAdapter().scheduleScrollTo(false, ItemViewHelper.buildItemList(activity, getAdapter()));
                    adapter.updateView();
                    return true;

                case WM_FILELIST_GRID_CHANGE:
                case WM_FILELIST_UPDATE_CHECK:
                case WM_FILELIST_RELOAD:
                    adapter.updateView();
                    return true;

                case WM_FILELIST_INVALIDATE:
                    getAdapter().preloadVisible(true);
                    return true;

                case CODE_FILELIST_UPDATE_ITEM:
                    if (!data.isEmpty()) getAdapter().scrollToPath(data);
                    return true;

                case MSG_FILE_PROCESS_START:
                    openPath(activity, initialPath);
                    return true;

                case MSG_FILE_NEW_FOLDER_OK:
                    lastPathAction(activity);
                    return true;

                case MSG_FILE_LIST_OK: {
                    String path = ViewUtils.getString(FileOps.getCacheManager().getResult(), "file_list_path");
                    if (path == null || path.isEmpty()) path = ViewUtils.getString(FileOps.getCacheManager().getResult(), "file_list_path");
                    if (path == null || path.isEmpty()) path = lastPath;
                    final List<String> items = ViewUtils.getListExtra(m.getData(), "file_list");
                    if (fileListCallback == null) createCallback(activity);
                    return fileListCallback.onListLoaded(activity, path, items);
                }

                case MSG_FILE_LIST_REQ:
                    adapter.updateView();
                    return true;

                case MSG_FILE_LIST_ERROR:
                    adapter.updateView();
                    return true;
            }

        } catch (Exception ignored) { }
        return false;
    }

    private boolean navigateHomeCheck(AppCompatActivity activity) {
        String path = StoragePaths.resolveSpecialPath(activity, lastPath);
        if (StoragePaths.isFtpPath(activity, path)) return false;
        showDirectory(activity, ViewUtils.parentPath(path), true);
        return true;
    }

    private void lastPathAction(AppCompatActivity activity) {
        showDirectory(activity, lastPath, true);
    }

    private void onStorageClick(AppCompatActivity activity, View v) {
        try {
            String path = StoragePaths.fallbackPath;
            if (path.isEmpty() || StoragePaths.isNamedVolumePath(activity, path)) {
                path = StoragePaths.resolveSpecialPath(activity, "#SD");
            }
            showDirectory(activity, path, true);
        } catch (Exception ignored) { }
    }

    public void onSdCardClick(View v) {
        showStoragePicker(v, false);
    }

    public void onUsbClick(View v) {
        showStoragePicker(v, true);
    }

    private void showStoragePicker(View anchor, boolean isExt) {
        try {
            final boolean isExternal = isExt;
            String path = isExt ? StoragePaths.unusedText : StoragePaths.placeholderPath;

            if (path.isEmpty() || !StoragePaths.isExternalPath(path)) {
                if (path.isEmpty()) path = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
                openLocation(path);
                return;
            }

            final List<String> volumeList = (isExternal ? StoragePaths.getExtVolumePaths() : StoragePaths.getUsbDeviceList()).getPaths();

            if (volumeList == null || volumeList.size() <= 1) {
                if (!path.isEmpty() && !StoragePaths.isExternalPath(path)) {
                    if (path.isEmpty()) path = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
                    openLocation(path);
                } else {
                    if (!volumeList.isEmpty()) {
                        if (path.isEmpty()) path = volumeList.get(0);
                        selectVolume(isExternal, path);
                    } else {
                        path = StoragePaths.resolveSpecialPath(getActivity(), "#SD");
                        openLocation(path);
                    }
                }
                return;
            }

            ViewUtils.sortPaths(volumeList, true);
            final AppCompatActivity localActivity = getActivity();
            List<String> displayNames = new ArrayList<>();

            for (String volumeUri : volumeList) {
                try {
                    String mountPath = StoragePaths.uriToMountPath(localActivity, volumeUri);
                    String cacheKey = StoragePaths.toCacheKey(localActivity, mountPath);
                    displayNames.add(ViewUtils.cleanPath(cacheKey));
                } catch (Exception ignored) { }
            }

            ViewUtils.showPopupList(anchor, displayNames, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        String selected = volumeList.get(index);
                        selectVolumeFrom(FileListDialog.this, isExternal, selected);
                    } catch (Exception ignored) { }
                    return false;
                }
            });
        } catch (Exception ignored) { }
    }

    private void openLocation(String path) {
        boolean handled = false;
        try {
            path = MyApp.instance.getVolumeManager().resolveVolumePath(getActivity(), path);

            if (StoragePaths.isExternalPath(path) && !StoragePaths.isNamedVolumePath(getActivity(), path)) {
                if (!MyApp.instance.hasAccessFor(getActivity(), path, "")) {
                    // Access must be granted first; the listing is opened once the request completes
                    handled = true;
                    final String target = path;
                    MyApp.instance.requestAccessThen(getActivity(), target,
                            FileOps.obtainTaskRunner(getActivity()),
                            () -> openPathDirect(target));
                    return;
                } else {
                    String volumeUri = MyApp.instance.getVolumeId(getActivity(), path);
                    String currentDir = ViewUtils.toDirectoryPath(path);

                    String resolved = ViewUtils.resolveSdPath(getActivity(), volumeUri, path);
                    if (!resolved.isEmpty()) {
                        String resolvedMount = StoragePaths.uriToMountPath(getActivity(), resolved);
                        if (!resolvedMount.isEmpty() && !currentDir.startsWith(ViewUtils.toDirectoryPath(resolvedMount))) {
                            path = resolvedMount;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (!handled) showDirectory(getActivity(), path, true);
        }
    }

    private void selectVolume(boolean isExternal, String path) {
        try {
            if (isExternal) {
                StoragePaths.unusedText = path;
            } else {
                StoragePaths.placeholderPath = path;
            }

            if (path.isEmpty() || StoragePaths.isNamedVolumePath(getActivity(), path)) {
                path = StoragePaths.resolveSpecialPath(getActivity(), "#USB");
            }

            List<String> volumes = MyApp.instance.listVolumePaths(getActivity(), path);

            if (volumes.size() <= 1) {
                openLocation(path);
                return;
            }

            int[] iconRes = new int[volumes.size()];
            List<String> labels = new ArrayList<>();

            for (String volumeUri : volumes) {
                String mountPath = StoragePaths.uriToMountPath(getActivity(), volumeUri);
                String normalized = StoragePaths.toCacheKey(getActivity(), mountPath);
                int firstSlash = normalized.indexOf('/');
                String label = firstSlash < 0 ? "/" : ViewUtils.substringFrom(normalized, firstSlash);
                iconRes[labels.size()] = isExternal ? R.drawable.ic_sdcard : R.drawable.storage;
                labels.add(label);
            }

            new ListDialog2(getActivity(), false, 0, 0, labels, iconRes, -1, new ListDialog2.ListDialogListener() {
                @Override
                public boolean onItemChosen(int which) {
                    openLocationFrom(FileListDialog.this, volumes.get(which));
                    return true;
                }
                @Override
                public void onDismissed(ListDialog2 dialog) {
                    super.onDismissed(dialog);
                }
            }).show();
        } catch (Exception ignored) {
            openLocation(path);
        }
    }

    private void showHistoryMenu(AppCompatActivity activity, View anchor) {
        try {
            List<String> displayNames = new ArrayList<>();
            List<String> fullPaths = new ArrayList<>();
            String homePath = getHomePath();
            boolean hasEntries = !homePath.isEmpty();

            for (BookEntry entry : MyApp.instance.getStore().getEntries()) {
                if (entry.isVisible()) continue;
                fullPaths.add(entry.toString());
                displayNames.add(ViewUtils.getBaseName(ViewUtils.cleanPath(entry.getFirstSegment())));
                hasEntries = true;
            }

            if (!hasEntries) return;

            // Keys are "lowercase name, index, name" joined by \u0001 so the store orders them by name
            KeyValueStore sortedStore = new KeyValueStore();
            String delim = String.format(Locale.getDefault(), "%c", 1);

            for (int i = 0; i < displayNames.size(); i++) {
                String key = displayNames.get(i).toLowerCase();
                sortedStore.putString(key + delim + (i + 1) + delim + displayNames.get(i), fullPaths.get(i));
            }

            displayNames.clear();
            fullPaths.clear();

            for (int i = 0; i < sortedStore.size(); i++) {
                String key = sortedStore.keyAt(i);
                String path = sortedStore.getValueAt(i);
                int lastDelim = key.lastIndexOf(delim);
                if (lastDelim > 0) {
                    displayNames.add(key.substring(lastDelim + 1));
                    fullPaths.add(path);
                }
            }

            if (!homePath.isEmpty()) {
                fullPaths.add(0, homePath);
                displayNames.add(0, "[" + ViewUtils.getStringRes(getActivity(), R.string.home_folder) + "]");
            }

            ButtonLayoutHelper.showChoiceDialog(anchor, displayNames, -1, (new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        String ischeck = fullPaths.get(index);
                        onItemClick(activity, ischeck);
                    } catch (Exception ignored) { }
                    return true;
                }
            }));

        } catch (Exception ignored) { }
    }


    private void updateWindowLayout(AppCompatActivity activity) {
        try {
            Window window = getDialogInstance().getWindow();
            if (window == null) return;

            if (fullScreen || ViewUtils.isLargeScreen(activity, 1.7f)) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER);
            } else {
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (rect.height() * 3) / 5);
                window.setGravity(Gravity.BOTTOM);
            }
        } catch (Exception ignored) { }
    }

    private void updateBreadcrumbs(String path) {
        try {
            Context context = getContentView().getContext();

            String cleaned = ViewUtils.cleanPath(StoragePaths.stripRootAlias(context, path));

            String filesDirPath = StoragePaths.getFilesDirPath(context).toLowerCase();
            String cacheDirPath = CachePaths.getCacheDirPath(context).toLowerCase();
            String lowerPath = path.toLowerCase();

            if (lowerPath.startsWith(filesDirPath) || lowerPath.startsWith(cacheDirPath)) {
                String sdPath = StoragePaths.resolveSpecialPath(context, "#SD");
                cleaned = ViewUtils.cleanPath(StoragePaths.stripRootAlias(context, sdPath));
            }

            String normalized = StoragePaths.normalizeStoragePath(context, cleaned);
            cleaned = ViewUtils.cleanPath(normalized);

            String[] parts = cleaned.split("/");
            List<String> breadcrumbs = new ArrayList<>();

            for (int i = 0; i < parts.length; i++) {
                if (parts[i].isEmpty()) continue;
                StringBuilder builder = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    if (j > 0) builder.append('/');
                    builder.append(parts[j]);
                }
                breadcrumbs.add(StoragePaths.stripRootAlias(context, builder.toString()));
            }

            if (breadcrumbs.isEmpty()) breadcrumbs.add("/");
            getAdapter().label = breadcrumbs.toString();
            getPathList().setItems(breadcrumbs);

        } catch (Exception ignored) { }
    }


    private boolean openSelectedItem(AppCompatActivity activity, FileListManager adapter, String item) {
        try {
            BookEntry entry = BookEntry.parse(item);
            if (entry == null) return false;

            FileValidator handle = new FileValidator(activity, entry.getFirstSegment());
            boolean isDir = !handle.isFile();
            boolean isDefault = isDir ? entry.isVisible() : true;
            String dirPath = entry.getPath();

            if (isDefault) {
                basePath = item;
                if (callback != null) return callback.onFileClicked(getDialogInstance(), basePath);
            } else {
                currentPath = dirPath;
                showDirectory(activity, currentPath, true);
                if (callback != null) return callback.onFolderChanged(getDialogInstance(), currentPath);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setupDialog(AppCompatActivity activity, String pathText, String initialPath, String sortKey, DialogAdapter callback) {
        this.callback = callback;
        this.pathText = pathText;
        this.sortKey = sortKey.toLowerCase().trim();
        LayoutMode layoutMode = LayoutMode.GRID;

        ItemViewHelper.fitCenter = true;
        if (initialPath != null) this.initialPath = initialPath.trim();

        if (this.initialPath.isEmpty()) {
            this.initialPath = MyApp.instance.lastOpenedPath;
            if(this.initialPath.equals("/") || StoragePaths.isNamedVolumePath(activity,this.initialPath))  this.initialPath="";
            if(this.initialPath.isEmpty()) this.initialPath = StoragePaths.fallbackPath;
            if(this.initialPath.equals("/") || StoragePaths.isNamedVolumePath(activity,this.initialPath))  this.initialPath="";
            if(this.initialPath.isEmpty())  this.initialPath = MyApp.instance.getSdCardRoot(activity);
            if(this.initialPath.equals("/") || StoragePaths.isNamedVolumePath(activity,this.initialPath))  this.initialPath="";
            if(this.initialPath.isEmpty())  this.initialPath = MyApp.instance.getInternalRoot();
            if(this.initialPath.equals("/") || StoragePaths.isNamedVolumePath(activity,this.initialPath))  this.initialPath="";
            if(this.initialPath.isEmpty())  this.initialPath = StoragePaths.resolveSpecialPath(activity, "#SD");
        }
        this.initialPath = ViewUtils.cleanPath( StoragePaths.stripRootAlias(activity, StoragePaths.resolveAbsolute(activity, this.initialPath)));

        handler = new Handler(Looper.getMainLooper(), m -> {
            return onMessage(activity, m);
        } );

        View buttonLastPath = getContentView().findViewById(R.id.btn_last_path);
        if (buttonLastPath != null) {
            ViewUtils.setTooltipRes(buttonLastPath, R.string.dialog_last_path2);
            buttonLastPath.setOnClickListener(v -> {
                onLastPathClick(activity, v);
            });
        }

        View buttonHome = getContentView().findViewById(R.id.btn_home);
        if (buttonHome != null) {
            ViewUtils.setTooltipRes(buttonHome, R.string.change_dir_home);
            buttonHome.setOnClickListener(v -> {
                onHomeClick(activity,v);
            });
        }

        View buttonHistory = getContentView().findViewById(R.id.btn_goto_history);
        if (buttonHistory != null) {
            ViewUtils.setTooltipRes(buttonHistory, R.string.change_dir_history);
            buttonHistory.setOnClickListener(v -> {
                onHistoryClick(activity, buttonHistory, v);
            });
        }

        ImageView imageViewFull = getContentView().findViewById(R.id.imageview_sizetoggle);
        if (imageViewFull != null) {
            imageViewFull.setOnClickListener(v -> {
                onFullScreenToggle(imageViewFull, activity, v);
            });
        }
        RecyclerView pathView = getContentView().findViewById(R.id.list_last_path);
        FileItemStore pathStore = new FileItemStore();

        pathList = new FileListController(activity, pathView, pathStore);
        try {
            getPathList().setListener((v, pos, item) -> {
                return onFileItemSelected(activity, v, pos, item);
            });
        } catch (Exception ignored) { }
        getPathList().setSelectedIndex(0);

        setupRecycler(activity, layoutMode);
        setupHeader(activity);

        setKeyAction((di, keyCode, event) -> {
            return onKeyPressed(activity, di, keyCode, event);
        } ) .setOnCancelListener(di -> {
            onDismiss(di);
        } );

        try {
            ThemeHelper.tintImageViews(activity, getContentView());
        } catch (Exception ignored) { }

        show();
        rebuild();

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                ItemViewHelper.fitCenter = false;
            }

            @Override
            public void onShow() {
                try {
                    if (getDialogInstance() == null) return;
                    try {
                        Window w = getDialogInstance().getWindow();
                        WindowManager.LayoutParams params = w.getAttributes();
                        params.dimAmount = 0.0f;
                        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    } catch (Exception ignored) { }

                    updateWindowLayout(activity);
                    ViewUtils.postDelayed(handler, AppMessage.MSG_FILE_PROCESS_START.getValue(), 50);

                } catch (Exception ignored) { }
            }
        });
        updateWindowLayout(activity);
    }

    public void setupRecycler(AppCompatActivity activity, LayoutMode viewMode) {
        try {
            RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.list_filelist);
            ListItemCallbacks.SelectionListener listener = new ListItemCallbacks.SelectionListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public boolean onItemClick(View v, ListItemHolder item, RecyclerView.ViewHolder holder) {
                    return false;
                }

                @Override
                public void onExpandChanged(boolean selected, RecyclerView.ViewHolder holder) {
                    ((FileViewHolderFactory.ItemViewHolder) holder).getThumbnailView().setRotation(selected ? 180 : 0);
                }

                @Override
                public boolean onItemLongClick(View v, ListItemHolder item, RecyclerView.ViewHolder holder) {
                    boolean handled = false;
                    try {
                        BookEntry fileItem = ((com.alvario.easyview.recyclerview.FontListItemData) item.getData()).file;
                        if (fileItem == null) return false;
                        MyApp.instance.pendingPath = "";
                        handled = openSelectedItem(activity, adapter, fileItem.toString());
                    } catch (Exception ignored) { }
                    return handled;
                }

                private void updateExpand(ListItemHolder item, FileViewHolderFactory.ItemViewHolder holder, View v) {
                    if (!item.isLeaf()) {
                        try {
                            adapter.updateItem(item);
                            float angle = item.isExpanded() ? 180 : 0;
                            holder.getThumbnailView().setRotation(angle);
                            holder.getThumbnailView().animate().rotation(angle).start();
                        } catch (Exception ignored) { }
                    }
                }

                @Override
                public void onBind(RecyclerView.ViewHolder viewHolder, int position, ListItemHolder item) {
                    if (viewHolder == null) return;
                    try {
                        FileViewHolderFactory.ItemViewHolder holder = (FileViewHolderFactory.ItemViewHolder) viewHolder;

                        if (holder.getThumbnailView() != null) {
                            try {
                                holder.getThumbnailView().setOnClickListener(v -> {
                                    updateExpand(item, holder, v);
                                });
                            } catch (Exception ignored) { }
                        }

                        // GRID — set thumbnail square
                        try {
                            View imageView = holder.getThumbnail();
                            int itemSize = adapter.getItemWidth();
                            if (itemSize > 0 && adapter.getLayoutType() == LayoutMode.GRID && imageView != null) {
                                if (imageView.getLayoutParams().height != itemSize)
                                    imageView.getLayoutParams().height = itemSize;
                            }
                        } catch (Exception ignored) { }

                        BookEntry file = ((com.alvario.easyview.recyclerview.FontListItemData) item.getData()).file;
                        boolean selected = item.isChecked();

                        ItemViewHelper.bindItem(file.toString(), activity, true, holder, adapter, position, selected, file, "");

                        // No-Grid
                        if (adapter.getLayoutType() != LayoutMode.GRID) {
                            ViewUtils.setViewVisibility(holder.getThumbnail(), View.VISIBLE);
                            ViewUtils.setImageScaleType(holder.getThumbnail(), ImageView.ScaleType.FIT_CENTER);
                        }
                        ViewUtils.hideView(holder.getBadgeView());
                        ViewUtils.hideView(holder.getOverlayView());

                    } catch (Exception ignored) { }
                }
            };

            int viewResourceId = 0;
            if (viewMode == LayoutMode.GRID) {
                viewResourceId = R.layout.dialog_file_list2_item_grid;
            } else {
                viewResourceId = R.layout.dialog_file_list2_item;
            }

            adapter = new FileListManager(TabMenu.MENU_TAB_FILE.getValue(), null, recyclerView,
                    Collections.singletonList(new FileViewHolderFactory(viewResourceId)), listener);
            adapter.setColumnSetting(TabMenu.MENU_TAB_FILE.getValue());
            adapter.applySpanCount(activity, 3);
            adapter.applyLayout(viewMode, true);
            adapter.applySpanCount(activity, 3);
            this.layoutMode = viewMode;

            adapter.getRecyclerView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                onLayoutChanged(activity, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            });

        } catch (Exception ignored) { }
    }


    private void setupHeader(AppCompatActivity activity) {
        try {
            setupStorageButtons(activity);
            ThemeHelper.applyTintToViewIds(getContentView().getContext(), R.drawable.btn_last_path_bg, true,
                    R.id.btn_sdcard, R.id.btn_ext_sdcard, R.id.btn_usb, R.id.btn_storage);

            TextView textView = getContentView().findViewById(R.id.z_titlebar_text);
            ViewUtils.setTextSafe(textView, ViewUtils.truncateText(textView.getText().toString(), 12));
        } catch (Exception ignored) { }
    }

    private void setupStorageButtons(AppCompatActivity activity) {
        try {
            StoragePaths.ensureInitialized(activity);

            String sdCardPath = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#SD");
            String extSdPath = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#EXT_SD");
            String usbPath = StoragePaths.resolveSpecialPath(getContentView().getContext(), "#USB");

            if (!extSdPath.isEmpty() && extSdPath.equalsIgnoreCase(sdCardPath)) extSdPath = "";
            if (!usbPath.isEmpty() && usbPath.equalsIgnoreCase(sdCardPath)) usbPath = "";

            if (!extSdPath.isEmpty() && StoragePaths.placeholderPath.isEmpty()) StoragePaths.placeholderPath = extSdPath;
            if (!usbPath.isEmpty() && StoragePaths.unusedText.isEmpty()) StoragePaths.unusedText = usbPath;

            LinearLayout sdCardBtn = getContentView().findViewById(R.id.btn_sdcard);
            if (sdCardBtn != null) sdCardBtn.setOnClickListener(view -> onStorageClick(activity,view));

            LinearLayout extSdBtn = getContentView().findViewById(R.id.btn_ext_sdcard);
            if (!extSdPath.isEmpty()) {
                ViewUtils.showView(extSdBtn);
                if (extSdBtn != null) extSdBtn.setOnClickListener(this::onSdCardClick);
            } else {
                ViewUtils.hideView(extSdBtn);
            }

            LinearLayout usbBtn = getContentView().findViewById(R.id.btn_usb);
            if (!usbPath.isEmpty()) {
                ViewUtils.showView(usbBtn);
                if (usbBtn != null) usbBtn.setOnClickListener(this::onUsbClick);
            } else {
                ViewUtils.hideView(usbBtn);
            }

        } catch (Exception ignored) { }
    }

    private void openPathDirect(String path) {
        showDirectory(getActivity(), path, true);
    }

    public void showDirectory(AppCompatActivity activity, String path, boolean addPath) {
        try {
            adapter.setTreeMode(false);
            adapter.setExpandSubfolders(false);
            if (path.isEmpty()) path = lastPath;
            if (path.isEmpty()) {

                path = initialPath;
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = ViewUtils.normalizePath(basePath);
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = ViewUtils.normalizePath(basePath);
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = MyApp.instance.lastOpenedPath;
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = StoragePaths.fallbackPath;
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = MyApp.instance.getSdCardRoot(activity);
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = MyApp.instance.getInternalRoot();
                if(path.equals("/") || StoragePaths.isNamedVolumePath(activity,path))  path="";
                if(path.isEmpty())  path = StoragePaths.resolveSpecialPath(activity, "#SD");
            }

            String resolved = StoragePaths.stripRootAlias(activity, StoragePaths.resolveAbsolute(activity, path));
            if (resolved.isEmpty()) resolved = StoragePaths.resolveSpecialPath(activity, "#SD");
            if (resolved.isEmpty() || resolved.equals("/")) return;

            String directory = ViewUtils.toDirectoryPath(resolved);
            FileOps.getCacheManager().setDirectory(activity, directory);
            currentPath = directory;

            if (fileListCallback == null) createCallback(activity);

            FileOps.getCacheManager().loadEntries(activity, handler, fileListCallback, directory, sortKey, addPath);

        } catch (Exception ignored) { }
    }


    protected void onItemClick(AppCompatActivity activity, String item) {
        try {
            if (StoragePaths.isNamedVolumePath(activity, item)) return;
            showDirectory(activity, item, true);
        } catch (Exception ignored) { }
    }


    protected FileTaskManager.TaskListener createCallback(AppCompatActivity activity) {
        if (fileListCallback == null) {
            fileListCallback = new FileTaskManager.TaskListener() {

                @Override
                public boolean useCallbacks() {
                    return true;
                }

                @Override
                public boolean onListLoaded(AppCompatActivity activity, String activePath, List items) {
                    super.onListLoaded(activity, activePath,items);
                    try {
                        ErrorLogger.flush();
                        TabRefreshState.setFlag(TabMenu.MENU_TAB_FILE, RefreshType.NONE);
                        PreviewCache.clearAll();
                        if (items != null) {
                            if (activePath == null || activePath.isEmpty())
                                activePath = FileTaskManager.resolveFileListPath(activePath, items);
                            List<String> filteredItems = ViewUtils.copyList(items);
                            FileOps.filterEntries(filteredItems, FileOps.EntryKind.BOTH, sortKey);
                            PreviewCache.startLoading(activity, filteredItems, createUpdateListener(activity));

                            try {
                                getAdapter().incrementBusy();
                                ItemViewHelper.sortFileList(filteredItems, true);
                                getAdapter().loadItems(filteredItems, true, true);
                            } finally {
                                getAdapter().decrementBusy();
                            }

                            getAdapter().setCurrentPath(activity, activePath);
                            updateBreadcrumbs(activePath);
                            lastPath = activePath;

                            List<String> breadcrumbs = new ArrayList<>();
                            breadcrumbs.add(basePath);
                            breadcrumbs.add(lastPath);
                            BookEntry basePathEntry = BookEntry.parse(basePath);
                            BookEntry parentEntry = BookEntry.parse(basePath);
                            if (basePathEntry != null)
                                breadcrumbs.add(ViewUtils.normalizePath(basePathEntry.getFirstSegment()));
                            if (parentEntry != null)
                                breadcrumbs.add(ViewUtils.parentPath(parentEntry.getFirstSegment()));
                            adapterOf(FileListDialog.this).scheduleScrollTo(false, breadcrumbs);
                        }

                        return true;
                    } catch (Exception exception) { }
                    return false;
                }
            };
        }

        return null;
    }

    protected PreviewCache.Callback createUpdateListener(AppCompatActivity activity) {
        if (updateListener != null) return updateListener;
        updateListener = new PreviewCache.Callback() {
            @Override
            public void onItem(Context context, String path) {
                try {
                    ViewUtils.sendMessageWithData(handlerOf(FileListDialog.this), AppMessage.CODE_FILELIST_UPDATE_ITEM.getValue(), "file", path);
                } catch (Exception ignored) { }
            }

            @Override
            public void onDone(Context context) {
                try {
                    ViewUtils.sendMessage(handlerOf(FileListDialog.this), AppMessage.WM_FILELIST_UPDATE.getValue());
                } catch (Exception ignored) { }
            }
        };

        return updateListener;
    }


    static Handler handlerOf(FileListDialog dialog) {
        return dialog.handler;
    }

    static FileListManager adapterOf(FileListDialog dialog) {
        return dialog.adapter;
    }

    static boolean openFromItem(FileListDialog dialog, AppCompatActivity activity, FileListManager adapter, String item) {
        return dialog.openSelectedItem(activity, adapter, item);
    }

    static void openLocationFrom(FileListDialog dialog, String path) {
        dialog.openLocation(path);
    }

    static void selectVolumeFrom(FileListDialog dialog, boolean isExternal, String path) {
        dialog.selectVolume(isExternal, path);
    }

    static void applyWindowLayout(FileListDialog dialog, AppCompatActivity activity) {
        dialog.updateWindowLayout(activity);
    }

    static void refreshBreadcrumbs(FileListDialog dialog, String path) {
        dialog.updateBreadcrumbs(path);
    }
}
