package com.alvario.easyview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.catalog.FileType;
import app.filelist.BookmarkTab;
import app.filelist.FavorListFragment;
import app.filelist.FileListPage;
import app.filelist.FileTabFragment;
import app.filelist.HistoryTabFragment;
import app.filelist.TabPagerAdapter;
import app.dropbox.FileTaskManager;
import app.dropbox.HostScanner;
import app.remote.ErrorLogger;
import app.remote.IntentLauncher;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FileKind;
import app.settings3.MenuCommand;
import app.settings3.TabMenu;
import app.viewer.AppController;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PassLockHelper;
import app.viewer.PendingTaskCounter;
import app.viewer.PendingValueHolder;
import app.viewer.SyncManager;
import app.viewer.TabSwitcher;
import app.viewer.ThemeHelper;

import com.alvario.easyview.dialog.AboutDialog;
import com.alvario.easyview.dialog.AppInfoDialog;
import com.alvario.easyview.dialog.AppListDialog;
import com.alvario.easyview.dialog.BackupConfig;
import com.alvario.easyview.dialog.CloudSourceDialog;
import com.alvario.easyview.dialog.FolderPathDialog;
import com.alvario.easyview.dialog.FolderSettingsDialog;
import com.alvario.easyview.dialog.FontDownloadDialog;
import com.alvario.easyview.dialog.ItemListDialog;
import com.alvario.easyview.dialog.LockSettingsDialog;
import com.alvario.easyview.dialog.RemoteServerDialog;
import com.alvario.easyview.dialog.SettingsDialog3;
import com.alvario.easyview.dialog.ThemeSettingsDialog;
import com.alvario.easyview.recyclerview.FileListActions;
import com.alvario.easyview.recyclerview.IconItem;
import com.alvario.easyview.recyclerview.ItemTouchBinder;
import com.alvario.easyview.service.EzJobService;

import config.ContextConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the file browser's tab pages (folders, history, favourites, bookmarks) in a
 * pager. Its handler is the app's main handler: the pages, the sync callbacks and the viewers
 * send it their requests, and it opens each file in the viewer for its type.
 */
public class actMain extends AppCompatActivity {

    /** Main screens created and not yet destroyed. */
    public static int mainCount = 0;
    /** Main screens started and not yet stopped. */
    public static int activeCount = 0;
    /** When the main screen was last created (ms). */
    public static long launchTime = 0L;
    /** Set by a viewer that returns to the main screen; cleared when the main screen resumes. */
    public static boolean active = false;
    /** Set when the lists must be reloaded on the next resume. */
    public static boolean needsRefresh = false;
    /** Set when a viewer restored a file that the main screen must not open again. */
    public static boolean restored = false;

    private final IntentLauncher passLauncher = new IntentLauncher(this);
    private final ArrayList<FileListPage> tabs = new ArrayList<>();
    private Handler handler = null;
    private ViewGroup contentGroup = null;
    private ViewPager2 pager = null;
    private TabPagerAdapter pagerAdapter = null;
    private FileListPage.HostCallbacks host = null;
    private final TabSwitcher tabSwitcher = new TabSwitcher();
    private ItemTouchBinder entryList = null;

    // =========================================================================
    // Statics the handlers beside MyApp call

    /** Reloads every tab page of the main screen. */
    public static void refresh(actMain activity) {
        if (activity == null || activity.pagerAdapter == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            activity.loadEntries();
            activity.pagerAdapter.reloadAll();
            // the shown list of books (history, favourites, bookmarks) is read again, as when its tab
            // is picked; reloadAll only rebinds the pages, and the file tab keeps its folder
            if (activity.pager.getCurrentItem() != TabMenu.MENU_TAB_FILE.getValue()) {
                activity.onTabSelected(activity.pager.getCurrentItem());
            }
        });
    }

    /** Opens a server that a scan of the network found in a new connection of its type. */
    public static boolean openItem(actMain activity, StorageType storageType, String path) {
        if (activity == null || path == null || path.isEmpty()) {
            return false;
        }
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(storageType);
        profile.setPort(0);
        profile.setHost(path);
        activity.showServerDialog(profile, storageType);
        return true;
    }

    public static boolean postMessage(actMain activity, AppMessage message, String... args) {
        return activity != null && ViewUtils.sendMessage(activity.handler, message.getValue(), args);
    }

    public static boolean postMessageDelayed(actMain activity, AppMessage message, long delay, String... args) {
        return activity != null && ViewUtils.sendMessage(activity.handler, message.getValue(), delay, args);
    }

    // =========================================================================
    // Lifecycle

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextConfig.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainCount++;
        launchTime = System.currentTimeMillis();
        try {
            PendingValueHolder.initBase(this);
            AppController.prepareActivity(this);
            MyApp.app.getCacheDb().initAll(this);
            MyApp.app.applyLanguage(this);
            // the saved theme's palette and window background, which the tab pages paint with, and its activity theme (text colours)
            ThemeHelper.applySavedTheme(this);
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_main);
        contentGroup = findViewById(R.id.layout_main);
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        MyApp.app.setMainHandler(handler);

        host = new FileListPage.HostCallbacks() {
            @Override
            public AppCompatActivity getActivity() {
                return actMain.this;
            }

            @Override
            public Handler getHandler() {
                return handler;
            }
        };
        tabs.add(new FileTabFragment(host, true, MyApp.app.getGridSize(TabMenu.MENU_TAB_FILE), MyApp.app.getLayoutMode(TabMenu.MENU_TAB_FILE)));
        tabs.add(new HistoryTabFragment(host, true, MyApp.app.getGridSize(TabMenu.MENU_TAB_HISTORY), MyApp.app.getLayoutMode(TabMenu.MENU_TAB_HISTORY)));
        tabs.add(new FavorListFragment(host, true, MyApp.app.getGridSize(TabMenu.MENU_TAB_FAVOR), MyApp.app.getLayoutMode(TabMenu.MENU_TAB_FAVOR)));
        tabs.add(new BookmarkTab(host, true, MyApp.app.getGridSize(TabMenu.MENU_TAB_BOOKMARK), MyApp.app.getLayoutMode(TabMenu.MENU_TAB_BOOKMARK)));

        pager = findViewById(R.id.main_pager);
        TabLayout tabStrip = findViewById(R.id.main_tabs);
        pagerAdapter = new TabPagerAdapter(this, tabs, host);
        pagerAdapter.setPager(pager);
        pager.setAdapter(pagerAdapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
                TabLayout.Tab tab = tabStrip.getTabAt(position);
                if (tab != null && !tab.isSelected()) {
                    tab.select();
                }
            }
        });
        // The tab strip: a tab shows its page; Find opens the search screen.
        tabSwitcher.attachTabLayout(tabStrip);
        tabSwitcher.selectListener = new TabSwitcher.TabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                if (index == TabMenu.MENU_TAB_FIND.getValue()) {
                    ViewUtils.sendMessage(handler, AppMessage.WM_TAB_FIND.getValue());
                } else {
                    pager.setCurrentItem(index, false);
                }
            }
        };
        // The stored servers, clouds and apps: a tap opens one in the file tab (or starts the app).
        entryList = new ItemTouchBinder(this, (RecyclerView) findViewById(R.id.file_list), new FileListActions());
        entryList.setOnItemClickListener(this::onEntryClicked);
        loadEntries();

        int start = MyApp.app.getCurrentTab().getValue();
        if (start >= 0 && start < tabs.size()) {
            pager.setCurrentItem(start, false);
        }

        // A path handed over with the launch ("file" extra) opens in its viewer at once.
        String path = StoragePaths.getFileExtra(getIntent());
        if (!path.isEmpty()) {
            ViewUtils.sendMessage(handler, AppMessage.WM_FILE_OPEN_REQ.getValue(), path);
        }
    }

    @Override
    protected void onStart() {
        boolean wasIdle = PendingTaskCounter.isIdle();
        super.onStart();
        PendingTaskCounter.increment();
        activeCount++;
        // The lock is asked for when the app comes to the front with a passcode stored.
        if (wasIdle && !MyApp.app.getPassCode(this).isEmpty() && !MyApp.app.skipPassCheck) {
            ViewUtils.hide(contentGroup);
            ViewUtils.sendMessage(handler, AppMessage.WM_AUTH_FINGER_REQ.getValue());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.app.setMainHandler(handler);
        // a browser sign-in's result (Dropbox) comes in as the screen comes back
        FileOps.getCacheManager().onResume(this);
        loadEntries();
        // the image viewer sets active where the text viewer sets needsRefresh: its lists changed
        if (needsRefresh || active) {
            needsRefresh = false;
            active = false;
            refresh(this);
        }
    }

    @Override
    protected void onStop() {
        PendingTaskCounter.decrement();
        if (activeCount > 0) {
            activeCount--;
        }
        try {
            ErrorLogger.release();
        } catch (Exception ignored) {
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (mainCount > 0) {
            mainCount--;
        }
        try {
            if (pagerAdapter != null) {
                pagerAdapter.pauseAll();
            }
            if (MyApp.app.getMainHandler() == handler) {
                MyApp.app.setMainHandler(null);
            }
            passLauncher.unregister();
        } catch (Exception ignored) {
        } finally {
            handler = null;
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up one folder in the file tab while it can; otherwise the screen closes.
        // An open favourites drawer closes first.
        if (keyCode == KeyEvent.KEYCODE_BACK && pagerAdapter != null
                && (pagerAdapter.getTab(pager.getCurrentItem()).supportsSearch()
                || pagerAdapter.getTab(pager.getCurrentItem()) instanceof FileTabFragment
                && pagerAdapter.getTab(pager.getCurrentItem()).resetState())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // =========================================================================
    // The launcher's menu: storages (devices) and the app's own screens

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MenuCommand.MENU_ID_DEVICE_LIST_SETTING.getValue(), 0, R.string.menu_device_list);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_FTP.getValue(), 0, R.string.menu_add_ftp);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_SFTP.getValue(), 0, R.string.menu_add_sftp);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_SMB.getValue(), 0, R.string.menu_add_smb);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_WEBDAV.getValue(), 0, R.string.menu_add_webdav);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_GDRIVE.getValue(), 0, R.string.menu_add_gdrive);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_DROPBOX.getValue(), 0, R.string.menu_add_dropbox);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_ONEDRIVE.getValue(), 0, R.string.menu_add_onedrive);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_ADD_APP.getValue(), 0, R.string.menu_add_app);
        menu.add(0, MenuCommand.MENU_ID_DEVICE_FIND_NETWORK.getValue(), 0, R.string.menu_find_network);
        menu.add(0, MenuCommand.MENU_ID_FTP_ADD.getValue(), 0, R.string.menu_server_edit);
        menu.add(0, MenuCommand.MENU_ID_FTP_DEL.getValue(), 0, R.string.menu_server_del);
        menu.add(1, R.id.menu_catalogs, 0, R.string.menu_catalogs);
        menu.add(1, R.id.menu_font_download, 0, R.string.ez_font_download);
        menu.add(1, R.id.menu_folder_path, 0, R.string.menu_folder_path);
        menu.add(1, R.id.menu_folder_settings, 0, R.string.folder_settings);
        menu.add(1, R.id.menu_theme_settings, 0, R.string.menu_theme_settings);
        menu.add(1, R.id.menu_lock_settings, 0, R.string.menu_lock_settings);
        menu.add(1, R.id.menu_backup, 0, R.string.menu_backup);
        menu.add(1, R.id.menu_save_settings, 0, R.string.menu_save_settings);
        menu.add(1, R.id.menu_app_info, 0, R.string.menu_app_info);
        menu.add(1, R.id.menu_about, 0, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        MenuCommand command = MenuCommand.fromValue(id);
        switch (command) {
            case MENU_ID_DEVICE_LIST_SETTING:
                new CloudSourceDialog(this, handler, new CloudSourceDialog.ResultListener() {
                    @Override
                    public void onResult(CloudSourceDialog dialog) {
                        refresh(actMain.this);
                    }
                }).showDialog();
                return true;
            case MENU_ID_DEVICE_ADD_FTP:
                return showServerDialog(null, StorageType.FTP);
            case MENU_ID_DEVICE_ADD_SFTP:
                return showServerDialog(null, StorageType.SFTP);
            case MENU_ID_DEVICE_ADD_SMB:
                return showServerDialog(null, StorageType.SMB);
            case MENU_ID_DEVICE_ADD_WEBDAV:
                return showServerDialog(null, StorageType.WEBDAV);
            case MENU_ID_DEVICE_ADD_GDRIVE:
                return connectCloud(StorageType.GDRIVE);
            case MENU_ID_DEVICE_ADD_DROPBOX:
                return connectCloud(StorageType.DROPBOX);
            case MENU_ID_DEVICE_ADD_ONEDRIVE:
                return connectCloud(StorageType.ONEDRIVE);
            case MENU_ID_DEVICE_ADD_APP:
                new AppListDialog(this, new AppListDialog.AppSelectListener() {
                    @Override
                    public boolean onItemSelected(AppListDialog dialog, IconItem selected) {
                        RemoteProfile profile = new RemoteProfile();
                        profile.setProtocol(StorageType.APP);
                        profile.setHost(selected.getPackagePath());
                        profile.setDirectory(selected.getPackagePath());
                        profile.setLabel(selected.getName());
                        profile.setName(profile.getDisplayName());
                        MyApp.app.addOrUpdateEntry(actMain.this, profile, true);
                        refresh(actMain.this);
                        return true;
                    }
                }).showDialog();
                return true;
            case MENU_ID_DEVICE_FIND_NETWORK:
                HostScanner.scanByProtocol(this, StorageType.SMB, new ListPickHandler(this, StorageType.SMB));
                return true;
            case MENU_ID_FTP_ADD:
            case MENU_ID_FTP_DEL:
                return pickServer(command == MenuCommand.MENU_ID_FTP_DEL);
            default:
                break;
        }
        if (id == R.id.menu_catalogs) {
            new ItemListDialog(this, new ItemListDialog.DismissCallback() {
            }).showDialog();
        } else if (id == R.id.menu_font_download) {
            new FontDownloadDialog(this, false, new FontDownloadDialog.Listener() {
                @Override
                public boolean onUpdateResult(FontDownloadDialog dialog, boolean updated) {
                    return true;
                }
            }).show();
        } else if (id == R.id.menu_folder_path) {
            new FolderPathDialog(this, new FolderPathDialog.FolderPathListener() {
            }).showDialog();
        } else if (id == R.id.menu_folder_settings) {
            new FolderSettingsDialog(this, new FolderSettingsDialog.DialogCallback() {
            }).showDialog();
        } else if (id == R.id.menu_theme_settings) {
            new ThemeSettingsDialog(this, new ThemeSettingsDialog.Callback() {
            }).showDialog();
        } else if (id == R.id.menu_lock_settings) {
            new LockSettingsDialog(this, false, new LockSettingsDialog.ConfirmCallback() {
            }).showDialog();
        } else if (id == R.id.menu_backup) {
            new BackupConfig(this, handler, new BackupConfig.SelectionListener() {
                @Override
                public boolean onConfigSelected(BackupConfig config, String configRefreshPath) {
                    // A backup picked from the list (or downloaded) is restored.
                    boolean restored = MyApp.app.loadBook(actMain.this, configRefreshPath, false);
                    refresh(actMain.this);
                    return restored;
                }
            }).showDialog();
        } else if (id == R.id.menu_save_settings) {
            new SettingsDialog3(this, new SettingsDialog3.SettingsHost() {
            }).show();
        } else if (id == R.id.menu_app_info) {
            new AppInfoDialog(this, null).showDialog();
        } else if (id == R.id.menu_about) {
            new AboutDialog(this, "", ViewUtils.getString(this, R.string.app_about_message), "", new AboutDialog.AboutListener() {
                @Override
                public void onUrlSelected(AboutDialog dialog, String link) {
                    ViewUtils.openUrl(actMain.this, link);
                }
            }).showDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A new connection of the type (profile null), a found host, or a stored server to edit. */
    boolean showServerDialog(RemoteProfile profile, StorageType type) {
        new RemoteServerDialog(this, profile, type, new RemoteServerDialog.ConnectionCallback() {
            @Override
            public boolean validate(RemoteServerDialog dialog, RemoteProfile saved) {
                // stored, or a stored profile matches it already (a form saved unchanged): the form closes
                MyApp.app.addOrUpdateEntry(actMain.this, saved, true);
                loadEntries();
                return true;
            }

            @Override
            public void onSaved(RemoteServerDialog dialog) {
                refresh(actMain.this);
            }
        }).showDialog();
        return true;
    }

    /**
     * A cloud storage is added by its own sign-in; its storage stores the profile once signed in.
     * The sign-in's answer comes back here (MSG_CONNECT_OK, or MSG_CONNECT_ERROR when refused).
     */
    private boolean connectCloud(StorageType type) {
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(type);
        FileTaskManager manager = FileOps.getCacheManager().selectStorageForProfile(this, profile);
        FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener();
        manager.awaitConnection(this, handler, listener);
        manager.getCurrentStorage().connectWithCallback(this, handler, listener);
        // OneDrive's connect only prepares its sign-in; the viewers' cloud setup starts it so.
        if (type == StorageType.ONEDRIVE) {
            FileOps.getCacheManager().getOneDriveStorage().startInteractiveLogin(this);
        }
        return true;
    }

    /** Lets the user pick a stored server to edit or to delete. */
    private boolean pickServer(boolean delete) {
        loadEntries();
        List<RemoteProfile> servers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (RemoteProfile profile : MyApp.app.getProfiles()) {
            StorageType type = profile.getProtocol();
            if (type == StorageType.FTP || type == StorageType.SFTP || type == StorageType.SMB || type == StorageType.WEBDAV) {
                servers.add(profile);
                labels.add(profile.getProtocolLabel() + " " + profile.getDisplayName());
            }
        }
        ButtonLayoutHelper.showChoiceDialog(getWindow().getDecorView(), labels, 0, new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected(int position) {
                RemoteProfile profile = servers.get(position);
                if (delete) {
                    MyApp.app.removeEntry(actMain.this, profile);
                    MyApp.app.persistEntries(actMain.this, MyApp.app.getEntries());
                    refresh(actMain.this);
                } else {
                    showServerDialog(profile, profile.getProtocol());
                }
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cloud storage's sign-in answers here.
        FileOps.getCacheManager().onActivityResult(this, requestCode, resultCode, data);
    }

    // =========================================================================
    // The stored entries (servers, clouds, apps)

    private void loadEntries() {
        if (entryList == null) {
            return;
        }
        entryList.clearItems();
        if (MyApp.app.getEntries().isEmpty()) {
            MyApp.app.restoreStoredEntries(this);
        }
        for (int i = 0; i < MyApp.app.getEntries().size(); i++) {
            entryList.addItem(MyApp.app.getEntries().get(i).toString(), false);
        }
        entryList.notifyChanged();
    }

    /**
     * An app entry starts its app. Any other opens in the file tab: at the folder last listed on
     * it when that lies under the entry, else at the entry's own folder (an SMB entry at its name).
     */
    private boolean onEntryClicked(View view, int position, String value) {
        try {
            RemoteProfile item = RemoteProfile.parse(value);
            if (item == null) {
                return false;
            }
            FileOps.reloadConfig(this);
            if (item.getProtocol() == StorageType.APP) {
                ViewUtils.launchApp(this, item.getHost());
                return true;
            }
            FileOps.getCacheManager().selectStorageForProfile(this, item);
            String linkPath = item.getProtocol() == StorageType.SMB ? item.getName() : ViewUtils.joinPath(item.getName(), item.getPath());
            String filePath = FileOps.getCacheManager().getLastListPath();
            String userPath = !filePath.isEmpty() && filePath.startsWith(item.getName() + "/") ? filePath : linkPath;
            // The file tab comes to the front (a tab brought forward starts from its own folder),
            // then goes to the entry.
            if (pager.getCurrentItem() != TabMenu.MENU_TAB_FILE.getValue()) {
                selectTab(TabMenu.MENU_TAB_FILE);
            }
            return tabs.get(TabMenu.MENU_TAB_FILE.getValue()).navigateTo(userPath, false);
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Tabs

    private void onTabSelected(int position) {
        if (pagerAdapter == null) {
            return;
        }
        pagerAdapter.setSelectedPosition(position);
        FileListPage page = pagerAdapter.getTab(position);
        if (page != null && page.getContentView() != null) {
            page.resetTab(false);
        }
    }

    private void selectTab(TabMenu tab) {
        if (pager != null && tab.getValue() < tabs.size()) {
            pager.setCurrentItem(tab.getValue(), false);
            onTabSelected(tab.getValue());
        }
    }

    // =========================================================================
    // Opening files

    /**
     * Starts the viewer for the file: images, PDF and archives (comic books) go to the image
     * viewer, everything else to the text viewer. The viewer reads the path from the "file" extra.
     */
    public boolean openFile(String path, FileKind kind) {
        return startViewer(this, path, kind);
    }

    /** The same, from any screen (the find screen opens its results so). */
    public static boolean startViewer(Context context, String path, FileKind kind) {
        if (context == null || path == null || path.isEmpty()) {
            return false;
        }
        FileKind target = kind;
        if (target == FileKind.AUTO) {
            FileType type = FileType.typeOfViewable(path);
            target = (type == FileType.IMAGE || type == FileType.PDF || FileType.isArchive(type))
                    ? FileKind.IMAGE : FileKind.TEXT;
        }
        try {
            Intent intent = new Intent(context, target == FileKind.IMAGE ? actViewImage.class : actViewText.class);
            intent.putExtra("file", path);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Messages

    private boolean handleMessage(Message objMsg) {
        try {
            Message msg = new Message();
            msg.copyFrom(objMsg);
            AppMessage m = AppMessage.fromValue(msg.what);
            String file = msg.getData() == null ? "" : msg.getData().getString("file", "");
            switch (m) {
                case WM_FILE_OPEN_REQ:
                case WM_FILE_OPEN_REQ_AUTO:
                case WM_FILE_OPEN_SYNC_REQ:
                    return openFile(file, FileKind.AUTO);
                case WM_FILE_OPEN_REQ_TEXT:
                    return openFile(file, FileKind.TEXT);
                case WM_FILE_OPEN_REQ_IMAGE:
                    return openFile(file, FileKind.IMAGE);
                // The file list's open (a local file, or one downloaded or streamed from its
                // storage) names the file under "file_name"; a viewer hands one over under "file".
                case MSG_FILE_OPEN_DOWN_OK:
                case MSG_FILE_OPEN_STREAM_DOWN_OK:
                    return openFile(msg.getData().getString("file_name", file), FileKind.AUTO);
                case WM_TAB_FILE:
                    selectTab(TabMenu.MENU_TAB_FILE);
                    return true;
                case WM_TAB_HISTORY:
                    selectTab(TabMenu.MENU_TAB_HISTORY);
                    return true;
                case WM_TAB_FAVOR:
                    selectTab(TabMenu.MENU_TAB_FAVOR);
                    return true;
                case WM_TAB_BOOKMARK:
                    selectTab(TabMenu.MENU_TAB_BOOKMARK);
                    return true;
                case WM_FILELIST_RELOAD:
                    // A page asks for its list again (the favourites after a category change).
                    return pagerAdapter.getTab(pager.getCurrentItem()).canRefreshTab();
                case WM_NAV_HIDE:
                    // The favourites page closes its category drawer (supportsSearch does).
                    for (FileListPage page : tabs) {
                        page.supportsSearch();
                    }
                    return true;
                case WM_TAB_FIND:
                    startActivity(new Intent(this, actMainFind.class));
                    return true;
                case WM_AUTH_FINGER_REQ:
                    PassLockHelper.startPassCheck(this, handler, passLauncher, contentGroup);
                    return true;
                case WM_PASS_CHECK_OK:
                    MyApp.app.skipPassCheck = true;
                    ViewUtils.show(contentGroup);
                    return true;
                case WM_PASS_CHECK_ERROR:
                case WM_APP_EXIT:
                    finish();
                    return true;
                case WM_FILELIST_OPTION_OK:
                    // The list options may have switched a tab between list and grid.
                    for (int i = 0; i < tabs.size(); i++) {
                        tabs.get(i).setLayoutMode(MyApp.app.getLayoutMode(TabMenu.fromValue(i)), true);
                    }
                    refresh(this);
                    return true;
                case WM_OPTION_RESULT_OK:
                case WM_MAIN_TOOLBAR_UPDATE:
                    refresh(this);
                    return true;
                case WM_OPTION_CHANGE_THEME_ONLY:
                    recreate();
                    return true;
                // A viewer's reading position goes to the sync storage: now, or, once the
                // viewer has closed, in a background job.
                case WM_SYNC_UPLOAD:
                case WM_SYNC_UPLOAD_ONE_FILE:
                    return SyncManager.confirmAndUpload(this, SyncManager.takeSelectedItems(this, file), m == AppMessage.WM_SYNC_UPLOAD_ONE_FILE);
                case WM_SYNC_UPLOAD_AFTER_CLOSE:
                    EzJobService.scheduleRead(this, file);
                    return true;
                // A cloud's sign-in: a new cloud joins the stored entries (its storage tells the
                // device list to update once it stored the profile); a refusal is shown.
                case MSG_DEVICE_UPDATE:
                case MSG_CONNECT_OK:
                    loadEntries();
                    break;
                case MSG_CONNECT_ERROR:
                    MyApp.app.showConnectError(this, m);
                    return true;
                default:
                    break;
            }
            if (pagerAdapter != null && pagerAdapter.dispatchMessage(msg)) {
                return true;
            }
            return MessageDispatcher.handleMessage(this, msg, m);
        } catch (Exception e) {
            return false;
        }
    }
}
