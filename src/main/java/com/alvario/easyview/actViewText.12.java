package com.alvario.easyview;

import app.reader.options.ListIndexMapper;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.ViewMode;

import app.settings.FileListPageView;
import app.settings.GeneralSettingsPanel;

import app.catalog.BookEntry;

import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.OptionLinkDialog;
import com.alvario.easyview.dialog.TaskBaseDialog;
import com.alvario.easyview.dialog.TimedListDialog;
import com.alvario.easyview.dialog.ViewOptionDialog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.download.BackgroundTask;

import app.remote.ContextHolder;
import app.remote.IntentLauncher;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.viewer.AppController;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import app.viewer.PendingTaskCounter;
import app.viewer.PendingValueHolder;
import app.viewer.PhoneCallMonitor;
import app.viewer.PreviewCache;
import app.viewer.SyncManager;
import app.viewer.AdManager;

import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.LogLevel;

import app.dropbox.FileTaskManager;
import app.dropbox.OneDriveStorage;

public class actViewText extends AppCompatActivity {

    /**
     * Read by onStop: when true, leaving the foreground dismisses every open dialog, popup and the
     * view option panel.
     */
    public static boolean closePopupsOnStop = true;
    /**
     * Wall-clock time of the last onPause that got past the audio-focus check; onStart and
     * onRestart reset it to 0 so a later onResume can tell whether a pause came first.
     */
    public static long pausedAt;
    private final ViewMode viewMode = ViewMode.TEXT;
    private final ColorMode colorMode = ColorMode.TEXT;
    private final boolean textOnly;
    private final List items;
    private final AdManager adManager;
    private final IntentLauncher primaryLauncher;
    private final IntentLauncher secondaryLauncher;
    private final TtsController ttsController;
    private final OneShotFlags audioFocus;
    private final BackgroundTask backgroundTask;
    private final PowerManager.WakeLock wakeLock;
    private ViewGroup rootLayout;
    private Handler handler;
    private boolean keyDownPending;
    private FileListPageView pageView;
    private boolean viewerReady;
    private KeyAction backAction;
    private MediaSessionHelper.MediaKeyHandler mediaKeyHandler;
    private boolean themeChangePending;

    /**
     * Handles a key release. The reader view first loses its held-key state. If a key down was
     * recorded, the key is mapped to a page action and that action consumes the event. Otherwise
     * the back key (code 4) runs the configured back behaviour, and any other key goes to the
     * default handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        try {
            // Cleared on every release, before any other check, so a key that is released never
            // stays marked as started.
            MediaSessionHelper.started = false;
            if (getEzView() != null) {
                getEzView().keyHeld = false;
                getEzView().onKeyReleased();
            }
            // Without a recorded key down this release is not one the reader acted on, so it goes
            // straight to the framework.
            if (!this.keyDownPending) {
                return super.onKeyUp(keyCode, keyEvent);
            } else {
                // Reset before dispatch so a second release can't repeat the action.
                this.keyDownPending = false;
                // Action 1 is KeyEvent.ACTION_UP.
                if (keyEvent.getAction() == 1 && getEzView() != null) {
                    PageAction lPageNavigation = getEzView().getKeyAction(keyCode, keyEvent);
                    // NONE falls through to the back-key handling below; every mapped action
                    // consumes the event, even one that has no branch here.
                    if (lPageNavigation != PageAction.NONE) {
                        if (lPageNavigation == PageAction.PAGE_PREV) {
                            this.updatePageLeft(false, true);
                        } else if (lPageNavigation == PageAction.PAGE_NEXT) {
                            this.updatePageLeft(true, true);
                        } else if (lPageNavigation == PageAction.TTS_PLAY_PAUSE) {
                            this.sendMessage(AppMessage.WM_TOUCH_TTS_PLAY_PAUSE);
                        } else if (lPageNavigation == PageAction.TTS_PLAY_STOP) {
                            this.sendMessage(AppMessage.WM_TOUCH_TTS_PLAY_STOP);
                        } else if (lPageNavigation == PageAction.VIEW_OPTION) {
                            // Posted with no delay rather than sent, so the option panel opens
                            // after this key event returns.
                            this.postMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                        } else if (lPageNavigation == PageAction.AUTO_SCROLL) {
                            this.sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
                        } else if (lPageNavigation == PageAction.VIEW_CLOSE) {
                            this.sendMessage(AppMessage.WM_VIEW_CLOSE);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception _ex) {
        }
        // Key code 4 is KeyEvent.KEYCODE_BACK.
        if (keyCode == 4) {
            try {
                boolean flag = false;
                // Before the viewer is ready, a preset back action takes precedence. Once ready,
                // the configured text back mode applies, but only when no preset action is set.
                // Any other pairing falls through to the default handler.
                if (!this.viewerReady && this.backAction != KeyAction.NONE) {
                    this.handleBackAction(this.backAction);
                    flag = true;
                } else if (this.viewerReady && this.backAction == KeyAction.NONE) {
                    ListIndexMapper listIndexMapper = MyApp.controller.getTextKeyBack();
                    // PAGE_LAST closes the book only from the last page; from any earlier page it
                    // jumps to the last page. Example: 10 pages, current index 9 gives 9 + 1 >=
                    // 10, so it closes; index 3 jumps to index 9.
                    if (listIndexMapper == ListIndexMapper.PAGE_LAST) {
                        if (getEzView() != null) {
                            if (getEzView().getInfo_Page() + 1 >= getEzView().getInfo_PageMax()) {
                                listIndexMapper = ListIndexMapper.CLOSE;
                            }
                        } else {
                            // With no reader view there is no page to move to, so the mode becomes
                            // a plain close.
                            listIndexMapper = ListIndexMapper.CLOSE;
                        }
                    } else if (listIndexMapper == ListIndexMapper.PAGE_LAST_FIRST) {
                        if (getEzView() != null) {
                            int i2 = getEzView().getInfo_Page() + 1;
                            int j2 = getEzView().getInfo_PageMax();
                            if (i2 > 1 || i2 >= j2) {
                                listIndexMapper = ListIndexMapper.CLOSE;
                            }
                        } else {
                            listIndexMapper = ListIndexMapper.CLOSE;
                        }
                    }
                    // A mode still on PAGE_LAST or PAGE_LAST_FIRST here means "jump"; any other
                    // value means close or a plain back.
                    if (listIndexMapper != ListIndexMapper.PAGE_LAST && listIndexMapper != ListIndexMapper.PAGE_LAST_FIRST) {
                        // An open popup on the reader view absorbs the back press first; only when
                        // none was closed does the regular back handling run.
                        if (getEzView() == null || !getEzView().closePopup()) {
                            flag = this.tryHandleBack(true);
                            // When tryHandleBack declines, handleBackKey is the fallback, so the
                            // event is still counted as handled.
                            if (!flag) {
                                this.handleBackKey();
                                flag = true;
                            }
                        } else {
                            flag = true;
                        }
                    } else {
                        if (getEzView() != null) {
                            // Pages are zero-based, so the last page is PageMax - 1.
                            getEzView().setPage(getEzView().getInfo_PageMax() - 1);
                        }
                        flag = true;
                    }
                }
                if (flag) {
                    return true;
                }
            } catch (Exception _ex) {
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    public void onMenu_TextAutoScroll(View view) {
        try {
            // Speech is stopped first so that auto scroll and text-to-speech never advance the
            // page at the same time.
            if (this.ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            this.showQuickMenu();
            // Scrolling is only set up when the player is not ready; resetScroll runs before
            // startAutoScroll so scrolling starts from a fresh offset.
            if (!this.isPlayerReady()) {
                this.prepareAutoScroll();
                this.getEzView().resetScroll();
                this.getEzView().startAutoScroll();
            }
        } catch (Exception _ex) {
        }
    }

    public void onMenu_TextFind(View view) {
        // The view option panel is closed first so it does not sit over the search bar.
        this.onViewOptionCloseClick(null);
        try {
            View lRoot = getRootGroup();
            if (lRoot == null) {
                return;
            }
            MyApp.controller.bindSearchButton(this, lRoot.findViewById(R.id.search_search), false);
            MyApp.controller.bindSearchEdit(this, lRoot.findViewById(R.id.search_edit));
            setupReaderViews();
            this.setViewVisible(lRoot, true);
            // The keyboard is shown 10 ms later, by message, only for input mode 0, after the
            // search view has been made visible.
            if (getPageAdapter().getInputMode() == 0) {
                this.postMessage(AppMessage.WM_SHOW_KEYBOARD, 10);
            }
        } catch (Exception _ex) {
        }
    }

    public void onMenu_TextFurigana(View view) {
        try {
            List<String> list = new ArrayList<String>();
            list.add(MyApp.controller.getStringRes(this.getBaseContext(), R.string.view_text_opt_ruby_gen));
            list.add(MyApp.controller.getStringRes(this.getBaseContext(), R.string.view_text_opt_ruby_dic));
            list.add(MyApp.controller.getStringRes(this.getBaseContext(), R.string.view_text_opt_ruby_exc));
            // Popup indices follow the list order above: 1 is the dictionary name, 2 the exclusion
            // list, and 0 or any other index is the generator.
            ViewUtils.showListPopup(view, list, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    if (i == 1) {
                        actViewText.this.onFuriPopup_DicName(view);
                    } else if (i == 2) {
                        actViewText.this.onFuriPopup_DicExclude(view);
                    } else {
                        actViewText.this.onFuriPopup_Gen(view);
                    }
                    return super.onSelected(i);
                }
            });
        } catch (Exception _ex) {
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean z) {
        super.onMultiWindowModeChanged(z);
        try {
            this.refreshMultiWindowLayout();
        } catch (Exception _ex) {
        }
    }

    public void onMyBannerClick(View view) {
        FileListPageView pageView = this.getFileListPageView();
        pageView.hideControls();
        MyApp.controller.openBannerLink(getBaseContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            // Any error close still pending for the previous file is posted before the new intent
            // is handled.
            MyApp.controller.postToHandler(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
            MyApp.controller.getLabel(getBaseContext());
            // An intent that handleIntentAction consumes ends here; otherwise the intent is
            // resolved to a file and opened.
            if (this.handleIntentAction(intent)) {
                return;
            }
            FileOps.openIntentResolved(this, getUiHandler(), new FileOps.LoadCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onLoad(String path, boolean z) {
                    try {
                        BookEntry book = BookEntry.parse(path);
                        // Paths that BookEntry cannot parse are ignored. For a valid one, the
                        // current load is stopped before the open request is sent, so the two
                        // loads don't overlap.
                        if (book != null) {
                            actViewText.getEzViewText(actViewText.this).stopLoading();
                            actViewText.dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception _ex) {
        }
    }

    public void onNoActionClick(View view) {
        ViewUtils.hideKeyboard(getCurrentFocus());
        FileListPageView pageView = this.getFileListPageView();
        pageView.hideControls();
    }

    public void onOptionLinkMenu(final View view) {
        try {
            BaseDialog2 dialog = new OptionLinkDialog(this);
            final actViewText activity = this;
            // The link menu action runs when the dialog is dismissed; dismissDialog is called
            // straight away, so it fires at once.
            dialog.setDismissAction(di -> activity.onLinkMenuAction(view, di));
            dialog.dismissDialog();
        } catch (Exception _ex) {
        }
    }

    public void onPagePreviewClick(View v) {
        try {
            if (this.getEzView() == null) {
                return;
            }
            // In reader mode the button only leaves reader mode; preview-move is set off, not
            // toggled.
            if (MyApp.controller.isReaderMode(getBaseContext())) {
                MyApp.controller.setPageMovePreview(false);
                MyApp.controller.loadList(getBaseContext());
                applyIconTint((ImageView) findViewById(R.id.view_text_preview), false);
                MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.ERROR, R.string.view_mode_reader);
                resetPageMode();
            } else {
                AppController app = MyApp.controller;
                // Toggles preview-move. The icon tint and the ON/OFF message both read the state
                // after the toggle.
                app.setPageMovePreview(!app.isPreviewMove());
                MyApp.controller.loadList(getBaseContext());
                applyIconTint((ImageView) this.findViewById(R.id.view_text_preview), MyApp.controller.isPreviewMove());
                String msg = MyApp.controller.getStringRes(getBaseContext(), R.string.settings3_preview_move) + " ";
                msg += (MyApp.controller.isPreviewMove() ? "ON" : "OFF");
                MessageDispatcher.showLevelTextFlagged(getBaseContext(), LogLevel.SYSTEM, msg, false);
                // With preview on, the view is redrawn at the current TTS rate; with it off, the
                // page mode is reset.
                if (MyApp.controller.isPreviewMove()) {
                    this.applyTtsRate(this.getTtsRate());
                    this.getEzView().redraw();
                } else {
                    this.resetPageMode();
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Saves reading state when the activity pauses. super.onPause sits in finally, so the
     * framework call runs even on an early return or an exception.
     */
    @Override
    public void onPause() {
        try {
            this.initSettings();
            MyApp.controller.updateBannerDate(this);
            // Without audio focus nothing below runs: no timestamp, no saved position, no banner
            // pause.
            if (!this.audioFocus.isAvailable()) {
                return;
            }
            pausedAt = System.currentTimeMillis();
            MyApp.controller.refreshAppFlags(getBaseContext());
            try {
                if (!this.isFinishing()) {
                    // Banners are only paused when the activity stays alive; a finishing activity
                    // skips it.
                    this.adManager.pauseBanners(this.getBaseContext());
                }
            } catch (Exception _ex) {
            }
            boolean lRotateScreen = MyApp.controller.isActive();
            if (!lRotateScreen) {
                this.toggleSpeech();
            }
            try {
                // A running auto scroll is paused, and the page is advanced, before the position
                // is saved below.
                if (this.getEzView() != null && this.getEzView().isAutoScrolling()) {
                    this.getEzView().pauseAutoScroll();
                    this.autoAdvancePage();
                }
            } catch (Exception _ex) {
            }
            if (MyApp.controller.isIdleExpired()) {
                MyApp.controller.isHistoryLoaded(this.getBaseContext());
            }
            MyApp.controller.flushState(this.getBaseContext());
            // Position and file list are only saved for a path that BookEntry can parse. The file
            // name is replaced only when openIfEnded reports a switch, and the list is then
            // reloaded before the save.
            BookEntry book = BookEntry.parse(this.getCurrentPath());
            if (book != null) {
                boolean openFlag = MyApp.controller.openIfEnded(this.getApplicationContext(), book);
                if (openFlag) {
                    this.setCurrentFileName(book.toString());
                    MyApp.controller.getFileList().reload();
                }
                this.savePosition(book, book.getPageFloor());
                MyApp.controller.getFileList().save(this);
            }
            this.autoStartIfNeeded();
        } catch (Exception _ex) {
        } finally {
            super.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Request code 30003 is the one this handler acts on; an empty result or a first
            // result other than 0 (PERMISSION_GRANTED) leaves it with no effect.
            if (requestCode == 30003) {
                if (grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] != 0) {
                    return;
                }
                RemoteProfile profile;
                // Google Drive is initialised and connected twice. A failure in the second init is
                // swallowed so the second connect still runs.
                if (FileTaskManager.storageType == StorageType.GDRIVE) {
                    FileOps.reloadConfig(this.getBaseContext());
                    FileOps.getCacheManager().init(this.getBaseContext());
                    FileOps.getCacheManager().getSession().setActivity(this);
                    profile = new RemoteProfile();
                    profile.setProtocol(StorageType.GDRIVE);
                    FileOps.getCacheManager().connect(this, profile);
                    try {
                        FileOps.getCacheManager().init(this.getBaseContext());
                        FileOps.getCacheManager().getSession().setActivity(this);
                    } catch (Exception _ex) {
                    }
                    FileOps.getCacheManager().connect(this, profile);
                } else if (FileTaskManager.storageType == StorageType.ONEDRIVE) {
                    // OneDrive needs isApiLevelO; below it an error is shown and no login starts.
                    if (!OneDriveStorage.isApiLevelO()) {
                        MessageDispatcher.showLevelResource(this.getBaseContext(), LogLevel.ERROR, R.string.error_onedrive_support);
                        return;
                    }
                    FileOps.reloadConfig(this.getBaseContext());
                    profile = new RemoteProfile();
                    profile.setProtocol(StorageType.ONEDRIVE);
                    FileOps.getCacheManager().connect(this, profile);
                    FileOps.getCacheManager().getSession().setActivity(this);
                    // loginRequested is set before login() so the session already sees a login in
                    // progress.
                    FileOps.getCacheManager().getSession().loginRequested = true;
                    FileOps.getCacheManager().getAuthClient().login();
                }
            }
        } catch (Exception _ex) {
        }
    }

    @Override
    protected void onRestart() {
        // Cleared before super.onRestart so the restart never sees a stale pause time.
        pausedAt = 0L;
        super.onRestart();
        try {
            this.initSettings();
            MyApp.controller.refreshAppFlags(this.getBaseContext());
            StoragePaths.ensureInitialized(this.getBaseContext());
            MyApp.controller.setReloadPending(true);
            MyApp.controller.updateScreen(this, this.rootLayout, false);
            SyncManager.resetLastSync();
            this.initAfterCreate();
            MyApp.controller.applyScreenBrightness(this);
            MyApp.controller.reloadState(this.getBaseContext());
            MyApp.controller.applyWindowSettings(this, this.rootLayout, this.wakeLock, this.colorMode, true, true);
        } catch (Exception _ex) {
        }
    }

    /**
     * Restores only when a backup text path exists and is not empty. Each step has its own try, so
     * a failure in one step does not skip the later steps.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            String path = MyApp.controller.getBackupText(this);
            if (path == null) {
                return;
            }
            if (path.isEmpty()) {
                return;
            }
            try {
                // Both restored flags are set before the UI is rebuilt.
                MyApp.controller.restored = true;
                actMain.restored = true;
            } catch (Exception _ex) {
            }
            try {
                MyApp.controller.prepareRestore(this);
                MyApp.controller.restoreUi(this);
                FileOps.setViewMode(ViewMode.TEXT, this);
            } catch (Exception _ex) {
            }
            try {
                this.setViewerActive(true);
                MyApp.controller.getLabel(this);
            } catch (Exception _ex) {
            }
        } catch (Exception _ex) {
        }
    }

    @Override
    public void onResume() {
        // The settings, current context and base value are set before the try, so they run even
        // when audio focus is refused.
        super.onResume();
        this.initSettings();
        ContextHolder.setCurrent(this);
        PendingValueHolder.initBase(this);
        try {
            MyApp.controller.updateBannerDate(this);
            // Without audio focus the body is skipped, but the finally block still runs the
            // pending theme change.
            if (!this.audioFocus.tryStart()) {
                return;
            }
            if (pausedAt > 0L) {
                System.currentTimeMillis();
            }
            MyApp.controller.refreshAppFlags(this.getBaseContext());
            PreviewCache.init();
            MyApp.controller.scheduleScreenDim(this, this.rootLayout, this.wakeLock);
            try {
                MessageDispatcher.initHandler(this.getBaseContext(), this.viewMode);
                this.setViewerActive(false);
                MyApp.controller.registerViewer(this);
                FileOps.getCacheManager().setCurrentActivity(this);
                SyncManager.resetLastSync();
                SyncManager.checkSyncReady(this);
            } catch (Exception _ex) {
            }
            try {
                this.adManager.resumeBanners(this.getBaseContext(), false);
                this.applySplitScroll();
            } catch (Exception _ex) {
            }
            this.applyPageLineButton();
            MyApp.controller.applyWindowSettings(this, this.rootLayout, this.wakeLock, this.colorMode, true, true);
            this.applyPlayPauseButton();
            this.refreshItems();
            this.initAfterCreate();
            this.attachPageNavigator();
            try {
                boolean flag = MyApp.controller.isReaderMode(this);
                if (this.getEzView() != null) {
                    this.getEzView().setReaderMode(flag);
                    // After the screen was off or while speaking, the view resumes. The scroll
                    // offset is kept during speech so the spoken position is not lost, and reset
                    // otherwise.
                    if (this.getEzView().isScreenOff() || this.ttsController.isActive()) {
                        this.getEzView().setScreenOff(false);
                        this.getEzView().resumeView();
                        if (!this.ttsController.isActive()) {
                            this.getEzView().resetScroll();
                        }
                        this.getEzView().updateLayout();
                        this.getEzView().redraw();
                    } else if (this.getEzView().needsRefresh()) {
                        this.getEzView().resetScroll();
                        this.getEzView().updateLayout();
                        this.getEzView().redraw();
                    }
                }
            } catch (Exception _ex) {
            }
            this.ensureTtsReady();
        } catch (Exception _ex) {
        } finally {
            // The theme change is cleared first and posted 200 ms later, so it runs once, after
            // the resume work, whatever path the method took.
            if (this.themeChangePending) {
                this.themeChangePending = false;
                this.postMessage(AppMessage.WM_OPTION_CHANGE_THEME, 200);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            try {
                // A ClassCastException from the framework save ends the method, and nothing of
                // ours is stored.
                super.onSaveInstanceState(outState);
            } catch (ClassCastException _ex) {
                return;
            }
            try {
                // Both keys are removed first so a failed save never leaves a previous file or
                // speaking flag in the bundle.
                outState.remove("LAST_FILE");
                outState.remove("TTS_START");
            } catch (Exception _ex) {
            }
            try {
                if (this.getEzView() == null) {
                    return;
                }
                String path = this.getCurrentPath();
                if (path == null) {
                    return;
                }
                if (path.isEmpty()) {
                    return;
                }
                try {
                    BookEntry book = BookEntry.parse(path);
                    // A path BookEntry can't parse is replaced by the backup text path, or by
                    // empty when there is no backup, which skips the save.
                    if (book == null) {
                        String backup = MyApp.controller.getBackupText(this);
                        if (backup != null && !backup.isEmpty()) {
                            path = backup;
                        } else {
                            path = "";
                        }
                    }
                } catch (Exception _ex) {
                }
                if (path.isEmpty()) {
                    return;
                }
                BookEntry book = BookEntry.parse(path);
                if (book != null) {
                    outState.putString("LAST_FILE", path);
                    // Whether speech was running is saved together with the file, so both keys are
                    // written together or not at all.
                    outState.putBoolean("TTS_START", this.ttsController.isSpeaking2());
                }
            } catch (ClassCastException _ex) {
            }
        } catch (Exception _ex) {
        }
    }

    public void onScreenRotateClick(View view) {
        try {
            if (this.getEzView() == null) {
                return;
            }
            ViewUtils.showChoicePopup(view, MyApp.controller.getRotateOptions(this.getBaseContext()), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    try {
                        // The chosen orientation is applied, the list is reloaded, then the
                        // orientation is applied using the current view type.
                        MyApp.controller.setScreenOrientation(i);
                        MyApp.controller.loadList(actViewText.this.getBaseContext());
                        MyApp.controller.applyOrientation(actViewText.this, actViewText.getEzViewText(actViewText.this).getViewType());
                    } catch (Exception _ex) {
                    }
                    return true;
                }
            });
        } catch (Exception _ex) {
        }
    }

    @Override
    protected void onStart() {
        pausedAt = 0L;
        // Idle state is read before and after the increment. Fingerprint auth is requested only
        // when this start moved the counter out of idle, and only when the passcode is checked
        // every time.
        boolean wasIdle = PendingTaskCounter.isIdle();
        super.onStart();
        PendingTaskCounter.increment();
        boolean isIdle = PendingTaskCounter.isIdle();
        PhoneCallMonitor.enabled = false;
        this.initAfterCreate();
        if (wasIdle && !isIdle && MyApp.controller.isPassCheckAlways()) {
            MyApp.controller.restored = false;
            this.sendMessage(AppMessage.WM_AUTH_FINGER_REQ);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Matches the increment in onStart, so every start and stop pair leaves the counter
            // where it began.
            PendingTaskCounter.decrement();
            this.initSettings();
            try {
                if (this.getEzView() != null) {
                    this.getEzView().setScreenOff(this);
                }
            } catch (Exception _ex) {
            }
            MyApp.controller.refreshAppFlags(this.getBaseContext());
            MyApp.controller.setReloadPending(false);
            // On Android 11 (API 30) and later, the screen lock state is refreshed when it is kept
            // locked and the activity is not finishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (MyApp.controller.isKeepScreenLocked() && !this.isFinishing()) {
                    MyApp.controller.updateScreen(this, this.rootLayout, false);
                }
            }
            if (closePopupsOnStop) {
                BaseDialog2.dismissAll();
                this.dismissPopups();
                this.onViewOptionCloseClick(null);
            }
            MyApp.controller.flushState(this.getBaseContext());
        } catch (Exception _ex) {
        } finally {
            // super.onStop runs in finally so the framework call is never skipped.
            super.onStop();
        }
    }

    public void onTitleListClick(View view) {
        try {
            this.dismissPopups();
            if (this.getEzView() == null) {
                return;
            }

            new TimedListDialog(this, this.getEzView().getTitleList(), this.getCurrentPath(), this.getEzView().titleMode, this.getEzView().getTitleIndex(-1), new TimedListDialog.ItemSelectCallback() {
                @Override
                public boolean onItemSelected(String name, int position) {
                    try {
                        String path = actViewText.getFilePath(actViewText.this);
                        actViewText.displayText(actViewText.this, path);
                        // The text is reopened from its own path before the position is set, then
                        // the new position is synced.
                        actViewText.getEzViewText(actViewText.this).setPos(position);
                        actViewText.syncPosition(actViewText.this);
                    } catch (Exception _ex) {
                    }
                    return true;
                }
            }).show();
        } catch (Exception _ex) {
        }
    }

    public void onTouchSettingClick(View p0) {
        try {
            AppDialog.openedFromViewer = true;
            new InfoDialog(this, false, new GeneralSettingsPanel.SettingsListener() {
                @Override
                public AppCompatActivity getActivity() {
                    // Each callback goes through the settings handler; the reset and toggle
                    // callbacks skip the call when it is null, and getActivity does not check for
                    // null.
                    return actViewText.getSettingsHandler(actViewText.this).getActivity();
                }

                @Override
                public void onReset() {
                    try {
                        if (actViewText.getSettingsHandler(actViewText.this) != null) {
                            actViewText.getSettingsHandler(actViewText.this).resetSettings();
                        }
                    } catch (Exception _ex) {
                    }
                }

                @Override
                public void onVibrationToggled() {
                    try {
                        if (actViewText.getSettingsHandler(actViewText.this) != null) {
                            actViewText.getSettingsHandler(actViewText.this).toggleVibration();
                        }
                    } catch (Exception _ex) {
                    }
                }

                @Override
                public void onAnimationToggled() {
                    try {
                        if (actViewText.getSettingsHandler(actViewText.this) != null) {
                            actViewText.getSettingsHandler(actViewText.this).toggleAnimation();
                        }
                    } catch (Exception _ex) {
                    }
                }
            }).show();
        } catch (Exception _ex) {
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MyApp.controller.markActive();
        // The screen-dim timer is rescheduled at most once every 5000 ms; a lastInteraction of 0
        // means no earlier interaction, so the first one always schedules it.
        if (MyApp.controller.lastInteraction == 0L || System.currentTimeMillis() - MyApp.controller.lastInteraction > 5000L) {
            MyApp.controller.scheduleScreenDim(this, this.rootLayout, this.wakeLock);
            MyApp.controller.lastInteraction = System.currentTimeMillis();
        }
    }

    public void onViewMenuClick(View view) {
        try {
            // A busy reader view ignores the menu button.
            if (this.getEzView() != null && this.getEzView().isBusy()) {
                return;
            }
            this.dismissPopups();
            if (this.getEzView() == null) {
                return;
            }

            LinearLayout menu = getMenuLayout();
            ViewUtils.prepareMenu(menu);
            if (menu != null) {
                setViewVisible(menu, true);
                setMenuVisible(true);
            }
        } catch (Exception _ex) {
            // After a failure the menu is prepared again, so it does not stay half set up.
            ViewUtils.prepareMenu(getMenuLayout());
        }
    }

    public void onViewMenuCloseClick(View p0) {
        // Closing the menu goes through the shared back handling with both flags false.
        this.handleBackPressed(false, false);
    }

    public void onViewOptionClick(View view) {
        if (this.getEzView() != null) {
            new ViewOptionDialog(this, true, new TaskBaseDialog.Callback() {
                @Override
                public void onConfirm() {
                    actViewText.this.btnOptionClick(null);
                }
            }, this.getSettingsListener2(), this.getStyleListener(), this.getFontListener(), this.getColorListener(), this.getPaddingListener(), this.getSettingsListener()).show();
        }
    }

    public void onViewOptionCloseClick(View view) {
        this.dismissViewOptions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.isFinishing()) {
            return;
        }

        // Focus changes are ignored while finishing or when tryFinish fails; window settings are
        // reapplied only past both checks.
        if (!this.audioFocus.tryFinish()) {
            return;
        }

        try {
            MyApp.controller.applyWindowSettings(this, this.rootLayout, this.wakeLock, this.colorMode, true, true);
            MyApp.controller.adjustActivityLayout(this);
            try {
                if (this.getEzView() != null) {
                    this.getEzView().getTextInfo();
                }
            } catch (Exception _ex) {
            }

            // Items are refreshed only when focus is gained; layout and window settings are
            // reapplied on every focus change.
            if (hasFocus) {
                this.refreshItems();
            }
        } catch (Exception _ex) {
        }
    }
}
