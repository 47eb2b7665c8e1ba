package com.alvario.easyview;

import app.reader.options.KeyAction;
import app.reader.options.ViewMode;
import app.reader.options.VisibilityMode;

import reading.PageModel;
import app.spen.ReadingListener;

import app.settings.BackgroundSettingsPanel;
import app.settings.FileListPageView;
import app.settings.ImageMenuPanel;
import app.settings.MenuRow;
import app.settings.PagedMenuPanel;
import app.settings.SettingsPanel;
import app.settings.SettingsPanel3;
import app.settings.SettingsPanel4;
import app.settings.TextViewSettingsPage;
import app.settings.ToggleSettingsPanel;

import app.catalog.BookEntry;
import catalog.FileChecker;
import app.catalog.FileType;

import effects.FilterType;

import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.DisplaySettingsDialog;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.TextViewHelper;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;
import com.alvario.easyview.service.ttsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.download.BackgroundTask;

import app.tts.TtsManager;

import common.AppState;
import app.remote.IntentLauncher;
import common.RemotePaths;
import common.UiUtils;

import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.BookmarkManager;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import viewer.ReceiverHelper;
import viewer.SearchPanel;
import app.viewer.SyncManager;
import viewer.TtsPlayer;

import app.settings3.AppMessage;
import app.settings3.ExitMode;
import app.settings3.FileKind;
import app.settings3.LayoutItem;
import types.ExitAction;
import app.settings3.LogLevel;
import options.ViewerType;

import app.dropbox.TaskListener;

public class actViewText extends AppCompatActivity {

    public abstract static class TtsCallback {}

    public static boolean autoFinishEnabled = true;

    public static long lastActivityTime = 0;
    public static int instanceCount = 0;
    public static long lastSyncTime = 0;

    private LinearLayout languageLabelLayout;

    private static ttsService.TextSource TtsListener = null;
    private static String cachedText = "";

    /**
     * 뷰어 타입
     */
    private final ViewMode viewType = ViewMode.TEXT;

    private final ViewerType textKind = ViewerType.TEXT;

    private final boolean readOnly = true;

    private final boolean keepScreenOn = true;

    private final List items = new ArrayList();
    private final AdManager pageStore = new AdManager(this);

    private final IntentLauncher gestureListenerLeft = new IntentLauncher(this);

    private final IntentLauncher bookmarkStore = new IntentLauncher(this);

    /**
     * TTS 콘트롤
     */
    private final TtsController ttsController = new TtsController(textKind, createTtsCallback(this));

    private final int fontSize = 0;

    private final boolean fullScreen = true;

    private final int columnCount = 0;
    private final TextViewHelper ezView = new TextViewHelper(this);

    private final NavHistory appSettings = new NavHistory();

    private final int currentPage = 0;

    private final TextBuilder bookContent = null;

    private final List bookmarks = null;

    private final KeyValueStore fileStore = null;
    private final String fileName2 = "";
    private final int cursorPos = -1;

    private final OneShotFlags audioFocus = new OneShotFlags();

    private final BackgroundTask bookmarkStore2 = new BackgroundTask();

    private final BackgroundTask dialogB = new BackgroundTask();

    private final BackgroundTask dialogC = new BackgroundTask();

    private final BookmarkManager bookmarkManager = new BookmarkManager();

    protected boolean isActive = false;
    /**
     * 버튼 리스트 뷰 간략 메뉴용 메뉴
     */
    private ImageMenuPanel container = null;
    private int backColor = 0;
    /**
     * 절전모드 금지
     */
    private final PowerManager.WakeLock wakeLock = null;
    private PowerManager.WakeLock wakeLock2 = null;
    private ViewGroup rootView = null;

    private int currentPos = 0;
    private String searchText = "";
    private boolean isPaused = false;
    private boolean isFinishing = true;

    private Handler uiHandler = null;
    private TEzViewText textViewer = null;

    private final BroadcastReceiver batteryReceiver = createReceiver();

    private String backColorCache = "#FF000000";

    private int fontIndex = 0;
    private int lineSpacing = 0;

    /**
     *  라스트 나가기 위한 버튼 누른 시간
     */
    private long lastBackTapTime = 0;

    private String currentPath = "";

    private ExitAction currentSpine = ExitAction.VIEW_EXIT;
    private boolean autoScroll = false;
    private String fileName = "";
    private String currentTitle = "";
    private PageModel pageModel = null;
    private ReadingListener filterState = null;

    private SettingsPanel3.Listener listItemLayout = null;

    private TextViewSettingsPage.Listener dictLoader = null;

    private BackgroundSettingsPanel.Listener dialogHolder = null;

    private ToggleSettingsPanel.Listener pageListener = null;

    private SettingsPanel.Listener dialogHolderC = null;
    private SettingsPanel4.Listener marginState = null;
    private ViewGroup footerView = null;
    private FileListPageView bannerView = null;

    private FileListPageView.Listener encodingSelection = null;

    private boolean furiganaEnabled = false;
    private LinearLayout buttonBar = null;
    private LinearLayout bottomPanel = null;
    private boolean autoScrollEnabled = false;
    private KeyAction bookLoader = KeyAction.NONE;
    private int pageIndex = 1;
    private SearchPanel searchPanel = null;
    private String lastFile = "";
    private ImageView brightnessIcon = null;
    private MediaSessionHelper.KeyHandler keyHandler = null;
    private ButtonPanel dialogHost = null;

    /**
     * 절전모드 금지
     */
    private final PowerManager.WakeLock screenWakeLock = null;
    private boolean rotationLocked = false;
    private Timer autoScrollTimer = null;
    private boolean autoScrollRunning = false;
    private int lastPosition = -1;
    private boolean isSeeking = false;

    static void accessApplyViewState(actViewText text) {
        text.applyViewState();
    }

    static void accessColorClick(actViewText text, View view) {
        text.onColorClick(view);
    }

    static void accessRestoreViewState(actViewText text) {
        text.restoreViewState();
    }

    static void accessEffectClick(actViewText text, View view) {
        text.onEffectClick(view);
    }

    static void accessSetFullMode(actViewText text, boolean value) {
        text.setFullMode(value);
    }

    static void accessFontClick(actViewText text, View view) {
        text.onFontClick(view);
    }

    static void accessStartTts(actViewText text) {
        text.startTtsSpeak();
    }

    static void accessSplitClick(actViewText text, View view) {
        text.onSplitClick(view);
    }

    static void accessToggleTts(actViewText text) {
        text.toggleTts();
    }

    static boolean accessSyncMenuClick(actViewText text, View view) {
        return text.onSyncMenuClick(view);
    }

    static void accessResetTtsState(actViewText text) {
        text.resetTtsState();
    }

    static void accessOpenFile(actViewText text, String path, FileKind kind) {
        text.openFile(path, kind);
    }

    static void accessSetButtonSelected(actViewText text, ImageView view, boolean selected) {
        text.setButtonSelected(view, selected);
    }

    static void accessRefreshToolbar(actViewText text) {
        text.refreshToolbar();
    }

    /**
     * 파일을 열거나, 이미 열린 뷰어에서 다시 읽어 들인다.
     */
    private boolean loadFile(String path, FileKind kind, boolean reuseViewer) {
        if (path != null && !path.isEmpty()) {
            try {
                AppController app = MyApp.app;
                // Screen orientation is applied before the path is checked, so it changes even if
                // the open fails afterwards.
                app.applyScreenOrientation(this, app.getScreenOrientation(), true);
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) {
                    return false;
                }
                // A path that is missing locally but counts as remote is passed to FileOps. It
                // reports true even though the remote open is still running.
                if (!FileChecker.exists(getBaseContext(), path)) {
                    if (RemotePaths.isRemotePath(getBaseContext(), path)) {
                        FileOps.getInstance().openRemote(this, getFileListTarget(), new TaskListener.Simple() {}, path, kind, false);
                        return true;
                    }
                    MessageDispatcher.showToast(getBaseContext(), LogLevel.ERROR, 2131821593);
                    return false;
                }
                // The file is reloaded in place only when asked to and a viewer already exists.
                // Otherwise it goes through the full openFile path.
                if (reuseViewer && getTextView() != null) {
                    getTextView().reloadFile(entry.toString(), entry.getEntryName());
                } else {
                    openFile(path, kind);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private void stopTtsIfIdle() {
        try {
            if (!ttsController.isActive()) {
                MyApp.app.stopTtsService(getBaseContext());
            }
        } catch (Exception e) {
        }
    }

    private int getSplitLabelRes() {
        return isSplitMode() ? 2131820987 : 2131820981;
    }

    private void onOptionOffClick(DialogInterface v1, int w0) {
        getViewHelper().enabled = false;
        getViewHelper().apply();
        updateInfoText();
    }

    private void syncDownload() {
        if (!FeatureAccessChecker.isSyncAvailable(this)) return;
        try {
            boolean result = FeatureAccessChecker.checkLogin(this, false);

            if (!result) return;
            String fileName = getFilePath();
            if (fileName.isEmpty()) return;

            SyncManager.download(this, true, fileName, new SyncManager.SyncCallback() {
                @Override
                public void onStarted(String strRemoteFileName) {
                    super.onStarted(strRemoteFileName);
                }

                @Override
                public void onCompleted(String strRemoteFileName) {
                    super.onCompleted(strRemoteFileName);
                    // After the download completes, open viewers are stopped, state is cleared and
                    // dialogs are dismissed before the downloaded file is requested again. This
                    // way the reopen starts from an empty view.
                    MyApp.app.stopViewers(actViewText.this.getBaseContext());
                    MyApp.app.clearViewState();
                    MyApp.app.sendMessage(AppMessage.WM_VIEW_CLOSE_ERROR.code(), new String[0]);
                    actViewText.accessClearView(actViewText.this);
                    BaseDialog2.dismissAll();
                    actViewText.accessSetLoaded(actViewText.this, false);
                    actViewText.accessSendMessage(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[]{strRemoteFileName});
                }
            });
        } catch (Exception e) {
        }
    }

    private boolean loadTextFile(String path, boolean reuseViewer) {
        return loadFile(path, FileKind.TEXT, reuseViewer);
    }

    private AppCompatSeekBar getPageSeekBar() {
        return findPageSeekBar(getSeekBarLayout());
    }

    private void onOptionOnClick(DialogInterface v1, int w0) {
        getViewHelper().enabled = true;
        getViewHelper().apply();
        updateInfoText();
    }

    private void uploadCurrentFile() {
        if (!FeatureAccessChecker.isSyncAvailable(this)) return;
        try {
            boolean result = FeatureAccessChecker.checkLogin(this, false);
            if (!result) return;
            MyApp.app.postMessage(AppMessage.WM_SYNC_UPLOAD_ONE_FILE.code(), new String[]{getFilePath()});
        } catch (Exception e) {
        }
    }

    private void setViewerFileName(String name) {
        try {
            getTextView().setFileName(name);
        } catch (Exception e) {
        }
    }

    private void handleBackPress() {
        ExitMode mode = MyApp.app.getExitMode();
        long currentTimeMillis = System.currentTimeMillis();
        switch (mode) {
            case CLOSE:
                finishViewer();
                break;
            case CONFIRM:
                confirmExit(ExitAction.VIEW_EXIT);
                break;
            // A second press within 300 ms closes the viewer. Otherwise the press time is
            // recorded. For example, presses at t=1000 and t=1250 differ by 250 ms, so the viewer
            // closes. Presses at t=1000 and t=1400 differ by 400 ms, so the second press only
            // becomes the new reference time.
            case DOUBLE_TAB:
                // 두 번 연달아 눌렀을 때만 닫는다.
                if (currentTimeMillis - lastBackTapTime < 300L) {
                    // Resetting the time to 0 makes sure a third quick press starts a fresh pair
                    // and is not counted together with the press that closed the viewer.
                    lastBackTapTime = 0L;
                    finishViewer();
                    break;
                }
                lastBackTapTime = currentTimeMillis;
                break;
            default:
                break;
        }
    }

    /**
     * 방향에 맞는 시크바를 보이고 다른 하나는 숨긴다.
     */
    private AppCompatSeekBar findPageSeekBar(ViewGroup group) {
        if (group == null) {
            return null;
        }
        AppCompatSeekBar bar = (AppCompatSeekBar) group.findViewById(2131297766);
        AppCompatSeekBar reverseBar = (AppCompatSeekBar) group.findViewById(2131297767);
        if (UiUtils.isReverseSeekBar(getBaseContext())) {
            UiUtils.show(bar);
            UiUtils.hide(reverseBar);
            return bar;
        }
        UiUtils.hide(bar);
        UiUtils.show(reverseBar);
        return reverseBar;
    }

    private void onFileOpsConfirm(String type, DialogInterface v1, int w0) {
        FileOps.getInstance().execute(this, getFileListTarget(), new TextSession(this), type);
    }

    private boolean requestSyncUpload() {
        if (!FeatureAccessChecker.isSyncAvailable(this)) return false;
        syncUploadCurrent();
        return true;
    }

    private boolean moveToPage(int page) {
        try {
            if (getTextView() == null) {
                return false;
            }
            getTextView().setPage(page);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void clearMediaSession() {
        MediaSessionHelper.release(viewType);
    }

    /**
     * Returns the remote name only when no upload is in progress. During an upload it stores the
     * name as pending, stamps lastSyncTime and returns "". That nonzero lastSyncTime then makes
     * syncUpload defer later paths.
     */
    private String prepareSyncFileName() {
        String syncFileName = "";
        try {
            SyncManager.pendingFile = "";
            String strRemoteFileName;

            if (getTextView() == null) {
                strRemoteFileName = "";
            } else {
                strRemoteFileName = SyncManager.getRemoteName(getBaseContext(), getFilePath());
            }
            if (SyncManager.uploading) {
                actViewText.lastSyncTime = System.currentTimeMillis();
                SyncManager.pendingFile = strRemoteFileName;
            } else {
                syncFileName = strRemoteFileName;
            }
        } catch (Exception e) {
        }
        return syncFileName;
    }

    /**
     * 택스트 서치 리스너
     */
    private boolean onFindKey(View v1, int i1, KeyEvent ke) {
        // Key code 66 is Enter. Acting on key-up only runs find-next once per press.
        if (ke != null && ke.getAction() == KeyEvent.ACTION_UP && i1 == 66) {
            this.btnTextFindNextClick(v1);
            return true;
        }
        return false;
    }

    /**
     * Every auto-scroll button that exists is updated: panel, dialog and toolbar. The bar is shown
     * only if the app enables it, and is otherwise always hidden.
     */
    private void updateAutoScrollIcon(boolean running) {
        int icon;
        if (running) {
            icon = 2131231422;
        } else {
            icon = 2131231420;
        }
        try {
            PagedMenuPanel panel = container;
            if (panel != null) {
                panel.setButtonIcon(LayoutItem.BUTTON_AUTO_SCROLL, icon);
            }
            ButtonPanel buttons = this.dialogHost;
            if (buttons != null && buttons.getAutoScrollButton() != null) {
                this.dialogHost.getAutoScrollButton().setImageResource(icon);
            }
            ImageView view = (ImageView) getAutoScrollToolbar().findViewById(2131296425);
            if (view != null) {
                view.setImageResource(icon);
            }
            if (MyApp.app.isAutoScrollBarEnabled()) {
                showAutoScrollBar(running);
            } else {
                showAutoScrollBar(false);
            }
        } catch (Exception e) {
        }
    }

    private void syncUploadCurrent() {
        syncUpload(getFilePath());
    }

    static void accessRegisterReceivers(actViewText text) {
        text.registerReceivers();
    }

    private void unregisterReceivers() {
        try {
            ReceiverHelper.unregister(getBaseContext(), batteryReceiver);
            // The media session is kept when the app setting asks for it. Otherwise it is released
            // along with the receiver.
            if (!MyApp.app.isMediaSessionKept()) {
                clearMediaSession();
            }
        } catch (Exception e) {
        }
    }

    private void toggleSearchPanel() {
        try {
            searchPanel = SearchPanel.toggle(this, searchPanel);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the shared TTS text source once and reuses it for every instance. While the app is
     * not running, onNext returns false and getText returns "", so the service stops asking for
     * text.
     */
    public static ttsService.TextSource getTtsTextSource() {
        if (TtsListener == null) {
            TtsListener = new ttsService.TextSource() {
                @Override
                public boolean onNext() {
                    if (!AppState.isRunning()) {
                        return false;
                    }
                    try {
                        // Exceptions from advancing are swallowed, and true is still returned, so
                        // a single failure does not end the TTS loop.
                        TtsPlayer.speakNext(VisibilityMode.TEXT);
                    } catch (Exception e) {
                    }
                    return true;
                }

                @Override
                public String getText() {
                    if (!AppState.isRunning()) {
                        return "";
                    }
                    return actViewText.getTtsText();
                }
            };
        }
        return TtsListener;
    }

    private void onViewTouch(View v) {
        try {
            //보기 메뉴가 열셔 있거나 다른 동작중엔 무시한다.
            if (MyApp.app.isMenuOpen()) return;
            // Touches are ignored while text is being selected, the view is zoomed, or it is busy.
            // The repeated null checks keep each getTextView() call guarded.
            if (getTextView() == null || getTextView().isSelectionMode()
                    || getTextView() == null || getTextView().isZoomed()
                    || getTextView() == null || getTextView().isBusy()
            ) {
                return;
            }
        } catch (Exception e) {
        }
        // This is also reached when the checks above throw, so an exception does not block the
        // touch-option message.
        postViewMessage(AppMessage.WM_TOUCH_VIEW_OPTION, 0);
    }

    /**
     * When the controller is inactive, the icon is forced to "off" and the pause state to false,
     * whatever ttsOn was passed in. The app's TTS flag is set only when ttsOn and enabled are both
     * true.
     */
    private void updateTtsIcon(boolean ttsOn) {
        try {
            boolean active = ttsController.isActive();
            boolean enabled;
            if (!active) {
                ttsOn = false;
                enabled = false;
            } else {
                enabled = ttsOn;
            }
            int icon;
            if (ttsOn) {
                icon = 2131231434;
            } else {
                icon = 2131231435;
            }
            PagedMenuPanel panel = container;
            if (panel != null) {
                panel.setButtonIcon(LayoutItem.BUTTON_TTS, icon);
            }
            ButtonPanel buttons = this.dialogHost;
            if (buttons != null && buttons.getTtsButton() != null) {
                this.dialogHost.getTtsButton().setImageResource(icon);
            }
            ImageView view = (ImageView) getTtsToolbar().findViewById(2131296427);
            if (view != null) {
                view.setImageResource(icon);
            }
            // The TTS bar needs all three conditions: the setting on, the controller active, and
            // the engine ready. Otherwise it is hidden.
            if (MyApp.app.isTtsBarEnabled() && ttsController.isActive() && TtsManager.getInstance().isReady()) {
                showTtsBar();
            } else {
                hideTtsBar();
            }
            updateTtsPauseIcon(enabled, !ttsOn);
            MyApp.app.setTtsActive(this, ttsOn && enabled);
            if (!isToolbarShown()) {
                hideToolbar();
            }
        } catch (Exception e) {
        }
    }

    private void syncUpload(String path) {
        try {
            if (!MyApp.app.isSyncEnabled()) {
                return;
            }
            // The pending file is cleared first, so a call that returns early below never leaves
            // an older path queued.
            SyncManager.pendingFile = "";
            // 동기화 대기 중이면 파일명만 기억해 둔다.
            if (lastSyncTime > 0L) {
                SyncManager.pendingFile = path;
                return;
            }
            if (actOption.active) {
                return;
            }
            if (getTextView() == null) {
                return;
            }
            MyApp.app.postMessage(AppMessage.WM_SYNC_UPLOAD.code(), new String[]{path});
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver createReceiver() {
        try {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    try {
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        ReceiverHelper.handle(actViewText.this.getBaseContext(), intent);
                        // An active auto-scroll resets the idle timer on every broadcast, so
                        // periodic ticks keep the reader from being treated as idle.
                        boolean autoScrolling = actViewText.this.isAutoScrollActive();
                        if (autoScrolling) {
                            MyApp.app.resetIdleTimer();
                        }
                        // TIME_TICK refreshes the status bar, runs the per-minute hook, and checks
                        // the sleep timer. BATTERY_CHANGED only updates the battery and the status
                        // bar.
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            actViewText.accessRefreshStatus(actViewText.this);
                            AppController app = MyApp.app;
                            actViewText text = actViewText.this;
                            app.updateStatusBar(text, actViewText.accessRootView(text), actViewText.accessWakeLock(actViewText.this), autoScrolling);
                            actViewText.accessOnTimeTick(actViewText.this);
                            MyApp.app.checkSleepTimer(actViewText.this);
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            actViewText.accessRefreshStatus(actViewText.this);
                            MyApp.app.updateBattery(actViewText.this, intent);
                            AppController app = MyApp.app;
                            actViewText text = actViewText.this;
                            app.updateStatusBar(text, actViewText.accessRootView(text), actViewText.accessWakeLock(actViewText.this), autoScrolling);
                        }
                    } catch (Exception e) {
                    }
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    private boolean stopRunning(boolean stopTextSpeech) {
        return stopRunningTasks(stopTextSpeech, true);
    }

    private TtsCallback createTtsCallback(Context context) {
        return new TtsCallback() {};
    }

    private boolean onDisplaySettingsLongClick(View v) {
        try {
            DisplaySettingsDialog dlg = new DisplaySettingsDialog(this, new TextDialogCallback(this));
            dlg.show();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets the pause icon and the shared TtsManager.paused flag. The stopped argument is not read
     * here.
     */
    private void updateTtsPauseIcon(boolean paused, boolean stopped) {
        int icon;
        if (paused) {
            icon = 2131231183;
        } else {
            icon = 2131231184;
        }
        try {
            ButtonPanel buttons = this.dialogHost;
            if (buttons != null && buttons.getTtsPauseButton() != null) {
                this.dialogHost.getTtsPauseButton().setImageResource(icon);
            }
            ((ImageView) getTtsToolbar().findViewById(2131296431)).setImageResource(icon);
            TtsManager.paused = paused;
            updateTtsButtons();
        } catch (Exception e) {
        }
    }

    private void showMenuPanel() {
        try {
            // The panel is built once and reused. Its listener reads the current state on every
            // bind, so the icons follow changes without rebuilding the panel.
            if (this.container == null) this.container = new ImageMenuPanel(new ToolbarAdapter.ItemListener() {
                @Override
                public boolean onItemClick(View v, ToolbarAdapter.ItemAdapter.ViewHolder vh, int i, PositionedItem itemPos) {
                    try {
                        LayoutItem menuId = itemPos.getButton();
                        switch (menuId) {
                            case BUTTON_FOLDER_LIST: {
                                onFolderListClick(v);
                                return true;
                            }
                            case BUTTON_FILE_LIST: {
                                onFileListClick(v);
                                return true;
                            }
                            case BUTTON_IMAGE_LIST: {
                                onImageFileListClick(v);
                                return true;
                            }
                            case BUTTON_TITLE_LIST:
                                onTitleListClick(v);
                                return true;
                            case BUTTON_FURIGANA:
                                onMenu_TextFurigana(v);
                                return true;
                            case BUTTON_TTS:
                                accessToggleTts(actViewText.this);
                                return true;
                            case BUTTON_SPLIT:
                                accessSplitClick(actViewText.this, v);
                                return true;
                            case BUTTON_FONT:
                                accessFontClick(actViewText.this, v);
                                return true;
                            case BUTTON_FIND:
                                onMenu_TextFind(v);
                                return true;
                            case BUTTON_EFFECT:
                                accessEffectClick(actViewText.this, v);
                                return true;
                            case BUTTON_COLOR:
                                accessColorClick(actViewText.this, v);
                                return true;
                            // Margin and encoding are consumed without any action, so they never
                            // fall through to the default handler.
                            case BUTTON_MARGIN:
                                return true;
                            case BUTTON_ENCODE:
                                return true;
                            case BUTTON_SCREEN_ROTATE:
                                onScreenRotateClick(v);
                                return true;
                            case BUTTON_SYNC_MENU:
                                accessSyncMenuClick(actViewText.this, v);
                                return true;
                            case BUTTON_TOUCH_SETTING:
                                onTouchSettingClick(v);
                                return true;
                            case BUTTON_BOOKMARK_ADD:
                                onBookmark_AddClick(v);
                                return true;
                            case BUTTON_BOOKMARK_LIST:
                                onBookmark_ListClick(v);
                                return true;
                            case BUTTON_SCREEN_BRIGHT:
                                accessShowBrightness(actViewText.this);
                                return true;
                            case BUTTON_TTS_START:
                                accessStartTts(actViewText.this);
                                return true;
                            case BUTTON_AUTO_SCROLL:
                                accessToggleAutoScroll(actViewText.this);
                                return true;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                    return super.onItemClick(v, vh, i, itemPos);
                }

                @Override
                public boolean onBindItem(ToolbarAdapter.ItemAdapter.ViewHolder vh, int i, PositionedItem itemPos) {
                    try {
                        MenuRow.State status = MenuRow.State.ENABLED;
                        if (itemPos.getButton() == LayoutItem.BUTTON_IMAGE_LIST) {
                            if (FileOps.getDefault().getImageFiles(actViewText.this).size() <= 0) {
                                status = MenuRow.State.DISABLED;
                            }
                        } else if (itemPos.getButton() == LayoutItem.BUTTON_FILE_LIST) {
                            // The file list stays enabled for a ZIP root with a non-empty folder
                            // history. In any other case it is disabled unless the viewer reports
                            // a file list.
                            if (accessTextView(actViewText.this).getRootFileType() != FileType.ZIP || accessTextView(actViewText.this).getFolderListLast().isEmpty()) {
                                if (!accessTextView(actViewText.this).hasFileList()) {
                                    status = MenuRow.State.DISABLED;
                                }
                            }
                        } else if (itemPos.getButton() == LayoutItem.BUTTON_EFFECT) {
                            if (MyApp.app.getColorEffect().isEnabled() || MyApp.app.getImageFilter() != FilterType.NONE) {
                                status = MenuRow.State.SELECTED;
                            }
                        } else if (itemPos.getButton() == LayoutItem.BUTTON_TTS) {
                            // TTS is hidden for file types that do not support it, and marked
                            // selected only while the controller is active and speaking.
                            if (!FileType.supportsTts(accessFilePath(actViewText.this))) {
                                status = MenuRow.State.HIDE;
                            } else if (accessTtsController(actViewText.this).isActive()) {
                                if (accessTtsController(actViewText.this).isSpeaking()) {
                                    status = MenuRow.State.SELECTED;
                                }
                            }
                        } else if (itemPos.getButton() == LayoutItem.BUTTON_AUTO_SCROLL) {
                            if (accessTextView(actViewText.this).isAutoScrolling()) {
                                status = MenuRow.State.SELECTED;
                            }
                        } else if (itemPos.getButton() == LayoutItem.BUTTON_FURIGANA) {
                            // When furigana is off in app settings, its button is hidden. When it
                            // is on, the button shows as selected only while furigana is
                            // displayed.
                            if (MyApp.app.isFuriganaEnabled()) {
                                if (accessTextView(actViewText.this).isFuriganaShown()) {
                                    status = MenuRow.State.SELECTED;
                                }
                            } else {
                                status = MenuRow.State.HIDE;
                            }
                        }

                        accessSetButtonSelected(actViewText.this, vh.getIcon(), status == MenuRow.State.SELECTED);
                    } catch (Exception e) {
                    }
                    return super.onBindItem(vh, i, itemPos);
                }
            });
            container.show(actViewText.this, getMenuContainer());
        } catch (Exception e) {
        }
    }

    private void registerReceivers() {
        try {
            // Unregisters first so repeated calls never leave the receiver registered twice.
            unregisterReceivers();
            ReceiverHelper.register(getBaseContext(), batteryReceiver);
            setupStatusInfo();
            MyApp.app.updateBattery(actViewText.this, null);
            initScreenState();
        } catch (Exception e) {
        }
    }

    /**
     * Closes open panels first, then stops auto-scroll, then stops TTS, and stops after the first
     * one that acts. So one back press undoes only one layer. Returns false only when nothing was
     * closed or stopped, or when an exception was swallowed.
     */
    private boolean stopRunningTasks(boolean stopTextSpeech, boolean hasStopReadingTask) {
        try {
            UiUtils.hideKeyboard(actViewText.this.getCurrentFocus());
            // Panels take priority over speech and scrolling. While a panel is open, this returns
            // before auto-scroll or TTS is touched, even when stopTextSpeech is true.
            if (this.closePanels(false, hasStopReadingTask)) return true;

            if (stopTextSpeech) {
                // Auto-scroll is checked before TTS. If both are running, the first call stops
                // only the scroll, and a second call is needed to stop speech.
                if (isAutoScrollActive()) {
                    this.getTextView().stopAutoScroll();
                    return true;
                }

                if (ttsController.isActive()) {
                    this.sendTtsCommand(AppMessage.TTS_SPEAK_STOP);
                    return true;
                }
            }

        } catch (Exception e) {
        }
        return false;
    }
}
