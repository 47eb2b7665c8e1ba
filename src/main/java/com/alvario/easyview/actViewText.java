package com.alvario.easyview;

import app.reader.options.KeyAction;
import app.reader.options.ViewMode;
import app.reader.options.VisibilityMode;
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
import app.catalog.FileType;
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
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;
import com.alvario.easyview.service.ttsService;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.download.BackgroundTask;
import app.tts.TtsManager;
import app.remote.IntentLauncher;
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
import app.settings3.AppMessage;
import app.settings3.ExitMode;
import app.settings3.FileKind;
import app.settings3.LayoutItem;
import types.ExitAction;
import app.settings3.LogLevel;
import android.widget.TextView;
import com.alvario.ezlib.text.EzSimpleTextView;
import java.util.concurrent.TimeUnit;
import app.settings3.ColorMode;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;
import app.remote.ViewUtils;
import app.viewer.ButtonLayoutHelper;
import app.viewer.AppUtils;
import android.os.Message;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ZipPassDialog;
import app.viewer.PassLockHelper;
import app.viewer.ThemeHelper;
import app.remote.ActivityTracker;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import androidx.appcompat.app.AlertDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileDetailDialog;
import com.alvario.easyview.ezview.PageAdapter;
import app.reader.options.SplitMode;
import app.reader.options.ViewDirection;
import app.remote.ErrorLogger;
import app.remote.StoragePaths;
import app.viewer.TabRefreshState;
import app.download.ThreadUtils;
import app.remote.ColorUtils;
import app.remote.IntHolder;
import app.settings3.MenuCommand;
import app.settings3.PercentStep;
import app.settings3.ResumeMode;
import app.settings3.SelectionCallback;
import app.viewer.PhoneCallMonitor;
import com.alvario.easyview.dialog.ExtraOptionDialog;
import com.alvario.easyview.dialog.LevelDialog;
import com.alvario.easyview.dialog.ListOptionDialog;
import com.alvario.easyview.dialog.ShareDialog;
import com.alvario.easyview.dialog.TaskDialog2;
import com.alvario.easyview.ezview.EzViewHelper;
import app.spen.IndexConverter;
import spen.SPenHelper;
import app.reader.options.ActionListener;
import app.reader.options.FontType;
import app.reader.options.ImageStyle;
import app.reader.options.PageAction;
import app.reader.options.SelectionAction;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.settings.ViewStyles;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.widget.PopupMenu;
import com.alvario.easyview.dialog.MessageDialog;
import java.util.Locale;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.decode.ThumbnailUtil;
import app.image.GrayTransform;
import app.archive.ArchiveReader;
import app.prefs.ByteBuffer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.alvario.easyview.dialog.ConfirmDialog;
import motion.MotionListener;
import motion.MotionSensor;
import app.settings.StatusToast;
import com.alvario.easyview.ezview.PageAdapter.SearchResult;
import service.IconStyler;
import service.MediaButtons;
import service.NotificationControl;
import tasks.TaskQueue;
import app.reader.options.ImageFile;
import com.alvario.easyview.ezview.MenuBuilder;
import html.TextStyle;
import settings.TextOptionsPanel;
import app.decode.BitmapConfigHelper;
import android.graphics.Canvas;
import config.ContextConfig;
import app.reader.options.AutoScrollType;
import app.reader.options.CommandType;
import app.reader.options.PendingOpen;
import app.remote.EdgeDetector;
import app.settings3.AutoSaveMode;
import app.settings3.QualityLevel;
import app.settings3.TriggerType;
import app.text.BlockInfo;
import app.viewer.TtsController;
import android.os.Build;
import com.alvario.easyview.dialog.QuickOptionsDialog;
import com.alvario.easyview.dialog.ReaderSettingsDialog;
import com.alvario.easyview.dialog.ReplaceTextDialog;
import com.alvario.easyview.dialog.VoiceSettingsDialog;
import hangul.HtmlTextUtils;
import app.catalog.SafFileUtils;
import android.content.res.Configuration;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.FileSaveDialog;
import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.dialog.ItemEditDialog;
import com.alvario.easyview.dialog.EntryEditDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.dialog.ListDialogBaseView;
import com.alvario.easyview.ezview.NoteStore;
import app.viewer.PreviewCache;
import app.viewer.PendingValueHolder;
import app.viewer.PagePreloader;
import app.viewer.FileSetup;
import app.dropbox.FileTaskManager;
import html.HtmlRenderer;
import font.FontHelper;
import app.reader.options.ListIndexMapper;
import app.settings.GeneralSettingsPanel;
import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.OptionLinkDialog;
import com.alvario.easyview.dialog.TaskBaseDialog;
import com.alvario.easyview.dialog.TimedListDialog;
import com.alvario.easyview.dialog.SettingsDialog4;
import app.remote.ContextHolder;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.viewer.PendingTaskCounter;
import app.dropbox.OneDriveStorage;
import android.app.Activity;
import app.book.BookItem;
import com.alvario.easyview.dialog.BookContentsDialog;
import app.prefs.PairList;
import app.reader.options.VerticalAlign;
import app.tts.TtsCallback;
import app.tts.TtsState;


/**
 * 文本查看 Activity
 * Text viewer activity. Its message handler routes viewer, file, speech and option events.
 * Text-mode reader screen. Most handlers swallow every exception, so a failing step leaves the
 * screen as it was rather than closing it.
 */
public class actViewText extends AppCompatActivity {

    // ---- from piece 1




    public static boolean autoFinishEnabled = true;


    public static long lastActivityTime;

    public static int instanceCount;

    public static long lastSyncTime = 0;


    private LinearLayout languageLabelLayout;


    private static ttsService.TtsCallback TtsListener = null;

    private String cachedText;


    /**
     * 뷰어 타입
     */
    private final ViewMode viewType = ViewMode.TEXT;


    private final ColorMode textKind = ColorMode.TEXT;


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



    private final NavHistory jumpHistory = new NavHistory();


    private int currentPage;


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

    protected boolean isActive;

    private ImageMenuPanel container;

    private int backColor = 0;

    private PowerManager.WakeLock wakeLock;

    private PowerManager.WakeLock wakeLock2;


    private ViewGroup rootView;


    private int currentPos;

    private String searchText;

    private boolean isPaused;

    private boolean isFinishing = true;

    private Handler uiHandler;

    private TEzViewText textViewer;


    private final BroadcastReceiver batteryReceiver = createReceiver();

    private String backColorCache;


    private int fontIndex = 0;

    private int lineSpacing = 0;

	private long lastBackTapTime;

    private String currentPath;


    private ExitAction currentSpine = ExitAction.VIEW_EXIT;

    private boolean autoScroll;

    private String fileName;

    private String currentTitle = "";

    private SPenHelper pageModel;

    private ReadingListener filterState = null;




    private TextViewSettingsPage.TextLayoutListener dictLoader;


    private BackgroundSettingsPanel.ColorListener dialogHolder;





  private TextOptionsPanel.Callback marginState;

    private ViewGroup footerView;


    private FileListPageView bannerView;

  private FileListPageView.PageCallback encodingSelection;

	private boolean furiganaEnabled;

    private LinearLayout buttonBar;

    private LinearLayout bottomPanel = null;

    private boolean autoScrollEnabled = false;

    private KeyAction bookLoader = KeyAction.NONE;

    private int pageIndex;

    private SearchPanel searchPanel = null;

	private String lastFile;

    private ImageView brightnessIcon;


    private ButtonPanel dialogHost = null;


    /**
     * 절전모드 금지
     */
    private final PowerManager.WakeLock screenWakeLock = null;


    private boolean rotationLocked;

  private Timer autoScrollTimer;

    private boolean autoScrollRunning;

    private int lastPosition = -1;

    private boolean isSeeking;


    static void accessApplyViewState(actViewText text) {
        text.applyReaderSettings();
    }


    static void accessColorClick(actViewText text, View view) {
        text.onViewOptionClick(view);
    }


    static void accessRestoreViewState(actViewText text) {
        text.refreshLayout();
    }


    static void accessEffectClick(actViewText text, View view) {
        text.onEffectClick(view);
    }


    static void accessSetFullMode(actViewText text, boolean value) {
        callSetFullScreen(text, value);
    }


    static void accessFontClick(actViewText text, View view) {
        text.onViewOptionClick(view);
    }


    static void accessStartTts(actViewText text) {
        text.startSpeaking();
    }


    static void accessSplitClick(actViewText text, View view) {
        text.onSplitClick(view);
    }


    static void accessToggleTts(actViewText text) {
        text.toggleSpeech();
    }


    static boolean accessSyncMenuClick(actViewText text, View view) {
        return text.showSyncMenu(view);
    }


    static void accessResetTtsState(actViewText text) {
        text.resetTtsPosition();
    }


    static void accessOpenFile(actViewText text, String path, FileKind kind) {
        text.openFile(path, kind);
    }


    static void accessSetButtonSelected(actViewText text, ImageView view, boolean selected) {
        ViewUtils.setSelectedState(view, selected);
    }


    static void accessRefreshToolbar(actViewText text) {
        text.refreshMenuPanel();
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
                app.applyScreenOrientation(this, app.getTextScreenOrientation(), true);
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) {
                    return false;
                }
                // A path that is missing locally but counts as remote is passed to FileOps. It
                // reports true even though the remote open is still running.
                if (!SafFileUtils.exists(getBaseContext(), path)) {
                    if (StoragePaths.isRemotePath(getBaseContext(), path)) {
                        FileOps.getInstance().openRemote(this, getFileListTarget(), new FileTaskManager.TaskListener(), path, kind, false);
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




    private void syncDownload() {
        if (!FeatureAccessChecker.isSyncAvailable(this)) return;
        try {
            boolean result = FeatureAccessChecker.checkLogin(this, false);

            if (!result) return;
            String fileName = getFilePath();
            if (fileName.isEmpty()) return;

            SyncManager.startSyncWithCheck(this, true, fileName, new SyncManager.SyncCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onComplete(String strRemoteFileName) {
                    super.onComplete(strRemoteFileName);
                    // After the download completes, open viewers are stopped, state is cleared and
                    // dialogs are dismissed before the downloaded file is requested again. This
                    // way the reopen starts from an empty view.
                    MyApp.app.stopViewers(actViewText.this.getBaseContext());
                    MyApp.app.clearViewState();
                    MyApp.app.sendMessage(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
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




    private void uploadCurrentFile() {
        if (!FeatureAccessChecker.isSyncAvailable(this)) return;
        try {
            boolean result = FeatureAccessChecker.checkLogin(this, false);
            if (!result) return;
            MyApp.app.postMessage(AppMessage.WM_SYNC_UPLOAD_ONE_FILE.getValue(), new String[]{getFilePath()});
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
                closeViewer();
                break;
            case CONFIRM:
                showActionDialog(ExitAction.VIEW_EXIT);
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
                    closeViewer();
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
        if (ViewUtils.isReverseSeekBar(getBaseContext())) {
            ViewUtils.show(bar);
            ViewUtils.hide(reverseBar);
            return bar;
        }
        ViewUtils.hide(bar);
        ViewUtils.show(reverseBar);
        return reverseBar;
    }


    private void onFileOpsConfirm(String type, DialogInterface v1, int w0) {
        FileOps.getCacheManager().startUserProcess(this, getFileListTarget(), new TextSession(this), type);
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
        MediaSessionHelper.releaseSessions(viewType);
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
                strRemoteFileName = SyncManager.resolveEntry(getBaseContext(), getFilePath());
            }
            if (SyncManager.isUploading()) {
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
                panel.updateItemState(LayoutItem.BUTTON_AUTO_SCROLL, icon);
            }
            ButtonPanel buttons = this.dialogHost;
            if (buttons != null && buttons.getZoomInView() != null) {
                this.dialogHost.getZoomInView().setImageResource(icon);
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
    public static ttsService.TtsCallback getTtsTextSource() {
        if (TtsListener == null) {
            TtsListener = new ttsService.TtsCallback() {
                @Override
                public boolean isActive() {
                    if (!ActivityTracker.isTextViewing()) {
                        return false;
                    }
                    try {
                        // Exceptions from advancing are swallowed, and true is still returned, so
                        // a single failure does not end the TTS loop.
                    } catch (Exception e) {
                    }
                    return true;
                }

                @Override
                public String getText() {
                    if (!ActivityTracker.isTextViewing()) {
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
                panel.updateItemState(LayoutItem.BUTTON_TTS, icon);
            }
            ButtonPanel buttons = this.dialogHost;
            if (buttons != null && buttons.getThumbnailView() != null) {
                this.dialogHost.getThumbnailView().setImageResource(icon);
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
            if (actOption.created) {
                return;
            }
            if (getTextView() == null) {
                return;
            }
            MyApp.app.postMessage(AppMessage.WM_SYNC_UPLOAD.getValue(), new String[]{path});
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


    private HelperBase createTtsCallback(Context context) {
        return new HelperBase() {};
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
            if (buttons != null && buttons.getZoomOutView() != null) {
                this.dialogHost.getZoomOutView().setImageResource(icon);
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
            if (this.container == null) this.container = new ImageMenuPanel(new ToolbarAdapter.Listener() {
                @Override
                public boolean onItemClick(View v, ToolbarAdapter.Holder.Item vh, int i, PositionedItem itemPos) {
                    try {
                        LayoutItem menuId = itemPos.getItem();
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
                public boolean onBindItem(ToolbarAdapter.Holder.Item vh, int i, PositionedItem itemPos) {
                    try {
                        MenuRow.ButtonState status = MenuRow.ButtonState.ENABLED;
                        if (itemPos.getItem() == LayoutItem.BUTTON_IMAGE_LIST) {
                            if (FileOps.getInstance().getImageNames(actViewText.this).size() <= 0) {
                                status = MenuRow.ButtonState.DISABLED;
                            }
                        } else if (itemPos.getItem() == LayoutItem.BUTTON_FILE_LIST) {
                            // The file list stays enabled for a ZIP root with a non-empty folder
                            // history. In any other case it is disabled unless the viewer reports
                            // a file list.
                            if (accessTextView(actViewText.this).getRootFileType() != FileType.ZIP || accessTextView(actViewText.this).getFolderListLast().isEmpty()) {
                                if (!accessTextView(actViewText.this).hasFileList()) {
                                    status = MenuRow.ButtonState.DISABLED;
                                }
                            }
                        } else if (itemPos.getItem() == LayoutItem.BUTTON_EFFECT) {
                            if (MyApp.app.getColorEffect().isEnabled() || MyApp.app.getCutAutoCropType() != app.decode.QualityLevel.NONE) {
                                status = MenuRow.ButtonState.SELECTED;
                            }
                        } else if (itemPos.getItem() == LayoutItem.BUTTON_TTS) {
                            // TTS is hidden for file types that do not support it, and marked
                            // selected only while the controller is active and speaking.
                            if (!FileType.isReadableFile(accessFilePath(actViewText.this))) {
                                status = MenuRow.ButtonState.HIDE;
                            } else if (accessTtsController(actViewText.this).isActive()) {
                                if (accessTtsController(actViewText.this).isSpeaking()) {
                                    status = MenuRow.ButtonState.SELECTED;
                                }
                            }
                        } else if (itemPos.getItem() == LayoutItem.BUTTON_AUTO_SCROLL) {
                            if (accessTextView(actViewText.this).isAutoScrolling()) {
                                status = MenuRow.ButtonState.SELECTED;
                            }
                        } else if (itemPos.getItem() == LayoutItem.BUTTON_FURIGANA) {
                            // When furigana is off in app settings, its button is hidden. When it
                            // is on, the button shows as selected only while furigana is
                            // displayed.
                            if (MyApp.app.isFuriganaEnabled()) {
                                if (accessTextView(actViewText.this).isFuriganaShown()) {
                                    status = MenuRow.ButtonState.SELECTED;
                                }
                            } else {
                                status = MenuRow.ButtonState.HIDE;
                            }
                        }

                        accessSetButtonSelected(actViewText.this, vh.getIcon(), status == MenuRow.ButtonState.SELECTED);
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
            ViewUtils.hideKeyboard(actViewText.this.getCurrentFocus());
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

    // ---- from piece 2


    /**
     * Looks up the viewer once and caches it; a failed lookup leaves the field null so the next
     * call tries again. Callers that use the result directly rely on the catch blocks around them.
     */
    private TEzViewText getTextViewer() {
        if (textViewer == null) {
            try {
                textViewer = findViewById(R.id.textView);
            } catch (Exception ignored) {
                textViewer = null;
            }
        }
        return textViewer;
    }


    private void openFindDialog(View view) {
        showFindDialog(view, "");
    }


    private void attachLongClick(View anchor) {
        if (anchor == null) {
            return;
        }
        try {
            anchor.setOnLongClickListener(this::handleLongClick);
        } catch (Exception ignored) {
        }
    }


    private void showCurrentPage(boolean isForward) {
        if (isForward) {
            // The info mode cycles between 0 and 1: forward from 1 gives 2, which wraps to 0, and
            // the new mode is saved so it persists.
            pageIndex = MyApp.config.getInfoTextMode() + 1;
            if (pageIndex > 1) {
                pageIndex = 0;
            }
            MyApp.config.setInfoTextMode(pageIndex);
        }
        try {
            String pageTitle = getTextViewer().getInfoText(pageIndex);
            MyApp.config.applyInfoText(this, pageTitle);

            LinearLayout bottomLayout = getButtonBar();
            if (bottomLayout != null) {
                EzSimpleTextView badge = bottomLayout.findViewById(R.id.var_PageCount);
                badge.setMaxLine(2);
                ViewUtils.setText(badge, pageTitle);
                ViewUtils.setDescription(badge, pageTitle);
                MyApp.config.applyInfoTextStyle(badge, null);
                ViewUtils.hide(bottomLayout.findViewById(R.id.var_ReadingTime));
                // The reading-time line stays hidden unless the setting is on and the viewer has
                // counted characters; with a zero count there is no remaining time to show.
                if (ViewUtils.isReadTimeShown(getBaseContext()) && getTextViewer().getReadTime_Char_All() > 0.0f) {
                    getTextViewer().updateReadTime();
                    TextView timerMini = bottomLayout.findViewById(R.id.var_ReadingTime);
                    ViewUtils.setText(timerMini,
                            MyApp.config.getResourceString(getBaseContext(), R.string.caption_reading_today) + "> "
                                    + AppUtils.formatDuration(this, getTextViewer().getReadTime_Left_Real(), TimeUnit.MILLISECONDS));
                    ViewUtils.show(timerMini);
                }
            }
            toggleInfoPanel();
        } catch (Exception ignored) {
        }
    }


    private boolean dispatchAction(ReaderAction action, MediaAction intentAction, boolean isLeftFirst) {
        boolean reverseScroll = isLeftFirst;
        if (action == ReaderAction.TTS) {
            // With play-toggle-only set, explicit play and pause requests fall through to the
            // toggle or stop branch below.
            if (MyApp.config.isPlayToggleOnly()) {
                intentAction = MediaAction.PLAY_TOGGLE;
            }
            if (intentAction == MediaAction.PLAY) {
                playTts(false);
            } else if (intentAction == MediaAction.PAUSE) {
                pauseTts();
            } else if (!ttsController.isActive()) {
                stopReading(false);
            } else {
                toggleSpeech();
            }
            return true;
        }
        if (action == ReaderAction.AUTO_SCROLL) {
            btnQuickMenu_AutoScrollClick(null);
            return true;
        }
        if (action == ReaderAction.PAGE_PREV) {
            if (getTextViewer() != null) {
                int speed = 0;
                // When isLeftFirst is set the line count stays 0, so the action always takes the
                // page branch instead of moving by sentences.
                if (!reverseScroll) {
                    speed = MyApp.config.getPageScrollLines();
                }
                // A non-positive count means whole-page movement: scrolling stops and speech
                // restarts from the new page; a positive count moves that many sentences, backward
                // here.
                if (speed <= 0) {
                    getTextViewer().stopScroll();
                    stopAndRestartTts(false, true);
                } else {
                    seekBySentence(-speed);
                }
            }
            return true;
        }
        if (action == ReaderAction.PAGE_NEXT) {
            if (getTextViewer() != null) {
                int speed = 0;
                if (!reverseScroll) {
                    speed = MyApp.config.getPageScrollLines();
                }
                // Same rule as the previous-page case, moving forward.
                if (speed <= 0) {
                    getTextViewer().stopScroll();
                    stopAndRestartTts(true, true);
                } else {
                    seekBySentence(speed);
                }
            }
            return true;
        }
        if (action == ReaderAction.FILE_PREV) {
            applyTtsSetting(false);
            return true;
        }
        if (action == ReaderAction.FILE_NEXT) {
            applyTtsSetting(true);
            return true;
        }
        if (action == ReaderAction.SPEED_FAST) {
            pauseReading();
            return true;
        }
        if (action == ReaderAction.SPEED_SLOW) {
            resumeReading();
            return true;
        }
        return false;
    }


    private boolean checkReady() {
        return checkReadyWith(false);
    }


    private LinearLayout getButtonBar() {
        if (buttonBar == null) {
            buttonBar = findViewById(R.id.buttonBar);
        }
        return buttonBar;
    }


    /**
     * A sticky link menu stays in its shown state when the dialog is dismissed.
     */
    private void onLinkMenuDismiss(View anchor, DialogInterface dialog) {
        if (!MyApp.config.isLinkMenuSticky()) {
            onHideLinkMenu(anchor);
        }
    }


    private void setupIcons(boolean showExtra) {
        try {
            // A locked layout forces the extra icons off regardless of the caller's request.
            if (isLayoutLocked()) {
                showExtra = false;
            }
            // The inner catch lets the secondary icon and bottom bar still update if the
            // brightness icon setup fails.
            try {
                brightnessIcon = findViewById(R.id.btnReadWord_icon);
                if (brightnessIcon != null) {
                    brightnessIcon.setOnClickListener(this::onQuickMenuClick);
                    attachLongClick(brightnessIcon);
                }
                updateBrightnessState(showExtra);
            } catch (Exception ignored) {
            }
            updateSecondaryIcon(showExtra);
            updateBottomBar(true);
        } catch (Exception ignored) {
        }
    }


    private void updateSleepTimer() {
        try {
            // Minutes become an absolute end time; for example 30 minutes gives 1,800,000 ms added
            // to the current clock. Zero or a negative setting clears the timer to 0, meaning no
            // timer.
            long timeoutMs = MyApp.config.getSleepTimerMinutes() * 60_000L;
            if (timeoutMs <= 0L) {
                ttsController.lastTimestamp = 0L;
            } else {
                ttsController.lastTimestamp = System.currentTimeMillis() + timeoutMs;
            }
        } catch (Exception ignored) {
        }
    }


    private boolean checkReadyWith(boolean force) {
        return checkReadyState(true, force);
    }


    private LinearLayout getBottomLayoutSafe() {
        try {
            return getBottomLayout();
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Returning false leaves the long press unconsumed, so other handlers on the view may still
     * react after the link menu is shown.
     */
    private boolean handleLongClick(View view) {
        showLinkMenu(view);
        return false;
    }


    private void updateSecondaryIcon(boolean showExtra) {
        try {
            ImageView adView = findViewById(R.id.btnAdvert);
            ButtonLayoutHelper.arrangeAdButtons(getTextViewer(), this.textKind, adView, this.brightnessIcon, showExtra);
        } catch (Exception ignored) {
        }
    }


    private void resetSpeechState() {
        if (!ttsController.isActive()) {
            stopReading(false);
        }
        updateSleepTimer();
        updateTimerState();
    }


    private void updateTimerState() {
        try {
            // A stored end time of 0 means no timer, so only a positive time already reached stops
            // speech; it is cleared first so the stop fires once.
            if ((ttsController.lastTimestamp > 0L) && (ttsController.lastTimestamp <= System.currentTimeMillis())) {
                ttsController.lastTimestamp = 0L;
                cancelTimer();
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            updateTimerIcon();
            MyApp.config.showSleepTimerEnd(this, ttsController.lastTimestamp);
            // The timer is restarted only while an end time is still pending, so the check keeps
            // running until it expires.
            if (ttsController.lastTimestamp > 0L) {
                startDateTimer();
            }
        } catch (Exception ignored) {
        }
    }


    private ViewGroup getFooterView() {
        try {
            // The footer is cached after the first lookup; any failure, including a missing button
            // bar, returns null.
            if (footerView == null) {
                footerView = getButtonBar().findViewById(R.id.viewTts);
            }
            return footerView;
        } catch (Exception ignored) {
            return null;
        }
    }


    private void onQuickMenuClick(View view) {
        showQuickMenu();
    }


    private void updateBrightnessState(boolean showExtra) {
        try {
            if (brightnessIcon == null) {
                return;
            }
            // The icon shows only when speech or the player is active, the caller allows extras
            // and the layout is not locked; any of the three can turn it off.
            boolean show = ttsController.isActive() || isPlayerReady();
            if (!showExtra) {
                show = false;
            }
            if (isLayoutLocked()) {
                show = false;
            }
            ImageView adView = findViewById(R.id.btnAdvert);
            ButtonLayoutHelper.positionAdView(getTextViewer(), textKind, brightnessIcon, adView, show);
        } catch (Exception ignored) {
        }
    }


    private void refreshMenuPanel() {
        try {
            if (container != null) {
                container.refresh();
            }
        } catch (Exception ignored) {
        }
    }


    private void closeSettingsPanel() {
        try {
            // Settings are saved only if that panel is visible, before the panels close.
            if (ViewUtils.isVisible(findViewById(2131297290))) {
                MyApp.config.saveSettings(getBaseContext());
            }
            ViewUtils.hideKeyboard(getCurrentFocus());
            setupIcons(true);
            pageStore.setCurrent(null);
            closePanels(false, false);
        } catch (Exception ignored) {
        }
    }


    private void onNextPageClick(View ignored) {
        showCurrentPage(true);
    }


    private void updateNavButtons(boolean hideAd) {
        try {
            // For EPUB or CHM files with navigation hidden the home button is forced visible;
            // locked text forces it hidden and shows the settings button instead.
            if (isEpubOrChm() || isTextLocked()) {
                if (isEpubOrChm() && FileOps.getInstance().navHidden) {
                    hideAd = false;
                } else if (isTextLocked()) {
                    hideAd = true;
                }
            }
            updateInfoText();
            if (isEpubOrChm() || isTextLocked()) {
                ViewUtils.setVisible(findViewById(R.id.btnNavigate_Home), !hideAd);
                ViewUtils.setVisible(findViewById(R.id.btnSettings_make), hideAd);
            } else {
                ViewUtils.setVisible(findViewById(R.id.btnNavigate_Home), !hideAd);
                ViewUtils.hide(findViewById(R.id.btnSettings_make));
            }
        } catch (Exception ignored) {
        }
    }

    // ---- from piece 3


    private final int viewPadding;


    private final String logTag;


    /**
     * Cleared while the ZIP password dialog is open and restored when it closes.
     */
    public static boolean ttsAutoResume = true;


    /**
     * Message handler for UI and system events.
     */
    private boolean handleViewMessage(Message msg)
    {
        // Work on a private copy so that reuse of the original message after dispatch cannot
        // change what this handler reads.
        Message tmp = new Message();
        tmp.copyFrom(msg);

        try
        {
            // Every message first marks this activity and its file as current on the shared
            // controller, even types this class does not handle itself.
            MyApp.controller.setCurrentActivity(this);
            MyApp.controller.setCurrentFile(getFilePath());

            AppMessage tmpType = AppMessage.fromValue(tmp.what);
            // Stays empty when there is no bundle or reading it fails. getString can still set it
            // to null when the bundle has no "file" key, so cases must not assume it is non-null.
            String tmpCallFile = "";
            try
            {
                if(tmp.getData() != null)
                {
                    tmpCallFile = tmp.getData().getString("file");
                    // action and list are read but not used
                    try{ tmp.getData().getString("action"); tmp.getData().getStringArrayList("list"); } catch(Exception ex) { }
                }
            } catch(Exception ex) { }

            // If fromValue yields null, switching on it throws a NullPointerException. The outer
            // catch takes it and the message ends in handleOtherMessage.
            switch(tmpType)
            {
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    // An unparsable entry returns false here, so the message counts as not
                    // handled, unlike the auto scroll and speech cases below.
                    if(bookPath == null) return false;
                    showConfirmDialog(ExitAction.OPEN_NEXT, bookPath.getFirstSegment());
                } return true;
                case WM_FILE_OPEN_REQ:
                {
                    AppController controller = MyApp.controller;
                    // The orientation is saved and the open state cleared before the page is reset
                    // to 0 and the file is opened.
                    controller.saveOrientation(this, controller.getOrientation(), true);
                    MyApp.controller.clearOpenState(getBaseContext());
                    currentPage = 0;
                    getTextView().openFile(tmpCallFile);
                    onFileOpened();
                } return true;
                case WM_FILE_OPEN_REQ_AUTO: openFileAuto(tmpCallFile, false); return true;
                case WM_FILE_OPEN_REQ_AUTO_THREAD: openFileAuto(tmpCallFile, true); return true;
                case WM_FILE_OPEN_REQ_THREAD:
                {
                    // Same order as the synchronous open, but the file loads through
                    // openFileAsync.
                    AppController controller = MyApp.controller;
                    controller.saveOrientation(this, controller.getOrientation(), true);
                    MyApp.controller.clearOpenState(getBaseContext());
                    currentPage = 0;
                    getTextView().openFileAsync(tmpCallFile, -1);
                    onFileOpened();
                } return true;
                // Both flags are cleared while the password dialog is up, and both callbacks set
                // them back to true. Any new exit path from the dialog must restore them too. The
                // path is copied into the final local text so the anonymous callback can use it.
                case WM_FILE_OPEN_ZIP_PASS_REQ: ttsAutoResume = false; actViewImage.sAutoHideOnStop = false; final String text= tmpCallFile; new ZipPassDialog(actViewText.this, tmpCallFile, "", new ZipPassDialog.Callback() { @Override public void onPassword(String tmpPass) { ttsAutoResume = true; actViewImage.sAutoHideOnStop = true; actViewText.openZipWithPass(actViewText.this, text); } @Override public void onCancel() { ttsAutoResume = true; actViewImage.sAutoHideOnStop = true; super.onCancel(); } }).show(); return true;
                case WM_FILE_OPEN_REQ_THREAD_MAIN: openFileThreadMain(); return true;
                case WM_FILE_OPEN_AUTO_SCROLL_START: try
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return true;
                    // Auto scroll is posted 500 ms after the open succeeds. An unparsable entry is
                    // still reported as handled.
                    if(getTextView().openAt(bookPath.toString(), bookPath.getPageFloor())) postMessage(AppMessage.WM_TOUCH_AUTO_SCROLL, 500);
                } catch(Exception ex) { } return true;
                case WM_FILE_OPEN_TTS_SPEAK_START: try
                {
                    // The flag covers only the open call. The finally block clears it on every
                    // exit, including the early return for an unparsable entry.
                    isSeeking = true;
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return true;
                    // Speech starts 300 ms after a successful open. A failed open starts nothing.
                    if(getTextView().openAt(bookPath.toString(), bookPath.getPageFloor())) postMessage(AppMessage.TTS_SPEAK_START, 300);
                } catch(Exception ex) { } finally{ isSeeking = false; } return true;
                case WM_FILE_OPEN_PREV: MyApp.controller.openPrevFile(this, getFilePath()); return true;
                case WM_FILE_OPEN_NEXT: MyApp.controller.openNextFile(this, getFilePath()); return true;
                case WM_RECREATE_REQ: rotationLocked = true; return true;
                // Layout, pages and cache are all reset before drawing, so nothing is drawn from
                // stale pagination. With no canvas yet, only an invalidate is posted. The read
                // position is saved only when the controller reports that it changed.
                case WM_SCREEN_CHANGE: try
                { if(getTextView() != null){ getTextView().drawIndex = -1; getTextView().resetLayout(); getTextView().resetPages(); getTextView().clearCache(); if(getTextView().getCanvas() != null) getTextView().redraw(); else getTextView().postInvalidate(); if(getFindAdapter() != null) getFindAdapter().refresh(); if(MyApp.controller.isReadPositionChanged(getTextView(), getTextView().getPosition(-1))) MyApp.controller.saveReadPosition(getBaseContext(), getReadPosition(), true); } } catch(Exception ex) { } return true;
                case WM_CALL_STATE_INIT: initCallState(); return true;
                case WM_APP_SHOW_TEXT:
                    // Text goes to main only when main has active instances; otherwise this
                    // activity shows it.
                    if(actMain.activeCount > 0) MyApp.controller.sendToMain(tmpType.getValue(), new String[]{ tmpCallFile });
                    else MyApp.controller.showText(this, tmpCallFile, null);
                    return true;
                case WM_VIEW_PAGE_PREV: movePage(false); return true;
                case WM_VIEW_PAGE_NEXT: movePage(true); return true;
                case WM_VIEW_PAGE_PREV_LONG: updatePageLeft(false, false); return true;
                case WM_VIEW_PAGE_NEXT_LONG: updatePageLeft(true, false); return true;
                case WM_VIEW_PAGE_PREVIEW_ON: try { showPagePreview(Integer.parseInt(tmpCallFile)); } catch(Exception ex) { } return true;
                case WM_VIEW_PAGE_PREVIEW_OFF: hidePagePreview(); return true;
                // Consumed without action, so it never reaches the dispatcher.
                case WM_PAGE_ANI: return true;
                case CODE_AUTO_CROP_ON_OFF: toggleAutoCrop(null); return true;
                case CODE_CHANGE_VIEW_DIRECT: changeViewDirection(null); return true;
                case CODE_CHANGE_THEME_ON_OFF: ThemeHelper.toggleTheme(this, textKind); return true;
                case CODE_CHANGE_THEME_LIGHT: ThemeHelper.switchToLightTheme(this, textKind); return true;
                case CODE_CHANGE_THEME_DARK: ThemeHelper.switchToDarkTheme(this, textKind); return true;
                case CODE_UPDATE_SEEK_BAR: try
                {
                    ProgressBar seekBar = getBrightnessSeekBar();
                    if (seekBar != null)
                    {
                        int progress = seekBar.getProgress();
                        // The bar runs from 0 to pageCount-1, but never below 1. One page gives 0,
                        // clamped to 1; ten pages give 9. Progress is read before setMax, because
                        // setMax can clamp it, and written back if it moved.
                        int max = getPageCount() - 1;
                        if (max < 1) max = 1;
                        if (seekBar.getMax() != max) seekBar.setMax(max);
                        if (seekBar.getProgress() != progress) seekBar.setProgress(progress);
                    }
                } catch(Exception ex) { } return true;
                case WM_PASS_CHECK_ERROR: onPassCheckError(); return true;
                case WM_PASS_CHECK_OK: ViewUtils.removeLockView(rootView); return true;
                case WM_AUTH_FINGER_REQ: PassLockHelper.startPassCheck(this, getUiHandler(), bookmarkStore, rootView); return true;
                case WM_FONT_DOWN_DIALOG: TextViewSettingsPage.showFontDownloadDialog(this, true, null); return true;
                case WM_VIEW_GO_PAGE:
                updatePlaybackControls();
                return true;
                case WM_VIEW_SET_PAGE:
                try { setPageNumber(Integer.parseInt(tmpCallFile)); } catch(Exception ex) { } return true;

                case WM_SHOW_KEYBOARD:
                    ViewUtils.showKeyboard(this, findViewById(R.id.search_edit));
                    return true;

                case WM_VIEW_CHANGE:
                    updateView(true, false);
                    return true;
                case WM_VIEW_CHANGE_FROM_USER:
                    updateView(true, true);
                    return true;
                case WM_VIEW_CHANGE_TITLE_BAR:
                    applyTitleBar();
                    return true;
                case WM_VIEW_CHANGE_PAGE_INFO:
                    updateView(false, false);
                    return true;
                case WM_VIEW_CHANGE_FONT_SIZE:
                    updateFontSize();
                    return true;
                case WM_VIEW_CHANGE_LINE_SPACE:
                    updateLineSpace();
                    return true;
                case WM_VIEW_CHANGE_BRIGHT: updateBright(); return true;

                case WM_VIEW_FIND_LIST_UPDATE:
                    getFindAdapter().refresh(); ViewUtils.setText(findViewById(R.id.txtInfoF), String.valueOf(getFindAdapter().getResultCount()));
                    return true;

                case WM_VIEW_FIND_RESULT:
                    try
                    {
                        if(getFindAdapter().getResultCount() > 0)
                            MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM, R.string.msg_find_success, false);
                        else
                            MessageDispatcher.notifyResDefault(getBaseContext(), LogLevel.ERROR, R.string.msg_find_error);
                        // The list refresh is queued after the notice. hideFindProgress sits
                        // outside the try, so the progress view is hidden even when reading the
                        // result count throws.
                        sendMessage(AppMessage.WM_VIEW_FIND_LIST_UPDATE);
                    } catch (Exception ex){ } hideFindProgress(); return true;


                case WM_TITLE_BAR_UPDATE_DATE:
                    // A positive lastTimestamp selects the full title info; otherwise only the
                    // clock is updated.
                    if(ttsController.lastTimestamp > 0){ updateTitleInfo(); }
                    else
                    {
                        updateTitleClock();
                    }
                    return true;
                case WM_VIEW_CLOSE:
                case WM_VIEW_CLOSE_ERROR:
                    closeView();
                    return true;
                case WM_VIEW_CLOSE_HIDE: try { setVisible(false); } catch(Exception ex) { } return true;
                case WM_VIEW_CLOSE_DIRECT: try { finish(); } catch(Exception ex) { } return true;
                case WM_VIEW_OPTION:
                    showViewOption();
                    return true;
                case WM_VIEW_OPTION_TEXT_FONT:
                    showFontOption(null);
                    return true;
                case WM_VIEW_OPTION_TEXT_COLOR:
                    showColorOption(null);
                    return true;
                case WM_OPTION_RESULT_OK: try
                {
                    MyApp.controller.updateLocale(getBaseContext());
                    MyApp.controller.applyActivityTheme(this);
                    MyApp.controller.reloadTheme();
                    // Screen settings get the wake lock and text kind. This runs after the locale
                    // and theme are reloaded so that it uses the new values.
                    MyApp.controller.applyScreenSettings(this, rootView, wakeLock, textKind, true, true);
                    MyApp.controller.applyStatusBar(this);
                    MyApp.controller.applyScreenTimeout(this, ttsController.lastTimestamp);
                    TtsManager.setRate(MyApp.controller.getTtsRate());
                    TtsManager.getInstance().setPitch(MyApp.controller.getTtsPitch());
                    applyScreenMode(true);
                    sendMessage(AppMessage.WM_VIEW_CHANGE);
                    sendMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);
                    // The speech controller reloads after the rate and pitch are pushed to
                    // TtsManager.
                    ttsController.reload();
                    if(getTextView() != null)
                    {
                        applyViewColors();
                        applyViewBackground();
                        applyViewFont();
                        // The text info is refreshed before the page and EPUB options are set, and
                        // the final redraw uses all of them.
                        getTextView().getTextInfo();
                        getTextView().setPageSkipBlankLine(MyApp.controller.isPageSkipBlankLine());
                        getTextView().setPagePrevLine(MyApp.controller.getPagePrevLine());
                        getTextView().setEpubImageSize(MyApp.controller.getEpubImageSize());
                        getTextView().setEpubFontStyle(MyApp.controller.getEpubFontStyle());
                        getTextView().setEpubFontColor(MyApp.controller.getEpubFontColor());
                        getTextView().setEpubTextAlign(MyApp.controller.getEpubTextAlign());
                        getTextView().setTTS_TextColor(MyApp.controller.getTtsTextColor());
                        getTextView().redraw();
                    }
                } catch(Exception ex) { } return true;
                case WM_OPTION_CHANGE_LANG: MyApp.controller.applyLanguage(this); return true;
                // A theme change first locks rotation. The actual change clears the lock before
                // recreate.
                case WM_OPTION_CHANGE_THEME_REQ: this.rotationLocked = true; return true;
                case WM_OPTION_CHANGE_THEME: try
                { rotationLocked = false; BaseDialog.dismissAll(); recreate(); } catch(Exception ex) { } return true;
                // break, not return: after the notice, the message also goes to the shared
                // dispatcher below.
                case WM_MSG_FILE_FIRST: MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM,R.string.msg_book_first, false); break;
                case WM_MSG_FILE_LAST: MessageDispatcher.notifyRes(getBaseContext(), LogLevel.SYSTEM,R.string.msg_book_last, false); break;
                case WM_MSG_CONVERT_OK: MessageDispatcher.notifyText(getBaseContext(), LogLevel.SYSTEM, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_ok), true); return true;
                case WM_MSG_CONVERT_ERROR: MessageDispatcher.notifyText(getBaseContext(), LogLevel.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_error), true); return true;
                case WM_MSG_CONVERT_TYPE_ERROR: MessageDispatcher.notifyText(getBaseContext(), LogLevel.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.msg_epub_convert_type_error), true); return true;
                case WM_MSG_PROGRESS_DELAY_CLOSE: this.closeProgressDialog(); MyApp.controller.hideProgress(); return true;
                // A null or empty path reports the message as not handled.
                case WM_MSG_SHOW_IMAGE: if(tmpCallFile == null || tmpCallFile.isEmpty()) return false;
                    try
                {
                    BookEntry bookPath = BookEntry.parse(tmpCallFile);
                    if(bookPath == null) return false;
                    showImage(bookPath.getFirstSegment());
                } catch(Exception ex) { } return true;
                case MSG_SHOW:
                {
                    int tmpRet1 = FileOps.getCacheManager().getErrorCode(); if(tmpRet1 != 0) MyApp.controller.showMessage(this, AppMessage.MSG_ERROR, tmpRet1);
                } return true;
                case WM_FILE_OPEN_FUNC_REQ: try
                {
                    if(getTextView() != null) getTextView().openWithOptions(fileStore, items, bookContent, "", -1);
                } catch(Exception ex) { }
                finally
                {
                    // The finally block always closes the progress dialog and clears the loading
                    // state, whether or not the open succeeded.
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    if(getTextView() != null) { getTextView().setLoading(false); getTextView().refreshView(); }
                } return true;
                case WM_TITLE_BAR_UPDATE:  MyApp.controller.applyStatusBar(this); updateTitleInfo(); applyTitleBar(); return true;
                case MSG_HEADSET_CONNECT: return true;
                // The disconnect action runs only when the headset-stop option is on. Connect is
                // consumed with no action.
                case MSG_HEADSET_DISCONNECT: if(MyApp.controller.isHeadsetStopEnabled()) try { onHeadsetDisconnect(); } catch(Exception ex) { } return true;
                case MSG_DEVICE_LOGIN_REQ: FileOps.getCacheManager().refreshGdrive(this); return true;
                // When the command does not run, the message is reported as not handled and the
                // intent is not processed.
                case COMMAND_RUN_INTENT: if(!getTextView().runCommand(tmpCallFile)) return false; handleIntent(getIntent()); return true;
                case TTS_SPEAK_START: onTtsStart(); return true;
                case TTS_SPEAK_ERROR: onTtsError(); return true;
                case TTS_SPEAK_PAUSE: onTtsPause(); return true;
                case TTS_SPEAK_RESUME: onTtsResume(); return true;
                // Stopping speech also releases the engine and cancels its notification.
                case TTS_SPEAK_STOP: onTtsStop(); MyApp.controller.releaseTts(this); MyApp.controller.cancelTtsNotification(getBaseContext()); return true;
                case TTS_SPEAK_CLOSE: onTtsClose(); return true;
                case TTS_SPEAK_DONE: onTtsDone(); return true;

                case WM_NOTI_TTS_START: playTts(); return true;
                // A pause is sent only while the engine is speaking.
                case WM_NOTI_TTS_PAUSE: if(ttsController.isSpeaking2()) sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE); return true;
                case WM_NOTI_TTS_STOP: stopAutoScroll(); stopTts(); return true;
                case WM_NOTI_TTS_OPTION: btnQuickMenu_TTS_OptionClick(null); return true;
                case WM_AUTO_SCROLL_START: setAutoScrollIcon(true); updateAutoScrollButtons(); return true;
                case WM_AUTO_SCROLL_STOP: stopAutoScroll(); setAutoScrollIcon(false); updateAutoScrollButtons(); return true;
                case WM_TOUCH_VIEW_OPTION_AUTO: showViewOptionAuto(); return true;
                case WM_TOUCH_VIEW_OPTION: onViewMenuClick(getTextView()); return true;
                // While speech is active, a touch pauses it; otherwise it starts speech.
                case WM_TOUCH_TTS_PLAY_PAUSE: if(!ttsController.isActive()) { startTts(false); } else{pauseTts();} return true;
                // Same test as play/pause, but an active session is stopped instead.
                case WM_TOUCH_TTS_PLAY_STOP: if(!ttsController.isActive()) { startTts(false); } else{stopTts();} return true;
                case WM_TOUCH_TTS_GOTO_POS: btnControl_TTS_PosRestoreClick(null); return true;
                case WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT: btnControl_TTS_PlayCur_TextSelect(null); return true;
                case WM_TOUCH_TTS_PLAY_CUR: btnControl_TTS_PlayCurClick(null); return true;
                // Also ends with break, so the dispatcher sees this message after the click runs.
                case WM_TOUCH_AUTO_SCROLL: btnQuickMenu_AutoScrollClick(getTextView()); break;
                case WM_TOUCH_OPTION: btnOptionClick(null); return true;
                case WM_TOUCH_COPY_PAGE: getTextView().copyPage(false, false); return true;
                case WM_TOUCH_COPY_PAGE_WORDWRAP: getTextView().copyPage(false, true); return true;
                case WM_TOUCH_FILE_DELETE: deleteCurrentFile(); return true;
                // When the main screen is showing, the shared flag and timestamp are set before
                // returning to it. In both branches the exit is then forwarded to main.
                case WM_TOUCH_APP_EXIT: if(ActivityTracker.isMainViewing()) { SyncManager.active = true; actViewText.lastActivityTime = System.currentTimeMillis(); returnToMain(); } else { exitApp(); } MyApp.controller.sendToMain(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]); return true;
                case WM_TOUCH_GOTO_HOMESCREEN: MyApp.controller.goHomeScreen(this); return true;

                case WM_PAGE_ANI_PREV:
                    try
                    {
                        // Both directions use the same animation resource.
                        ViewUtils.startAnimation(getTextView(), 2130772032);
                    }
                    catch(Exception ex){ }
                    return true;
                case WM_PAGE_ANI_NEXT:
                    try
                    {
                        ViewUtils.startAnimation(getTextView(), 2130772032);
                    }
                    catch(Exception ex){ }
                    return true;
            }

            // Cases that end with break, and every type without a case, reach the shared
            // dispatcher here; only when it declines does the message go on to handleOtherMessage.
            if(MessageDispatcher.handleMessage(this, tmp, tmpType))
            {
                return true;
            }
        }
        catch(Exception ex)
        {
        }

        // Also reached when any step above throws, because the outer catch swallows the exception.
        // Such a message is then offered to handleOtherMessage even if a case had already partly
        // run.
        return handleOtherMessage(tmp);
    }

    // ---- from piece 4


    static void callRefreshView(actViewText text) {
        text.refreshView();
    }


    static boolean callHandleTouch(actViewText text, MotionEvent event, PageAction area, boolean flag) {
        return text.handleTouchAction(event, area, flag);
    }


    private void resetTtsPosition(){
        // A zero timestamp makes the next refresh treat the speech position as unset.
        ttsController.lastTimestamp = 0L;
        refreshTtsPosition();
    }


    private void showRemoveDialog(){
        try{
            // Nothing is shown when the current path cannot be parsed. The bare name is captured
            // for the confirm callback.
            BookEntry entry = BookEntry.parse(getFilePath());
            if(entry==null) return;

            final String rm_bare_name = entry.getFirstSegment();

            String tstring = MyApp.controller.getStringRes(getBaseContext(), R.string.msg_confirm_file_remove);
            AlertDialog.Builder alertDialogBuilder = ThemeHelper.createDialogBuilder(this);

            alertDialogBuilder.setTitle(MyApp.controller.getStringRes(getBaseContext(), R.string.app_name)).setMessage(tstring)
                    .setPositiveButton(MyApp.controller.getStringRes(getBaseContext(), R.string.str_ok)
                            , (di,i)->onTextDialogChoice(rm_bare_name,di,i))
                    .setNegativeButton(MyApp.controller.getStringRes(getBaseContext(), R.string.str_cancel), null);

            ThemeHelper.showBuilderDialog(getBaseContext(), alertDialogBuilder);

        }
        catch(Exception e){}

    }


    private boolean handleAppMessage(Message msg) {
        try{
            // An unknown or failing message value lands in the outer catch and returns false,
            // which tells the handler the message was not consumed.
            AppMessage messageType = AppMessage.fromValue(msg.what);

            try {
                String LOCAL_FILE_PATH="";
                String LOCAL_ACTION_NAME="";
                Bundle msgParams;
                if(msg.getData()!=null){
                    msgParams = msg.getData();
                    LOCAL_FILE_PATH=msgParams.getString("file");
                    LOCAL_ACTION_NAME=msgParams.getString("action");
                }
            }
            catch(Exception e){}

            switch(messageType) {

                case MSG_HIDE:
                    ErrorLogger.dismiss();
                    return true;

                case MSG_TTS_ERROR_DATA:
                case MSG_TTS_ERROR_LANG:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MessageDispatcher.showLevelResourceFlagged(getBaseContext(),LogLevel.ERROR, R.string.tts_status_data_error,true);
                        return true;
                    }

                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_wait_work);
                    return true;

                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_wait_connect);
                    return true;

                case MSG_CONNECT_ERROR:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MyApp.controller.handleMessageWithStats(this, messageType);
                        return true;
                    }

                // A successful connection needs no UI change. It falls through to the common
                // return true.
                case MSG_CONNECT_OK:
                    break;

                case MSG_FILE_OPEN_DOWN_START:
                case MSG_FILE_DOWN_START:
                    {
                        // The download is prepared before progress is shown. If progress display
                        // is hidden, only a loading notice appears.
                        prepareDownload();

                        if( MyApp.controller.isProgressHidden()){
                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_file_loading);
                            break;
                        }
                        else{
                            MyApp.controller.updatePlaybackInfo(getBaseContext());
                        }
                        break;
                    }

                case MSG_FILE_OPEN_DOWN:
                case MSG_FILE_DOWN:
                    {
                        if( MyApp.controller.isProgressHidden()){
                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.SYSTEM, R.string.msg_file_loading);
                        }
                        else{
                            MyApp.controller.updateProgressInfo(getBaseContext());
                        }
                    }
                    break;

                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_OPEN_DOWN_ERROR:
                case MSG_FILE_OPEN_DOWN_STOP:
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_DOWN_STOP:
                case MSG_FILE_PREV_NEXT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:
                case MSG_FILE_PREV_NEXT_ERROR_LAST:
                    {
                        MessageDispatcher.hideProgress();

                        MyApp.controller.handleMessageWithStats(this, messageType);

                        MyApp.controller.enterPlayMode(getBaseContext());
                        break;
                    }

                case MSG_FILE_DOWN_OK:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        break;
                    }

                case MSG_FILE_OPEN_DOWN_OK:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());

                        // After an opened download finishes, a sync is started for the cached file
                        // name. The file is opened whether the sync completes or fails.
                        SyncManager.startSyncWithCheck(this,false, ViewUtils.getString(FileOps.getCacheManager().getResult(),"file_name"),
                            new SyncManager.SyncCallback() {

                                @Override
                                public void onFailure(String fn) {
                                    super.onFailure(fn);
                                    actViewText.openFile(actViewText.this,fn, FileKind.AUTO);
                                }

                                @Override
                                public void onComplete(String fn) {
                                    super.onComplete(fn);
                                    actViewText.openFile(actViewText.this, fn, FileKind.AUTO);
                                }
                        });
                        break;
                    }

                // This returns without hiding progress or entering play mode, unlike the other
                // completion messages.
                case MSG_FILE_OPEN_STREAM_DOWN_OK:
                    return true;

                case MSG_FILE_PREV_NEXT_OK:
                    {
                        String treeString=ViewUtils.getString(
                            FileOps.getCacheManager().getResult(),"file_name");

                        // With confirm-open enabled, the previous or next file is offered for
                        // selection. Otherwise it is opened directly.
                        boolean delayedSelection=MyApp.controller.isConfirmOpen();

                        if(delayedSelection) {
                            sendMessage(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, treeString);
                        }
                        else{
                            sendMessage(AppMessage.WM_FILE_OPEN_REQ_AUTO, treeString);
                        }
                        break;
                    }

                case MSG_FILE_DELETE_OK:
                    {
                        List aTree = ViewUtils.getList(
                            FileOps.getCacheManager().getResult(),"file_list");

                        // Marks and recent entries are removed only when the reported count is
                        // positive. Names that BookEntry cannot parse are skipped, and the rest
                        // are still processed.
                        if(ViewUtils.getInt(
                            FileOps.getCacheManager().getResult(),"file_count")>0) {
                            for (Object filename_ : aTree) {

                                String filename = (String) filename_;
                                BookEntry entry = BookEntry.parse(filename);
                                if(entry==null) continue;

                                MyApp.controller.removeRecentFile(getBaseContext(),filename,false);
                                MyApp.controller.removeFileMarks(getBaseContext(), filename, entry.isVisible(),false);

                            }

                            MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.NORMAL, R.string.msg_file_delete_ok);
                        }
                        break;
                    }

                case MSG_FILE_SYNC_COPY_OK:
                case MSG_FILE_SYNC_COPY_STOP:
                case MSG_FILE_SYNC_COPY_ERROR:
                    {
                        MessageDispatcher.hideProgress();

                        MyApp.controller.handleMessageWithStats(this, messageType);

                        MyApp.controller.enterPlayMode(this);

                        // When sync errors are configured to show, the app exits after any sync
                        // copy result, including success.
                        if(SyncManager.showErrors){
                            requestExit();
                        }
                        break;
                    }

                // Unlisted messages get the same treatment as errors: progress is hidden, play
                // mode is restored, and the message is reported.
                default:
                    {
                        MessageDispatcher.hideProgress();
                        MyApp.controller.enterPlayMode(getBaseContext());
                        MyApp.controller.handleMessageWithStats(this, messageType);
                        break;
                    }

            }

            return true;
        }
        catch(Exception e){
            return false;
        }

    }


    private void updateInfoText() {
        try{
            String mainMsg=MyApp.controller.getStringRes(getBaseContext(), R.string.str_help1) + "> ";
            if(getPageAdapter().pageMode) {
                mainMsg += (MyApp.controller.getStringRes(getBaseContext(), getLayoutStyleId()));
            }
            else {
                mainMsg += (MyApp.controller.getStringRes(getBaseContext(), getTtsLabelRes()));
            }
            ViewUtils.setText(findViewById(R.id.tv_main_help), mainMsg);

        }
        catch(Exception e){}
    }


    private void releaseWakeLock(){
        MyApp.controller.releaseWakeLock(wakeLock2);
    }


    static void callOnTextInput(actViewText text, String value) {
        text.onTextInput(value);
    }


    static void callUpdateStatus(actViewText text) {
        text.updateStatus();
    }


    private void stopSpeech()
    {
        try{
            if(ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_CLOSE);
            }
            getTextView().clearHighlight();

            if(getTextView().isAutoScrolling()) getTextView().stopAutoScroll();
        }
        catch(Exception e){}

    }


    private void saveLastRead(){
        try{
            // The activity time is recorded only while sync is active. The text is synced in
            // either case.
            if (SyncManager.active) {
                lastActivityTime = System.currentTimeMillis();
            }

            String buffer_string = readSyncText();

            MyApp.controller.syncText(this,buffer_string);
        }
        catch(Exception e){}
    }


    private void showContextMenu(View anchor){
        try{
            FileDetailDialog detailDialog = new FileDetailDialog(this, getFilePath(), new FileDetailDialog.CloseListener());

            detailDialog.show();
        }
        catch(Exception e){}
    }


    private void onLayoutDone(){}


    private void scheduleAutoClose()
    {
        // The wake lock timeout is 10 × 60 × 1000 = 600000 ms, which is ten minutes.
        ViewUtils.acquireWakeLock(wakeLock2, 10 * 60 * 1000L);
    }


    static boolean callIsReadyForInput(actViewText text) {
        return text.isReadyForInput();
    }


    static void callSendMessageAt(actViewText text, AppMessage msgType, int value, String[] args) {
        text.sendMessageAt(msgType, value, args);
    }


    private void requestExit() {
        // Exit is posted through the main handler when one exists, so it runs on that handler's
        // queue. Otherwise the app exits directly.
        if (MyApp.controller.getMainHandler() != null) {
            ViewUtils.postMessage(MyApp.controller.getMainHandler(), AppMessage.WM_APP_EXIT.getValue());
        } else {
            MyApp.controller.exitApp(this);
        }
    }


    private boolean jumpToSection(String sectionId)
    {
        if (sectionId != null && !sectionId.isEmpty())
        {
            try {
                // Section ids are looked up in the table of contents with a "^^" prefix. The
                // position moves only if the resulting line occurs in the current section text. A
                // null, empty or unmatched id returns false without moving.
                String idLine = FileOps.getProgressDialog().getStore().getAnchors().lookup("^^"+sectionId);
                int textIndex = getTextView().getSection().indexOf(idLine);

                if(textIndex>=0){
                    getTextView().setPos(textIndex);
                    return true;
                }
            }
            catch(Exception e){}
        }

        return false;
    }


    private void addBookmark(boolean animate) {
        try{
            String bookmarkText = getTextView().getLineText_Bookmark();
            String fileName3 = getFilePath();

            // The root alias is stripped before parsing, so bookmarks and the spine list are keyed
            // by the stripped path.
            String baseName = StoragePaths.stripRootAlias(getBaseContext(), fileName3);
            BookEntry entry = BookEntry.parse(baseName);
            if(entry==null) return;

            MyApp.controller.saveSpineList(getBaseContext(), baseName, getTextView().getSpineList());

            TabRefreshState.saveDocument(this, baseName, getTextView().getPosition(-1), getTextView().getFileBufLen(), bookmarkText,
                new com.alvario.easyview.dialog.MemoDialog.Listener(){
                    @Override
                    public void onConfirm(com.alvario.easyview.dialog.MemoDialog dialog, String bookmarkTitle) {
                        // After a bookmark is saved, this activity's bookmarks and other tabs are
                        // both told to reload.
                        actViewText.reloadBookmarks(actViewText.this, true);
                        TabRefreshState.requestBookmarkReload();
                    }
                }
            ,animate);
        }
        catch(Exception e){}
    }


    private void initHandler(){

        try {
            if(uiHandler==null){
                // The handler is built once on the main looper, but it is registered with the
                // controller on every call, so the controller always holds this activity's
                // handler.
                uiHandler = new Handler(Looper.getMainLooper(), (msg)->onHandlerMessage(msg));
            }
            MyApp.controller.setHandler(uiHandler);
        }
        catch(Exception e){}

    }


    static boolean callIsLoaded(actViewText text) {
        return text.isLoaded();
    }


    static void callSendMessage(actViewText text, AppMessage msgType, String[] args) {
        text.sendMessage(msgType, args);
    }


    private void toggleSpeech() {
        try{
            if(!ttsController.isActive()) return;

            // Pause and resume go through sendTtsMessage, so the handler must exist before either
            // is sent.
            if(uiHandler == null) initHandler();

            if(ttsController.isSpeaking2()){
                sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
            }
            else{
                sendTtsMessage(AppMessage.TTS_SPEAK_RESUME);
            }
        }
        catch(Exception e){}
    }


    private void beginSearch() {
        try{
            isPaused = true;

            // The adapter is reset before the count is shown, so the page info displays the count
            // after the reset.
            getPageAdapter().reset();

            ViewUtils.setText(findViewById(R.id.tv_page_info), String.valueOf(getPageAdapter().getCount()));

            showSearchProgress(isPaused);

            bookmarkStore2.cancel();
        }
        catch(Exception e){}
    }


    private void attachGestures()
    {
        try{

            bookmarkManager.refreshMarker(this);

        }
        catch(Exception e){}

    }


    private void refreshItems() {
        try{
            // The layout is told pages are available only when the item list is non-empty.
            applyLayout(items.isEmpty() == false);
        }
        catch(Exception e){}
    }


    static void callCloseViewer(actViewText text) {
        text.closeViewer();
    }


    static void callSetFullScreen(actViewText text, boolean enabled) {
        text.setFullScreen(enabled);
    }


    /**
     * This works as a toggle. If speech is active it is stopped and any open dialog host is
     * closed. Otherwise speech is prepared and started. Delay and volume are copied into
     * TtsManager before either branch.
     */
    private void stopReading(boolean autoPlay)
    {
        try{
            TtsManager.setSpeakDelay(MyApp.controller.getSpeakDelay());
            TtsManager.setVolume(MyApp.controller.getSpeakVolume());

            initHandler();

            // Auto-scroll is stopped before speech starts or stops, so the two do not move the
            // text at the same time.
            if(getTextView().isAutoScrolling()) getTextView().stopAutoScroll();

            if(ttsController.isActive()) {

                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);

                BaseDialog2 host = this.dialogHost;
                if(host!=null) host.handleClose();

            }
            else {

                prepareSpeech();

                ttsController.refresh(getBaseContext(), autoPlay);

            }
        }
        catch(Exception e){}
    }


    private void findNext(boolean forwardSearch) {
        try{
            // Search needs a pattern longer than one character that TextBuilder can convert to
            // characters. An empty or null pattern returns without showing a message.
            if(searchText==null||searchText.isEmpty()) return;

            if (ViewUtils.textLength(searchText)<=1) {
                MessageDispatcher.showLevelResource(getBaseContext(),LogLevel.ERROR,R.string.msg_bad_search_request);
                return;
            }
            if(TextBuilder.stringToChars(searchText)==null) {
                return;
            }

            ViewUtils.hideKeyboard(getCurrentFocus());
            // beginSearch marks the search as paused and cancels any running job. The flag is then
            // cleared so the progress display shows an active search.
            beginSearch();
            isPaused=false;

            showSearchProgress(isPaused);

            Runnable job;

            // Page mode and text mode use different search jobs. A null job means nothing is
            // submitted.
            if (getPageAdapter().pageMode){
                job = createPageSearch(forwardSearch);
            }
            else{
                job = createTextSearch(forwardSearch);
            }
            if(job==null) return;

            bookmarkStore2.execute(job);

        }
        catch(Exception e){}
    }


    private void showHelp()
    {
        jumpHistory.setupToolbar(this);
    }


    private void toggleOption(View v) {
        try{
            if(getTextView()==null) return;

            // The setting is saved and applied first. The ON/OFF notice appears only if the value
            // actually changed.
            boolean orgValue=MyApp.controller.isAutoIndent();

            MyApp.controller.setAutoIndent(!MyApp.controller.isAutoIndent());

            MyApp.controller.saveSettings(this);

            getStyleOptions().apply(MyApp.controller.getAutoIndentValue());

            if(MyApp.controller.isAutoIndent()==orgValue) return;
            String msg=ViewUtils.getResString(this, R.string.str_auto_indent);
            if(MyApp.controller.isAutoIndent())
                msg+=" \u21d2 ON";
            else
                msg+=" \u21d2 OFF";

            MessageDispatcher.showLevelTextFlagged(this, LogLevel.NORMAL, msg, false );
        }
        catch(Exception e){}
    }


    private void applyLayout(boolean pagesAvailable) {
        refreshButtons();
        ButtonLayoutHelper.applyActivityThemeSame(this, backColor, pagesAvailable);
    }


    static void callOpenSettings(actViewText text) {
        text.openSettings();
    }


    static void callSetToolbarShown(actViewText text, boolean shown) {
        text.setToolbarShown(shown);
    }


    private void togglePlayback(){
        try{
            if(ttsController.isActive()) {
                toggleSpeech();
            }
            else {
                stopReading(false);
            }
        }
        catch(Exception e){}
    }


    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Keys are ignored while any BaseDialog2 is showing, while the toolbar is hidden, or when
        // the key code is 0. Returning false lets the framework handle them.
        if(BaseDialog2.isAnyShowing()) return false;
        if(isToolbarHidden()) return false;
        if(keyCode==0) return false;

        try{
            int metaState = event.getMetaState();
            // A nonzero meta state counts as a modifier combination only while Num Lock is off.
            // With Num Lock on, even Shift or Alt presses fall through to the unmodified key table
            // below.
            if(metaState!=0 && (metaState&KeyEvent.META_NUM_LOCK_ON)==0) {

                // Alt is tested before Shift, and Shift before Ctrl, so a combination such as
                // Alt+Shift is handled only by the Alt table. Each table returns, so a key missing
                // from the first matching table is reported as unhandled rather than tried in the
                // next one.
                if((metaState&(KeyEvent.META_ALT_LEFT_ON|KeyEvent.META_ALT_ON))!=0){
                    // "Alt"修飾キー
                    switch(keyCode){

                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_F:
                            onFolderListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            getTextView().moveSection(-1,false);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            getTextView().moveSection(1,false);
                            return true;

                        default:
                            return false;

                    }
                }

                if((metaState&(KeyEvent.META_SHIFT_LEFT_ON|KeyEvent.META_SHIFT_ON))!=0){

                    switch(keyCode){
                        case KeyEvent.KEYCODE_1:
                            // Each split mode change is applied to the view first, then copied
                            // into the controller from the view, saved, and shown in the page box,
                            // so all three agree on what the view accepted.
                            getTextView().setSplitMode(SplitMode.AUTO);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_2:
                            getTextView().setSplitMode(SplitMode.SPLIT);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_B:
                            onBookmark_ListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_T:
                            onFileListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_V:
                            {
                                ViewDirection before = MyApp.controller.getViewDirection();
                                ViewDirection leftRight = ViewDirection.LEFT_RIGHT;
                                // LEFT_RIGHT switches to RIGHT_LEFT, and any other direction
                                // becomes LEFT_RIGHT.
                                SettingsPanel3.saveFormat(this, before == leftRight ? ViewDirection.RIGHT_LEFT : leftRight, getSettingsListener2());
                                return true;
                            }

                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_F:
                            onFolderListClick(null);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Shift+Up and Shift+Down change the spacing pair in steps of 5.
                            // Shift+Left and Shift+Right change word spacing by the same step.
                            TextViewSettingsPage.adjustSpacingPair(this,-5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            TextViewSettingsPage.adjustSpacingPair(this,5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            TextViewSettingsPage.adjustWordSpacing(this,-5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            TextViewSettingsPage.adjustWordSpacing(this,5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_GRAVE:
                            getTextView().setSplitMode(SplitMode.NONE);
                            MyApp.controller.setSplitMode(getTextView().getSplitMode());
                            MyApp.controller.saveSettings(getBaseContext());
                            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                            return true;

                        case KeyEvent.KEYCODE_MINUS:
                            TextViewSettingsPage.adjustTextSize(this, -TextViewSettingsPage.paddingStepFor(false), getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_EQUALS:
                            TextViewSettingsPage.adjustTextSize(this, TextViewSettingsPage.paddingStepFor(false), getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_LEFT_BRACKET:
                            TextViewSettingsPage.adjustSpacingPair(this, -5, getStyleListener());
                            return true;

                        case KeyEvent.KEYCODE_RIGHT_BRACKET:
                            TextViewSettingsPage.adjustSpacingPair(this, 5, getStyleListener());
                            return true;

                        default:
                            return false;
                    }
                }

                if((metaState&(KeyEvent.META_CTRL_ON|KeyEvent.META_CTRL_LEFT_ON))!=0){

                    switch(keyCode){
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_PAGE_UP:
                            getTextView().setPage(0);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            {
                                // This is the index of the last page. A page maximum of 0 gives
                                // -1, which is clamped to page 0 so setPage never receives a
                                // negative index.
                                int page_count=getTextView().getInfo_PageMax()-1;
                                if(page_count<0) page_count=0;
                                getTextView().setPage(page_count);
                                return true;
                            }

                        default:
                            return false;
                    }
                }

                // Any other modifier, such as Meta or Fn, is left unhandled so the system can
                // process it.
                return false;
            }

            switch(keyCode){

                case KeyEvent.KEYCODE_1:
                    getTextView().setSplitMode(SplitMode.AUTO);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                case KeyEvent.KEYCODE_2:
                    getTextView().setSplitMode(SplitMode.SPLIT);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                // The break leaves the switch and skips the catch, so control reaches the Tab
                // handler after the try block. Every other case returns before that point.
                case KeyEvent.KEYCODE_TAB:
                    break;

                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (getTextView() != null) {
                        getTextView().clearSelection();
                        updatePage(false, true);
                    }
                    return true;

                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (getTextView() != null) {
                        getTextView().clearSelection();
                        updatePage(true, true);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    {
                        if (getTextView() != null) {
                            getTextView().clearSelection();
                            // The left and right arrow keys are mapped to forward or backward by
                            // the text view, so their meaning follows the current reading
                            // direction.
                            updatePage(getTextView().resolveDirection(false), true);
                        }
                        return true;
                    }

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    {
                        if (getTextView() != null) {
                            getTextView().clearSelection();
                            updatePage(getTextView().resolveDirection(true), true);
                        }
                        return true;
                    }

                case KeyEvent.KEYCODE_SEARCH:
                    onMenu_TextFind(null);
                    return true;

                case KeyEvent.KEYCODE_SETTINGS:
                    if(MyApp.controller.isSettingsKeyPassed()){
                        // When the settings key is set to pass through, the event is handed to the
                        // superclass key-up handler instead of opening a menu.
                        return super.onKeyUp(keyCode, event);
                    }
                    else if(ttsController.isActive() || isPlayerReady()) {
                        showQuickMenu();
                    }
                    else {
                        showMainMenu();
                    }
                    return true;

                case KeyEvent.KEYCODE_GRAVE:
                    getTextView().setSplitMode(SplitMode.NONE);
                    MyApp.controller.setSplitMode(getTextView().getSplitMode());
                    MyApp.controller.saveSettings(getBaseContext());
                    ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
                    return true;

                case KeyEvent.KEYCODE_MINUS:
                    TextViewSettingsPage.adjustTextSize(this, -TextViewSettingsPage.paddingStepFor(false), getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_EQUALS:
                    TextViewSettingsPage.adjustTextSize(this, TextViewSettingsPage.paddingStepFor(false), getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    // Without a modifier the bracket keys change the indent by 1. With Shift they
                    // change the margin by 5 instead.
                    TextViewSettingsPage.adjustIndent(this, -1, getStyleListener());
                    return true;

                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    TextViewSettingsPage.adjustIndent(this, 1, getStyleListener());
                    return true;

                default:
                    return false;
            }

        }
        catch(Exception e){
            return false;
        }

        // Tab: switch to the next split mode, wrapping around to the first
        try{
            // This cycles to the next split mode and wraps to 0 once the value reaches the size of
            // the split_mode_array resource. With three entries and current value 2, the next
            // value 3 is not below 3, so mode 0 is chosen.
            int nextMode = MyApp.controller.getSplitMode().getValue() + 1;
            SplitMode mode = SplitMode.fromValue(nextMode < ViewUtils.getArrayList(getBaseContext(), R.array.split_mode_array).size() ? nextMode : 0);
            getTextView().setSplitMode(mode);
            MyApp.controller.setSplitMode(getTextView().getSplitMode());
            MyApp.controller.saveSettings(getBaseContext());
            // This refreshes the page box label from the stored setting rather than from the mode
            // computed above, so the label matches what was saved.
            ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
        }
        catch(Exception e){}
        return true;
    }


    private void resetViews(){
        resetTopBar();
        resetBottomBar();
    }


    private void toggleLayoutDirection(View v) {
        try{
            if(getTextView()==null) return;

            ViewDirection before = MyApp.controller.getViewDirection();

            ViewDirection dir=(before ==ViewDirection.LEFT_RIGHT ? ViewDirection.RIGHT_LEFT :ViewDirection.LEFT_RIGHT);
            MyApp.controller.setViewDirection(dir);
            MyApp.controller.saveSettings(this);

            getSettingsListener2().refresh();

            String msg=ViewUtils.getResString(this, R.string.str_layout_mode);

            MessageDispatcher.showLevelTextFlagged(this, LogLevel.NORMAL, msg, false );
        }
        catch(Exception e){}
    }


    private void showMainMenu(){
        try{

            MyApp.controller.showMenuBar(this, findViewById(R.id.vg_title_box),true);

            onLayoutDone();
            ViewUtils.hideKeyboard(getCurrentFocus());
        }
        catch(Exception e){}

        // Layout reattachment is in its own try block, so it still runs if showing the menu bar
        // fails.
        try{
            pageStore.onContainerAttached(languageLabelLayout);
            reapplyLayout();
            setViewShown(findViewById(R.id.bt_help), false);
        }
        catch(Exception e){}
    }

    // ---- from piece 5


    public static long imageOpenTime;

    private String pendingText;

    private ToggleSettingsPanel.ToggleListener textSettingsListener;



    private ExitAction currentSource;


    /**
     * When TTS is active only the speech is stopped; otherwise the general reading stop runs with
     * false.
     */
    private void stopPlayback()
    {
        try
        {
            if (ttsController.isActive()) {
                stopTtsPlayback();
            } else {
                stopReading(false);
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void handleSPenAction(IndexConverter actPage, boolean isSPen, boolean isLeft)
    {
        try
        {
            // The screen-dim timer is rescheduled before any filter, so every pen event counts as
            // user activity even when it is ignored.
            MyApp.controller.scheduleScreenDim(this, rootView, wakeLock);
            if (!MyApp.controller.isSPenUse()) {
                return;
            }
            // Actions are ignored when pen use is off, when the action is NONE, when the event is
            // not from the pen, or when no text view exists yet.
            if (actPage == IndexConverter.NONE) {
                return;
            }
            if (!isSPen) {
                return;
            }
            if (getTextView() == null)
            {
                return;
            }
            if (actPage == IndexConverter.PAGE_MOVE) {
                // PAGE_MOVE follows the side given by the caller, while PAGE_PREV and PAGE_NEXT
                // fix the direction whatever that side is.
                updatePageLeft(isLeft, true);
            }
            else if (actPage == IndexConverter.PAGE_PREV) {
                updatePageLeft(false, true);
            }
            else if (actPage == IndexConverter.PAGE_NEXT) {
                updatePageLeft(true, true);
            }
            else if (actPage == IndexConverter.TTS) {
                startReaderAction(ReaderAction.TTS, MediaAction.NONE, false);
            }
            else if (actPage == IndexConverter.AUTO_SCROLL) {
                startReaderAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void hideTopContainer()
    {
        ViewUtils.setVisible(this.getTopContainer(), false);
    }


    private void showPercentStepMenu(View target)
    {
        try
        {
            ViewUtils.SelectionCallback selectionListener = new ViewUtils.SelectionCallback() {
                @Override public boolean onSelected(int which)
                {
                    try
                    {
                        // The menu position maps straight to a PercentStep, so the order of the
                        // kv_percent_step_titles array must match PercentStep.fromIndex.
                        PercentStep spc = PercentStep.fromIndex(which);
                        MyApp.controller.setPercentStep(spc);
                        // The list is reloaded before the viewer refresh so that the refresh picks
                        // up the new step.
                        MyApp.controller.loadList(actViewText.this);
                        if (getPageViewer(actViewText.this) != null) {
                            getPageViewer(actViewText.this).refresh();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    return true;
                }
            };
            ViewUtils.showPopupMenu(target, ViewUtils.getStringList(this, R.array.kv_percent_step_titles), selectionListener);
        }
        catch (Exception ignored)
        {
        }
    }


    private void applyThemeAndLayout()
    {
        try
        {
            applyAppTheme();
            onLayoutDone();
        }
        catch (Exception ignored)
        {
        }
    }


    private void stopTtsPlayback()
    {
        try
        {
            if (ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            // The highlight and auto scroll are cleared even when TTS was not active, so this also
            // serves as a plain reset of reading state.
            getTextView().clearHighlight();
            if (getTextView().isAutoScrolling()) {
                getTextView().stopAutoScroll();
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void showReaderTimerDialog(View view)
    {
        try
        {
            new LevelDialog(this, new LevelDialog.LevelDialogListener() {
                @Override
                public boolean onLevelChanged(int value) {
                    return super.onLevelChanged(value);
                }

                @Override
                public void onCreated(LevelDialog dialog) {
                    try {
                        if (dialog.getOkButton() != null) {
                            updateTimerDisplay(actViewText.this);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                @Override
                public void onSwitchChanged(boolean isChecked)
                {
                    updateTimerDisplay(actViewText.this);
                }

                @Override
                public boolean onConfirm(LevelDialog dialog) {
                    try {
                        onCancel(dialog);
                        // The timer starts only for a positive level; a level of 0 just applies
                        // the settings and clears the timestamp in onConfirm.
                        if (dialog.getLevel() > 0) {
                            startReaderTimer(actViewText.this);
                        }
                        return true;
                    }
                    catch (Exception ignored) {
                        return false;
                    }
                }

                @Override
                public boolean onCancel(LevelDialog dialog) {
                    try {
                        autoFinishEnabled(actViewText.this);
                        // The timestamp is reset to 0 so the next timer period is measured from a
                        // fresh start.
                        actViewText.this.ttsController.lastTimestamp = 0L;
                        updateTimerDisplay(actViewText.this);
                    }
                    catch (Exception ignored) {
                    }
                    return true;
                }
            }).show();
        }
        catch (Exception ignored)
        {
        }
    }


    private void hideSecondaryContainer()
    {
        ViewUtils.setVisible(this.getSecondaryContainer(), false);
    }


    private void updateFinishIcons(boolean init)
    {
        try
        {
            boolean refresh = false;
            boolean leftIcon = false;
            boolean rightIcon = false;
            String path;
            ResumeMode mode;
            // When not initialising, the header is hidden and both icons keep their previous
            // state.
            if (!init) {
                setHeaderVisible(false);
            }
            else {
                mode = MyApp.controller.getFinishReadDone();
                // The finish icon shows only with a text view, a mode other than NONE, a non-empty
                // path that is not on a named volume, and either ALWAYS or reading at the end.
                leftIcon = (getTextView() != null) && mode != ResumeMode.NONE && (path = getFilePath()) != null && !path.isEmpty() &&
                        !StoragePaths.isNamedVolumePath(getBaseContext(), path) && (mode == ResumeMode.ALWAYS || isAtEnd());
                mode = MyApp.controller.getFinishOpenNext();
                // The open-next icon uses the same test as the finish icon, driven by its own mode
                // setting.
                rightIcon = (getTextView() != null) && mode != ResumeMode.NONE && (path = getFilePath()) != null && !path.isEmpty() &&
                        !StoragePaths.isNamedVolumePath(getBaseContext(), path) && (mode == ResumeMode.ALWAYS || isAtEnd());
                updateToggleIcons(leftIcon);
                showOpenNextIcon(rightIcon);
                // The header is shown when at least one of the two icons is visible.
                refresh = rightIcon || leftIcon;
                setHeaderVisible(refresh);
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private boolean handleKeyAction(KeyAction action)
    {
        try
        {
            // The shared holder is zeroed before every key action, including NONE.
            IntHolder.setValue(0);
            if (action == KeyAction.NONE) {
                return false;
            }
            if (action != KeyAction.NONE) {
                // Any action not listed here still returns true and so counts as consumed, even
                // though it does nothing.
                switch (action)
                {
                    case PAGE_PREV:
                      updatePageLeft(false, true);
                      break;
                    case TTS_PLAY_PAUSE:
                      sendMessage(AppMessage.WM_TOUCH_TTS_PLAY_PAUSE);
                      break;
                    case AUTO_SCROLL:
                      sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
                      break;
                    case VIEW_OPTION:
                      // The view option is posted rather than sent, so it runs after the current
                      // key event completes.
                      postMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                      break;
                    case VIEW_CLOSE:
                      sendMessage(AppMessage.WM_VIEW_CLOSE);
                      break;
                }
                return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return false;
    }


    private void handleMenuTouch()
    {
        try
        {
            if (getTextView() == null) {
                return;
            }
            // A touch lock blocks the menu entirely.
            if (getTextView() != null && getTextView().isTouchLocked()) {
                return;
            }
            // With no TTS and no player ready, the touch toggles the option layout: it closes it
            // through back handling when visible and opens it otherwise. During playback the quick
            // menu is shown instead.
            if (!ttsController.isActive() && !isPlayerReady()) {
                if (ViewUtils.isVisible(this.getOptionLayout())) {
                    this.handleBackPressed(false, false);
                } else {
                    postMessage(AppMessage.WM_TOUCH_VIEW_OPTION, 0);
                }
            } else {
                showQuickMenu();
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void initOptionalViews()
    {
    }


    private void showTaskDialog(View view2)
    {
        try
        {
            (new TaskDialog2(this, true, this.getBackgroundListener())).show();
        }
        catch (Exception ignored) {
        }
    }


    private void bindTtsCallback()
    {
        try
        {
            ttsService.obtain(this).setCallback(getTtsCallback());
        }
        catch (Exception ignored) {
        }
    }


    private void pauseTtsIfSpeaking()
    {
        try
        {
            if (!ttsController.isActive()) {
                return;
            }
            // The handler is created on demand because a pause can arrive before the screen has
            // set it up.
            if (uiHandler == null) {
                initHandler();
            }
            if (ttsController.isSpeaking2()) {
                ttsController.pauseSpeaking(getBaseContext());
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void openFileAuto(String path)
    {
        openFile(path, FileKind.AUTO);
    }


    private void initBannerAds()
    {
        try
        {
            languageLabelLayout = findViewById(R.id.languageLabel);
            // The banner container is removed when text ads are hidden or when updateBannerDate
            // returns true. That call is made again on the next line, so any side effect it has
            // runs twice.
            boolean removeContainer = MyApp.controller.isTextAdsHidden() ||
                    MyApp.controller.updateBannerDate(this);

            if (!pageStore.shouldSkipAds() && MyApp.controller.updateBannerDate(this)) {
                pageStore.destroy();
            }
            ViewUtils.setVisible(this.languageLabelLayout, !removeContainer);
            // A delay of 100 ms gives the layout time to attach. The work is then moved to the UI
            // thread, because TimerTask runs on a background thread.
            if (pageStore.hasNoContainers())
            {
                // The banner is attached shortly after the layout, on the UI thread.
                java.util.TimerTask task = new java.util.TimerTask()
                {
                    @Override public void run()
                    {
                        try
                        {
                            ThreadUtils.runOnUi(actViewText.this, () -> refreshAds(removeContainer));
                        } catch (Exception ignored) {
                        }
                    }

                    private void refreshAds(boolean adFlag)
                    {
                        try
                        {
                            pageStore.setForceBanner(adFlag);
                            pageStore.addBanner(languageLabelLayout);
                            pageStore.initializeSdk(actViewText.this);
                        }
                        catch (Exception ignored) {
                        }
                    }
                };
                (new Timer()).schedule(task, 100);
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void showShareDialog(android.view.View view1)
    {
        try
        {
             (new ShareDialog(this, true, this.getTextSettingsListener())).show();
        }
        catch (Exception ignored)
        {
        }
    }


    private void applyAppTheme()
    {
        try
        {
            String theme = MyApp.controller.getAppThemeName(getBaseContext());
            MyApp.controller.setTheme2(theme);
        }
        catch (Exception ignored)
        {
        }
    }


    private void startTts(boolean isTts)
    {
        try
        {
            TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
            TtsManager.setVolume(MyApp.controller.getTtsTextSize());
            // The handler is set up before TTS starts so that callbacks from the speech engine
            // have a thread to post to.
            initHandler();
            if (getTextView().isAutoScrolling())
            {
                getTextView().stopAutoScroll();
            }
            // The first start shows the quick menu and refreshes the content before TTS is
            // refreshed. A later call only resumes when speech is not already running.
            if (!ttsController.isActive())
            {
                showQuickMenu();
                refreshContent();
                ttsController.refresh(getBaseContext(), isTts);
            }
            else if (!ttsController.isSpeaking())
            {
                ttsController.resumeSpeaking(getBaseContext());
            }
        }
        catch (Exception ignored)
        {
        }
    }


    private void openFile(String path, FileKind kind)
    {
        try
        {
            prepareFileChange();
            openFileOrSync(path, kind, false);
        }
        catch (Exception ignored) {
        }
    }


    private void initMediaSession()
    {
        try
        {
            releaseCachedView();
            MediaSessionHelper.registerSession(this, viewType, MyApp.controller.isBtUsed(), getKeyHandler());
            // Call monitoring is disabled first, then set up again from the settings in
            // initCallMonitor.
            PhoneCallMonitor.enabled = false;
            this.initSessionState();
            this.initCallMonitor();
        } catch (Exception ignored) {
        }
    }


    private void showListOptionDialog(android.view.View view1)
    {
        try
        {
            (new ListOptionDialog(this, true, this.getProgressListener())).show();
        } catch (Exception ignored) {
        }
    }


    private void resetTextContainer()
    {
        try
        {
           EzViewHelper.reset(getTextContainer());
        }
        catch (Exception ignored) {
        }
    }


    private void reopenCurrentFile()
    {
        reopenFile(getFilePath());
    }


    private void loadBookmarks()
    {
        try
        {
            loadMarks(getFilePath());
            updateBookmarkIcon();
        }
        catch (Exception ignored)
        {
        }
    }


    private void showExtraOptionDialog(android.view.View view1)
    {
        try
        {
            (new ExtraOptionDialog(this, true, this.getSettingsListener2())).show();
        } catch (Exception ignored) {
        }
    }


    private void clearOptionalViews()
    {
    }


    private void applyColors(String font, String bg)
    {
        try
        {
            getTextView().resetColors();
            // An empty colour string keeps the reset default for that part.
            if (!font.isEmpty())
            {
                getTextView().setFontColor(font);
            }
            if (!bg.isEmpty())
            {
                getTextView().setBackColor(bg);
            }
            getTextView().refreshColors();
            getTextView().redraw();
            // The resulting background is cached because it also drives the title bar colours.
            backColorCache = getTextView().getBackColor();
            String title = MyApp.controller.getTitleColor();
            // A missing title colour, or the @TEXT_COLOR marker, makes the title colour a 0.6
            // blend between the font colour and the background colour.
            if (title == null || title.isEmpty() || title.equalsIgnoreCase("@TEXT_COLOR"))
            {
                title = ColorUtils.blendHex(getTextView().getFontColor(), backColorCache, 0.6f);
            }
            MyApp.controller.applyTitleBarColors(this, title, backColorCache);
            sendMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);
            getFileListPage().updateColors();
        } catch (Exception ignored)
        {
        }
    }


    private void reopenFile(String path)
    {
        try
        {
            // The current view state is saved before it is reset, so the reopen request starts
            // clean without losing the reading position.
            MyApp.controller.saveViewState(getBaseContext());
            MyApp.controller.resetViewState();
            sendMessage(AppMessage.WM_FILE_OPEN_REQ_AUTO, path);
        }
        catch (Exception ignored) {
        }
    }


    private void loadMarks(String path)
    {
        try
        {
            bookmarkManager.loadMarks(getBaseContext(), path);
        }
        catch (Exception ignored) {
        }
    }


    private boolean showSyncMenu(android.view.View anchor)
    {
        try
        {
            // The commands and labels lists are filled in step, so the selected index picks the
            // command that matches its label.
            final java.util.List commands = new java.util.ArrayList();
            java.util.List labels = new java.util.ArrayList();
            commands.add(MenuCommand.MENU_ID_SYNC_DOWN);
            labels.add(ViewUtils.getString(this, R.string.sync_down));
            commands.add(MenuCommand.MENU_ID_SYNC_UPLOAD);
            labels.add(ViewUtils.getString(this, R.string.sync_upload));

            ViewUtils.SelectionCallback selectionListener = new ViewUtils.SelectionCallback()
            {
                @Override public boolean onSelected(int index)
                {
                    try
                    {
                        final MenuCommand command = (MenuCommand)commands.get(index);
                        switch (command)
                        {
                            case MENU_ID_SYNC_DOWN:
                                syncDown(actViewText.this);
                                break;
                            case MENU_ID_SYNC_UPLOAD:
                                resetTtsBuffer(actViewText.this);
                                break;
                        }
                    }
                    catch (Exception ignore) {
                    }
                    return true;
                }
            };
            ViewUtils.showPopupMenu(anchor, labels, selectionListener);
        }
        catch (Exception ignore)
        {
        }
        return true;
    }


    private void updateBookmarkIcon()
    {
        try
        {
            // An argument of -1 to getLineOffset is passed through as given to find the current
            // page.
            updateBookmarkIconAt(getTextView().getLineOffset(-1));
        } catch (Exception ignored)
        {
        }
    }


    // Returns true when an overlay view was closed or the back action was otherwise handled.
    private boolean closeOverlayViews(boolean cleanOnly, boolean restoreState)
    {
        boolean isUserUse = false;
        // Nothing is handled until audioFocus reports it has started, so back events before that
        // fall through to the caller.
        if (!audioFocus.isStarted())
        {
            return false;
        }
        try
        {
            ViewUtils.hideKeyboard(getCurrentFocus());
            pageStore.hidePopups(getBaseContext());
            // Back counts as handled when play mode was entered to restore state, or when the
            // option layout took the back while the activity is not finishing.
            if ((restoreState && MyApp.controller.enterPlayMode(getBaseContext()))
                    || (!isFinishing() && EzViewHelper.handleBack(getBaseContext(), getOptionLayout())))
            {
                isUserUse = true;
            }
            // Overlays are popped from the front of items. cleanOnly removes them all; otherwise
            // one overlay is removed per back press, and only when nothing else handled the back.
            if (!isUserUse || cleanOnly)
            {
                while (!items.isEmpty())
                {
                    final android.view.View view = (android.view.View)items.get(0);
                    if (getTextView() != null)
                    {
                        // The list view sets the text view's skip flag while it is open; the
                        // option layout clears it.
                        if (view == findViewById(R.id.view_list))
                        {
                            getTextView().setSkip(true);
                        }
                        else if (view == getOptionLayout())
                        {
                            getTextView().setSkip(false);
                        }
                    }
                    ViewUtils.hide(view);
                    items.remove(0);
                    isUserUse = true;
                    if (!cleanOnly) {
                        break;
                    }
                }
            }
            // With no overlays left, skip is always cleared.
            if (items.isEmpty() && getTextView() != null)
            {
                getTextView().setSkip(false);
            }
        } catch (Exception ignored)
        {
        } finally {
            // The overlay state and items are refreshed in finally, so they run even when the
            // removal throws.
            updateOverlayState(items.isEmpty());
            refreshItems();
        }
        return isUserUse;
    }


    private void initCallMonitor()
    {
        try
        {
            if (!MyApp.controller.isTtsStopOnCall()) {
                initSessionState();
            } else if (phoneMonitor == null) {
                // When TTS should stop on calls and no monitor exists yet, the speaker is set up
                // after 1000 ms on the UI handler. uiHandler must not be null at this point.
                uiHandler.postDelayed(() -> initTtsSpeaker(), 1000);
            }
        } catch (Exception ignored) {
        }
    }


    private void setBookmarkIcon(boolean isMark)
    {
        try
        {
            bookmarkManager.updateMarkerView(this, isMark);
        } catch (Exception ignored) {
        }
    }


    private Runnable createBookSearchTask(boolean isNext)
    {
        try
        {
            char[] arr = TextBuilder.stringToChars(searchText);
            // A search text that cannot be converted produces no task, and the caller gets null.
            if (arr == null)
            {
                return null;
            }
            ViewUtils.hideKeyboard(getCurrentFocus());
            beginSearch();
            isPaused = false;
            setSearchRunning(false);
            boolean isEpub = isEpubOrChm();
            boolean hasBook = isBookFile();
            String epubPath = isEpub ? FileOps.getProgressDialog().getEpubCachePath(getBaseContext()) : "";
            // A book file searches the book cache; otherwise the EPUB or CHM cache is used. For
            // any other file the path is empty and no task is made.
            String searchPath = hasBook ? FileOps.getProgressDialog().getBookCachePath(getBaseContext()) : epubPath;
            if (searchPath == null || searchPath.isEmpty()) {
                return null;
            }
            // The arguments are captured now, so the task runs on the state of the search at the
            // time it was created.
            return () -> runBookSearch(hasBook, searchPath, isEpub, isNext, arr);
        } catch (Exception ignored) {
        }
        return null;
    }


    private void releaseSPen()
    {
        try
        {
            SPenHelper helper = pageModel;
            if (helper != null)
            {
                helper.detach(this);
            }
            // pageModel is cleared again after the try block, so it ends up null even if detach
            // throws.
            pageModel = null;
        }
        catch (Exception ignored) {
        }
        pageModel = null;
    }


    private void refreshScreenLayout(boolean isOption)
    {
        MyApp.controller.refreshLayout(this, isOption);
    }


    private void toggleTouchReverse(View view)
    {
        try
        {
            MyApp.controller.setTouchReverse2(!MyApp.controller.isTouchReverse());
            MyApp.controller.loadList(getBaseContext());
            MessageDispatcher.showLevelResourceFlagged(getBaseContext(), LogLevel.SYSTEM, R.string.touch_reverse_status, false);
        }
        catch (Exception ignored)
        {
        }
    }


    // Shows the bookmark mark when the text range of the page holds a bookmark.
    private void updateBookmarkIconAt(int index)
    {
        try
        {
            // The page spans from its start line up to getPageLine lines further on. Its start
            // offset is 0 on the first line, and its end offset is the buffer length when the page
            // reaches the last line.
            int idx = getTextView().getPageStartLine(index);
            int pageStart = idx;
            int endIdx = getTextView().getPageLine() + idx;
            int start = 0;
            int end = getTextView().getFileBufLen();
            if (pageStart > 0) {
                start = getTextView().getLineOffset(idx);
            }
            if (endIdx < getTextView().getCount()) {
                end = getTextView().getLineOffset(endIdx);
            }
            if (endIdx >= getTextView().getCount()) {
                end = getTextView().getFileBufLen();
            }

            int lineBefore = idx - 2;
            int bufLen = getTextView().getFileBufLen();
            if (lineBefore > 0) {
                getTextView().getLineOffset(idx);
            }
            if (bufLen >= getTextView().getCount()) {
                getTextView().getLineOffset(endIdx);
            }
            // A mark counts when it falls anywhere in the offset range [start, end] of the current
            // page.
            bookmarkManager.updateMarkerView(this, bookmarkManager.hasMark(start, end));
        } catch (Exception ignored)
        {
        }
    }


    private Runnable createTextSearchTask(boolean isNext)
    {
        try
        {
            char[] arr = TextBuilder.stringToChars(searchText);
            if (arr == null)
            {
                return null;
            }
            // A negative currentPos means no search position has been set, so the search starts
            // from the offset of the current row.
            if (currentPos < 0)
            {
                currentPos = getTextView().getLineOffset(getTextView().getRow());
            }
            // The buffer length is read here, so the task searches the length the text had when
            // the task was created.
            int docLength = getTextView().getFileBufLen();
            return () -> searchFromPosition(isNext, arr, docLength);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }


    private FileListPageView getFileListPage()
    {
        try
        {
            // The page view is built once on first use and reused afterwards. It returns null only
            // when its creation throws.
            if (bannerView == null)
            {
                bannerView = new FileListPageView(this, true, getFileListHandler(), getProgressListener());
                bannerView.contentType = FileType.TEXT;
                bannerView.hideControls();
            }
        }
        catch (Exception ignored) {
        }
        return bannerView;
    }


    private void releaseAds()
    {
        try
        {
            pageStore.hidePopups(this);
            pageStore.removeBanner(languageLabelLayout);
            ViewUtils.setShown(this.findViewById(R.id.view_file_banner), false);
            ViewUtils.setShown(this.findViewById(R.id.tool_band), false);
        }
        catch (Exception ignored)
        {
        }
    }


    private void openFileWithType(String path, FileKind mode)
    {
        try
        {
            MyApp.controller.loadText(getLoadState());
        }
        catch (Exception ignored) {
        }
        // Back handling runs before the empty-path check, so open overlays close even when there
        // is nothing to open.
        tryHandleBack(false);
        if (path == null || path.isEmpty()) {
            return;
        }
        String resolvedPath = StoragePaths.resolveAbsolute(getBaseContext(), path);
        try
        {
            if (ttsController.isActive()) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            SelectionCallback selectionListener = new SelectionCallback()
            {
                @Override public void onSelected(String message)
                {
                    if (message != null && !message.isEmpty()) {
                        MessageDispatcher.showLevelText(
                                actViewText.this.getApplicationContext(), LogLevel.ERROR, message);
                    }
                }
                @Override public void onItemChanged(FileKind kind)
                {
                    if (kind == FileKind.IMAGE)
                    {
                        // The image open time is set 5000 ms ahead, which marks a short window
                        // after an image is opened.
                        imageOpenTime = System.currentTimeMillis() + 5000L;
                        MyApp.controller.openImageFile(actViewText.this, resolvedPath, null);
                    }
                    else if (kind == FileKind.TEXT)
                    {
                        MyApp.controller.openTextWithAction(actViewText.this, getUiHandler(actViewText.this), resolvedPath, null);
                    }
                    else
                    {
                        // Kinds other than IMAGE and TEXT ask the user how to open the file.
                        showConfirmDialog(ExitAction.OPEN_TEXT_SELECT, resolvedPath);
                    }
                }
            };
            MyApp.controller.openFileByType(this, resolvedPath, mode, dialogC, selectionListener);
        }
        catch (Exception ex)
        {
            // Failures are shown only when the exception carries a message.
            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                MessageDispatcher.showLevelText(getBaseContext(), LogLevel.ERROR, ex.getMessage()); }
        }
    }


    private void showOpenNextIcon(boolean isVisible)
    {
        android.widget.ImageView view = findViewById(R.id.bt1);
        ViewUtils.setVisible(view, isVisible);
        ButtonLayoutHelper.applyDefaultIcon(getTextView(), view);
        // Both buttons get the default icon for the current text view, including bt2 whose
        // visibility is set elsewhere.
        ButtonLayoutHelper.applyDefaultIcon(getTextView(), (android.widget.ImageView) findViewById(R.id.bt2));
    }


    private void requestStopTtsService()
    {
        stopTtsService();
    }

    // ---- from piece 6

    private final boolean  autoStart;

    private final boolean  restoreState;

    private ImageMenuPanel imageMenuPanel;

    private long lastTouchTime;

    private String filePath;

    private ExitAction listAdapter;

    private String titleText;



    private FileListPageView fileListPage;

    private LinearLayout pageContainer;

    private LinearLayout contentContainer;

    private KeyAction keyAction;

    private ImageView backImageView;


    private Timer timer;


    /**
     * Wires the reader view to this activity, installs its action listener, then pushes every
     * stored reader setting onto it and renders. Any exception aborts the remaining steps
     * silently, but release() in the finally block still runs on every path.
     */
    private void applyReaderSettings() {
        try {
            // The play and resume flags are handed to TtsManager before the gestures are attached
            // and before any view binding.
            TtsManager.setActivated( MyApp.appController.isBtPlayDisabled() );
            TtsManager.setSuspended( MyApp.appController.isBtResumeDisabled() );

            attachGestures();

            // Active only when TTS page scrolling is on and toggleTtsControlButton() also returns
            // true. Because && short-circuits, the toggle is never called when page scrolling is
            // off.
            this.isActive = MyApp.appController.isTtsPageScroll() && MyApp.appController.toggleTtsControlButton();

            // Configure reader view with current settings
            getPageAdapter().bindView(getReaderView());
            getPageAdapter().setActivity(this);
            getReaderView().setRootHandler(getUiHandler());
            getReaderView().setRootActivity(this);
            getReaderView().setBaseView(rootView);
            getReaderView().setTextView(getInfoView());
            getReaderView().setCursorStart(R.id.start_point);
            getReaderView().setCursorEnd(R.id.end_point);
            // Clears any old selection so that cursor markers from an earlier session do not carry
            // into the newly bound view.
            getReaderView().clearSelection();

            // Apply global settings
            FileOps.getProgressDialog().setEpubFont(MyApp.appController.isEpubFont());

            // The raw background colour string is cached here. The returned info type is not
            // stored; the call is made only for whatever it does internally.
            backColorCache = MyApp.appController.getBackColor();
            MyApp.appController.getInfoType();

            getReaderView().setOnListener(new ActionListener() {
                @Override
                public void onTapEnd() {
                }

                @Override
                public boolean onTouch(MotionEvent e, PageAction leftIsNext) {
                    return handleTouchEvent(actViewText.this, e, leftIsNext, false);
                }

                // Wheel events map to a configured step: a full page, a half page, or 3 or 5
                // lines. Unknown actions, and any failure reading the setting, drop through to the
                // default handler.
                @Override
                public boolean onWheel(boolean direction) {
                    try {
                        // Get configured wheel action and execute corresponding behavior
                        KeyAction wheelAction = MyApp.appController.getMouseWheelScroll();

                        switch (wheelAction) {
                            case WHEEL_PAGE:
                                scrollByPage(actViewText.this, direction,true);
                                return true;
                            case WHEEL_PAGE_HALF:
                                applyFlags(actViewText.this, direction,true);
                                return true;
                            case WHEEL_LINE_3:
                                scrollByLines(actViewText.this, direction, 3,true);
                                return true;
                            case WHEEL_LINE_5:
                                scrollByLines(actViewText.this, direction, 5,true);
                                return true;
                            default:
                                // Unknown wheel action - fall through to parent handler
                                break;
                        }
                    } catch (Exception e) {
                        // Error accessing wheel configuration - fall through to default behavior
                    }
                    return super.onWheel(direction);
                }

                @Override
                public void onBackgroundChanged(int type, int arg1, boolean refresh, boolean apply) {
                    try {
                        String backColorStr = getEzViewText(actViewText.this).getBackColor();

                        if( MyApp.appController.isTextViewThemeEnabled() )
                            backColorStr = getEzViewText(actViewText.this).getBackColor_Real();

                        int nBackColor = Color.parseColor(backColorStr);

                        setBgAndCursorColor(actViewText.this, nBackColor);
                        setCurrentPage(actViewText.this, nBackColor);
                        View v = findViewById(R.id.text_layout2);
                        if( v != null ) {
                            v.setBackgroundColor(nBackColor);
                            // Both the listener's own refreshBackground and the static
                            // activity-level refresh run, and only when text_layout2 exists.
                            refreshBackground();

                            actViewText.refreshBackground(actViewText.this);
                        }

                        // Apply text and background colors to both containers
                        ViewStyles.applyColorString(getBaseContext(), getPageContainer(actViewText.this), getEzViewText(actViewText.this).getFontColor(), backColorStr);
                        ViewStyles.applyColorString(getBaseContext(), getContentContainer(actViewText.this), getEzViewText(actViewText.this).getFontColor(), backColorStr);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void refreshBackground() {
                    // Update background image if configured
                    try {
                        View v = findViewById(R.id.text_layout2);
                        if (v != null) {
                            Bitmap bitmapBack = getEzViewText(actViewText.this).getBackImageBitmap(v.getWidth(), v.getHeight());

                            if (getEzViewText(actViewText.this).getBackImageBW()) {
                                bitmapBack = GrayTransform.applyGrayscale(getBaseContext(), bitmapBack, true);
                            }

                            Drawable d = ThumbnailUtil.toDrawable(getBaseContext(), bitmapBack);

                            if( d != null ) {
                                v.setBackground(d);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean onTouchGesture(MotionEvent event) {
                    // Delegate to activity's touch dispatcher and handle selection clearing logic
                    boolean touchHandled = actViewText.this.onTouchScroll(event);
                    if (touchHandled) {
                        getEzViewText(actViewText.this).cancelPendingTap();
                        getEzViewText(actViewText.this).cancelPendingLongPress();
                    } else {
                        getEzViewText(actViewText.this).clearSelection();
                    }
                    return touchHandled;
                }

                @Override
                public void onFontReset() {
                    TextViewSettingsPage.applyFont(actViewText.this, getBookmarkInfo(actViewText.this));
                }

                @Override
                public void onFontFileSelected(String filePath) {
                    // Apply custom font file selection to reader
                    try {
                        TextViewSettingsPage.applyFontSetting(actViewText.this, FontType.FONT_USER, filePath, getBookmarkInfo(actViewText.this));
                    } catch (Exception e) {
                        // Font application failed
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public boolean onPageNext(boolean dec_const) {
                    TtsController.setSkipping( getTtsController(actViewText.this), dec_const );
                    dispatchRequest(actViewText.this, AppMessage.WM_VIEW_GO_PAGE, new String[0]);
                    return true;
                }

                @Override
                public boolean onPagePrev(boolean bDec) {
                    TtsController.setSkipping( getTtsController(actViewText.this), bDec );
                    dispatchRequest(actViewText.this, AppMessage.WM_VIEW_GO_PAGE, new String[0]);
                    return true;
                }

                @Override
                public boolean onInputEvent(String s, int index) {
                    BookEntry parsedInfo = BookEntry.parse(s);
                    handleInputEvent(actViewText.this, parsedInfo, index);
                    // Returns false even after handling, so the caller may go on to process the
                    // input too.
                    return false;
                }

                @Override
                public void onMenuRequest() {
                    getSearchDialog(actViewText.this).show( actViewText.this );
                }

                @Override
                public boolean onLinkClick(String firstLine, String pageAt, boolean bIsImageLink) {
                    if (getEzViewText(actViewText.this) == null) {
                        return false;
                    }

                    String fileName;
                    BookEntry oInfo;
                    String file_page_a = "";
                    String linkPath = "";
                    String file_name = "";
                    String idid = "";

                    try {
                        fileName = getFilePath(actViewText.this);
                        oInfo = BookEntry.parse(firstLine);
                    } catch (Exception e) {
                        return false;
                    }

                    if (oInfo != null) {
                        try {
                            file_page_a = FileOps.getProgressDialog().getArchivePath(getBaseContext());
                            linkPath = oInfo.getFileName();

                            // Split "entry#anchor"; without one in the entry, the anchor comes from the page reference
                            int iidid = linkPath.indexOf('#');

                            if (iidid > 0) {
                                idid = ViewUtils.substringFrom(linkPath, iidid + 1);
                                file_name = ViewUtils.substring(linkPath, 0, iidid);
                            } else {
                                iidid = pageAt.indexOf('#');

                                if (iidid > 0) {
                                    idid = ViewUtils.substringFrom(pageAt, iidid + 1);
                                }
                                file_name = linkPath;
                            }
                        } catch (Exception e) {
                            file_name = linkPath;
                        }

                        try {
                            List strParse = oInfo.getParts();

                            // Walk the parts up to the first empty one
                            for( int j = 0; j < strParse.size() && !oInfo.getPart(j).isEmpty(); j++ )
                            {
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    String pageAtFix;
                    try
                    {
                        if( pageAt.isEmpty() || file_page_a.isEmpty() )
                        {
                            // Open the link directly.
                            displayText( actViewText.this, fileName );

                            if (getEzViewText(actViewText.this).isChangeRuby()) {
                                // In ruby mode the anchor is found through the ruby map, keyed by
                                // "^^" followed by the anchor. The position is moved only when
                                // findAnchor returns a non-negative index.
                                String idid2 = FileOps.getProgressDialog().getStore().getNotes().lookup("^^" + idid);
                                int nPos2 = getEzViewText(actViewText.this).getSection().findAnchor(idid2);

                                if( nPos2 >= 0 )
                                    getEzViewText(actViewText.this).setPos(nPos2);
                                return true;
                            }
                            getEzViewText(actViewText.this).openLink(firstLine);
                            return true;
                        }
                        if (oInfo != null) {
                            oInfo = new BookEntry();
                        }

                        oInfo.setBasePath(fileName);
                        oInfo.getFileName();

                        ArchiveReader arc = new ArchiveReader(false);

                        // A failed archive open or entry read returns true, so the link counts as
                        // consumed even though no dialog is shown.
                        if( !arc.openWithPassword(getBaseContext(), file_page_a, "", -1) )
                            return true;

                        ByteBuffer result = new ByteBuffer();

                        arc.setNameFallback(true);

                        if( !arc.extractEntryTo(result, file_name) )
                            return true;

                        TextBuilder info2 = new TextBuilder(result.bytes, result.size());
                        pageAtFix      = getPageTextFrom(actViewText.this, info2, linkPath, pageAt);
                    } catch (Exception e) {
                        return false;
                    }

                    try
                    {
                        String linkText = getEzViewText(actViewText.this).getLinkText();
                        Typeface tf = getEzViewText(actViewText.this).getTextView().getTypeface();
                        // The anchor is copied into an effectively final local so the dialog
                        // callback can capture it.
                        String anchor = idid;

                        MessageDialog msgDl = new MessageDialog(actViewText.this, linkText, pageAtFix, tf,  new MessageDialog.ChoiceListener()
                                {
                                    @Override
                                    public void onChosen	(MessageDialog dialog) {
                                        super.onChosen( dialog );
                                    }

                                    @Override
                                    public void onConfirmed	(MessageDialog dialog)
                                    {
                                        try
                                        {
                                            // Open the link directly.
                                            displayText( actViewText.this, fileName );

                                            if (getEzViewText(actViewText.this).isChangeRuby()) {
                                                hasAnchor( actViewText.this, anchor );
                                            } else {
                                                if (!anchor.isEmpty()) {
                                                    // Jump to the anchor once the linked text is shown
                                                    getEzViewText(actViewText.this).setOnRunOnce(() -> hasAnchor(actViewText.this, anchor));
                                                }

                                                getEzViewText(actViewText.this).openLink(firstLine);
                                            }
                                        }
                                        catch  (Exception ignore) {}
                                    }
                                });

                        msgDl.show();
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean onTouchAlt(MotionEvent e, PageAction leftIsNext) {
                    return handleTouchEvent(actViewText.this, e, leftIsNext, false);
                }

                @Override
                public void onFileChanged(String message) {
                    try {
                        getEzViewText(actViewText.this).getTextInfo();
                    } catch (Exception ignored) {
                    }

                    try {
                        // Remember file for future reference
                        MyApp.appController.rememberFile(actViewText.this, message);
                        AppController controller = MyApp.appController;
                        controller.currentFile = message;

                        // Clear any temporary TTS preferences
                        controller.clearTempTtsPrefs(getBaseContext());
                        MyApp.appController.clearOldTtsPosition(getBaseContext());

                        // Reset UI elements
                        View buttonBar = getButtonBar(actViewText.this);
                        if( buttonBar != null ) {
                            ViewUtils.setTextSafe(buttonBar.findViewById(R.id.text_per), "");
                        }

                        getTtsController(actViewText.this).reset(getBaseContext());

                        // Refresh cache
                        try {
                            if( getCachedPath(actViewText.this) != null )
                                getCachedPath(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }

                        dispatchRequest(actViewText.this, AppMessage.CODE_UPDATE_SEEK_BAR, new String[0]);

                        // Load the file and update UI state
                        setFileName2(actViewText.this, message);
                        refreshAfterLoad(actViewText.this);
                        updateBookmarks(actViewText.this);
                        setPaused(actViewText.this, true);
                        setLoading(actViewText.this, true);
                        updateFileInfo(actViewText.this);
                        updateNavigation(actViewText.this);

                        // Start TTS if auto-play is enabled and no other operations are pending
                        if (!hasPendingLoad(actViewText.this) && getEzViewText(actViewText.this) != null && MyApp.appController.isEpubTtsAutoPlay() ) {
                            setTtsPlaying( actViewText.this, true );
                            setRetryCount(actViewText.this, -1);

                            getEzViewText(actViewText.this).setTTS_beg( -1 );
                            getEzViewText(actViewText.this).setTTS_end( -1 );

                            dispatchAction( actViewText.this, AppMessage.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0] );
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFileReset(String file) {
                    // Handle file location reset - clear playback state and stop TTS
                    try {
                        MyApp.appController.rememberFile(actViewText.this, file);
                        setPaused(actViewText.this, true);
                        setCurrentTitle(actViewText.this, "");
                        setCurrentFileName(actViewText.this, "");
                        setCachedText("");

                        // The stop and reset steps run on the UI thread. The note store is closed
                        // only if it is not already closed.
                        ThreadUtils.runOnUi(actViewText.this, () -> {
                            try
                            {
                                MyApp.appController.clearTempTtsPrefs( getBaseContext() );
                                MyApp.appController.clearOldTtsPosition( getBaseContext() );

                                actViewText.this.postAction(AppMessage.TTS_SPEAK_STOP);

                                if( !getNoteStore(actViewText.this).closed )
                                {
                                    getNoteStore(actViewText.this).close();
                                }
                                resetReader(actViewText.this);
                                refreshPage(actViewText.this);
                                pauseTtsAction(actViewText.this);
                            } catch (Exception ignore) { }
                        });
                    }
                    catch (Exception ignore) { }
                }

                @Override
                public boolean onGestureEvent(MotionEvent e, InputSource source,
                                              MouseButton s,  TapType tapType, boolean is9Patch ) {
                    return actViewText.this.handleTouchGesture(getEzViewText(actViewText.this), e, source, s, tapType, is9Patch );
                }

                @Override
                public boolean onImageClick(MotionEvent e,  String message) {
                    // Only a non-empty message posts the show-image request, with a 100 ms delay.
                    // The method always returns false.
                    if( message != null && !message.isEmpty() )
                    {
                        try
                        {
                            dispatchAction(actViewText.this, AppMessage.WM_MSG_SHOW_IMAGE, 100, new String[]{message});
                        }
                        catch (Exception ignore) { }
                    }

                    return false;
                }

                @Override
                public boolean onContextMenu(MotionEvent ev, String s, int byteL, int byteU) {
                    try
                    {
                        List items = ViewUtils.getStringArray(getBaseContext(), R.array.string_list_ok);

                        ViewGroup vrName      = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
                        View vrEmpty   = new View(getBaseContext());
                        // The anchor view is 1 pixel wide and byteU pixels tall. It is added to
                        // the content root at the touch point and removed again when the popup is
                        // dismissed.
                        ViewGroup.LayoutParams prms = new ViewGroup.LayoutParams(1, byteU);

                        // Invisible anchor at the touch point for the popup menu
                        vrEmpty.setLayoutParams(prms);
                        vrEmpty.setBackgroundColor(Color.TRANSPARENT);
                        vrName.addView(vrEmpty);
                        vrEmpty.setX(ev.getX());
                        vrEmpty.setY(ev.getY());

                        PopupMenu popMenu = new PopupMenu(getBaseContext(), vrEmpty, Gravity.CENTER);

                        Menu poMenu = popMenu.getMenu();

                        for( int i = 0; i < items.size(); i++ )
                            poMenu.add(Menu.FIRST+10, i, 0, String.format(Locale.getDefault(), (String)items.get(i), s));

                        // Dismissing the popup, whether or not an item was chosen, ends selection
                        // mode and redraws the view.
                        popMenu.setOnDismissListener((menu -> {
                            vrName.removeView(vrEmpty);
                            getEzViewText(actViewText.this).setSelecting(false);
                            getEzViewText(actViewText.this).redraw();
                        }));

                        popMenu.setOnMenuItemClickListener(item ->
                        {
                            SelectionAction type = SelectionAction.fromValue(item.getItemId());

                            switch (type)
                            {
                                case SEARCH:
                                {
                                    return ViewUtils.openExternalSearch(getBaseContext(), R.string.app_search3, s);
                                }
                                case TRANSLATE:
                                {
                                    ViewUtils.translateText(getBaseContext(), s, true);
                                    return ViewUtils.openExternalSearch(getBaseContext(), R.string.app_search2, s);
                                }
                                case TTS_PLAY_CUR:
                                {
                                    int pre0 = getEzViewText(actViewText.this).getTouchTextPos();

                                    try {
                                        getEzViewText(actViewText.this).stopSelect();
                                        stopSpeaking(actViewText.this);
                                    }
                                    catch (Exception ignore) { }

                                    getTtsController(actViewText.this).position = pre0;
                                    getTtsController(actViewText.this).setPosition(getBaseContext(), getTtsController(actViewText.this).position );

                                    setTtsPlaying( actViewText.this, true );
                                    setRetryCount(actViewText.this, getTtsController(actViewText.this).position);

                                    try
                                    {
                                        getEzViewText(actViewText.this).setSelectVisible(false);
                                        getEzViewText(actViewText.this).clearCursor();
                                    }
                                    catch (Exception ignore) { }

                                    dispatchAction(actViewText.this, AppMessage.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0] );

                                    return true;
                                }
                                case EDIT:
                                {
                                    actViewText.this.showFindDialog(vrEmpty, s);
                                    return true;
                                }
                                default:
                                {
                                    return ViewUtils.translateText(getBaseContext(), s, false);
                                }
                            }
                        });
                        popMenu.show();
                    }
                    catch (Exception ignore) { }

                    return false;
                }

                @Override
                public boolean onCornerTouch(MotionEvent e, TouchCorner tapType) {
                    try
                    {
                        // NONE is not handled. Any other corner maps to a page action for the
                        // current view type and is treated as a corner touch.
                        if( tapType == TouchCorner.NONE )
                            return false;

                        PageAction leftIsNext = MyApp.appController.getCornerAction(getEzViewText(actViewText.this).getViewType(), tapType);

                        return handleTouchEvent(actViewText.this, e, leftIsNext, true);
                    }
                    catch (Exception e1) {
                        return false;
                    }
                }

                @Override
                public void onPageClosed() {
                    try {
                        // When the page is closed, the current file path is reopened through the
                        // controller. Any failure is ignored.
                        MyApp.appController.openFile2(actViewText.this.getBaseContext(), getFilePath(actViewText.this), true);
                    } catch (Exception ex) {}
                }
            });

            // The listener must be installed before init() and prepare(), so events raised during
            // initialisation already reach the handlers above.
            getReaderView().init();
            getReaderView().prepare();

            // These must be called before rendering.
            getReaderView().setRootHandler( getUiHandler() );
            getReaderView().setBaseView(rootView);
            getReaderView().setTextView( getInfoView() );

            // Apply user settings.
            boolean readerMode = MyApp.appController.isReaderMode(this);
            getReaderView().setReaderMode(readerMode);
            refreshReaderSettings(false);

            getReaderView().setLineSpace(MyApp.appController.getLineSpace());
            getReaderView().setCharSpace(MyApp.appController.getCharSpace());
            getReaderView().setSpaceSize(MyApp.appController.getSpaceSize());

            getReaderView().setMarginRightSame(MyApp.appController.isMarginWidthSame2());
            getReaderView().setMarginLeftRight(MyApp.appController.getMarginWidth2(), MyApp.appController.getMarginRight2());
            getReaderView().setMarginTop(MyApp.appController.getMarginTop2());
            getReaderView().setMarginBottom(MyApp.appController.getBottomMargin2());
            getReaderView().setMarginSplit(MyApp.appController.getMarginSplit());
            getReaderView().setTextStyle(MyApp.appController.getFontSize());
            getReaderView().setFontScale(MyApp.appController.getFontScale());

            // Load user font.
            if( MyApp.appController.getFontType() == FontType.FONT_USER )
            {
                TextViewSettingsPage.applyUserFont(this, MyApp.appController.getUserFont(), getStyleListener());
            }

            // Colours go on before bold, italic and shadow, which matches the order in which the
            // view receives its styling.
            applyColors(MyApp.appController.getTextColor(), MyApp.appController.getBackColor());

            getReaderView().setFontBold(MyApp.appController.isFontBold());
            getReaderView().setFontItalic(MyApp.appController.isFontItalic());
            getReaderView().setFontShadow(MyApp.appController.isFontShadow());

            getReaderView().setPagePrevLine(MyApp.appController.isPageLinePrev());
            getReaderView().setPageLastCheck(MyApp.appController.isLastPageFill());
            getReaderView().setTrimLeft(MyApp.appController.isTrimLeft());
            getReaderView().setTrimRight(MyApp.appController.isTrimRight());
            getReaderView().setPageSkipBlankLine(MyApp.appController.isSkipBlankLine());
            getReaderView().setWordWrapType(MyApp.appController.getWordWrapType());
            getReaderView().setWordWrapNatural(MyApp.appController.isWordWrapNatural());
            getReaderView().setIndentSize(MyApp.appController.getIndentSize());

            {
                getReaderView().setViewDirect(MyApp.appController.getRightView());
                getReaderView().setSplitMode(MyApp.appController.getSplitType2());
                getReaderView().setSplitLine(MyApp.appController.isSplitLine());
            }

            getReaderView().setVerticalMode(MyApp.appController.getVerticalView());
            getReaderView().setChangeHanja(MyApp.appController.isChangeHanja());
            getReaderView().setChangeJapan(MyApp.appController.isChangeJapan());
            getReaderView().setTextArrange_LineType(MyApp.appController.getChangeArrangeType());
            getReaderView().setTextArrange_ForceLineType(MyApp.appController.getArrangeForceType());

            getReaderView().setTextArrange_Gal_Use(MyApp.appController.isGalmuriArrange());
            getReaderView().setTextArrange_TextReplace_Use(MyApp.appController.isReplaceArrange());
            getReaderView().setTextArrange_HtmlTag_Del(MyApp.appController.isHtmlTagArrange());
            getReaderView().setTextArrange_Space_Del(MyApp.appController.isArrangeSpace());
            getReaderView().setTextArrange_LangDelete(MyApp.appController.getChangeDeleteLang());

            getReaderView().setTextAlign(MyApp.appController.getTextAlign());
            getReaderView().setTextProcessingType(MyApp.appController.getTextProcessingType());

            getReaderView().setRubyType(MyApp.appController.getRubyType());
            getReaderView().setRubyUse(MyApp.appController.isChangeRuby());
            getReaderView().setRubyTextColor(MyApp.appController.getRubyTextColor());
            getReaderView().setGenFuri(MyApp.appController.isRubyGenerate());
            getReaderView().setImageShowType(MyApp.appController.getEpubImageShow());
            getReaderView().setEpubImageCutType(MyApp.appController.getCutAutoCropType());
            getReaderView().setEpubImageSize(MyApp.appController.getEpubImageSize());
            getReaderView().setEpubImagePageCut(MyApp.appController.isEpubImageCut());
            getReaderView().setStretch(MyApp.appController.isViewStretch());

            getReaderView().setEpubFontStyle(MyApp.appController.isEpubFontStyle());
            getReaderView().setEpubFontColor(MyApp.appController.isEpubFontColorEnabled());
            getReaderView().setEpubTextAlign(MyApp.appController.loadEpubTextAlign());
            getReaderView().setTTS_TextColor(MyApp.appController.getTtsTextColor());
            getReaderView().setAutoScrollType(MyApp.appController.getAutoScrollType());
            getReaderView().setAutoScrollTime(MyApp.appController.getAutoScrollTime());

            {
                getReaderView().setBackImageAlpha(MyApp.appController.getBackImageAlpha().getPercent());

                ImageStyle nType = MyApp.appController.getBackImageMode();
                getReaderView().setBackImageMode(nType);
            }

            getReaderView().setBackImageBW(MyApp.appController.isBackImageBw());

            getReaderView().setBackImageRes(MyApp.appController.getBackImageRes());
            getReaderView().setBackImageFile(MyApp.appController.getBackImage());

            // Rendering and theme colours are inside their own try, so a render failure still lets
            // the font step and refreshView() below run.
            try {
                getReaderView().renderPage();
                applyThemeColors();
            } catch (Exception ignored) {
            }

            // The font is applied again after rendering, and refreshView() then redraws with it.
            TextViewSettingsPage.applyFont(this, getStyleListener());
            getReaderView().refreshView();
        } catch (Exception e) {
        } finally {
            // Runs whether setup finished or threw part-way, so the reader view is released even
            // when a setting call failed.
            getReaderView().release();
        }

    }

    // ---- from piece 7

    private final boolean firstLaunch;

    private final boolean externalLaunch;


    private final TaskQueue taskQueue;

    private final int initialOrientation;

    private final int initialTheme;

    private final SyncManager syncManager;




    private StatusToast statusToast;

    private boolean menuOpen;

    private Handler handler;

    private String lastBackColor = "";

    private int pendingPage;

    private ExitAction pendingExitAction;

    private String lastPageStatus = "";

    private String lastSavedPosition = "";

    private MotionSensor motionSensor;

    private MotionListener motionListener;





    private ViewGroup menuContainer;

    private FileListPageView fileListView;


    private boolean fileListShown;

    private LinearLayout headerLayout;

    private LinearLayout statusLayout;

    private int pageCount;

    private PhoneCallMonitor phoneMonitor;

    private MediaButtons.Listener mediaButtonListener;

    private int scrollSpeed;

    private boolean resumed;


    public abstract static class ViewCallback {}


    // 終了時の後処理
    private void cleanupOnFinish() {
        // Cleanup only runs when the activity is really finishing. A plain pause or a
        // configuration change returns here and keeps every resource.
        if (!isFinishing()) {
            return;
        }
        try {
            ActivityTracker.onEnd(this);
            MyApp.config.viewerClosed = true;
            actMain.needsRefresh = true;
            // This outer try catches anything the inner block misses, so the session close below
            // still runs.
            try {
                // Each step in this block swallows its own failure. If one step throws, the rest
                // of the block is skipped, but the session close and file close that follow still
                // run.
                try {
                    BookEntry entry = BookEntry.parse(getCurrentFilePath());
                    if (entry != null) {
                        // The history is written only when the last-file record actually changed.
                        if (MyApp.config.saveLastFile(getApplicationContext(), entry)) {
                            updateRecentEntry(entry.toString());
                            MyApp.config.getHistory().save();
                        }
                        // The bookmark is saved at the entry's position whether or not the
                        // last-file record changed.
                        saveBookmark(entry, entry.getPosition());
                    }
                    MyApp.config.getHistory().detach(this);
                    MyApp.config.resetViewer();
                    MyApp.config.clearViewer(textKind);
                    if (isFinishing()) {
                    }
                    stopAutoScroll();
                    stopMotionSensor();
                    unregisterReceivers();
                    searchText = "";
                    cachedText = "";
                    NotificationControl.clearListener();
                    NotificationControl.stop(NotificationControl.get(this));
                    // Speech is stopped here, before the controller is released further down, so
                    // release never runs while speech is still going.
                    ttsController.stopSpeaking();
                    PreviewCache.clear();
                    MyApp.config.saveSettings(getBaseContext());
                    MyApp.config.saveState(getBaseContext());
                    releaseMedia();
                    stopPhoneMonitor();
                    cancelTimer();
                    ttsController.release();
                    // The queue is copied into a local and checked for null before shutdown.
                    TaskQueue queue = taskQueue;
                    if (queue != null) {
                        queue.shutdown();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            // These calls run outside the inner try. A failure there does not prevent the file
            // from closing or the viewer from being torn down.
            MyApp.config.closeFile(getCurrentFilePath());
            if (getTextViewer() != null) {
                getTextViewer().clearPageCache();
                getTextViewer().stopScroll();
                getTextViewer().releaseBitmaps();
                // The layout listener is cleared before the viewer is destroyed. This keeps
                // callbacks from reaching the finishing activity.
                getTextViewer().textLayout.listener = null;
                getTextViewer().closeFile();
                getTextViewer().destroy();
            }
        } finally {
            // This sits in finally so the text viewer state is always released, even when the work
            // above throws.
            MediaSessionHelper.releaseSessions(ViewMode.TEXT);
        }
    }


    private void updateLockIcon(boolean locked) {
        ImageView view = (ImageView) findViewById(2131297035);
        ViewUtils.setSelectedState(view, locked);
        IconStyler.apply(getTextViewer(), view);
        IconStyler.apply(getTextViewer(), (ImageView) findViewById(2131297033));
    }


    /**
     * These static accessors let the anonymous listeners in this class reach private fields and
     * methods.
     */
    static ExitAction exitActionOf(actViewText text) {
        return text.pendingExitAction;
    }


    static void pauseTtsAction(actViewText text) {
        text.pauseTtsService();
    }


    static void stopReadingAction(actViewText text) {
        text.stopReading();
    }


    private void releaseTtsService() {
        try {
            getFileListView().release();
        } catch (Exception e) {
        }
    }


    private void attachTtsService() {
        try {
            getFileListView().attach(this);
        } catch (Exception e) {
        }
    }


    private void setupReaderViews() {
        try {
            ViewGroup decorView = getRootGroup();
            if (decorView == null) {
                return;
            }
            View notchView = decorView.findViewById(2131297792);
            // Large screens always use the standard inset, whatever the screen mode. The notch
            // inset applies only in FULL_NOTCH mode.
            if (ViewUtils.isLargeScreen(getBaseContext())) {
                ViewUtils.applyStandardInset(notchView);
            } else if (MyApp.config.getScreenMode(this) == app.settings3.ViewMode.FULL_NOTCH) {
                ViewUtils.applyNotchInset(notchView);
            } else {
                ViewUtils.applyStandardInset(notchView);
            }
            // In e-ink mode the dialog area is forced to a white background with black text and
            // tinted icons.
            if (MyApp.config.isEinkMode(getBaseContext())) {
                View dialogRoot = (ViewGroup) decorView.findViewById(2131297299);
                // Without the dialog root, the focus setup below is also skipped.
                if (dialogRoot == null) {
                    return;
                }
                ViewUtils.setGroupAlpha(decorView, 1.0f);
                BaseDialog2.attachTo(this, decorView, true, true);
                ViewUtils.setBackgroundColor(dialogRoot, 0xffffffff);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131298497), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296664), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296662), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296663), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296665), 2131230937);
                ViewUtils.setBackgroundRes(dialogRoot.findViewById(2131296666), 2131230937);
                List<View> views = new ArrayList<View>();
                ViewUtils.collectChildViews(views, dialogRoot);
                for (View view : views) {
                    ViewUtils.setTextColor(view, 0xff000000);
                    if (view instanceof ImageView) {
                        ViewUtils.setTintEnabled((ImageView) view, true);
                    }
                }
            }
            // The search field takes focus, and its key listener handles the find-next key.
            View focus = (EditText) findViewById(2131296996);
            if (focus != null) {
                try {
                    focus.requestFocus();
                } catch (Exception e) {
                }
                focus.setOnKeyListener((v_, keyCode, event) -> onKeyFindNext(v_, keyCode, event));
            }
        } catch (Exception e) {
        }
    }


    private void updatePlaybackControls() {
        try {
            // Controls are hidden entirely when speech is unavailable. The speech bar alone is
            // hidden when speech is disabled or idle. Controls are set up and the content
            // refreshed only for an active activity whose speech is not already busy.
            boolean ready = isTtsAvailable();
            if (!ready) {
                hideTtsControls();
            } else {
                ready = MyApp.config.isTtsEnabled();
                if (!ready) {
                    hideTtsBar();
                } else {
                    // Either state counts as active: the controller being active or the controller
                    // currently speaking.
                    boolean active = (ttsController.isActive() || ttsController.isSpeaking());
                    if (!active) {
                        hideTtsBar();
                    } else {
                        if (isActive) {
                            boolean speaking = TtsController.isBusy(ttsController);
                            if (!speaking) {
                                setupTtsControls();
                                refreshContent();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    static int pageCountOf(actViewText text) {
        return text.pageCount;
    }


    static void onPageSeekOf(actViewText text, int page) {
        text.onPageSeek(page);
    }


    static void resumeReadingAction(actViewText text) {
        text.resumeReading();
    }


    private void seekTtsTo(int page) {
        try {
            getFileListView().seek(page);
        } catch (Exception e) {
        }
    }


    /**
     * Any failure reaching the file list view reports speech as not running.
     */
    private boolean isTtsRunning() {
        try {
            FileListPageView list = getFileListView();
            return list.isRunning();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * The page cache is cleared before settings are applied and the text laid out again, so stale
     * pages are not shown. A redraw happens only when asked for.
     */
    private void applyTextSettings(boolean redraw) {
        try {
            getTextViewer().textStyle = MyApp.config.getTextStyle();
            getTextViewer().clearPageCache();
            getTextViewer().applySettings();
            getTextViewer().relayout();
            if (redraw) {
                getTextViewer().redraw();
            }
        } catch (Exception e) {
        }
    }


    private void showActionDialog(ExitAction action) {
        showActionDialogWithText(action, "");
    }


    static PowerManager.WakeLock wakeLockOf(actViewText text) {
        return text.wakeLock;
    }


    static ViewGroup topPanelOf(actViewText text) {
        return text.getTopPanel();
    }


    static void showPanelsOf(actViewText text, boolean show) {
        text.showPanels(show);
    }


    private LinearLayout getStatusLayout() {
        try {
            // The status layout is looked up once and cached. Any failure returns null.
            if (statusLayout == null) {
                statusLayout = (LinearLayout) getMainLayout().findViewById(2131297310);
            }
            return statusLayout;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Any failure reaching the file list view reports speech as not paused.
     */
    private boolean isTtsPaused() {
        try {
            FileListPageView list = getFileListView();
            return list.isPaused();
        } catch (Exception e) {
        }
        return false;
    }


    private void setupSyncListener() {
        try {
            // The listener is installed only once and an existing one is kept.
            if (syncManager.getListener() == null) {
                syncManager.setListener(new SyncManager.Listener() {
                    @Override
                    public String getCurrentPath() {
                        return actViewText.getFilePath(actViewText.this);
                    }

                    @Override
                    public void onPathChanged(String path) {
                        try {
                            if (actViewText.textViewerOf(actViewText.this) == null) {
                                actViewText.reloadViewerOf(actViewText.this);
                                return;
                            }
                            try {
                                BookEntry current = BookEntry.parse(actViewText.getFilePath(actViewText.this));
                                BookEntry target = BookEntry.parse(path);
                                if (current != null && target != null) {
                                    String currentPath = current.getPath(true, false);
                                    // For the same file, compared without case, only the position
                                    // is moved, so the open file is not reloaded.
                                    if (target.getPath(true, false).equalsIgnoreCase(currentPath)) {
                                        actViewText.textViewerOf(actViewText.this).setPos(target.getPosition());
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // This is reached when the paths differ, or when either path cannot be
                            // parsed. In both cases the new path is opened.
                            actViewText.textViewerOf(actViewText.this).openFile(path);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }


    private void showActionDialogWithText(ExitAction action, String text) {
        try {
            pendingExitAction = action;
            String message = "";
            boolean openNext;
            // The dialog's boolean is true only for OPEN_NEXT.
            if (action == ExitAction.APP_EXIT) {
                message = getString(2131820796);
                openNext = false;
            } else if (action == ExitAction.VIEW_EXIT) {
                message = getString(2131820836);
                openNext = false;
            } else if (action == ExitAction.OPEN_LAST) {
                message = getString(2131820819);
                openNext = false;
            } else if (action == ExitAction.OPEN_NEXT) {
                message = getString(2131820820);
                openNext = true;
            } else {
                if (action == ExitAction.OPEN_TEXT_SELECT) {
                    message = getString(2131820822);
                }
                openNext = false;
            }
            // Any open dialogs are closed first, so only this confirmation is shown.
            BaseDialog2.dismissAll();
            new ConfirmDialog(this, "", message, text, openNext, new ConfirmDialog.Listener() {
                @Override
                public void onCancel(ConfirmDialog dialog) {
                }

                @Override
                public void onConfirm(ConfirmDialog dialog, String input) {
                    // The action is read back from the field when the user confirms. APP_EXIT and
                    // VIEW_EXIT leave the viewer; every other action opens using the text the user
                    // entered.
                    if (actViewText.exitActionOf(actViewText.this) != ExitAction.APP_EXIT
                            && actViewText.exitActionOf(actViewText.this) != ExitAction.VIEW_EXIT) {
                        actViewText.openWithTextOf(actViewText.this, input);
                    } else {
                        actViewText.exitViewerOf(actViewText.this);
                    }
                }

                @Override
                public void onClose(ConfirmDialog dialog) {
                    // Closing the dialog always sends a view-close message, whether the user
                    // confirmed or cancelled.
                    actViewText.sendMessageOf(actViewText.this, AppMessage.WM_VIEW_CLOSE, new String[0]);
                }
            }).show();
        } catch (Exception e) {
        }
    }


    static boolean autoScrollRunningOf(actViewText text) {
        return text.autoScrollRunning;
    }


    static ViewGroup bottomPanelOf(actViewText text) {
        return text.getBottomPanel();
    }


    static void showBarsOf(actViewText text, boolean show) {
        text.showBars(show);
    }


    // 着信中は読み上げを一時停止し、通話終了後に再開する
    private void setupPhoneMonitor() {
        try {
            // When the setting is off, any running monitor is stopped rather than left running.
            if (!MyApp.config.isPhoneMonitorEnabled()) {
                stopPhoneMonitor();
                return;
            }
            // A monitor that already exists is reused, so repeated calls do not register a second
            // one.
            if (phoneMonitor != null) {
                return;
            }
            phoneMonitor = PhoneCallMonitor.startListening(this, textKind, new app.dialog.BaseDialog() {
                @Override
                public void onCallEnded(String state) {
                    try {
                        if (actViewText.ttsControllerOf(actViewText.this) == null
                                || actViewText.ttsControllerOf(actViewText.this).getTts(actViewText.this.getBaseContext()) == null) {
                            return;
                        }
                        if (!actViewText.ttsControllerOf(actViewText.this).isActive()) {
                            return;
                        }
                        // The flag is set only when ringing interrupted active speech. Speech
                        // therefore resumes after a call only if this code paused it.
                        if (PhoneCallMonitor.enabled) {
                            PhoneCallMonitor.enabled = false;
                            actViewText.sendMessageOf(actViewText.this, AppMessage.TTS_SPEAK_RESUME, new String[0]);
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    } finally {
                        // The flag is cleared on every idle callback, including early returns and
                        // failures, so a later call never resumes by mistake.
                        PhoneCallMonitor.enabled = false;
                    }
                }

                @Override
                public void onRinging(String state) {
                    try {
                        // The flag is cleared first, so it ends up true only when speech was
                        // active and speaking at the moment of ringing.
                        PhoneCallMonitor.enabled = false;
                        if (actViewText.ttsControllerOf(actViewText.this) != null
                                && actViewText.ttsControllerOf(actViewText.this).getTts(actViewText.this.getBaseContext()) != null) {
                            if (!actViewText.ttsControllerOf(actViewText.this).isActive()) {
                                return;
                            }
                            if (!actViewText.ttsControllerOf(actViewText.this).isSpeaking()) {
                                return;
                            }
                            PhoneCallMonitor.enabled = true;
                            actViewText.sendMessageOf(actViewText.this, AppMessage.TTS_SPEAK_PAUSE, new String[0]);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    private void stopTtsService() {
        try {
            getFileListView().stop();
        } catch (Exception e) {
        }
    }


    private void startNotification() {
        try {
            // If the notification is already active it is not created again; speaking is restarted
            // instead.
            if (NotificationControl.isActive()) {
                restartSpeaking();
                return;
            }
            NotificationControl.start(NotificationControl.create(this));
        } catch (Exception e) {
        }
    }


    private void refreshBookmarks() {
        updateBookmarks(false);
    }


    static int scrollSpeedOf(actViewText text) {
        return text.scrollSpeed;
    }


    static PageAdapter pageAdapterOf(actViewText text) {
        return text.getPageAdapter();
    }


    static void refreshDisplayState(actViewText text) {
        text.setupTtsControls();
    }


    private void setupPageSeekBar(ViewGroup group) {
        try {
            ImageButton button = (ImageButton) group.findViewById(2131296618);
            // The tooltip call below runs even when the button is null.
            if (button != null) {
                button.setOnClickListener(this::onPagePreviewClick);
                tintPreviewButton(button, MyApp.config.isPagePreviewOn());
            }
            ViewUtils.setTooltip(button, 2131822257);
            AppCompatSeekBar bar = getPageSeekBar(group);
            if (bar != null) {
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Only seeks made by the user move the page. Changes to the progress
                            // made in code are ignored.
                            if (fromUser && actViewText.textViewerOf(actViewText.this) != null) {
                                actViewText.textViewerOf(actViewText.this).setPage(progress);
                                actViewText.onPageSeekOf(actViewText.this, progress);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The seek history is recorded only for documents with more than two
                        // pages, and only when that setting is on. The start and stop of tracking
                        // use the same condition, so they stay paired.
                        if (actViewText.totalPagesOf(actViewText.this) > 2 && MyApp.config.isSeekHistoryOn()) {
                            actViewText text = actViewText.this;
                            actViewText.pushHistoryOf(text, actViewText.getFilePath(text));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (actViewText.totalPagesOf(actViewText.this) > 2 && MyApp.config.isSeekHistoryOn()) {
                            actViewText.seekFinishedOf(actViewText.this);
                        }
                    }
                });
                bar.setOnClickListener(view -> onSeekBarClick(view));
            }
            View pageLabel = (TextView) group.findViewById(2131298384);
            if (pageLabel != null) {
                ViewUtils.setTooltip(pageLabel, 2131822256);
                pageLabel.setOnClickListener(view -> onPageLabelClick(view));
            }
            View pageButton = (Button) group.findViewById(2131296617);
            if (pageButton != null) {
                ViewUtils.setTooltip(pageButton, 2131822558);
                pageButton.setOnClickListener(view -> onPageButtonClick(view));
            }
        } catch (Exception e) {
        }
    }


    private void pauseTtsService() {
        try {
            getFileListView().pause();
        } catch (Exception e) {
        }
    }


    /**
     * Window insets are applied before the system bars and layout are updated.
     */
    private void refreshLayout() {
        MyApp.config.applyWindowInsets(this);
        applySystemBars();
        updateLayout(true);
    }


    // ページ移動時に読書位置を保存し、表示を更新する
    private void onPageChanged(boolean restoring, boolean forced) {
        // With no viewer there is no position to save, so nothing is recorded.
        if (getTextViewer() == null) {
            return;
        }
        try {
            if (getTextViewer().isLoaded() && !getCurrentFilePath().isEmpty()) {
                BookEntry entry = BookEntry.parse(getCurrentFilePath());
                if (entry == null) {
                    return;
                }
                // The value -1 is passed as the page argument, the same as in the getBufferPos(-1)
                // calls below.
                int pos = getTextViewer().getPagePos(-1);
                int info_Page = getTextViewer().getInfo_Page();
                // The viewer's page index is zero-based and is shifted here to a one-based page
                // number. For example, index 9 with a maximum of 10 gives page 10, which is the
                // last page.
                int page = info_Page + 1;
                int info_PageMax = getTextViewer().getInfo_PageMax();
                // On the last page the saved position becomes the end of the text layout rather
                // than the page start, so the book is recorded as read to the end.
                if (page == info_PageMax) {
                    pos = getTextViewer().textLayout.getEndPos();
                }
                String positionKey = entry.positionKey(pos);
                cachedText = getCurrentFilePath();
                getTextViewer().setSkip(false);
                // The text info is fetched only when the document has at most one page.
                if (page <= 1 && info_PageMax <= 1) {
                    getTextViewer().getTextInfo();
                }
                // Saving is skipped while the viewer is busy. It is also skipped when the position
                // key matches the last one saved, compared without case, so repeated calls for the
                // same page do not rewrite history.
                if (!getTextViewer().isBusy()
                        && (lastSavedPosition.isEmpty() || !lastSavedPosition.equalsIgnoreCase(positionKey))) {
                    lastSavedPosition = positionKey;
                    if (MyApp.config.updateReadPosition(getTextViewer(), entry, pos)) {
                        try {
                            String path = entry.toString();
                            MyApp.config.addRecentFile(getBaseContext(), path, true, false, false);
                            MyApp.config.getHistory().save();
                            // The bookmark is written only while restoring, only when no edit is
                            // in progress, and only when bookmarks are enabled.
                            if (restoring && !isEditing() && !MyApp.config.isBookmarkDisabled(getBaseContext())) {
                                saveBookmark(entry, entry.getPosition());
                            }
                        } catch (Exception e) {
                        }
                        refreshBookmarks();
                    }
                    // The screen timeout and progress display are not touched once the activity is
                    // finishing.
                    if (!isFinishing()) {
                        MyApp.config.updateScreenTimeout(this, rootView, wakeLock);
                        updateProgress(pos);
                    }
                }
                boolean byteProgress = MyApp.config.isByteProgress();
                // The status is built as page/max#flag, for example "3/10#false". In byte mode it
                // is bufferPos/length#true instead. Because the flag is part of the string,
                // switching modes always counts as a change.
                String status = page + "/" + info_PageMax + "#" + byteProgress;
                if (byteProgress) {
                    status = getTextViewer().getBufferPos(-1) + "/" + getTextViewer().getFileBufLen() + "#" + byteProgress;
                }
                // 表示内容が変わっていなければ何もしない
                if (lastPageStatus.equals(status)) {
                    return;
                }
                lastPageStatus = status;
                updatePageInfo(true);
                if (!getTextViewer().isBusy() && !isEditing()) {
                    try {
                        MyApp.config.updateTitle(this, getCurrentFilePath());
                    } catch (Exception e) {
                    }
                    View statusBar = MyApp.config.getStatusBarView(this);
                    if (statusBar != null) {
                        int height = statusBar.getHeight();
                        String backImageColor = getTextViewer().getBackImageColor();
                        if (!lastBackColor.equals(backImageColor)) {
                            lastBackColor = backImageColor;
                        }
                        // If the status bar height no longer matches the stored value, the insets
                        // are reapplied and the page is redrawn to fit.
                        if (height != MyApp.config.getStatusBarHeight()) {
                            MyApp.config.applyWindowInsets(this);
                            getTextViewer().redraw();
                        }
                    }
                }
                int bufferPos = getTextViewer().getBufferPos(-1);
                int fileBufLen = getTextViewer().getFileBufLen();
                MyApp.config.showPageInfo(this, info_Page, info_PageMax, bufferPos, fileBufLen);
                updateInfoLayout(getInfoLayout(), info_Page, info_PageMax, bufferPos, fileBufLen);
                // Playback controls are refreshed only for real page moves, not while a position
                // is being restored.
                if (!restoring) {
                    // The busy flag is set only when the activity is active and the flag is not
                    // already set.
                    if (isActive && !TtsController.isBusy(ttsController)) {
                        TtsController.setBusy(ttsController, true);
                    }
                    updatePlaybackControls();
                }
            }
        } catch (Exception e) {
        }
    }


    static void setSettingsDialog(actViewText text, ButtonPanel dialog) {
        text.dialogHost = dialog;
    }


    static Handler handlerOf(actViewText text) {
        return text.getHandler();
    }


    static void cancelTimerOf(actViewText text) {
        text.cancelTimer();
    }


    private void styleSeekBarViews(ViewGroup group) {
        try {
            ViewGroup footer = (ViewGroup) group.findViewById(2131297432);
            ViewUtils.setBackgroundColor(footer, 0xffffffff);
            TextView title = (TextView) group.findViewById(2131298384);
            ViewUtils.setBackgroundColor(title, 0xffffffff);
        } catch (Exception e) {
        }
    }


    private void onPageSeek(int page) {
        seekTtsTo(page);
    }


    private void setupMotionSensor() {
        try {
            // When motion input is disabled the sensor is stopped. The sensor and listener are
            // otherwise created only once and reused on later calls.
            if (!MyApp.config.isMotionEnabled()) {
                stopMotionSensor();
                return;
            }
            if (motionSensor == null) {
                motionSensor = new MotionSensor();
            }
            if (motionListener == null) {
                motionListener = new MotionListener() {
                    @Override
                    public void onTiltForward(boolean first, float value) {
                        // A positive value is passed on as true and anything else as false. Each
                        // motion runs the action currently configured for it.
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getTiltForwardAction(), first, value > 0.0F);
                    }

                    @Override
                    public void onTiltBack(boolean first, float value) {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getTiltBackAction(), first, value > 0.0F);
                    }

                    @Override
                    public void onFlip() {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getFlipAction(), true, true);
                    }

                    @Override
                    public void onShake() {
                        actViewText.runMotionActionOf(actViewText.this, MyApp.config.getShakeAction(), true, true);
                    }
                };
            }
            motionSensor.start(this, motionListener);
        } catch (Exception e) {
        }
    }


    private void showTextSettings() {
        try {
            getSettingsListener().onOpenSettings();
        } catch (Exception e) {
        }
    }


    static void setMenuOpen(actViewText text, boolean open) {
        text.menuOpen = open;
    }


    static String sectionTextOf(actViewText text, SearchResult result, String start, String end) {
        return text.extractSectionText(result, start, end);
    }


    static void closeSearchOf(actViewText text) {
        text.closeSearch();
    }


    private void tintPreviewButton(ImageView view, boolean active) {
        // A null view is ignored. An active button gets a fixed tint; otherwise tinting follows
        // e-ink mode.
        if (view == null) {
            return;
        }
        try {
            if (active) {
                ViewUtils.setTint(view, 0xff00ffff);
            } else {
                ViewUtils.setTintEnabled(view, MyApp.config.isEinkMode(view.getContext()));
            }
        } catch (Exception e) {
        }
    }


    private MediaButtons.Listener getMediaButtonListener() {
        if (mediaButtonListener == null) {
            mediaButtonListener = new MediaButtons.Listener() {
                @Override
                public void onStateChanged(boolean pressed) {
                    // The base class handler runs first, then the viewer is refreshed if one
                    // exists.
                    super.onStateChanged(pressed);
                    if (actViewText.textViewerOf(actViewText.this) != null) {
                        actViewText.textViewerOf(actViewText.this).refreshView();
                    }
                }

                @Override
                public boolean onNext(boolean pressed) {
                    // Next and previous first pass through the shouldHandle filter. Play and pause
                    // always run their action.
                    if (!MediaButtons.shouldHandle(pressed)) {
                        return true;
                    }
                    ReaderAction action = MyApp.config.getNextKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.NEXT, pressed);
                    return true;
                }

                @Override
                public boolean onPause(boolean pressed) {
                    ReaderAction action = MyApp.config.getPlayKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PAUSE, pressed);
                    return true;
                }

                @Override
                public boolean onPlay(boolean pressed) {
                    ReaderAction action = MyApp.config.getPlayKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PLAY, pressed);
                    return true;
                }

                @Override
                public boolean onPrev(boolean pressed) {
                    if (!MediaButtons.shouldHandle(pressed)) {
                        return true;
                    }
                    ReaderAction action = MyApp.config.getPrevKeyAction();
                    actViewText.runReaderActionOf(actViewText.this, action, MediaAction.PREV, pressed);
                    return true;
                }

                @Override
                public boolean onSeekForward(boolean pressed) {
                    // Returning false leaves seek keys unhandled by this listener.
                    return false;
                }

                @Override
                public boolean onSeekBack(boolean pressed) {
                    return false;
                }
            };
        }
        return mediaButtonListener;
    }


    private void attachNotification() {
        try {
            NotificationControl.attach(NotificationControl.get(this), getTtsCallback());
        } catch (Exception e) {
        }
    }


    /**
     * The font size is read from the viewer, then saved, and then the settings panel is refreshed
     * to show it.
     */
    private void saveFontSize() {
        try {
            MyApp.config.setFontSize(getTextViewer().getFontSize());
            MyApp.config.saveFontSettings(getBaseContext());
            getSettingsListener().onFontOptionChanged();
        } catch (Exception e) {
        }
    }


    static void setPendingPage(actViewText text, int page) {
        text.pendingPage = page;
    }




    static void restoreBrightnessOf(actViewText text) {
        text.restoreBrightness();
    }


    private void applyColors() {
        setColors(getTextViewer().getFontColor(), getTextViewer().getBackColor());
    }


    /**
     * This returns null instead of throwing if the lookup or the cast fails.
     */
    private ViewGroup getRootGroup() {
        try {
            return (ViewGroup) findViewById(2131297289);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- from piece 8

	private final IntentLauncher gestureListenerRight;


	private SettingsPanel.SettingsListener epubSettingsListener;


	private BackgroundSettingsPanel.ColorListener getBackgroundListener() {
	if (dialogHolder == null) { dialogHolder = new BackgroundSettingsPanel.ColorListener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onCheckedChanged(boolean isChanged) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.applyColors(actViewText.this, MyApp.prefs.getTextColor(), MyApp.prefs.getBackColor(), isChanged); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onReset() {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).setBackImageFile("");
			actViewText.textViewOf(actViewText.this).setBackImageRes(0);
			actViewText.textViewOf(actViewText.this).refreshBackground();
			View view = actViewText.this.findViewById(R.id.back_scroll_area);
			if (view != null) { view.setBackground(null); view.setBackgroundColor(Color.parseColor(actViewText.textViewOf(actViewText.this).getBackColor())); } }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onColorsChanged(String s1, String s2, boolean b1) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.applyColors(actViewText.this, s1, s2, true); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onStyleChanged(ImageStyle n) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageMode(n); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onImageChanged(ImageFile n) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageAlpha(n.getPercent()); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onPatternChanged(boolean isChanged) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageBW(isChanged); actViewText.textViewOf(actViewText.this).refreshBackground(); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onImagePathChanged(String s1) {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).lockDraw();
			actViewText.textViewOf(actViewText.this).setBackImageAlpha(MyApp.prefs.getBackImageAlpha().getPercent());
			actViewText.textViewOf(actViewText.this).setBackImageBW(MyApp.prefs.isBackImageBW());
			actViewText.textViewOf(actViewText.this).setBackImageRes(MyApp.prefs.getBackImageRes());
			actViewText.textViewOf(actViewText.this).setBackImageFile(s1);
			actViewText.textViewOf(actViewText.this).refreshBackground();
			actViewText.applyBackground(actViewText.this); }
		catch (Exception ex) {}
		finally { actViewText.textViewOf(actViewText.this).unlockDraw(); actViewText.endUpdate(actViewText.this); } }
	@Override public void onPresetSelected(int pos) {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).lockDraw();
			actViewText.textViewOf(actViewText.this).setBackImageAlpha(MyApp.prefs.getBackImageAlpha().getPercent());
			actViewText.textViewOf(actViewText.this).setBackImageBW(MyApp.prefs.isBackImageBW());
			actViewText.textViewOf(actViewText.this).setBackImageRes(pos);
			actViewText.textViewOf(actViewText.this).setBackImageFile("");
			actViewText.textViewOf(actViewText.this).refreshBackground();
			actViewText.applyBackground(actViewText.this); }
		catch (Exception ex) {}
		finally { actViewText.textViewOf(actViewText.this).unlockDraw(); actViewText.endUpdate(actViewText.this); } } }; } return dialogHolder; }


	private boolean isMenuOpen() { return ViewUtils.isVisible(getMenuLayout()); }


	// タッチ操作に割り当てられた動作を実行する
	private boolean handleTouchAction(MotionEvent event, PageAction action, boolean isLongTouch) {
		try {
			// Cleared on every touch before any action runs, so a value left by an earlier action
			// never carries into this one.
			IntHolder.set(0);
			// Without a text view no action runs and the touch is reported as unhandled, which
			// lets the caller treat it as a plain touch.
			if (getTextView() != null) {
				// Cleared before the NONE check, so even a touch mapped to no action resets these
				// flags.
				audioFocus.clear();
				if (action == PageAction.NONE) { return false; }
				switch (action) {
					case PAGE_PREV: movePage(false, true); break;
					case PAGE_NEXT: movePage(true, true); break;
					case VIEW_OPTION: sendCommandParam(AppMessage.WM_TOUCH_VIEW_OPTION, 0); break;
					case OPTION: sendCommand(AppMessage.WM_TOUCH_OPTION); break;
					case TTS_PLAY_PAUSE: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_PAUSE); break;
					case TTS_PLAY_STOP: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_STOP); break;
					case TTS_GOTO_POS: sendCommand(AppMessage.WM_TOUCH_TTS_GOTO_POS); break;
					case TTS_PLAY_CUR: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_CUR); break;
					case FILE_DELETE: sendCommand(AppMessage.WM_TOUCH_FILE_DELETE); break;
					case APP_EXIT: sendCommand(AppMessage.WM_TOUCH_APP_EXIT); break;
					case GOTO_HOMESCREEN: sendCommand(AppMessage.WM_TOUCH_GOTO_HOMESCREEN); break;
					case FILE_PREV: getTextView().moveFile(false); break;
					case FILE_NEXT: getTextView().moveFile(true); break;
					case FOLDER_PREV: moveFolder(false); break;
					case FOLDER_NEXT: moveFolder(true); break;
					case FIND: onMenu_TextFind(null); break;
					case AUTO_SCROLL: sendCommand(AppMessage.WM_TOUCH_AUTO_SCROLL); break;
					case TOC_LIST: onFileListClick(getTextView()); break;
					case FOLDER_LIST: onFolderListClick(getTextView()); break;
					case TITLE_LIST: onTitleListClick(getTextView()); break;
					case BOOKMARK: onBookmark_ListClick(getTextView()); break;
					case HISTORY: onHistory_ListClick(getTextView()); break;
					case VIEW_CLOSE: closeViewer(); break;
					case BOOKMARK_ADD: addBookmark(MyApp.prefs.isBookmarkAddDirect()); break;
					case BOOKMARK_ADD_DIRECT: addBookmark(true); break;
					// The sync actions return at once instead of breaking, so they skip nothing
					// after the switch; both paths still report the touch as handled.
					case SYNC_DOWNLOAD: syncDownload(); return true;
					case SYNC_UPLOAD: syncUploadCurrent(); return true;
					case TOUCH_REVERSE: toggleTouchReverse(getTextView()); break;
					case CHANGE_VIEW_DIRECT: sendCommand(AppMessage.CODE_CHANGE_VIEW_DIRECT); break;
					case COPY_PAGE: sendCommand(AppMessage.WM_TOUCH_COPY_PAGE); break;
					case COPY_PAGE_WORDWRAP: sendCommand(AppMessage.WM_TOUCH_COPY_PAGE_WORDWRAP); break;
					case AUTO_CROP_ON_OFF: sendCommand(AppMessage.CODE_AUTO_CROP_ON_OFF); break;
					case CHANGE_THEME_LIGHT: sendCommand(AppMessage.CODE_CHANGE_THEME_LIGHT); break;
					case CHANGE_THEME_DARK: sendCommand(AppMessage.CODE_CHANGE_THEME_DARK); break;
					case CHANGE_THEME_ON_OFF: sendCommand(AppMessage.CODE_CHANGE_THEME_ON_OFF); break;
					// Action values with no case here still count as handled, because the code
					// falls through to return true.
					default: break; }
				return true; }
			return false;
		} catch (Exception ex) { return false; } }


	private void updateMenuState() {
		boolean syncAvailable = canSync();
		// Key access is granted only while speech is actually playing or sync is possible;
		// otherwise it is always turned off.
		if ((ttsController.isReady() && ttsController.isPlaying()) || syncAvailable) {
			// Key access stays off while a button panel is open, even when speech or sync would
			// allow it.
			setKeyAccess(dialogHost == null);
			setSyncEnabled(canSync());
			setTtsEnabled(ttsController.isReady() && ttsController.isPlaying());
		} else {
			setKeyAccess(false); } }


	static int accessPageMax(actViewText text) { return text.getPageMax(); }


	static void accessUpdateTitle(actViewText text) { text.updateTitle(); }


	// ファイル位置を反映したファイル名を返す
	private String getCurrentFileName() {
		if (getTextView() == null) { return ""; }
		String fileName = getTextView().getFileName();
		try {
			BookEntry entry = BookEntry.parse(fileName);
			if (entry == null) { return fileName; }
			// An index of zero or less leaves the name untouched, so a name that needs no position
			// is not rewritten.
			int index = getTextView().getFileIndex(-1);
			if (index > 0) {
				entry.setFileIndex(index);
				fileName = entry.toString();
				// The name with the index written into it is stored back on the text view, so
				// later calls see it already applied.
				getTextView().setFileName(fileName); }
		} catch (Exception ex) {}
		return fileName; }


	private void updateLayout() { applyLayout(!items.isEmpty()); }


	private ToggleSettingsPanel.ToggleListener getTextSettingsListener() {
	if (textSettingsListener == null) { textSettingsListener = new ToggleSettingsPanel.ToggleListener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onQualityChanged(app.decode.QualityLevel level) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	public void onStyleSelected(TextStyle textStyle) {
		try {
			actViewText.this.onNoActionClick(null);
			if (!FeatureAccessChecker.requireStandardOrPro(actViewText.this)) { return; }
			if (actViewText.textViewOf(actViewText.this) != null && actViewText.textViewOf(actViewText.this).applyTextStyle(textStyle)) {
				actViewText.textViewOf(actViewText.this).relayout();
				actViewText.textViewOf(actViewText.this).saveTextStyle();
				actViewText.refreshPage(actViewText.this); }
		} catch (Exception ex) {} }
	@Override public void onOption3Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption1Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption2Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption4Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption5Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption6Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption7Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption8Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption9Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption10Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption11Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption13Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption14Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOption15Changed(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	public void onBlankLineChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} } }; } return textSettingsListener; }


	private boolean isMenuVisible() { boolean visible = false; try { LinearLayout ls = getMenuLayout(); if (ls == null) { return false; } visible = ViewUtils.isVisible(ls); } catch (Exception ex) {} return visible; }


	private void reloadCurrentFile() {
		try {
			String fileName = getCurrentFileName();
			// An empty name means there is no text view, so there is nothing to reload.
			if (fileName.isEmpty()) { return; }
			BookEntry entry = BookEntry.parse(fileName);
			if (entry == null) { return; }
			// The current state is saved and the history written before the file is opened again,
			// so the reopen starts from the saved position.
			MyApp.prefs.saveFileState(getBaseContext(), fileName, true, false, false);
			// Keeps only the last path segment, for example the inner entry of an archive path.
			lastFile = entry.getSegment(entry.getLastIndex());
			MyApp.prefs.setLastFile(this, fileName);
			MyApp.prefs.getHistory().save();
			MyApp.prefs.openFile(this, fileName, true, false, false, true);
		} catch (Exception ex) {} }


	static boolean accessScrollPage(actViewText text, boolean forward, int amount, boolean smooth) { return text.scrollPage(forward, amount, smooth); }


	static void accessUpdateStatus(actViewText text) { text.updateStatus(); }


	private int getPage() { return (getTextView() == null ? 0 : getTextView().getInfo_Page()); }


	// パネルをスタックの先頭へ移して表示する
	private void showPanel(View view, boolean hideOthers) {
		try {
			// The keyboard is hidden even when the panel is null, because this step comes before
			// the null check.
			try { ViewUtils.hideKeyboard(getCurrentFocus()); } catch (Exception ex) {}
			if (view == null) { return; }
			try {
				if (hideOthers) { hideMenus(false, false); }
				// Any earlier copy of the panel is removed first, so the stack never holds the
				// same view twice and the panel ends up only at the front.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i) == view) { items.remove(i); break; } }
				try {
					if (getTextView() != null) {
						// Skip mode is turned off for this view and on for the bottom menu; other
						// panels leave it as it is.
						if (view == findViewById(2131297290)) { getTextView().setSkip(false); }
						else if (view == getMenuLayout()) { getTextView().setSkip(true); } }
					// Index 0 is the top of the stack, so the panel shown last is the first one a
					// later close will find.
					if (items.isEmpty()) { items.add(view); } else { items.add(0, view); }
				} catch (Exception ex) {}
				ViewUtils.show(view);
			} catch (Exception ex) {}
		} finally {
			// Runs even on failure or a null panel, so listeners always see the current empty or
			// non-empty state of the stack.
			onPanelsChanged(items.isEmpty()); } }


	private SettingsPanel.SettingsListener getEpubSettingsListener() {
	if (epubSettingsListener == null) { epubSettingsListener = new SettingsPanel.SettingsListener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onToggleAChanged() {
		// The dialog is closed before the fonts reload, so it does not stay open over pages being
		// rebuilt.
		actViewText.this.closeOptionDialog();
		try {
			FileOps.getInstance().setFont(actViewText.this, MyApp.prefs.getEpubFontPath());
			// The viewer drops the font it holds and takes the new one before the pages are
			// rebuilt.
			actViewText.textViewOf(actViewText.this).clearFontCache();
			actViewText.textViewOf(actViewText.this).reloadFont();
			actViewText.textViewOf(actViewText.this).reloadPages();
		} catch (Exception ex) {}
		// Outside the try block, so the content is reloaded even if font loading failed.
		actViewText.reloadContent(actViewText.this); }
	@Override public void onToggleBChanged() {
		// Drawing is locked around the colour change so the view does not redraw partway through;
		// an exception here would leave it locked.
		try { actViewText.textViewOf(actViewText.this).lockDraw(); actViewText.textViewOf(actViewText.this).setEpubFontColor(MyApp.prefs.getEpubFontColor()); actViewText.textViewOf(actViewText.this).unlockDraw(); } catch (Exception ex) {} }
	@Override public void onToggleCChanged() {
		// Layout is locked while the style is set, so the text is laid out only once for the
		// change.
		try { actViewText.textViewOf(actViewText.this).lockLayout(); actViewText.textViewOf(actViewText.this).setEpubFontStyle(MyApp.prefs.getEpubFontStyle()); actViewText.textViewOf(actViewText.this).unlockLayout(); } catch (Exception ex) {} }
	@Override public void onToggleDChanged() {
		try {
			// The file is marked changed before the settings page applies the custom style.
			FileOps.getInstance().setChanged(true);
			actViewText.textViewOf(actViewText.this).lockLayout();
			actViewText text = actViewText.this;
			TextViewSettingsPage.applyFont(text, actViewText.textSettingsOf(text));
			actViewText.textViewOf(actViewText.this).unlockLayout();
		} catch (Exception ex) {} }
	@Override public void onToggleEChanged() {
		try {
			actViewText.textViewOf(actViewText.this).setEpubImagePageCut(MyApp.prefs.getEpubImagePageCut());
			// The page cache is cleared before reloading, so pages cut the old way are not reused.
			actViewText.pageCacheOf(actViewText.this).clear();
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onToggleFChanged() {
		try { actViewText.textViewOf(actViewText.this).clearPageCache(); actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onSecondPicked() {
		try {
			actViewText.textViewOf(actViewText.this).clearPageCache();
			actViewText.textViewOf(actViewText.this).setImageShowType(MyApp.prefs.getImageShowType());
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onFirstPicked() {
		try {
			actViewText.textViewOf(actViewText.this).setEpubImageSize(MyApp.prefs.getEpubImageSize());
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onToggleIChanged() {
		try {
			// The cache is cleared first so relayout and the later reloads build every page with
			// the new stretch.
			actViewText.textViewOf(actViewText.this).clearPageCache();
			actViewText.textViewOf(actViewText.this).setStretch(MyApp.prefs.getStretch());
			actViewText.textViewOf(actViewText.this).relayout();
			actViewText.refreshPage(actViewText.this);
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onToggleXChanged() {
		try { actViewText.textViewOf(actViewText.this).reload(); } catch (Exception ex) {} }
	@Override public void onToggleYChanged() {
		try { actViewText.textViewOf(actViewText.this).setEpubTextAlign(MyApp.prefs.getEpubTextAlign()); } catch (Exception ex) {} }
	@Override public void onToggleZChanged() {
		try {
			// Closes the option dialog before the file is reopened in the new encoding.
			actViewText.this.closeOptionDialog();
			String filePath = actViewText.filePathOf(actViewText.this);
			try {
				FileOps.getInstance().setChanged(true);
				// The encoding is stored and the settings saved before reopening, so the reopen
				// reads the file with the new encoding.
				FileOps.getInstance().setEncoding(MyApp.prefs.getTextEncoding());
				MyApp.prefs.saveSettings(actViewText.this.getBaseContext());
			} catch (Exception ex) {}
			try {
				BookEntry entry = BookEntry.parse(filePath);
				if (entry != null) {
					// Only the first path segment, the outermost file, is resolved to a full path
					// and reopened.
					String fullPath = StoragePaths.getFullPath(actViewText.this, entry.getFirstSegment());
					actViewText.openFile(actViewText.this, fullPath, FileKind.AUTO); }
			} catch (Exception ex) {}
			// Reloads the content even when saving settings or reopening failed, because each step
			// has its own catch.
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} } }; } return epubSettingsListener; }


	// ZIPの中のZIPを開いているか否か
	private boolean isNestedZip() {
		boolean nested = false;
		try {
			BookEntry de = BookEntry.parse(getCurrentFileName()); if (de == null) { return false; }
			FileType orgExt = FileType.typeOfViewable(de.getPath(true));
			if (!FileType.isZipName(de.getFirstSegment())) { return false; }
			// A path whose own viewable type is zip is not reported as nested.
			if (orgExt != FileType.ZIP) {
				List<String> ar = de.getFilteredSegments(true, true);
				if (ar.size() >= 2 && FileType.typeOfViewable(ar.get(ar.size() - 2)) == FileType.ZIP) { nested = true; } }
		} catch (Exception ex) {}
		return nested; }


	private void disableSkip() {
		if (getTextView() == null) { return; }
		// The current skip setting is saved here before skip is turned off.
		furiganaEnabled = getTextView().getSkip();
		getTextView().setSkip(false); }


	private void showMenu(boolean IsDraw) {

		try {

		// Items and bookmark buttons are refreshed before the menu is built, so it shows the
		// current state.
		refreshItems();
		updateBookmarkButtons();

		ViewUtils.show(getBottomLayout());

		LinearLayout ll = getMenuLayout();
		if (ll != null) {

			// Key access follows whether the menu is being shown or hidden.
			setKeyAccess(IsDraw);
			MenuBuilder.build(this, ll);

			// 下部メニュー　を表示
			if (IsDraw) {

				// The page-number field opens page input when tapped; it is looked up each time
				// the menu is shown.
				View tv = (TextView) findViewById(R.id.input_page);
				if (tv != null) {
					tv.setOnClickListener(v -> onPageInputClick(v)); }

				refreshContent();
				onLayoutDone();
				ViewUtils.show(ll);

				// Applies the speech rate for the current page while the menu is open; a failure
				// here does not stop the menu from showing.
				try { if (getTextView() != null) { applyTtsRate(getPage()); } } catch (Exception ex) {}

			} else {

				// 下部メニュー　を閉じる
				ViewUtils.hide(ll);
				onMenuHidden();
			}

			// The theme is applied both when the menu opens and when it closes, so the sub-area
			// matches the current colours either way.
			MyApp.prefs.applyTheme(this, ll.findViewById(R.id.text_sub), true);
			updateNavigation();
		}

		} catch (Exception ex) {} }


	static boolean accessMovePage(actViewText text, boolean forward, boolean smooth) { return text.movePage(forward, smooth); }


	static void accessUpdateToolbar(actViewText text) { text.updateToolbar(); }


	private int getPageMax() { return (getTextView() == null ? 0 : getTextView().getInfo_PageMax()); }


	private void navigateTo(String s) {
		// The page navigator must be attached before the entry is pushed onto the navigation
		// history.
		attachPageNavigator();
		jumpHistory.open(this, s); }

    // ---- from piece 9

  private final BackgroundTask bookmarkTask;

  private final BackgroundTask dialogTask;

  private final BackgroundTask extraTask;

  
  /**
   * Created once and cached in the field, so the settings panel always receives the same callback
   * instance.
   */
  private TextOptionsPanel.Callback getSettingsListener()
  {
    if (this.marginState == null) {
      this.marginState = new TextOptionsPanel.Callback()
      {
        // The layout refresh, view-change end and file-info update sit in finally so they run even
        // when the ruby reset throws; beginViewChange and endViewChange must stay paired.
        private void applyGenFuri() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).resetRuby();
            // The generated-furigana flag is written only when it differs from the config,
            // avoiding a needless relayout.
            if (actViewText.getViewer(actViewText.this).isGenFuri() != MyApp.config.isGenFuri()) {
              actViewText.getViewer(actViewText.this).setGenFuri(MyApp.config.isGenFuri());
            }
          } catch (Exception ignored) {
          } finally {
            actViewText.getViewer(actViewText.this).refreshLayout();
            actViewText.endViewChange(actViewText.this);
            actViewText.updateFileInfo(actViewText.this);
          }
        }
        
        @Override
        public AppCompatActivity getActivity()
        {
          return actViewText.this;
        }
        
        @Override
        public void onOpenSettings() {
          actViewText.refreshSettings(actViewText.this);
        }
        
        @Override
        public void onChangeHanja()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setChangeHanja(MyApp.config.isChangeHanja());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onChangeJapan()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setChangeJapan(MyApp.config.isChangeJapan());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onPagePicked()
        {
          try
          {
            ViewStyles.applyColorString(actViewText.this.getBaseContext(), actViewText.getTopBar(actViewText.this),
                actViewText.getViewer(actViewText.this).getFontColor(),
                actViewText.getViewer(actViewText.this).getBackColor_Real());
            ViewStyles.applyColorString(actViewText.this.getBaseContext(), actViewText.getBottomBar(actViewText.this),
                actViewText.getViewer(actViewText.this).getFontColor(),
                actViewText.getViewer(actViewText.this).getBackColor_Real());
            actViewText.updateButtonPanel(actViewText.this, actViewText.getButtonPanel(actViewText.this) == null);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onQuickMenuChanged()
        {
          try
          {
            if (!MyApp.config.isQuickMenuEnabled())
            {
              actViewText.updateMenuVisibility(actViewText.this, false);
            }
            else
            {
              boolean bool = false;
              // The quick menu is shown only when a viewer exists and has content; otherwise it is
              // hidden even with the setting on.
              if ((actViewText.getViewer(actViewText.this) != null) && (actViewText.getViewer(actViewText.this).hasContent())) {
                bool = true;
              }
              actViewText.updateMenuVisibility(actViewText.this, bool);
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onDisplayChanged()
        {
          actViewText.refreshDisplayState(actViewText.this);
        }
        
        @Override
        public void onGenFuriChanged()
        {
          // Nothing is applied unless the feature check passes.
          if (!FeatureAccessChecker.requireStandardOrPro(actViewText.this)) {
            return;
          }
          actViewText.runUpdate(actViewText.this, () -> applyGenFuri());
        }
        
        @Override
        public void onTextChanged(String text)
        {
          try
          {
            actViewText.getViewer(actViewText.this).setRubyTextColor(text);
            actViewText.getViewer(actViewText.this).redraw();
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onRubyTypeChanged()
        {
          try
          {
            // The text is reloaded only when ruby display is in use; otherwise the new type is
            // stored and takes effect later.
            if (actViewText.getViewer(actViewText.this).getRubyType() != MyApp.config.getRubyType()) {
              actViewText.getViewer(actViewText.this).setRubyType(MyApp.config.getRubyType());
              if (MyApp.config.isRubyUse()) {
                actViewText.reloadText(actViewText.this);
              }
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onRubyUseChanged()
        {
          try
          {
            if (actViewText.getViewer(actViewText.this).isRubyUse() != MyApp.config.isRubyUse()) {
              actViewText.getViewer(actViewText.this).setRubyUse(MyApp.config.isRubyUse());
              // Rebuilding the view resets menu visibility, so the current state is captured first
              // and restored after.
              boolean menuShown = actViewText.isMenuShown(actViewText.this);
              actViewText.rebuildView(actViewText.this);
              actViewText.setMenuShown(actViewText.this, menuShown);
              actViewText.reloadText(actViewText.this);
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onScreenModeChanged()
        {
          try
          {
            actViewText.applyScreenMode(actViewText.this, true);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onFontOptionChanged()
        {
          try
          {
            // Thumbnails and cached resources are refreshed before paint and layout are rebuilt,
            // and the text is reloaded last so it uses the new display option.
            actViewText.getFileListView(actViewText.this).refreshThumbnails();
            PreviewCache.clear();
            actViewText.getViewer(actViewText.this).getOption().displayOption = MyApp.config.getDisplayOption();
            actViewText.getViewer(actViewText.this).initPaint();
            actViewText.getViewer(actViewText.this).initLayout();
            actViewText.reloadText(actViewText.this);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onScreenSettingsChanged()
        {
          try
          {
            MyApp.config.applyBrightness(actViewText.this);
            MyApp.config.applyOrientation(actViewText.this);
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onTextSaved(String context)
        {
          actViewText.applyTextChange(actViewText.this);
        }
        
        @Override
        public void onPrimaryToggled()
        {
          try
          {
            if (actViewText.getViewer(actViewText.this).getVerticalMode() != MyApp.config.getVerticalMode()) {
              actViewText.getViewer(actViewText.this).setVerticalMode(MyApp.config.getVerticalMode());
            }
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onSecondaryToggled()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setWordWrapNatural(MyApp.config.isWordWrapNatural());
          }
          catch (Exception localException1) {}
        }
        
        @Override
        public void onWordWrapTypeChanged()
        {
          try
          {
            actViewText.getViewer(actViewText.this).setWordWrapType(MyApp.config.getWordWrapType());
          }
          catch (Exception localException1) {}
        }
      };
    }
    return this.marginState;
  }

  
  /**
   * Runs on the handler after loadText succeeds. Whatever happens, the finally block clears the
   * loading flag and calls finishLoading, so the viewer never stays stuck in the loading state;
   * the progress dialog is closed only on failure.
   */
  private void runLoadTask(final TextBuilder p_lines, final List p_items, final KeyValueStore p_links, final String p_filePath, final int p_totalPages) {
    try {
      if (getViewer() == null) return;
      sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
      getViewer().applyLoadedText(p_lines, p_items, p_links, p_filePath, p_totalPages);
    } catch (Exception localException1) {
      sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
    } finally {
      // The viewer may have been released while the task waited on the handler, so it is checked
      // again here.
      if (getViewer() != null) {
        getViewer().setLoading(false);
        getViewer().finishLoading();
      }
    }
  }

  
  private void autoAdvancePage() {
    if (getViewer() == null) {
      return;
    }
    try
    {
      if (!getViewer().isOpened()) {
        return;
      }
      // No position is saved when the whole text fits in one screen or the page holds 10 lines or
      // fewer.
      if (getViewer().getCount() <= getViewer().getPageLine()) {
        return;
      }
      if (getViewer().getPageLine() <= 10) {
        return;
      }
      getViewer().updatePageInfo();
      
      int i = getViewer().getInfo_Page();
      int j = getViewer().getInfo_PageMax();
      int k = getViewer().getPos_byFileName();
      // On the last page of a multi-page file (page index is one below the max), the saved
      // position is moved to the last line so reopening lands at the end rather than the start of
      // that page. For example, with page 9 of max 10 and more than 3 lines per page, the last
      // line's position is stored.
      if ((i + 1 == j) && (j > 1) && (getViewer().getPageLine() > 3)) {
        k = getViewer().textData.getLastLinePos();
      }
      // The position is written to storage only when setReadPosition reports a change, avoiding a
      // write on every call.
      if (MyApp.config.setReadPosition(getViewer(), k)) {
        MyApp.config.saveReadPosition(getBaseContext(), getFileKey(), true);
      }
    } catch (Exception localException1) {}
  }

  
  private void refreshMenuVisibility()
  {
    // With menus unavailable both bars are hidden and the quick-menu button is updated before
    // returning.
    if (!isMenuAvailable()) {
      hideMenus();
      updateQuickMenuButton();
      return;
    }
    // The auto-scroll bar shows only when enabled in settings and the controller is playing or
    // paused. Only one of the two bars is ever visible.
    boolean bool1 = (MyApp.config.isAutoScrollBarShown()) && ((ttsController.isPaused()) || (ttsController.isPlaying()));
    boolean bool2 = false;
    // The quick menu takes the place of the auto-scroll bar when it is shown
    if ((MyApp.config.isQuickMenuEnabled()) && (shouldShowQuickMenu())) {
      bool1 = false;
      bool2 = true;
    }
    ViewUtils.setVisible(getAutoScrollBar(), bool1);
    ViewUtils.setVisible(getQuickMenu(), bool2);
    layoutMenus();
  }

  
  static boolean toggleAutoScroll(actViewText text, boolean enabled, boolean force) {
    return text.toggleAutoScroll(enabled, force);
  }

  
  static void refreshSettings(actViewText text) {
    text.refreshSettings();
  }

  
  private boolean scrollPages(boolean forward, int pageCount, boolean slide_effect) {
    try
    {
      if (getViewer() == null) {
        return false;
      }
      // Counts below one are raised to one, so a call always moves at least one page; the sign of
      // the delta comes from the direction.
      if (pageCount < 1) pageCount = 1;
      
      int delta = forward ? pageCount : -pageCount; 
      
      getViewer().movePage(delta, false);
    } catch (Exception localException1) {}
    // Returns true even if movePage threw; false means only that no viewer exists.
    return true;
  }

  
  private void initSettings()
  {
    // The counter is raised to at least 1 but never incremented, so several instances still leave
    // it at 1.
    if (instanceCount <= 0) instanceCount = 1;
    ActivityTracker.onBegin(this);
  }

  
  /**
   * Cached like the settings callback; every change runs inside a beginViewChange/endViewChange
   * pair closed in finally.
   */
  private TextViewSettingsPage.TextLayoutListener getStyleListener()
  {
    if (this.dictLoader == null) {
      this.dictLoader = new TextViewSettingsPage.TextLayoutListener()
      {
        private void applySpaceSize() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setSpaceSize(MyApp.config.getSpaceSize());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }
        
        private void applyTypeface(Typeface typeface, int fontIndex) {
          try {
            actViewText.beginViewChange(actViewText.this);
            // Order matters: font and paint are reset and the font cache cleared before layout is
            // rebuilt, and the new typeface is applied only after views are rebound; bold, italic
            // and shadow are then reapplied on top of it.
            actViewText.getViewer(actViewText.this).resetFont();
            actViewText.getViewer(actViewText.this).initPaint();
            actViewText.getViewer(actViewText.this).clearFontCache();
            actViewText.getViewer(actViewText.this).initLayout();
            actViewText.getViewer(actViewText.this).setBaseView(actViewText.getBaseView(actViewText.this));
            actViewText.getViewer(actViewText.this).setTextView(actViewText.getTitleView(actViewText.this));
            actViewText.getViewer(actViewText.this).applyTypeface(typeface, fontIndex);
            actViewText.getViewer(actViewText.this).setFontBold(MyApp.config.isFontBold());
            actViewText.getViewer(actViewText.this).setFontItalic(MyApp.config.isFontItalic());
            actViewText.getViewer(actViewText.this).setFontShadow(MyApp.config.isFontShadow());
            actViewText.getViewer(actViewText.this).reloadFont();
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyCharSpace() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setCharSpace(MyApp.config.getCharSpace());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyFontScale() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setFontScale(MyApp.config.getFontScale());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyFontStyle() {
          try {
            actViewText.beginViewChange(actViewText.this);
            // An italic setting clears the existing style first so the new style starts from a
            // clean state.
            if (MyApp.config.isFontItalic()) {
              actViewText.getViewer(actViewText.this).resetFontStyle();
            }
            int fontStyle = MyApp.config.getFontStyle().getIndex();
            actViewText.getViewer(actViewText.this).setFontStyle(fontStyle);
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyMarginLeft() {
          try {
            actViewText.beginViewChange(actViewText.this);
            // The same-margin flag is set before the margin value so the viewer knows whether to
            // mirror it to the other side.
            actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
            actViewText.getViewer(actViewText.this).setMarginLeft(MyApp.config.getMarginLeft());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        private void applyMarginRight() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
            actViewText.getViewer(actViewText.this).setMarginRight(MyApp.config.getMarginRight2());
          } catch (Exception ignored) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public AppCompatActivity getActivity() {
          return actViewText.this;
        }

        @Override
        public void onCharSpaceChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyCharSpace());
        }

        @Override
        public void onFontScaleChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyFontScale());
        }

        @Override
        public void onFontSizeChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyFontStyle());
          updateFontSize();
        }

        @Override
        public void onLineSpaceChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setLineSpace(MyApp.config.getLineSpace());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onBottomMarginChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginBottom(MyApp.config.getMarginBottom());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onMarginWidthChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyMarginLeft());
        }

        @Override
        public void onMarginRightChanged() {
          actViewText.runUpdate(actViewText.this, () -> applyMarginRight());
        }

        @Override
        public void onSameMarginChanged() {
          try
          {
              if (actViewText.getViewer(actViewText.this) != null) {
                  actViewText.getViewer(actViewText.this).setMarginRightSame(MyApp.config.isMarginRightSame());
              }
          } catch (Exception localException1) {}
          // After updating the flag the left margin is reapplied, which mirrors it to the right
          // when the flag is on.
          onMarginWidthChanged();
        }

        @Override
        public void onMarginTopChanged() {
          try
          {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginTop(MyApp.config.getMarginTop2());
          } catch (Exception localException1) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onMarginChanged() {
          try {
            actViewText.beginViewChange(actViewText.this);
            actViewText.getViewer(actViewText.this).setMarginTopBottom(MyApp.config.getMarginTop2(), MyApp.config.getMarginBottom());
          } catch (Exception localException) {
          } finally {
            actViewText.endViewChange(actViewText.this);
          }
        }

        @Override
        public void onSpaceSizeChanged() {
          actViewText.runUpdate(actViewText.this, () -> applySpaceSize());
        }

        @Override
        public void setFontKey(String fontKey) {
          if (actViewText.getViewer(actViewText.this) != null) actViewText.getViewer(actViewText.this).setFontKey(fontKey);
        }

        @Override
        public void setTypeface(Typeface tf, int type) {
          // Without a viewer the change is ignored rather than queued.
          if (actViewText.getViewer(actViewText.this) == null) return;
          actViewText.runUpdate(actViewText.this, () -> applyTypeface(tf, type));
        }
      };
    }
    return this.dictLoader;
  }

  
  private void loadDocument(String path, int encoding)
  {
    try
    {
      if (getViewer() == null) return;
      if (getViewer().isLoading()) return;
      if (getViewer().isClosed()) return;
      final TextBuilder lines = new TextBuilder();
      final List items = new ArrayList<>();
      final KeyValueStore links = new KeyValueStore();
      // The loading flag is cleared before loadText; a load already in progress returns early
      // above, so a second request is dropped rather than queued.
      getViewer().setLoading(false);
      boolean loaded = getViewer().loadText(lines, items, links, path, encoding);
      
      if (loaded) {
        try {
          // The loaded text is applied later on the handler rather than here. The encoding value
          // is passed through as the page-count argument of runLoadTask.
          getHandler().post(() -> this.runLoadTask(lines, items, links, path, encoding));
        }
        catch (Exception localException1)
        {
          if (getViewer() != null) getViewer().setLoading(false);
          sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
      } else {
        lines.reset();
        items.clear();
        getViewer().finishLoading();
      }
    } catch (Exception localException2) {}
  }

  
  private void postMessage(final AppMessage m, final int delayMs, final String... args) {
    ViewUtils.sendMessage(getHandler(), m.getValue(), delayMs, args);
  }

  
  /**
   * Builds the quick menu and colours it to match the viewer's font and real background colour.
   * Click handlers are attached only when withExtra is true; the lookups tolerate a layout lacking
   * these buttons.
   */
  private void updateQuickMenu(boolean withExtra) {
    try {
      if (!isMenuAvailable()) {
        hideMenus();
        return;
      }
      if (!MyApp.config.isQuickMenuEnabled()) {
        hideQuickMenu();
        return;
      }
      
      createQuickMenu();

      ViewStyles.applyColorString(getBaseContext(), getQuickMenu(), getViewer().getFontColor(), getViewer().getBackColor_Real());
      
      if (withExtra) {
        View autoScroll = getQuickMenu().findViewById(2131296425);
        if (autoScroll != null) {
          autoScroll.setOnClickListener(this::btnQuickMenu_AutoScrollClick);
        }
        View autoScrollOpt = getQuickMenu().findViewById(2131296426);
        if (autoScrollOpt != null) {
          autoScrollOpt.setOnClickListener(this::btnQuickMenu_AutoScroll_OptionClick);
          updateAutoScrollOptionButton(autoScrollOpt);
        }
      }
    } catch (Exception localException) {}
  }


  static boolean runKeyAction(actViewText text, KeyAction action, int count) {
    return text.runKeyAction(action, count);
  }


  static void handleCommand(actViewText text, String command) {
    text.handleCommand(command);
  }

  
  /**
   * Returns whether playback was running before stopping. The finally block always resets both
   * paused and playing flags, even after an exception, so the return value must be read before it
   * runs.
   */
  private boolean endSession() {
    try {
        getViewer().stopScroll();
        updateAutoScrollState();
        return ttsController.isPlaying();
    } catch (Exception e) {
        return false;
    } finally {
        TtsController.setPaused(ttsController, false);
        TtsController.setPlaying(ttsController, false);
        try {
            updateAutoScrollState();
            // When the auto-scroll bar is disabled the menu layout is recomputed so the quick menu
            // can reclaim its place.
            if (!MyApp.config.isAutoScrollBarShown()) {
                refreshMenuVisibility();
            }
        } catch (Exception localException) {}
    }
  }


  private FileListPageView.PageCallback getProgressListener()
  {
    if (this.encodingSelection == null) {
      this.encodingSelection = new FileListPageView.PageCallback()
      {
        @Override
        public AppCompatActivity getActivity()
        {
          return actViewText.this;
        }

        @Override
        public boolean isPanelEnabled()
        {
          // Thumbnails need the setting on, more than one page, and a non-empty local path; remote
          // paths never get thumbnails.
          if (!MyApp.config.isThumbnailEnabled()) return false;
          if (actViewText.getPageCount(actViewText.this) <= 1) return false;
          String path = actViewText.getFilePath(actViewText.this);
          if ((path != null) && (!path.isEmpty()) && (!StoragePaths.isRemotePath(actViewText.this.getBaseContext(), path))) return true;
          return false;
        }

        @Override
        public boolean isReversed()
        {
          try
          {
              // Reversed order is used for right-to-left reading; any failure falls back to
              // left-to-right.
              return !actViewText.getViewer(actViewText.this).isLeftToRight(true);
          } catch (Exception localException) {}
          return false;
        }

        // Renders a page into a thumbnail by copying the live viewer's settings into pageView,
        // marking it a thumbnail, rebuilding paint and layout, then applying colours. Returns null
        // when the viewer or the page view is missing or not ready, or on any drawing error.
        @Override
        public Bitmap getPlaceholderBitmap(TEzViewText pageView, int pageNumber)
        {
          if (actViewText.getViewer(actViewText.this) == null) return null;
          if (pageView == null) return null;
          if (!actViewText.isViewReady(actViewText.this)) return null;
          if (!actViewText.isThumbnailReady(actViewText.this)) { return null; }
          try {
            pageView.copyFrom(actViewText.getViewer(actViewText.this));
            pageView.isThumbnail = true;
            pageView.setTextView(actViewText.getViewer(actViewText.this).getTextView());
            pageView.initPaint();
            pageView.initLayout();
            pageView.getTextPaint().setColor(actViewText.getViewer(actViewText.this).getTextPaint().getColor());
            pageView.setFontColor(actViewText.getViewer(actViewText.this).getFontColor());
            pageView.setBackColor(actViewText.getViewer(actViewText.this).getBackColor());
            pageView.setTextColor(pageView.getOption().getTextColor());
            // The paint colour is set again after setTextColor so the option's text colour wins
            // over the one copied from the viewer.
            pageView.getTextPaint().setColor(pageView.getOption().getTextColor());
            Bitmap pageBitmap = actViewText.getViewer(actViewText.this).createPageBitmap(false);
            Canvas c = new Canvas(pageBitmap);
            c.drawColor(actViewText.getViewer(actViewText.this).getBackColorInt());
            pageView.drawPage(c, pageNumber);
            return pageBitmap;
          } catch (Exception localException1) {
            return null;
          }
        }

        @Override
        public Bitmap getFallbackBitmap()
        {
          try {
            // A plain 100 by 150 bitmap filled with the viewer's background colour; null if the
            // viewer is missing.
            Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigHelper.getConfig());
            Canvas c = new Canvas(bmp);
            c.drawColor(actViewText.getViewer(actViewText.this).getBackColorInt());
            return bmp;
          } catch (Exception localException1) {}
          return null;
        }

        @Override public String getFilePath(int page, boolean isThumbnail) { return ""; }

        @Override
        public int getPageCount()
        {
          // Reports zero pages whenever thumbnails are disabled, so the list stays empty.
          if (!isPanelEnabled()) return 0;
          return actViewText.getPageCount(actViewText.this);
        }

        @Override
        public void onPageSelected(int pageNumber) {
          try {
            actViewText.goToPage(actViewText.this, pageNumber);
          }
          catch (Exception localException1) {}
        }

        @Override
        public boolean bindCustom(FileListPageView.ThumbnailAdapter.ThumbnailHolder holder, int position)
        {
          try {
            // Returns true only when a percentage label was written; false leaves the default
            // binding in place.
            if (MyApp.config.isPercentLabel()) {
              String display = MyApp.config.formatPageLabel(position, actViewText.getPageCount(actViewText.this), "%");
              ViewUtils.setText(holder.getLabel(), display);
              return true;
            }
          } catch (Exception localException1) {}
          return false;
        }
      };
    }
    return this.encodingSelection;
  }

    // ---- from piece 10


    private static String pendingTtsText = "";

    private ViewGroup rootLayout;

    private boolean isFinishing2;

    private ViewGroup contentLayout;



    /**
     * The due flag is reset before the auto-sync mode is checked. So when the mode is NONE, the
     * pending upload is consumed without posting WM_SYNC_UPLOAD_AFTER_CLOSE, and it will not fire
     * on the next close either.
     */
    private void uploadSyncAfterClose() {
        if (!MyApp.controller.isSyncEnabled()) return;

        boolean uploadNeeded = SyncManager.isSyncDue();
        if (uploadNeeded == true) {
            SyncManager.resetLastSync();
            AutoSaveMode autoSaveType = MyApp.controller.getAutoSyncMode();
            if (autoSaveType == AutoSaveMode.NONE) return;//자동 업데이트 끔
            MyApp.controller.postWorkMessage(AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE.getValue(), new String[]{getFilePath()});
        }
    }


    private int getLayoutStyleId() {
        if(isDarkTheme() == true) {
            return 2131820986;
        }
        else {
            return 2131820980;
        }
    }



    /**
     * Rebuilds the current path from its first segment only, so any extra segments are dropped. It
     * is then starred and reset to page 0 and floor 0 before being reopened as FileKind.AUTO. Any
     * failure, including a path that fails to parse, leaves the current file open.
     */
    private void saveAsAuto(View v) {
        try {
            if(getTextView() == null) return;
            BookEntry btPath = BookEntry.parse(getFilePath());
            if(btPath == null) return;
            String strAbsFirst = btPath.getFirstSegment();
            btPath.clear();

            btPath.reparse(strAbsFirst);
            btPath.setStarred(true);
            btPath.setPageFloor(0);
            btPath.setPage(0);
            String strNew = btPath.toString();
            openFile(strNew, FileKind.AUTO);
        }
        catch (Exception e) {
        }
    }


    /**
     * The field is set to null in finally, so a cancel that throws still leaves no timer reference
     * behind.
     */
    private void cancelTimer() {
        if(autoScrollTimer != null) {
            try {
                autoScrollTimer.cancel();
            }
            catch (Exception e) {
            }
            finally {
                autoScrollTimer = null;
            }
        }
    }




    public void onTtsResume(int retryCount) {
        try {
            ttsController.initEngine(getBaseContext());
            showLinkMenu();
        }
        catch (Exception e) {
        }
    }



    /**
     * Resets the search so the next find starts again from the current row. currentPos -1 and an
     * empty searchText make findText treat it as new.
     */
    public void clearFindState() {
        try {
            beginSearch();
            currentPos = -1;
            searchText = "";
            getTextView().clearSelection();

            getFindBar().setFindText("");
            getFindBar().resetMatches();
            getFindBar().invalidateView();
        }
        catch (Exception e) {
        }


    }


    public void onTtsStart(int retryCount) {
        try {
            ttsController.initEngine(getBaseContext());
            showSpeechMenu();
        }
        catch (Exception e) {
        }

    }


    public void onTtsStop(int retryCount) {
        try {
            showPageMenu();
        }
        catch (Exception e) { }
    }


    public void sendTtsMessage(AppMessage msgType) {
        dispatchTtsMessage(msgType, 0);
    }


    /**
     * On the main thread the message is posted for later handling with wNode as its argument. On
     * any other thread the matching handler runs at once on the calling thread. Unlisted message
     * types are ignored on that path.
     */
    public void dispatchTtsMessage(AppMessage msgType, int wNode) {
        try {
            if (ThreadUtils.isMainThread(false) == true) {
                postMessage(msgType, wNode);
            }
            else {
                switch (msgType) {
                    case TTS_SPEAK_START: {
                        onTtsStart(wNode);
                        break;
                    }
                    case TTS_SPEAK_STOP: {
                        onTtsStop(wNode);
                        break;
                    }
                    case TTS_SPEAK_CLOSE: {
                        onPageSwitch(wNode);
                        break;
                    }
                    case TTS_SPEAK_RESUME: {
                        onTtsResume(wNode);
                        break;
                    }
                    case TTS_SPEAK_PAUSE: {
                        onKeyFlip(wNode);
                        break;
                    }
                    case TTS_SPEAK_DONE: {
                        onKeyNext(wNode);
                        break;
                    }
                    case TTS_SPEAK_ERROR: {
                        onKeyPrev(wNode);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Stopping is skipped entirely when TTS cannot play in text mode.
     */
    public void refreshTtsState() {
        try {
            if(TtsController.canPlay(VisibilityMode.TEXT) == false) return;
            app.viewer.TtsController.stopSpeaking(TtsController.getAppContext(this));
        } catch (Exception e) {
        }

    }


    public void applyTtsSetting(boolean isOn) {
        try {
            refreshTtsButtons();
            getTextView().setTtsMode(isOn);
        } catch (Exception e) {
        }
    }


    /**
     * Records whether TTS was speaking before the stop is sent. The finally block uses that flag
     * to restart reading after the page update, even if updatePageLeft throws.
     */
    public void stopAndRestartTts(boolean showLoading, boolean selectionMode) {
        boolean isSpeaking = false;
        try {
            try {
                if (ttsController.isActive() == true && getUiHandler() != null) {
                    isSpeaking = ttsController.isSpeaking2();
                }

                try {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            updatePageLeft(showLoading, selectionMode);

        } finally {
            if (isSpeaking == true) {
                try {
                    stopReading(false);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Moves the reading position by whole rows relative to the sentence being spoken, or to the
     * current row when speech is inactive. The step is pushed two rows further from zero: -1
     * becomes -3, 1 becomes 3, and 0 becomes +2. The target row is clamped to 0..getCount()-1.
     * Speech resumes in the finally block only if it was speaking before the stop, so a failed
     * seek still restores playback.
     */
    public void seekBySentence(int nCel) {
        boolean isAlive = false;
        try {
            int nIndex;
            try {
                if (ttsController.isActive() == true && getUiHandler() != null) {
                    isAlive = ttsController.isSpeaking2();
                    nIndex = getTextView().getTTS_beg();
                } else {
                    nIndex = -1;
                }
                try {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                } catch (Exception e) {
                }
            } catch (Exception e) {
                nIndex = -1;
            }
            // Zero takes the else branch, so a step of 0 still moves forward two rows.
            if (nCel < 0) nCel = nCel - 2;
            else nCel = nCel + 2;
            // A negative index means no spoken position is available, either because TTS is
            // inactive or because the lookup threw. The current row position is used instead.
            if (nIndex < 0) nIndex = getTextView().getRowPos(-1);
            int nTopRow = getTextView().getRowOfPos(nIndex, false, true);
            nTopRow += nCel;
            if (nTopRow >= getTextView().getCount()) {
                nTopRow = getTextView().getCount() - 1;
            }
            if (nTopRow < 0) nTopRow = 0;
            getTextView().setRow(nTopRow);
        } finally {
            if (isAlive == true) {
                try {
                    stopReading(false);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Clears the saved TTS index to -1 first, so speech does not jump back to the old position
     * after the scroll. A configured line count of 0 or less falls back to a full page move.
     * Otherwise the view moves by that many rows, backward when shouldHyphen is false. With 3
     * lines going backward, row 40 becomes row 37.
     */
    public void scrollByPage(boolean shouldHyphen) {
        try {
            final TtsController ttsController = this.ttsController;
            ttsController.savedIndex = -1;
            ttsController.setPosition(getBaseContext(), ttsController.savedIndex);

            int iMode = MyApp.controller.getPageScrollLines();
            if (iMode <= 0) {
                updatePageLeft(shouldHyphen, true);
                return;
            }
            int iAdd;
            if (iMode < 1) iAdd = 1;
            else iAdd = iMode;
            if (shouldHyphen == false) {
                iAdd = -iAdd;
            }
            int nCur = getTextView().getRow();
            getTextView().moveToRow(nCur + iAdd, true, true, true);
        }
        catch (Exception e) {
        }
    }


    public boolean onOptionsLongClick(View v) {
        try {
            new QuickOptionsDialog(this).open();
        }
        catch (Exception e) {
        }
        return true;
    }



    /**
     * Only text files can be edited. An empty selection argument falls back to the text currently
     * selected in the view.
     */
    public void showFindDialog(View v, String strSel) {
        try {
            String strPath = getFilePath();
            if (FileType.isTxtName(strPath) == false) {
                MessageDispatcher.showLevelResource(this, LogLevel.ERROR, R.string.error_valid_text_file);
                return;
            }
            if (strSel.isEmpty() == true) {
                strSel = getTextView().getSelectedText(false, false);
            }
            ReplaceTextDialog dlgTemp = new ReplaceTextDialog(this, strSel, new ReplaceTextDialog.Listener() {
                @Override
                public boolean onReplace(ReplaceTextDialog dialog, String inputText, String strSel, boolean checked) {
                    // A single replacement starts at the first row of the current block when block
                    // info exists, otherwise at the current row position. The checked option
                    // replaces across the whole buffer from 0. The position is read again and
                    // restored after the rebuild so the view stays in place.
                    try {
                        int nCur = actViewText.getEzViewText(actViewText.this).getRowPos(-1);
                        int nCurRow;
                        BlockInfo ci = actViewText.getEzViewText(actViewText.this).getBlockInfo();
                        if (ci != null) {
                            nCurRow = ci.startRow;
                        } else {
                            nCurRow = nCur;
                        }
                        nCur = actViewText.getEzViewText(actViewText.this).getRowPos(-1);
                        int nPos;

                        if(checked == true) {
                            nPos = actViewText.getEzViewText(actViewText.this).textBuffer.replaceAll(0, inputText, strSel, true, false);
                        }
                        else {
                            nPos = actViewText.getEzViewText(actViewText.this).textBuffer.replaceFrom(nCurRow, inputText, strSel, true, false);
                        }
                        // A negative result means nothing was replaced. The text is then not
                        // marked modified, but it is still relaid out.
                        if (nPos >= 0) {
                            actViewText.getEzViewText(actViewText.this).setModified(true);
                            actViewText.onTextReplaced(actViewText.this);
                        }
                        actViewText.getEzViewText(actViewText.this).rebuildLayout(false);
                        actViewText.getEzViewText(actViewText.this).relayout();
                        actViewText.getEzViewText(actViewText.this).setPos(nCur);
                        actViewText.getEzViewText(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return super.onReplace(dialog, inputText, strSel, checked);
                }
            });
            dlgTemp.open();

        } catch (Exception e) {
        }
    }




    /**
     * Consumes the pending open request before any check, so an early return never leaves a stale
     * path to be reopened later. Returns true only when the background load has actually been
     * queued. Returns false for an empty path, a view that is loading or busy, or a failed submit;
     * a failed submit also redraws the open screen.
     */
    public boolean startSpeaking() {
        try {
            String strPath = PendingOpen.text;
            int nPos = PendingOpen.position;
            PendingOpen.reset();
            if (getTextView() == null) return false;

            if (strPath != null && !strPath.isEmpty()) {
                getTextView().setRootHandler(getUiHandler());
                HtmlTextUtils.initialize(getBaseContext());

                if(ttsController.isActive() == true) {
                    sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                }

                getTextView().resetState();
                getTextView().resetState();
                // Any earlier load still queued on dialogB is cancelled before the loading and
                // busy checks, so two loads never run together.
                dialogB.cancel();

                if (getTextView().isLoading()) return false;
                if (getTextView().isBusy()) return false;

                try {
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                    dialogB.execute(() -> {loadDocument(strPath, nPos);
                            }
                    );
                    return true;
                } catch (Exception e) {
                    getTextView().runCommand(CommandType.CMD_REDRAW_OPEN);
                    return false;
                }
            }
        }
        catch (Exception e) {
        }



        return false;
    }


    public boolean findTextInField(boolean forward) {
        try {
            EditText etText = findViewById(R.id.search_edit);
            if(etText == null) return false;
            String strText = etText.getText().toString();
            return findText(strText, forward);

        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Returns true only for a left-button tap of the configured trigger kind that lands away from
     * all four edges. Edge taps return false so other handlers can still treat them as page turns.
     * A drag inside the area is consumed but does not open the options.
     */
    public boolean handleTouchGesture(View v, MotionEvent event, InputSource source, MouseButton button, TapType tap, boolean isDragging) {
        try {
            if (v == null) return false;

            if (button != MouseButton.LEFT) return false;

            TriggerType trigger = MyApp.controller.getTouchOptionTrigger();

            // With the BUTTON trigger, touches never open the options. Any trigger other than
            // LONG_PRESS or TOUCH accepts every tap kind.
            if (trigger == TriggerType.BUTTON) return false;
            if (trigger == TriggerType.LONG_PRESS) {
                if (tap != TapType.LONG_PRESS) return false;
            } else if (trigger == TriggerType.TOUCH) {
                if (tap != TapType.SINGLE_TAP) return false;
            }

            //*** 왼쪽
            boolean isLeft = EdgeDetector.isLeftEdge(event, v.getWidth());
            if (isLeft == true) return false;

            //*** 오른쪽
            boolean isRight = EdgeDetector.isRightEdge(event, v.getWidth());
            if (isRight == true) return false;
            //*** 위쪽
            boolean isTop = EdgeDetector.isTopEdge(event, v.getHeight());
            if (isTop == true) return false;
            //*** 아래쪽
            boolean isBottom = EdgeDetector.isBottomEdge(event, v.getHeight());
            if (isBottom == true) return false;

            if (isDragging == true) {
                return true;
            }
            postMessage(AppMessage.WM_TOUCH_VIEW_OPTION, 0);
            return true;
        } catch (Exception e) {
        }

        return false;
    }





    /**
     * Every resource lookup in this activity goes through the context wrapped by ContextConfig.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextConfig.wrap(newBase));
    }


    /**
     * Restarts the search when the direction flag changes, no search is active, or the text
     * differs from the last one. A restart sets currentPos to -1. The block below then anchors the
     * search at the current top row and clears the old selection and match markers. Null or empty
     * text returns false without touching any state.
     */
    public boolean findText(String findText, boolean shouldSelect) {
        if (findText == null || findText.isEmpty()) return false;
        try {
            boolean shouldRefreshList;
            // The stored direction lives in isFinishing2. Toggling between next and previous
            // counts as a new search.
            shouldRefreshList = ((isFinishing2 != shouldSelect) || (searchText.isEmpty()) || (searchText.equals(findText) == false));
            if (shouldRefreshList == true) {
                isFinishing2 = shouldSelect;
                searchText = findText;
                currentPos = -1;
            }
            if (currentPos < 0) {
                beginSearch();
                currentPos = getTextView().getRowPos(getTextView().getRow());
                getTextView().clearSelection();

                getFindBar().setFindText(searchText);
                getFindBar().resetMatches();
                getFindBar().invalidateView();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * The skip and busy flags are always cleared in finally, even when the body throws, so the
     * controls never stay locked. The menu visibility is refreshed only while the TTS panel is not
     * pinned.
     */
    public void btnControl_TTS_PlayCurClick(View v) {
        try {

            getTextView().endSelection();
            updateTtsControls();

            if(ttsController.isActive() == true) {
                showPageMenu();
                showSpeechMenu();
            }
        }
        catch (Exception e) {
        }
        finally {
            TtsController.setSkipping(ttsController, false);
            TtsController.setBusy(ttsController, false);
            try {
                updateTtsControls();
                if (MyApp.controller.isTtsPanelPinned() == false) {
                    refreshMenuVisibility();
                }
            } catch (Exception e) {}
        }
    }



    /**
     * The last recorded position is applied only when it is 0 or more. A negative value leaves the
     * engine where it is.
     */
    public void btnControl_TTS_PlayCur_TextSelect(View v) {
        try {
            ttsController.savedIndex = lastPosition;
            if(ttsController.savedIndex >= 0) {
                ttsController.setPosition(getBaseContext(), ttsController.savedIndex);
            }
            autoScrollRunning = true;
            playTtsFromSelection(false);
        } catch (Exception e) {
        } finally {
            TtsController.setSkipping(ttsController, false);
            TtsController.setBusy(ttsController, false);
            try {
                updateTtsControls();
                if (MyApp.controller.isTtsPanelPinned() == false) {
                    refreshMenuVisibility();
                }
            } catch (Exception e) {}
        }
    }


    public void btnControl_TTS_PosRestoreClick(View v) {
        try {
            boolean ret = endSession();
            if(ret == true) {
                ttsController.speakSelection();
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * A positive lastTimestamp means a sleep timer is running, so a click cancels it and zeroes
     * the timestamp. Otherwise the click opens the timer dialog. The icon is refreshed in both
     * cases.
     */
    public void btnControl_TTS_TimerClick(View v) {
        try {
            if (ttsController.lastTimestamp > 0L) {
                try {
                    resetTtsPosition();
                    ttsController.lastTimestamp = 0L;
                } catch (Exception e) {
                }
            } else {
                showTimerDialog(v);
            }
            updateTimerIcon();
        } catch (Exception e) {
        }

    }


    public void btnFileDown_CancelClick(View v) {
        MyApp.controller.cancelDownload(this);
    }


    /**
     * Reading state is saved before the options screen starts, so settings applied there act on
     * the current position.
     */
    public void btnOptionClick(View button) {
        saveReadingState(true);
        pageStore.setCurrent(null);

        hideQuickMenu();

        try {
            Intent intent = new Intent(getBaseContext(), actOption.class);
            intent.addFlags(AppController.getActivityFlags());
            startActivity(intent);
        }
        catch(Exception e) {
        }
    }


    /**
     * Stops speech first so that auto-scroll and TTS never drive the view together. The selection
     * is cleared so scrolling does not extend it.
     */
    public void btnQuickMenu_AutoScrollClick(View v) {
        try {
            if(ttsController.isActive() == true) {
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            getTextView().clearSelection();

            if(getTextView().isAutoScrolling() == true) {
                getTextView().stopAutoScroll();
            }
            else {
                prepareAutoScroll();
                getTextView().startAutoScroll();
            }
        }
        catch (Exception e) {
        }
    }


    public void btnQuickMenu_AutoScroll_OptionClick(View v) {


        try {
            ReaderSettingsDialog dialog = new ReaderSettingsDialog(this, R.string.action_options_auto_scroll_speed, true, new ReaderSettingsDialog.SettingsListener() {
                @Override
                public boolean onScaleChanged(int value) {
                    if(actViewText.getEzViewText(actViewText.this) != null) {
                        actViewText.getEzViewText(actViewText.this).setAutoScrollSpeed(value);
                    }
                    return false;
                }

                @Override
                public boolean onThemeSelected(AutoScrollType nScroll) {
                    try {
                        actViewText.getEzViewText(actViewText.this).setAutoScrollType(nScroll);
                    }
                    catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onFinished() {
                    try {
                        TtsManager.setActivated(MyApp.controller.isTtsAudioFocus());
                        TtsManager.setSuspended(MyApp.controller.isTtsDucking());
                    }
                    catch (Exception e) {
                    }
                }


                @Override
                public boolean onSwitchChanged(boolean bChecked) {
                    // Unchecking always drops the keep-screen-on flag. Checking applies the
                    // current auto-scroll preference rather than forcing the flag on.
                    if(bChecked == false) {
                        actViewText.setAutoScrollScreenOn(actViewText.this, false);
                    }
                    else {
                        actViewText.setAutoScrollScreenOn(actViewText.this, actViewText.this.shouldKeepScreenOnScroll());
                    }
                    return true;
                }

                @Override
                public void onCompleted() { }

                @Override
                public void onClosed() {
                    actViewText.applyViewSettings(actViewText.this);
                }
            });
            dialog.showDialog();


        }
        catch (Exception e) {
        }
    }


    public void btnQuickMenu_TTSClick(View v) {
        final boolean isChecked = MyApp.controller.getTtsStartOption();
        stopReading(isChecked);
    }


    public void btnQuickMenu_TTS_OptionClick(View v) {
        try {
            // The engine name is captured before the dialog opens. This lets a later change be
            // detected by comparison.
            final String backupEngineName = TtsManager.defaultEngine;
            VoiceSettingsDialog dialog = new VoiceSettingsDialog(this, false, new VoiceSettingsDialog.SettingsListener() {
                private void applyRecreate(boolean bRecreate) {
                    if (bRecreate == true) {
                        actViewText.restartTts(actViewText.this, false);
                    }
                }
                @Override
                public void onLanguageSet(String tag) {
                    try {
                        // An empty stored language is replaced by the default and saved before it
                        // is applied.
                        String strLang = MyApp.controller.getTtsLanguage();
                        if(strLang.isEmpty() == true) {
                            String strDef = MyApp.controller.getDefaultTtsLanguage();
                            MyApp.controller.setTtsLanguage(strDef);
                            MyApp.controller.saveSettings(actViewText.this.getBaseContext());

                        }
                        // Settings are pushed to the engine only when it exists and is ready.
                        // Speech is stopped before the language, pitch and rate change, then
                        // restarted after a 200 argument.
                        if(TtsController.getEngine(actViewText.ttsPlayerOf(actViewText.this)) != null && actViewText.ttsPlayerOf(actViewText.this).isReady() == true) {
                            TtsController.getEngine(actViewText.ttsPlayerOf(actViewText.this)).stopSpeaking(TtsController.getPlainContext(actViewText.this.getBaseContext()));
                            try {
                                TtsController.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setLanguageTag(TtsController.getPlainContext(actViewText.this.getBaseContext()), MyApp.controller.getTtsLanguage(), false);
                            }
                            catch(Exception e) {

                            }

                            try {
                                TtsController.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setPitch(MyApp.controller.getTtsPitch());
                                TtsController.getEngine(actViewText.ttsPlayerOf(actViewText.this)).setSpeechRate(MyApp.controller.getTtsRate());
                            }
                            catch (Exception e) {
                            }
                            actViewText.ttsPlayerOf(actViewText.this).applyVoiceSettings();
                            actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_START, 200);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onShown() {
                    // Auto-resume is held off while the dialog is shown and turned back on in
                    // onClose.
                    actViewText.ttsAutoResume = false;
                }

                @Override
                public void onClose() {
                    // The activity counts as active after closing only when TTS auto-start is on
                    // and the panel is pinned.
                    actViewText.this.isActive = MyApp.controller.isTtsAutoStart() && MyApp.controller.isTtsPanelPinned();
                    actViewText.ttsAutoResume = true;
                    actViewText.applyViewSettings(actViewText.this);
                }

                @Override
                public boolean onSpeedChanged(int speed) {
                    try {
                        actViewText.ttsPlayerOf(actViewText.this).setSpeechRate(speed);
                    }
                    catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onPitchChanged(int pitch) {
                    try {
                        actViewText.ttsPlayerOf(actViewText.this).setSpeechPitch(pitch);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onEngineChanged(String value) {
                    try {
                        actViewText.getEzViewText(actViewText.this).setTTS_TextColor(value);
                        actViewText.getEzViewText(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return super.onEngineChanged(value);
                }

                @Override
                public boolean onAutoPlayChanged(VoiceSettingsDialog dialog, boolean show) {
                    try {
                        actViewText.updateTtsPanel(actViewText.this);
                    }
                    catch (Exception e) {
                    }
                    return super.onAutoPlayChanged(dialog, show);
                }

                @Override
                public boolean onToggle(VoiceSettingsDialog dialog, boolean checked) {
                    try {
                        if(checked == true) {
                            actViewText.startTtsNotification(actViewText.this);
                            actViewText.bindTtsService(actViewText.this);
                        }
                        else {
                            actViewText.this.refreshTtsState();
                        }
                    }
                    catch (Exception e) {
                    }
                    return super.onToggle(dialog, checked);
                }

                @Override
                public void onStyleChanged(QualityLevel mode) {
                    super.onStyleChanged(mode);
                    TtsManager.setMode(mode);
                }

                @Override
                public IntentLauncher getLauncher() {
                    return actViewText.launcherOf(actViewText.this);
                }

                @Override
                public void onDismissed(VoiceSettingsDialog dialog) {
                }

                @Override
                public boolean isPreferred() {
                    try {
                        return actViewText.ttsPlayerOf(actViewText.this).isActive();
                    }
                    catch(Exception e) {
                        return false;
                    }
                }

                @Override
                public void onEnabledChanged(VoiceSettingsDialog dialog, boolean enabled) {
                    try {
                        actViewText.saveTtsSettings(actViewText.this);
                        Runnable r =  () -> { applyRecreate(enabled); };
                        // Asks for confirmation only when both engine names are non-empty and
                        // differ, ignoring case. Otherwise the restart runs immediately, and only
                        // if the enabled flag is true.
                        if(backupEngineName.isEmpty() == false && TtsManager.defaultEngine.isEmpty() == false && backupEngineName.equalsIgnoreCase(TtsManager.defaultEngine) == false) {
                            MyApp.controller.confirmEngineRestart(actViewText.this, r);
                        }
                        else {
                            r.run();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void saveAll() {
                    try {
                        TtsManager.setActivated(MyApp.controller.isTtsAudioFocus());
                        TtsManager.setSuspended(MyApp.controller.isTtsDucking());
                    }
                    catch (Exception e) {
                    }
                }
            });
            dialog.showDialog();
        }
        catch (Exception e) {
        }
    }


    public void btnQuickMenu_TTS_PauseClick(View v) {
        toggleSpeech();
    }


    /**
     * Returns without a shortcut below API level 26 or when the path fails to parse. The shortcut
     * target is the first path segment with its root alias stripped.
     */
    public void btnShortcutClick(View v) {
        try {
            if (getTextView() == null) return;
            if (Build.VERSION.SDK_INT < 26) return;
            String strPath = getFilePath();
            BookEntry btPath = BookEntry.parse(strPath);
            if (btPath == null) return;

            String strFileName = btPath.getDisplayName();
            int nPos = strFileName.lastIndexOf(".");
            if (nPos > 0) {
                ViewUtils.safeSubstring(strFileName, 0, nPos);
            }
            MyApp.controller.createShortcut(getBaseContext(), StoragePaths.stripRootAlias(getBaseContext(), btPath.getFirstSegment()));
        }
        catch (Exception e) {
        }
    }


    public void btnTextFindNextClick(View v) {
        try {
            if(findTextInField(true) == false) return;
            findNext(true);
        }
        catch (Exception e) {

        }
    }


    public void btnTextFindPrevClick(View v) {
        try {
            if(findTextInField(false) == false) return;
            findNext(false);
        }
        catch (Exception e) {

        }
    }


    public void btnTextFindResetClick(View v) {
        try {
            clearFindState();
            ViewUtils.setText(findViewById(R.id.search_edit), "");
        }
        catch (Exception e) {

        }
    }


    public void btnTextFindStopClick(View v) {
        try {
            beginSearch();
            getFindBar().invalidateView();
        }
        catch (Exception e) {

        }
    }

    // ---- from piece 11

	private final int initialContentOffset;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate resets the static TTS and auto-scroll state before settings load, because these
		// statics outlive a single activity instance.
		ActivityTracker.onBegin(this);
		// Counts live instances of this activity. onDestroy decrements it and clamps it at zero,
		// so an unmatched destroy never leaves it negative.
		instanceCount++;
		ActivityTracker.onEnd(this);
		
		lastActivityTime = 0L;
		ttsAutoResume = true;
		autoScroll = false;
		TtsManager.skipCheck = false;
	
		// These flags are set first, inside their own try block, so a failure here cannot stop the
		// activity from being created.
		try {
			MyApp.appController.startupDone = true;
			actMain.needsRefresh = true;
		} catch (Exception ignored) {
		}
		
		// Controller setup and the switch to text view mode run inside one try block, so a failure
		// leaves the layout steps below still able to run.
		try {
			AppController.initApp(this);
			MyApp.appController.initApp(this);
			MyApp.appController.reloadSettings(this);
			FileOps.setViewMode(ViewMode.TEXT, this);
		} catch (Exception ignored) {
		}
		// Keep-screen-on is only requested here when the main view is not also viewing.
		setKeepScreenOn(!ActivityTracker.isMainViewing());
		MyApp.appController.keepScreenOn(this);
		setContentView(R.layout.acttexteditor);
		// The wake lock is fetched only once, so an existing lock is never replaced.
		if (wakeLock2 == null) wakeLock2 = MyApp.appController.getWakeLock(this);
		rootView = (ViewGroup) findViewById(R.id.layTextViewRoot);
		try {
			rootView.setKeepScreenOn(true);
			// 128 is passed as a raw visibility flag value. A failure here is swallowed, so the
			// rest of the screen setup still runs.
			rootView.setSystemUiVisibility(128);
		} catch (Exception ignored) {
		}
		MyApp.appController.updateScreen(this, rootView, true);
		MyApp.controller.applyFullscreen(this, MyApp.controller.getFullScreen(), true);

		MyApp.appController.onResumeHook(this);
		MyApp.appController.onFullscreenChanged(this, false);
		
		MyApp.appController.updateBatteryView(this, null);
		
		initLayout();
		FileSetup.init(this);
		FontHelper.applyToActivity(this);
		ThumbnailUtil.clearCache();
		MyApp.appController.applyViewFlags(this);
		
		initViews();
		
		initTTS();
		initHandler();
		initLineSpace();
		initBrightness();
		initMasks();
		initContentMasks();

		// This runs the close handler with a null view so that the view-options panel starts in
		// its closed state.
		onViewOptionCloseClick(null);
		attachPageNavigator();

		SyncManager.resetLastSync();
		MyApp.appController.resetPending();
		MyApp.appController.resetFlags();
		PreviewCache.init();
		PagePreloader.cancelAll();
		
		// 一時的なファイル再生位置をリセット

		MyApp.appController.clearTempTtsPrefs(getBaseContext());
		// -1 means no TTS position is selected. It is set after the temporary TTS prefs are
		// cleared and before reloadTTS().
		ttsController.currentIndex = -1;
		MyApp.appController.clearOldTtsPosition(getBaseContext());
		initVolumeKeyListener();
		reloadTTS();
		saveToPage();
		// The result is CANCELED by default. Only a path that sets another result later changes
		// what the caller receives.
		setResult(RESULT_CANCELED);

		// If the controller does not allow viewing, a close-with-error message is posted with a
		// 100 argument and no file is loaded.
		if (!MyApp.appController.isAllowed()) {
			postMessage(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
			return;
		}

		// 保存状態から前回のファイルを復元
		String sState = "";
		// On a restart, the last file is read from the saved state. The branch below only runs
		// when that stored value is empty. In that case, a non-empty backup text replaces it when
		// pickNewer returns a result.
		if (savedInstanceState != null) {
			try {
				sState = savedInstanceState.getString("LAST_FILE", "");
				if (sState != null && sState.isEmpty()) {
					BookEntry newFile = MyApp.appController.pickNewer(getBaseContext(), sState);
					if (newFile != null) {
						String backupText = MyApp.appController.getBackupText(this);
						if (!backupText.isEmpty()) {
							sState = backupText;
						}
					}
					getTextViewer().ttsStart = savedInstanceState.getBoolean("TTS_START");
				}
			} catch (Exception ignored) {
			}
		} else MyApp.appController.clearTempTtsPrefs(this);
		
		try {
			// getString can still give null if the key holds a null, so sState is normalised to ""
			// before the isEmpty checks.
			if (sState == null) sState = "";
			// getAction() is not null-checked. A null action throws, and the surrounding catch
			// then skips the TTS_START handling.
			if (getIntent() != null && getIntent().getAction().contains("TTS_START")) {
				// For a TTS_START launch with no restored file, the last cached book text is used.
				// TTS autostart is only set when some text was found.
				if (sState.isEmpty()) sState = MyApp.appController.getLastCachedBookText(getBaseContext());
				if (!sState.isEmpty()) {
					getTextViewer().ttsStart = true;
				}
			}
		} catch (Exception ignored) {
		}
		
		// On a successful parse, onLoaded clears the last book and pending state, posts the
		// close-error message, and then requests an automatic threaded open of the path. If the
		// parse returns null, nothing happens. Any exception falls through to onError.
		FileOps.LoadCallback callback = new FileOps.LoadCallback() {
			@Override
			public void onLoaded(String path, boolean retry) {
				try {
					BookEntry parsed = BookEntry.parse(path);
					if (parsed != null) {
						MyApp.appController.clearLastBook(getBaseContext());

						MyApp.appController.resetPending();
						MyApp.appController.postToHandler(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
						
						actViewText.dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
					}
				} catch (Exception ignored) {
					onError();
				}
			}

			@Override
			public void onError() {
				// No close request is sent while the activity is already closing.
				if (actViewText.isClosing(actViewText.this)) return;
				actViewText.dispatchRequest(actViewText.this, AppMessage.WM_VIEW_CLOSE_ERROR, new String[0]);
			}
		};
		// A non-empty restored path is loaded directly. Otherwise the path is taken from the
		// launching intent.
		if (sState != null && !sState.isEmpty()) callback.onLoaded(sState, false);
		else FileOps.openIntentResolved(this, getUiHandler(), callback);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are ignored while finishing, or when the controller says to skip
		// them. Otherwise settings, flags, navigator and layout are re-applied in that order.
		if (isFinishing()) return;
		if (MyApp.appController.shouldSkipConfigChange(this)) return;

		try {
			isSearchActive();
			MyApp.appController.reloadSettings(this);
			PendingValueHolder.initBase(getBaseContext());
			MyApp.appController.refreshAppFlags(this);
			attachPageNavigator();
			reapplyLayout();
			bindServicesIfTts();
		} catch (Exception ignored) {
		}
	}

	
	@Override
	public void onDestroy() {
		try {
			// The counter is clamped at zero so that an extra destroy call cannot make it
			// negative.
			if (--instanceCount < 0) instanceCount = 0;
			ActivityTracker.onEnd(this);
			MyApp.appController.startupDone = true;
			actMain.needsRefresh = true;
			cleanupOnFinish();
		} finally {
			// Done in finally so that the view mode change and super.onDestroy() still run even if
			// cleanup throws.
			FileOps.clearViewMode(ViewMode.TEXT);
			super.onDestroy();
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// On every key-down, isAutoScroll records whether the key was BACK, and the mouse
			// action is reset.
			isAutoScroll = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
			mouseAction = KeyAction.NONE;
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// A hover enter or exit that follows a BACK key-down clears the flag and loads the
		// right-mouse-button action instead.
		if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
			if (isAutoScroll) {
				isAutoScroll = false;
				mouseAction = MyApp.appController.loadRightMouseButton();
			}
		}
		return super.onGenericMotionEvent(event);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Key events go first to the text viewer, then to handleKeyDown, then to the media
			// session. Volume keys come last.
			keyDownPending = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (getTextViewer() != null) getTextViewer().onKeyDownEvent(keyCode, event);
			}
			if (handleKeyDown(keyCode, event)) {
				return true;
			}
			if (MediaSessionHelper.handleKeyEvent(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Volume keys are only remapped while TTS is inactive and a non-NONE action is
				// configured. A mapped key is consumed even when allowAction refuses it, so the
				// system volume does not change.
				if (!ttsController.isActive()) {
					ReaderAction action = MyApp.appController.getKeyVolumeUp();
					if (action != ReaderAction.NONE) {
						try {
							if (getTextViewer() != null) getTextViewer().keyStarted = MediaSessionHelper.started;
						} catch (Exception ignored) {
						}
						if (MediaSessionHelper.allowAction(true)) {
							dispatchVolumeKey(action, MediaAction.VOLUME_UP, true);
						}
						return true;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!ttsController.isActive()) {
					ReaderAction action = MyApp.appController.loadVolumeDownKey();
					if (action != ReaderAction.NONE) {
						try {
							if (getTextViewer() != null) getTextViewer().keyStarted = MediaSessionHelper.started;
						} catch (Exception ignored) {
						}
						if (MediaSessionHelper.allowAction(true)) {
							dispatchVolumeKey(action, MediaAction.VOLUME_DOWN, true);
						}
						return true;
					}
				}
			}
		} catch (Exception ignored) {
		}
		
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Each handler returns true when it took the result, which stops the result from
			// reaching the next handler or super.
			if (FileOps.getTaskManager().onActivityResult(this, requestCode, resultCode, data)) return;
			try {
				if (SyncManager.onActivityResult(this, requestCode, resultCode, data)) return;
			} catch (Exception ignored) {
			}
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ignored) {
		}
	}


	/************************
	 * ヘッダーバーのファイルメニュー関連
	 *************************/

	public void onFileListClick(View v) {
		showJumpDialog(false);
	}

	public void onFolderListClick(View v) {
		showJumpDialog(true);
	}


	public void onFileConvert(View v) {
		try {
			if (getTextViewer() == null) return;
			getTextViewer().convertFile(currentFilePath());
		} catch (Exception e) {
		}
	}

	
	public void onFileMenu_Close(View v) {
		setHeaderVisible(false);
	}


	public void onFileMenu_ReadDone(View v) {
		if (getTextViewer() == null) return;
		try {
			MyApp.appController.confirmRemoveFile(this, getUiHandler(), currentFilePath());
		} catch (Exception e) {
		}
	}


	public void onFileMenu_DeleteOpenNext(View v) {
		if (getTextViewer() == null) return;
		try {
			MyApp.appController.confirmDeleteFile(this, getUiHandler(), currentFilePath());
		} catch (Exception e) {
		}
	}


	public void onFileSave(View v) {
		try {
			if (getTextViewer() == null) return;
			
			BookEntry parsed = BookEntry.parse(currentFilePath());
			if (parsed == null) return;
			
			// Only the first segment of the parsed path is saved, and only when it has a text file
			// name.
			String filePath = parsed.getFirstSegment();
			if (!FileType.isTxtName(filePath)) return;
			
			String sParent = ViewUtils.getParentDir(filePath);
			String fname = ViewUtils.getFileName(filePath);

			FileSaveDialog.Callback callback = new FileSaveDialog.Callback() {
				@Override
				public boolean onResult(FileSaveDialog window, boolean bOverwrite) {
					actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);

					Runnable task = new Runnable() {
						@Override
						public void run() {
							boolean bSaveOver = false;
							try {
								String sFilePrefix = ViewUtils.getStringById(getBaseContext(), R.string.msgModified);
								// By default the save goes next to the original file, with the
								// modified-message prefix added. For example, a.txt becomes
								// <prefix>_a.txt. When overwriting, the original name is kept.
								String sNewFileName = sFilePrefix + "_" + fname;
								
								if (bOverwrite) sNewFileName = fname;
								String sFullPath = ViewUtils.combinePath(sParent, sNewFileName);

								TextBuilder chars = actViewText.getEzViewText(actViewText.this).textBuilder;
								// The write runs on the background task. The modified flag is
								// cleared and the view refreshed only on success, and the refresh
								// is done on the UI thread.
								bSaveOver = SafFileUtils.writeCharsToFile(getBaseContext(), sFullPath, chars.chars, chars.size());
								if (bSaveOver) {
									actViewText.getEzViewText(actViewText.this).setModified(false);
									ThreadUtils.runOnUi(actViewText.this,
											new Runnable() {
												@Override
												public void run() {
													try {
														actViewText.refreshAfterSave(actViewText.this);
													} catch (Exception ignored) {
													}
												}
											});
								}
							} catch (Exception ignored) {
								
							} finally {
								// In finally, so the progress dialog always closes and exactly one
								// success or failure message is shown.
								actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
								if (bSaveOver)
									MessageDispatcher
											.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msgEntryFileSave);
								else
									MessageDispatcher
											.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msgEntryFileFailedToSave);
							}
						}
					};
					actViewText.getBackgroundTask(actViewText.this).execute(task);
					return super.onResult(window, bOverwrite);
				}
			};
			new FileSaveDialog(this, filePath, callback).showDialog();
		} catch (Exception e) {
		}
	}


	/***********************
	 * リンクメニュー
	 **********************/
	public void onGoLinkPrev(View v) {
		attachPageNavigator();
		jumpHistory.goBack(this);
	}

	public void onGoLinkNext(View v) {
		attachPageNavigator();
		jumpHistory.goForward(this);
	}

	public void onHideLinkMenu(View v) {
		attachPageNavigator();
		jumpHistory.resetHistory(this);
	}


	/***********************
	 * ブックマークメニュー
	 **********************/
	public void onBookmark_AddClick(View v) {
		addBookmark(MyApp.appController.isBookmarkAddDirect());
	}


	public void onBookmark_ListClick(View v) {
		try {
			new BookmarkDialog(this, currentFilePath(),
					new ListDialogBaseView.ItemCallback() {
						@Override
						public boolean onOpen(String sKey) {
							try {
								SyncManager.skipNext = false;
								actViewText.setTitle(actViewText.this, actViewText.getFilePath(actViewText.this));
								// The title is reset before the empty-key check, so it is reset
								// even when nothing is opened.
								if (sKey.isEmpty()) return false;
								actViewText.getTtsController(actViewText.this).shutdown();
								actViewText.getNoteStore(actViewText.this).reset();
								String filePath = MyApp.appController.resolveFilePath(getBaseContext(), sKey);
								String orgFile = actViewText.getFilePath(actViewText.this);
								actViewText.displayText(actViewText.this, orgFile);
								SyncManager.skipNext = true;
								FileOps.getTaskManager().openFile(actViewText.this, actViewText.handlerOf(actViewText.this),
										new FileTaskManager.TaskListener() {
										}, filePath, FileKind.AUTO, true);
								return true;
							} catch (Exception e) {
							}
							return false;
						}

						@Override
						public void onCancel() {
							actViewText.setTitle(actViewText.this, actViewText.getFilePath(actViewText.this));
						}
					}).show();
		} catch (Exception e) {
		}
	}


	public void onBookmarkDel(View v) {
		bookmarkManager.showDeleteDialog(this);
	}


	/***********************
	 * 履歴メニュー
	 **********************/
	public void onHistory_ListClick(View v) {
		try {
			new HistoryDialog(this, new ListDialogBaseView.ItemCallback() {
				@Override
				public boolean onOpen(String sKey) {
					try {
						if (sKey.isEmpty()) return false;
						actViewText.getTtsController(actViewText.this).shutdown();
						actViewText.getNoteStore(actViewText.this).reset();

						FileOps.getTaskManager().openFile(actViewText.this,
								actViewText.handlerOf(actViewText.this), new FileTaskManager.TaskListener() {
								}, sKey, FileKind.AUTO, true);
						return true;
					} catch (Exception e) {
					}
					return false;
				}

				@Override
				public void onCancel() {
				}
			}).show();
		} catch (Exception e) {
		}
	}


	/***********************
	 * ファイル一覧
	 **********************/

	public void onImageFileListClick(View v) {
		isSearchActive();
		showFileListDialog("");
	}


	public void showFileListDialog(String currentPath) {
		try {
			isSearchActive();
			final List fileArray = FileOps.getInstance().getBookList(getBaseContext());
			final KeyValueStore tempPath = FileOps.getInstance().pathList;
			KeyValueStore tempDir = new KeyValueStore();
			// A copy of the settings snapshot is made so that the dialog callbacks read a fixed
			// map.
			for (int i = 0; i < tempPath.size(); i++) {
				tempDir.putString(tempPath.keyAt(i), tempPath.getValueAt(i));
			}
			boolean bPrefetchDone = false;
			if (getTextViewer() != null) bPrefetchDone = getTextViewer().setReadingMode(false);

			new ImageViewerDialog(this, bPrefetchDone, fileArray, currentPath, new ImageViewerDialog.Callback() {
				@Override
				public String resolvePath(String sValue) {
					String sPath = tempDir.getString(sValue);
					// Values with no mapping are used as their own path. If no display name is
					// found, the raw value is shown.
					if (sPath.isEmpty()) sPath = sValue;
					String sName;
					if (HtmlRenderer.isTag(sValue)) {
						sName = FileOps.getInstance().resolveDisplayName(getBaseContext(), sValue);
					} else {
						sName = FileOps.getInstance().getDisplayName(getBaseContext(), sPath);
					}
					if (sName == null || sName.isEmpty()) {
						sName = sValue;
					}
					return sName;
				}
					
				@Override
				public boolean shouldCloseOnDoubleTap(String path) {
					try {
						String content = FileOps.getInstance().getContent(getBaseContext(), path);
						if (content.isEmpty()) return false;
						BookEntry parsed = BookEntry.parse(actViewText.getFilePath(actViewText.this));
						if (parsed == null) return false;
						List files = parsed.getSegments();
						// The segments are saved to the recent list only when FileOps has not
						// already marked a recent open.
						if (!FileOps.getInstance().recentOpened) {
							FileOps.getInstance().saveRecent(getBaseContext(), files, content);
						}
						actViewText.dispatchRequest(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[]{parsed.toString()});
						return true;
					} catch (Exception ignored) {
					}
					return false;
				}
					
				@Override
				public void onDismissed() {
					// Auto-resume of TTS is off while the dialog is dismissed and back on when it
					// closes.
					actViewText.ttsAutoResume = false;
				}
				@Override
				public void onClose() {
					actViewText.ttsAutoResume = true;
				}
			}).showDialog();
		} catch (Exception e) {
		}
	}


	/***********************
	 * ルビ設定 ルビ生成
	 **********************/
	public void onFuriPopup_Gen(View v) {
		try {
			// This toggles ruby generation, then reloads the list and refreshes the settings page
			// so the change appears at once.
			boolean enabled = !MyApp.appController.isRubyGenerate();
			MyApp.appController.setRubyGenerate(enabled);
			MyApp.appController.loadList(getBaseContext());
			getSettingsListener().onGenFuriChanged();
		} catch (Exception ignored) {
		}
	}


	/***********************
	 * ルビ設定 辞書名編集
	 **********************/
	public void onFuriPopup_DicName(View v) {
		try {
			new EntryEditDialog(this, true, new EntryEditDialog.SaveListener() {
				@Override
				public boolean onResult(boolean bApply) {
					if (bApply) {
						try {
							if (actViewText.getEzViewText(actViewText.this) != null) {
								// Excluded words are cleared before the ruby data is reloaded, so
								// the reload picks up the edited dictionary.
								actViewText.getEzViewText(actViewText.this).clearExcluded();
								actViewText.getEzViewText(actViewText.this).reloadFuri();
							}
							actViewText.getPageViewer(actViewText.this).refresh();

						} catch (Exception ignored) {
						}
					}
					return super.onResult(bApply);
				}
			}).showDialog();
		} catch (Exception ignored) {
		}
	}


	/***********************
	 * ルビ設定 除外ワード編集
	 ***********************/
	public void onFuriPopup_DicExclude(View v) {
		try {
			new ItemEditDialog(this, true, new ItemEditDialog.CloseGuard() {
				@Override
				public boolean canClose(boolean bApply) {
					if (bApply) {
						try {
							if (actViewText.getEzViewText(actViewText.this) != null) {
								actViewText.getEzViewText(actViewText.this).clearExcluded();
								actViewText.getEzViewText(actViewText.this).reloadFuri();
							}
							actViewText.getPageViewer(actViewText.this).refresh();
						} catch (Exception ignored) {
						}
					}
					return super.canClose(bApply);
				}
			}).showDialog();
		} catch (Exception e) {
		}
	}


	/**************************
	 * ダイアログボタンイベント
	 *************************/
	public void btnTextFindType_AllClick(View v) {
		try {
			DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogCancel(dialog, which);
				}
			};
			DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogConfirm(dialog, which);
				}
			};
			final AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(this);
			builder.setTitle(R.string.btnTextFind)
					.setPositiveButton(getTtsLabelRes(), onClickNegative)
					.setNegativeButton(getLayoutStyleId(), onClickPositive);

			ThemeHelper.showBuilderDialog(getBaseContext(), builder);
		} catch (Exception ignored) {
		}
	}


	/***********************
	 * 音声操作
	 **********************/
	public void ttsPlay() {
		try {
			ttsController.play(getBaseContext());
		} catch (Exception ignored) {
		}
	}


	public void ttsPause() {
		try {
			ttsController.pause(getBaseContext());
		} catch (Exception ignored) {
		}
	}


	public void onTtsPrevious() {
		try {
			ttsPrevious();
		} catch (Exception ignored) {
		}
	}


	public void ttsResume() {
		try {
			ttsController.resume(getBaseContext());
		} catch (Exception ignored) {
		}
	}


	public void ttsStop() {
		try {
			ttsController.stop(getBaseContext());
		} catch (Exception ignored) {
		}
	}


	public void ttsNext() {
		try {
			ttsController.next(getBaseContext());
		} catch (Exception ignored) {
		}
	}


	public void ttsPrevious() {
		try {
			ttsController.previous(getBaseContext());
		} catch (Exception ignored) {
		}
	}



	private boolean closing;


	private final List entryList;

	private final NoteStore noteStore;

	private String savedPath;

	private String savedText;

	private LinearLayout menuBar;

	private boolean isAutoScroll;

	private KeyAction mouseAction;



    // ---- from piece 12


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

    private final AdManager adManager;

    private final IntentLauncher primaryLauncher;

    private final IntentLauncher secondaryLauncher;

    private final BackgroundTask backgroundTask;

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
                public void onError() {
                }

                @Override
                public void onLoaded(String path, boolean z) {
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
            // The link menu action runs when the dialog is dismissed.
            dialog.setDismissAction(di -> activity.onLinkMenuDismiss(view, di));
            dialog.showDialog();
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
                    MyApp.controller.getFileList().reload(getBaseContext());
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
                if (FileOps.getCacheManager().getCurrentStorage().getProtocol() == StorageType.GDRIVE) {
                    FileOps.reloadConfig(this.getBaseContext());
                    FileOps.getCacheManager().init(this.getBaseContext());
                    FileOps.getCacheManager().refreshGoogleAccount(this);
                    profile = new RemoteProfile();
                    profile.setProtocol(StorageType.GDRIVE);
                    FileOps.getCacheManager().connect(this, profile);
                    try {
                        FileOps.getCacheManager().init(this.getBaseContext());
                        FileOps.getCacheManager().refreshGoogleAccount(this);
                    } catch (Exception _ex) {
                    }
                    FileOps.getCacheManager().connect(this, profile);
                } else if (FileOps.getCacheManager().getCurrentStorage().getProtocol() == StorageType.ONEDRIVE) {
                    // OneDrive needs isApiLevelO; below it an error is shown and no login starts.
                    if (!OneDriveStorage.isApiLevelO()) {
                        MessageDispatcher.showLevelResource(this.getBaseContext(), LogLevel.ERROR, R.string.error_onedrive_support);
                        return;
                    }
                    FileOps.reloadConfig(this.getBaseContext());
                    profile = new RemoteProfile();
                    profile.setProtocol(StorageType.ONEDRIVE);
                    FileOps.getCacheManager().connect(this, profile);
                    FileOps.getCacheManager().getOneDriveStorage().startInteractiveLogin(this);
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
                FileOps.getCacheManager().onResume(this);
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

            new TimedListDialog(this, this.getEzView().titleMode != 0, this.getCurrentPath(), this.getEzView().textBuilder, this.getEzView().getRowPos(-1), new TimedListDialog.ItemSelectCallback() {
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
                public void onChanged() {
                    try {
                        if (actViewText.getSettingsHandler(actViewText.this) != null) {
                            actViewText.getSettingsHandler(actViewText.this).resetSettings();
                        }
                    } catch (Exception _ex) {
                    }
                }

                @Override
                public void onVibrationChanged() {
                    try {
                        if (actViewText.getSettingsHandler(actViewText.this) != null) {
                            actViewText.getSettingsHandler(actViewText.this).toggleVibration();
                        }
                    } catch (Exception _ex) {
                    }
                }

                @Override
                public void onAnimationChanged() {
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
            new SettingsDialog4(this, true, new TaskBaseDialog.Action() {
                @Override
                public void run() {
                    actViewText.this.btnOptionClick(null);
                }
            }, this.getSettingsListener2(), this.getStyleListener(), this.getBackgroundListener(), this.getTextSettingsListener(), this.getEpubSettingsListener(), this.getSettingsListener()).show();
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

    // ---- from piece 13

    public static int sharedState;

    private LinearLayout mainLayout;


    private final ColorMode contentMode = ColorMode.TEXT;

    private final boolean startFlag;

    private final boolean restoreFlag;

    private final List historyList;


    private final InputSource primaryInput;

    private final InputSource secondaryInput;

    private final int savedPage;

    private final int savedRow;

    private final PageAdapter pageAdapter;

    private final int displayMode;

    private final TextBuilder textBuilder;

    private final List fileList;

    private final String initialFile;

    private final int openMode;

    private final NavHistory navHistory;

    private final BackgroundTask loadTask;

    private final BackgroundTask saveTask;

    private final MediaSessionHelper mediaSession;

    protected boolean paused;

    private SettingsPanel settingsPanel;

    private int statusBarHeight;

    private ViewGroup rootContainer;

    private int currentMenu;

    private boolean loaded;

    private TEzViewText textView;

    private final BroadcastReceiver receiver;

    private String lastMessage;

    private int lastX;

    private int lastY;

    private boolean touchMoved;

    private ReadingListener readingListener;





    private ViewGroup panelContainer;


    private boolean searchVisible;

    private LinearLayout bottomBar;

    private boolean menuVisible;


    private String pendingPath;


    private Timer autoTimer;

    private boolean timerRunning;


    public abstract static class HelperBase {}


    public void showJumpDialog(boolean selectMode) {
        try {
            hidePopups();
            if (getTextView() == null) {
                return;
            }
            new BookContentsDialog(this, selectMode, getTextView(), new BookContentsDialog.ContentsCallback() {
                @Override
                public void onLoadEnd() {
                    actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                }

                @Override
                public void decorateItem(TextView view, String text) {}

                @Override
                public boolean onItemClick(BookContentsDialog dialog, String path) {
                    try {
                        // Both paths are parsed so a jump inside the same EPUB can move within the
                        // open book instead of reopening it.
                        BookEntry current = BookEntry.parse(actViewText.getFilePath(actViewText.this));
                        BookEntry target = BookEntry.parse(path);
                        if (target == null) {
                            return false;
                        }
                        FileType.typeOfFile(target.getEntryName());
                        // The in-book jump is used only for an EPUB, and only when nothing is
                        // parsed as current or both archive paths match, compared
                        // case-insensitively.
                        if (actViewText.getTextViewOf(actViewText.this).isEpubFile()
                                && (current == null || current.getArchivePath(true).equalsIgnoreCase(target.getArchivePath(true)))) {
                            int pos;
                            // look up by chapter key first, then by plain name, then by page
                            try {
                                target.getLastSegment();
                                String key = "@@~" + target.getLastSegment();
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByName(key);
                            } catch (Exception e) {
                                pos = -1;
                            }
                            // A position of 0 also falls through to the next lookup, though pos >=
                            // 0 below still accepts 0 as final.
                            if (pos <= 0) {
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByName(target.getLastSegment());
                            }
                            if (pos <= 0) {
                                pos = actViewText.getTextViewOf(actViewText.this).findPosByPage(target.getPageFloor());
                            }
                            if (pos >= 0) {
                                String oldPath = actViewText.getFilePath(actViewText.this);
                                // The old path is pushed before moving so back navigation can
                                // return to it.
                                actViewText.pushHistory(actViewText.this, oldPath);
                                actViewText.getTextViewOf(actViewText.this).setFileName(path);
                                actViewText.getTextViewOf(actViewText.this).setPos(pos);
                                String info = actViewText.getTextViewOf(actViewText.this)
                                        .getPositionText(actViewText.getPositionStyle(actViewText.this));
                                MyApp.controller.showMessage(actViewText.this, info);
                                actViewText.onPositionChanged(actViewText.this);
                                return true;
                            }
                        }
                        // Reached when not in the same EPUB or no position matched; the target
                        // opens as a new file.
                        String oldPath = actViewText.getFilePath(actViewText.this);
                        actViewText.pushHistory(actViewText.this, oldPath);
                        actViewText.openFile(actViewText.this, path, FileKind.AUTO);
                    } catch (Exception e) {
                        return false;
                    } finally {
                        ViewUtils.hideKeyboard(actViewText.this.findViewById(2131297229));
                    }
                    return true;
                }

                @Override
                public boolean onItemLongClick(BookContentsDialog dialog, String path) {
                    boolean opened = false;
                    try {
                        BookEntry entry = BookEntry.parse(path);
                        if (entry == null) {
                            return false;
                        }
                        FileKind kind = FileKind.TEXT;
                        FileType type = FileType.typeOfFile(entry.getLastSegment());
                        // Image and archive targets open in the image viewer; everything else as
                        // text.
                        FileKind openKind = FileType.isImageType(type) || FileType.isArchive(type) ? FileKind.IMAGE : kind;
                        // The page floor is set to -6 before the entry is passed on to the viewer.
                        entry.setPageFloor(-6);
                        actViewText.openInViewer(actViewText.this, entry.toString(), openKind);
                        opened = true;
                    } catch (Exception e) {}
                    return opened;
                }

                @Override
                public void onLoadStart() {
                    actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
                }
            }).show();
        } catch (Exception e) {}
    }


    public void showOpenFileDialog(boolean selectMode) {
        try {
            String startPath = getStartPath();
            MyApp.controller.showFileChooser(this, selectMode, startPath, false, new FileOps.Listener() {
                @Override
                public void onSelected(String path) {
                    try {
                        // An empty path means nothing was selected.
                        if (!path.isEmpty()) {
                            actViewText.openFile(actViewText.this, path, FileKind.AUTO);
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }


    public void onTtsPauseClick(int value) {
        try {
            pauseTts();
        } catch (Exception e) {}
    }


    /**
     * Returns true only when touch scrolling is enabled and the text view handled the event;
     * missing view or any exception returns false so the event passes on.
     */
    public boolean onTouchScroll(MotionEvent event) {
        if (getTextView() == null) {
            return false;
        }
        try {
            if (!MyApp.controller.isTouchScrollEnabled()) {
                return false;
            }
            getTextView().prepareTouch();
            return getTextView().handleTouch(event, true);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The engine is initialised before every play so a prior stop or release leaves it usable.
     */
    public void onTtsPlayClick(int value) {
        try {
            ttsController.initEngine(getBaseContext());
            playTts();
        } catch (Exception e) {}
    }


    public void onTtsSeekClick(int value) {
        try {
            seekTts(value);
        } catch (Exception e) {}
    }


    public boolean isPlayerReady() {
        try {
            if (getTextView() != null) {
                return getTextView().isPlayerReady();
            }
        } catch (Exception e) {}
        return false;
    }


    public void onTtsStopClick(int value) {
        try {
            stopTts();
        } catch (Exception e) {}
    }


    /**
     * Throws any Throwable, checked ones included, without declaring it, via an unchecked generic
     * cast; the return type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    // ---------------------------------------------------------
    // テキスト読み上げ（TTS）本体
    // TextToSpeech の準備、再生、停止、自動スクロールをまとめて扱う
    // ---------------------------------------------------------
    /**
     * Drives text-to-speech for this activity. isActive() reports only stopRequested, so a session
     * counts as active between play, which sets it true, and stop, which clears it; engine
     * presence is checked separately by isReady().
     */
    public class TtsController {

        // the static context helpers of app.viewer.TtsController, which this class's name hides
        static Context getPlainContext(Context c) { return app.viewer.TtsController.getPlainContext(c); }
        static Context getWrapContext(Context c) { return app.viewer.TtsController.getWrapContext(c); }
        static Context getAppContext(android.app.Activity a) { return app.viewer.TtsController.getAppContext(a); }
        static boolean canPlay(VisibilityMode mode) { return app.viewer.TtsController.canPlay(mode); }
        // ---- members the viewer calls on its read-aloud controller
        public int position;
        private boolean paused;
        private boolean playing;
        static void setPaused(TtsController controller, boolean value) { controller.paused = value; }
        static void setPlaying(TtsController controller, boolean value) { controller.playing = value; }
        static void releaseResources(TtsController controller) { controller.release(); }
        TtsManager getTts(Context context) { return engine; }
        public boolean isPlaying() { return playing || isSpeaking(); }
        public boolean isPaused() { return paused; }
        public void resumeSpeaking(Context context) { resume(context); }
        public void reload() { refresh(actViewText.this.getBaseContext(), false); }
        /** Goes on with the next sentence. */
        public void next(Context context) { onSpeakEnd(context); }
        public void stopSpeaking() { stopSpeaking(actViewText.this.getBaseContext()); }
        void markResumed(boolean resumed) { paused = !resumed; }
        /** Hands the engine's speech events to the viewer a. */
        void attachTo(actViewText a) { if (engine != null) engine.setCallback(createListener(a.getBaseContext())); }
        void speakFrom(Context context, boolean autoStart) { startSpeakingFromStart(context, autoStart); }
        public void pause(Context context) { pauseSpeaking(context); }
        /** Goes back one sentence and reads on from there. */
        public void previous(Context context) { actViewText.this.seekBySentence(-1); }

        // ---- from piece 13



        public int currentIndex;

        public boolean stopRequested;


        private final ColorMode textType;

        private final HelperBase callback;

        private final int pollInterval = 200;


        public int savedIndex = -1;

        public long lastTimestamp = 0;

        private TtsCallback options = null;

        private TtsManager engine = null;


        private boolean finishing = false;

        private boolean skipping = false;


        private boolean busy = false;

        private PowerManager.WakeLock wakeLock = null;


        public TtsController(final ColorMode colorMode, HelperBase callback) {
            this.textType = colorMode;
            this.callback = callback;
            this.currentIndex = -1;
            this.stopRequested = false;
        }


        private static void onDelayedTick() {
            // 遅延処理
        }


        /**
         * When the current chapter or entry ends with a TTS error, tries to continue speaking in
         * the next chapter of an ebook or the next sibling entry inside an archive. Returns true
         * only after it has stopped speech and queued an open-and-speak message for the new path;
         * any failure or missing piece returns false, and the caller then stops TTS.
         */
        private boolean startTtsFromFile(Context context) {
            try {
                if (getTextViewOf(actViewText.this) == null) {
                    return false;
                }
                // Continuing into another file is opt-in; without the setting, reading stops at
                // the end of the current file.
                final boolean ttsAll = MyApp.controller.isEpubTtsAll();
                if (ttsAll == false) {
                    return false;
                }
                String path = getTextViewOf(actViewText.this).getFileName();
                BookEntry psPath = BookEntry.parse(path);
                if (psPath == null) {
                    return false;
                }
                String inPath = psPath.joinSegmentsWith("/", false, true, true);
                if (inPath.isEmpty()) {
                    return false;
                }
                FileType startType = FileType.typeOfName(psPath.getFirstSegment());
                FileType lastType = FileType.typeOfName(inPath);
                String lastName = ViewUtils.getNameFromPath(inPath);
                if (FileType.isEbookType(lastType)) {
                    PairList flas = getTextViewOf(actViewText.this).getSpineList();
                    if ((flas != null) && (flas.isEmpty() == false)) {
                        int type = getTextViewOf(actViewText.this).getChapterNo();
                        // Chapter numbers are treated as 1-based: chapter 1 with a spine of 3
                        // passes (0 >= 0 and 1 < 3), while chapter 3 of 3 fails, so the last
                        // chapter does not advance.
                        if (((type - 1) >= 0) && (type < flas.size())) {
                            BookEntry to = getTextViewOf(actViewText.this).getNextChapter(true);
                            if (to != null) {
                                stop(context);
                                // The 300 ms delay gives stop() time to finish before the new file
                                // is opened and speech restarts.
                                dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_TTS_SPEAK_START, 300,
                                        new String[]{
                                                to.toString()
                        });
                                return true;
                            }
                        }
                    }
                }
                if (FileType.isArchive(startType) != false) {
                    BookItem br = FileOps.getProgressDialog().getCurrentItem();
                    if (br == null) {
                        return false;
                    }
                    // If the current item is not itself an archive, its parent is searched
                    // instead, so siblings are looked up in the containing archive.
                    BookItem imgType = br;
                    startType = FileType.typeOfName(imgType.getName());
                    if ((FileType.isArchive(startType) == false)) {
                        imgType = imgType.getParent();
                    }
                    if (imgType == null) {
                        return false;
                    }
                    BookItem nix = imgType.getSiblingByName(lastName, true);
                    if (nix == null) {
                        return false;
                    }
                    psPath = BookEntry.parse(nix.getBookText(getBaseContext(), nix));
                    if (psPath != null) {
                        stop(context);
                        dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_TTS_SPEAK_START, 300,
                                new String[]{
                                        psPath.toString()
                                 });
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }


        static TtsManager getEngine(TtsController controller) {
            return controller.engine;
        }


        static boolean isBusy(TtsController controller) {
            return controller.busy;
        }


        static boolean isSkipping(TtsController controller) {
            return controller.skipping;
        }


        static void setBusy(TtsController controller, boolean value) {
            controller.busy = value;
        }


        static void setSkipping(TtsController controller, boolean value) {
            controller.skipping = value;
        }


        static void releaseWakeLockOf(TtsController controller) {
            // No lock exists yet, so create and acquire one indefinitely; an existing lock is
            // instead re-acquired below with a timeout.
            controller.releaseWakeLock();
        }


        private void acquireWakeLock(Context context) {
            try {
                if (wakeLock == null) {
                    newWakeLock2(context);
                    return;

                }
                // Releasing first keeps the lock from nesting; without it, repeated acquires would
                // stack on a reference-counted lock and one release would not free it.
                releaseHeldLock();

                // Two hours in milliseconds: 2 * 3600 * 1000 = 7,200,000, so an unattended reading
                // session cannot hold the device awake forever.
                final long mission2 = 2 * 3600 * 1000L;
                wakeLock.acquire(mission2);
            } catch (Exception e) {
            }
        }


        /**
         * Unlike releaseHeldLock, this also drops the lock object, so the next acquireWakeLock
         * builds a new one.
         */
        private void releaseWakeLock() {

            if (wakeLock == null) {
                return;
            }
            try {
                releaseHeldLock();
            } catch (Exception e) {
            }

            wakeLock = null;
        }


        /**
         * Creates the wake lock once and acquires it with no timeout. Returns true when a lock
         * already exists or was created, false when creation failed; on any exception the field is
         * reset to null so the next call retries.
         */
        private boolean newWakeLock2(Context context) {

            if (wakeLock != null) {
                return true;
            }
            try {

                PowerManager powerManager;
                {
                    Object service = context.getSystemService(
                            Context.POWER_SERVICE);
                    powerManager = (PowerManager)service;
                }

                final int partial2 = PowerManager.PARTIAL_WAKE_LOCK;
                final int wf = PowerManager.ACQUIRE_CAUSES_WAKEUP;

                // Partial lock keeps the CPU running for speech with the screen off;
                // ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE also turn the screen on when acquired
                // and keep it lit briefly after release.
                int flags = partial2 | wf | PowerManager.ON_AFTER_RELEASE;
                wakeLock = powerManager.newWakeLock(
                        flags,
                        ttsService.class.getName());
                if (wakeLock == null) {
                    return false;
                }
                wakeLock.acquire();


                return true;
            } catch (Exception e) {

                wakeLock = null;
            }

            return false;
        }


        /**
         * Releases only when held, because releasing an unheld WakeLock throws; the field is kept
         * so the lock can be reused.
         */
        private void releaseHeldLock() {
            if (wakeLock == null) {
                return;
            }
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
            }
        }


        public boolean showEngineUi(Activity act) {

            try {

                if ((engine == null) || (isReady() == false)) {
                    return false;
                }

                engine.focusRequested = false;
                return engine.recoverIfNeeded(act);
            } catch (Exception e) {

            }
            return false;
        }


        /**
         * Only clearing the request (false) resets the shared TtsManager.initialized flag; setting
         * it to true leaves engine state alone.
         */
        public void setStopRequested(boolean value) {

            stopRequested = value;
            if (stopRequested) {
                return;
            }

            TtsManager.initialized = false;
        }


        /**
         * Note the crossing: this method passes its value to engine.setPitch, and setSpeechPitch
         * below passes to engine.setSpeechRate. Callers in startSpeaking feed getTtsPitch here and
         * getTtsSpeed to setSpeechPitch, so each setting still reaches the matching engine call.
         */
        public void setSpeechRate(int value) {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setPitch(value);
            } catch (Exception e) {
            }
        }



        public void setSpeechPitch(int value) {
            try {

                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setSpeechRate(value);
            } catch (Exception e) {
            }
        }


        public void applyVoiceSettings() {

            try {


                if (engine != null) {
                    final boolean callStop
                            = MyApp.controller.getTtsStopOnCall();
                    engine.setFocusEnabled(callStop);
                }
            } catch (Exception e) {
            }
        }


        /**
         * Speaks one chunk. Requires isReady(); the saved index becomes the current index and is
         * persisted per file before speaking, so a restart can resume from it.
         */
        public void startSpeaking(String text) {
            try {

                MyApp.controller.markActive(actViewText.this.getBaseContext());
                if (isReady() == false) {
                    return;
                }
                currentIndex = savedIndex;
                final String fileName = actViewText.getFilePath(actViewText.this);
                MyApp.controller.saveTtsOldPos(getBaseContext(), fileName, currentIndex);

                initEngine(getBaseContext());
                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }
                MyApp.controller.updateWakeLock(actViewText.this, actViewText.getRootContainer(actViewText.this), actViewText.getWakeLock(actViewText.this), true);

                MyApp.controller.markActive();
                if ((engine == null) || (isReady() == false)) {
                    return;
                }

                // Drop any held lock before acquiring so the two-hour timeout restarts for every
                // chunk spoken.
                releaseHeldLock();
                acquireWakeLock(getBaseContext());

                try {
                    // Pitch setting goes through setSpeechRate, which applies it as engine pitch;
                    // see the note on setSpeechRate.
                    final int speed = MyApp.controller.getTtsPitch();

                    setSpeechRate(speed);

                    final int pitch = MyApp.controller.getTtsSpeed();

                    setSpeechPitch(pitch);
                } catch (Exception e) {
                }

                // Marks the engine ready before speak so later isReady-guarded calls such as
                // setPaused and isSpeaking act on it.
                engine.setReady(true);
                engine.speak(text);
            } catch (Exception e) {
            }
        }


        public void finishSpeaking() {
            try {

                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }

                if ((engine != null) && (isReady())) {
                    Context conti = getPlainContext(getBaseContext());
                    engine.stopSpeaking(conti);
                    releaseWakeLock();
                }
                refreshTtsPanel(actViewText.this);
            } catch (Exception e) {
            }

        }


        public boolean isSpeaking() {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return false;
                }
                return engine.isSpeakingNow();
            } catch (Exception e) {
            }
            return false;
        }


        /**
         * Prepares a new reading session: disables auto-scroll, fills in a default language if
         * none is set, stops current speech, applies language, pitch, rate and focus settings,
         * then posts TTS_SPEAK_START after 200 ms. Returns early without posting if the engine is
         * missing or not ready.
         */
        public void startSpeakingFromStart(Context context, boolean onStart) {
            try {


                if (StoragePaths.isInitialized() == false) {
                    StoragePaths.ensureInitialized(getBaseContext());
                }
                getTextViewOf(actViewText.this).setAutoScroll(false);

                String lang = MyApp.controller.getTtsLanguage();

                // An empty language falls back to the default and is saved so later calls see it.
                if (lang.isEmpty()) {
                    lang = MyApp.controller.getDefaultLanguage();
                    MyApp.controller.setTtsLang(lang);
                }

                MyApp.controller.loadList(getBaseContext());
                if ((engine == null) || (isReady() == false)) {
                    return;
                }

                final Context temp = getBaseContext();
                Context conti = getPlainContext(temp);

                engine.stopSpeaking(conti);
                try {
                    boolean force = false;
                    Context conti2 = getPlainContext(getBaseContext());
                    lang = MyApp.controller.getTtsLanguage();
                    engine.setLanguageTag(conti2, lang, force);

                } catch (Exception e) {
                }

                try {
                    // Here the engine is called directly, so getTtsPitch goes to setPitch and
                    // getTtsSpeed to setSpeechRate, matching the path through the wrappers in
                    // startSpeaking.
                    final int speed = MyApp.controller.getTtsPitch();

                    engine.setPitch(speed);

                    final int pitch = MyApp.controller.getTtsSpeed();

                    engine.setSpeechRate(pitch);
                } catch (Exception e) {
                }

                applyVoiceSettings();
                dispatchTtsMessage(AppMessage.TTS_SPEAK_START, 200);
            } catch (Exception e) {
            }
        }


        /**
         * Resets skipping and scrolls, with forced refresh, to the rows of the current TTS
         * selection, then schedules a 20 ms delayed tick.
         */
        public void speakSelection() {

            try {
                skipping = false;

                final int pos = getTextViewOf(actViewText.this).getTTS_beg();
                final int rowNo = getTextViewOf(actViewText.this).getRowOfPos(pos, false, false);

                final int pos2 = getTextViewOf(actViewText.this).getTTS_end();
                final int rowNo2 = getTextViewOf(actViewText.this).getRowOfPos(pos2, false, false);

                scrollToRange(rowNo, rowNo2, true);

                Handler tim = actViewText.getHandler(actViewText.this);
                long del = 20L;
                tim.postDelayed(() -> onDelayedTick(), del);
            } catch (Exception e) {
            }
        }


        public void setPaused(boolean paused) {
            try {
                if ((engine == null) || (isReady() == false)) {
                    return;
                }
                engine.setReady(paused);
            } catch (Exception e) {
            }
        }


        public void scrollToSpeech(int startPos, int endPos) {
            boolean animate = false;
            scrollToRange(startPos, endPos, animate);
        }


        /**
         * Scrolls the text so rows startPos..endPos are visible according to the configured
         * vertical alignment. Without forceRefresh the call is skipped while isAvailable() is
         * true. busy is set for the duration and always cleared in finally.
         */
        public void scrollToRange(int startPos, int endPos, boolean forceRefresh) {
            try {
                if (forceRefresh) {
                    skipping = false;
                }
                if ((forceRefresh == false) && (isAvailable())) {
                    return;
                }
                busy = true;
                VerticalAlign enumAlign = MyApp.controller.getTtsScrollType();
                if (enumAlign == VerticalAlign.TOP) {
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(startPos, forceRefresh);
                } else if (enumAlign == VerticalAlign.MID) {
                    int pageLine = getTextViewOf(actViewText.this).getPageLine();
                    // MID centres the range start: with 30 page lines and startPos 100, the top
                    // row becomes 100 - 15 = 85; negative results clamp to row 0.
                    int limit = pageLine / 2;
                    final int rowNo = startPos - limit;
                    int rowNoX = rowNo < 0 ? 0 : rowNo;
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(rowNoX, forceRefresh);
                } else if (enumAlign == VerticalAlign.BOTTOM) {


                    final int pageLine = getTextViewOf(actViewText.this).getPageLine();
                    int limit = pageLine;
                    // BOTTOM puts the range end on the last visible line: with 30 page lines and
                    // endPos 100, the top row becomes 100 - 30 + 1 = 71, clamped at 0.
                    final int rowNo = endPos - limit + 1;
                    int rowNoX = rowNo < 0 ? 0 : rowNo;
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(rowNoX, forceRefresh);
                } else if ((startPos < getTextViewOf(actViewText.this).getRow())
                        || (endPos >= getTextViewOf(actViewText.this).getRow() + getTextViewOf(actViewText.this).getPageLine())) {
                    getTextViewOf(actViewText.this).stopScroll();
                    getTextViewOf(actViewText.this).scrollToRow(
                            getTextViewOf(actViewText.this).getRowOfPos(getTextViewOf(actViewText.this).getTTS_beg(), false, false),
                            forceRefresh);
                }
                // Forced scrolls also clear TTS block highlighting and the cached row so the view
                // redraws from scratch.
                if (forceRefresh) {
                    getTextViewOf(actViewText.this).setBlockInfo_TTS(false);
                    getTextViewOf(actViewText.this).lastTtsRow = -1;
                    getTextViewOf(actViewText.this).refreshView(true, false);
                }
            } catch (Exception e) {
            } finally {
                busy = false;
            }
        }


        /**
         * Full stop: ends speech, releases the engine, then re-initialises it so a later play
         * starts from a fresh engine with saved position cleared and state ENABLED. Auto-scroll is
         * turned back on, since startSpeakingFromStart turned it off.
         */
        public void stopSpeaking(Context context) {

            try {
                busy = false;
                if (isActive()) {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821688, false);
                }
                finishSpeaking();
                release();

                initEngine(context);
                getTextViewOf(actViewText.this).setAutoScroll(true);
                setStopRequested(false);

                TtsManager.initialized = false;
                savedIndex = -1;
                lastTimestamp = 0;
                TtsManager.setState(TtsState.ENABLED);
                actViewText.refreshTtsState(actViewText.this, false);
                actViewText.refreshTtsUi(actViewText.this);

                savedIndex = -1;
                reset(context);
                shutdown();
                if (actViewText.this.isPlayerReady() == false) {
                    boolean voiceReady;

                    voiceReady = false;

                    actViewText.resetSpeechState(actViewText.this);
                    actViewText.setSpeechActive(actViewText.this, voiceReady);
                }
                actViewText.refreshPageInfo(actViewText.this);
            } catch (Exception e) {
            }
        }


        /**
         * Called when a chunk finishes. Stops TTS if not active or ready; otherwise fetches the
         * next chunk from savedIndex, speaks it, scrolls to it, records the reading position and
         * advances savedIndex to the chunk end. The finally block always refreshes page info and
         * the wake lock so they stay current even on failure.
         */
        public void onSpeakEnd(Context context) {
            try {
                MyApp.controller.markActive(context);
                if (isActive() == false) {
                    actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                if (isReady() == false) {
                    actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
                    return;
                }

                boolean javaLan = false;
                try {
                    if (engine != null) {
                        javaLan = engine.isKorean();
                    }
                } catch (Exception e) {
                    javaLan = false;
                }

                // A pending play position from elsewhere overrides the saved index once, then the
                // flag is cleared.
                if (actViewText.isTtsPlaying(actViewText.this)) {
                    actViewText.setTtsPlaying(actViewText.this, false);
                    savedIndex = actViewText.getTtsPlayPos(actViewText.this);
                }

                // The engine language flag is passed so the text view can split the chunk for that
                // language.
                String text = getTextViewOf(actViewText.this).getTtsText(savedIndex, javaLan);

                // A TTS error means no more text in this file; fall through to the next file or
                // stop.
                if (getTextViewOf(actViewText.this).getTTS_error()) {

                    if (startTtsFromFile(context) == false) {
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_STOP);

                    }
                } else {
                    savedIndex = getTextViewOf(actViewText.this).getTTS_beg();
                    setPosition(context, savedIndex);

                    try {

                        TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
                    } catch (Exception e) {
                    }

                    try {

                        TtsManager.setVolume(MyApp.controller.getTtsTextSize());
                    } catch (Exception e) {
                    }

                    startSpeaking(text);
                    try {

                        {
                            final int pos2 = getTextViewOf(actViewText.this).getTTS_beg();
                            final int rowNo = getTextViewOf(actViewText.this).getRowOfPos(pos2, false, false);

                            final int pos3 = getTextViewOf(actViewText.this).getTTS_end();
                            final int rowNo2 = getTextViewOf(actViewText.this).getRowOfPos(pos3, false, false);

                            scrollToSpeech(rowNo, rowNo2);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        {

                            getTextViewOf(actViewText.this).lastTtsRow = -1;
                            getTextViewOf(actViewText.this).refreshView(true, false);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (savedIndex >= 0) {

                            if (StoragePaths.isInitialized() == false) {
                                StoragePaths.ensureInitialized(context);
                            }
                            String path = actViewText.getFilePath(actViewText.this);

                            BookEntry ps = BookEntry.parse(path);

                            if (ps != null) {
                                // The stored position is rounded down to the start of its line so
                                // a resume lands on a whole line.
                                final int line = getTextViewOf(actViewText.this).getLineOfPos(savedIndex);
                                ps.setPageFloor(getTextViewOf(actViewText.this).getPosOfLine(line));
                                actViewText.handleInputEvent(actViewText.this, ps, ps.getPageFloor());
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {

                        // Advancing to the chunk end makes the next onSpeakEnd continue right
                        // after the text just queued.
                        savedIndex = getTextViewOf(actViewText.this).getTTS_end();
                        setPosition(context, savedIndex);

                        TtsManager.setSpeakDelay(MyApp.controller.getTtsDelayTime());
                        TtsManager.setVolume(MyApp.controller.getTtsTextSize());
                    } catch (Exception e) {
                    }
                }

                actViewText.refreshTtsUi(actViewText.this);
            } catch (Exception e) {
            } finally {
                actViewText.dispatchRequest(actViewText.this, AppMessage.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                MyApp.controller.updateWakeLock(actViewText.this, actViewText.getRootContainer(actViewText.this), actViewText.getWakeLock(actViewText.this), true);
                MyApp.controller.scheduleWake();
            }
        }


        /**
         * Pause keeps the engine and saved position; only speech stops and state becomes PAUSE, so
         * play can resume from savedIndex.
         */
        public void pauseSpeaking(Context context) {

            try {

                if (isSpeaking()) {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821685, false);
                }
                try {

                    if (StoragePaths.isInitialized() == false) {
                        StoragePaths.ensureInitialized(context);
                    }

                    if (engine != null) {
                        Context conti = getPlainContext(context);
                        engine.stopSpeaking(conti);
                    }
                } catch (Exception e) {
                }

                TtsManager.setState(TtsState.PAUSE);
                // Passing false clears the engine ready flag set by startSpeaking.
                setPaused(false);
                boolean voiceReady = false;

                actViewText.refreshTtsState(actViewText.this, voiceReady);
                actViewText.refreshTtsUi(actViewText.this);
            } catch (Exception e) {
            }
        }

        // ---- from piece 14




        /**
         * Restarts or abandons speech depending on whether a session is already marked active.
         * Every failure is swallowed, so a thrown call leaves the state partly updated rather than
         * propagating.
         */
        public void resume(Context context) {
            try {
                MyApp.instance.refreshIfExpired(context);
                if (!isActive()) {
                    finishSpeaking();
                    TtsManager.setState(TtsState.ENABLED);
                    actViewText.setOverlayVisible(actViewText.this, false);
                } else {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821686, false);
                    TtsManager.setState(TtsState.PLAY);
                    actViewText.setOverlayVisible(actViewText.this, true);
                    try {
                        // A running auto-scroll would move the page under the speech highlight, so
                        // it is paused before reading restarts; a failure here must not block
                        // resuming.
                        if (actViewText.isAutoScrolling(actViewText.this)) {
                            pauseAutoScroll();
                        }
                    } catch (Exception e) {}
                    // A currentIndex of zero or below is treated as unset and replaced by the
                    // stored index for this file, with -1 returned when none exists.
                    if (currentIndex <= 0) {
                        currentIndex = MyApp.instance.getLastTtsIndex(actViewText.this.getBaseContext(), actViewText.getFilePath(actViewText.this), -1L);
                    }
                    // Fall back from the stored index to the saved position, then to the view's start
                    if ((savedIndex = currentIndex) < 0) {
                        loadTtsPosition(context, actViewText.getFilePath(actViewText.this), false);
                    }
                    // Last fallback: the viewer's own TTS start, so savedIndex is never left
                    // negative when it is passed to setTTS_beg.
                    if (savedIndex < 0) {
                        savedIndex = actViewText.getEzViewText(actViewText.this).getTTS_beg();
                    }
                    actViewText.getEzViewText(actViewText.this).setTTS_beg(savedIndex);
                    markResumed(true);
                    attachTo(actViewText.this);
                    // Posts TTS_SPEAK_DONE after 200 ms, the same message used when an utterance
                    // finishes, so the next chunk is spoken from savedIndex.
                    actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, 200);
                }
            } catch (Exception e) {}
        }


        public void play(Context context) {
            playDelayed(context, 0);
        }


        /**
         * Ends a session and returns the UI to the idle state. The stop notice is shown only if a
         * session was active, so repeated calls stay silent.
         */
        public void stop(Context context) {
            try {
                busy = false;
                if (isActive()) {
                    MessageDispatcher.showLevelResourceFlagged(context, LogLevel.NORMAL, 2131821688, false);
                }
                finishSpeaking();
                actViewText.getEzViewText(actViewText.this).setTtsEnabled(true);
                setStopRequested(false);
                // Clears the shared flag so the next play treats the engine as uninitialised.
                TtsManager.initialized = false;
                // savedIndex is reset to -1 both here and again after refreshPageInfo2, and
                // reset() clears it a third time, so no stale position survives a stop.
                savedIndex = -1;
                lastTimestamp = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewText.setOverlayVisible(actViewText.this, false);
                actViewText.refreshPageInfo2(actViewText.this);
                savedIndex = -1;
                reset(context);
                // Speech state and controls are hidden only when no player is ready; otherwise
                // they stay visible.
                if (!actViewText.this.isPlayerReady()) {
                    actViewText.clearTtsState(actViewText.this);
                    actViewText.setControlsVisible(actViewText.this, false);
                }
                actViewText.refreshPageInfo(actViewText.this);
            } catch (Exception e) {}
        }


        /**
         * Starts speaking after delayMs milliseconds. The engine is created, or given back its
         * callback, before the readiness check, since isReady() is false while engine is null.
         */
        public void playDelayed(Context context, int delayMs) {
            try {
                try {
                    TtsManager current = engine;
                    if (current == null) {
                        initEngine(context);
                    } else if (current.getCallbackRef() == null) {
                        engine.setCallback(createListener(context));
                    }
                } catch (Exception e) {}
                MyApp.instance.refreshIfExpired(context);
                // An engine that is not playing aborts the start silently, but the finally block
                // still runs, so the wake lock is updated on every path.
                if (!isReady()) {
                    return;
                }
                // The start notice is shown only when no session is active yet, so re-entering
                // play while speaking does not repeat it.
                if (!isActive()) {
                    MessageDispatcher.showLevelResourceFlagged(actViewText.this.getBaseContext(), LogLevel.NORMAL, 2131821687, false);
                }
                TtsManager.setState(TtsState.PLAY);
                setStopRequested(true);
                actViewText.setOverlayVisible(actViewText.this, true);
                actViewText.refreshPageInfo(actViewText.this);
                actViewText.getEzViewText(actViewText.this).setTtsEnabled(false);
                // Passing false loads the saved position with a 0 ms window, where
                // loadTtsPosition(true) uses 30000 ms.
                loadTtsPosition(context, actViewText.getFilePath(actViewText.this), false);
                attachTo(actViewText.this);
                actViewText.getEzViewText(actViewText.this).refreshTts();
                actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, delayMs);
            } catch (Exception e) {} finally {
                AppController app = MyApp.instance;
                actViewText activity = actViewText.this;
                app.updateWakeLock(activity, actViewText.getContentRoot(activity), actViewText.getWakeLock(actViewText.this), true);
            }
        }


        /**
         * Reports the requested play state, not whether audio is sounding; isSpeaking2 checks the
         * latter.
         */
        public boolean isActive() {
            return stopRequested;
        }


        /**
         * Unlike shutdown, this resets the engine and then drops the reference, so the next play
         * builds a new TtsManager.
         */
        public void release() {
            try {
                TtsManager.setState(TtsState.ENABLED);
                reset(actViewText.this.getBaseContext());
                TtsManager current = engine;
                if (current != null) {
                    current.reset(getPlainContext(actViewText.this.getBaseContext()));
                    releaseWakeLock();
                }
                engine = null;
                actViewText.refreshTtsPanel(actViewText.this);
            } catch (Exception e) {}
        }


        public void clearListener() {
            options = null;
        }


        /**
         * Releases the engine but keeps the reference, so a later initEngine reuses it instead of
         * creating one.
         */
        public void shutdown() {
            ActivityTracker.isTextViewing();
            try {
                TtsManager.setState(TtsState.ENABLED);
                reset(actViewText.this.getBaseContext());
                TtsManager current = engine;
                if (current != null) {
                    current.release(getPlainContext(actViewText.this.getBaseContext()));
                    releaseWakeLock();
                }
                actViewText.refreshTtsPanel(actViewText.this);
            } catch (Exception e) {}
        }


        /**
         * Clears the in-memory position and the temporary stored TTS prefs. StoragePaths is
         * initialised first because the prefs calls depend on it.
         */
        public void reset(Context context) {
            try {
                actViewText.getTtsController(actViewText.this).savedIndex = -1;
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                MyApp.instance.clearTempTtsPrefs(context);
                MyApp.instance.clearOldTtsPosition(actViewText.this.getBaseContext());
            } catch (Exception e) {}
        }


        /**
         * Returns null while no text view is showing, so an engine created then has no callback.
         * Otherwise one callback is built lazily and reused until clearListener drops it.
         */
        public TtsCallback createListener(Context context) {
            if (!ActivityTracker.isTextViewing()) {
                return null;
            }
            if (options == null) {
                options = new TtsCallback() {
                    private void redrawHighlight() {
                        if (actViewText.getEzViewText(actViewText.this) != null) {
                            try {
                                actViewText.getEzViewText(actViewText.this).setHighlight(false);
                                actViewText.getEzViewText(actViewText.this).redraw();
                            } catch (Exception e) {}
                        }
                    }

                    @Override
                    public void onDone(String utteranceId, int pageNumber) {
                        try {
                            super.onDone(utteranceId, pageNumber);
                            if (ActivityTracker.isTextViewing()) {
                                TtsController.this.initEngine(context);
                                int delay = pageNumber < 0 ? 0 : pageNumber;
                                actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, delay);
                                return;
                            }
                        } catch (Exception e) {
                            actViewText.this.dispatchTtsMessage(AppMessage.TTS_SPEAK_DONE, 100);
                            return;
                        } finally {
                            AppController app = MyApp.instance;
                            actViewText activity = actViewText.this;
                            app.refreshWakeLock(activity, actViewText.getContentRoot(activity), actViewText.getWakeLock(actViewText.this));
                        }
                    }

                    @Override
                    public void onError() {
                        // Busy and skipping flags are cleared and resources released before the
                        // view check, so an error always leaves the controller idle even when no
                        // text view is showing.
                        super.onError();
                        TtsController.setBusy(TtsController.this, false);
                        TtsController.setSkipping(TtsController.this, false);
                        actViewText.handleTtsError(actViewText.this);
                        TtsController.releaseResources(TtsController.this);
                        TtsController.this.reset(actViewText.this.getBaseContext());
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        // The -90 code adds a separate error message, posted after 100 ms, on top
                        // of the regular TTS_SPEAK_ERROR.
                        if (IntHolder.getValue() == -90) {
                            actViewText.this.dispatchTtsMessage(AppMessage.MSG_ERROR_MSG, 100);
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_ERROR);
                    }

                    @Override
                    public void onStart(boolean useTts) {
                        try {
                            super.onStart(useTts);
                            // Page scrolling follows speech only when both the scroll option and
                            // the control-button toggle are on.
                            actViewText.this.isActive = MyApp.instance.isTtsPageScroll() && MyApp.instance.toggleTtsControlButton();
                            TtsController.setBusy(TtsController.this, false);
                            TtsController.setSkipping(TtsController.this, false);
                            TtsController.this.reset(actViewText.this.getBaseContext());
                            TtsManager.setMode(MyApp.instance.getTtsTextType());
                            if (!ActivityTracker.isTextViewing()) {
                                return;
                            }
                            actViewText.onTtsStarted(actViewText.this);
                            actViewText.relayRefreshPageInfo(actViewText.this);
                            if (actViewText.getEzViewText(actViewText.this) != null) {
                                // Highlight redraw touches views, so it is posted to the UI thread
                                // because the callback may arrive on another thread.
                                ThreadUtils.runOnUi(actViewText.this, () -> redrawHighlight());
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
                    }

                    @Override
                    public void onResume() {
                        super.onResume();
                        // The engine is re-initialised before the view check, so its callback is
                        // restored even when the view is no longer showing.
                        TtsController.this.initEngine(context);
                        if (!ActivityTracker.isTextViewing()) {
                            return;
                        }
                        actViewText.this.sendTtsMessage(AppMessage.TTS_SPEAK_RESUME);
                    }
                };
            }
            return options;
        }


        /**
         * Begins speaking from the current position. It requires a visible text view and an
         * existing engine; autoStart is stored in finishing before the engine check.
         */
        public void refresh(Context context, boolean autoStart) {
            if (!ActivityTracker.isTextViewing()) {
                return;
            }
            if (actViewText.getEzViewText(actViewText.this) == null) {
                return;
            }
            try {
                finishing = autoStart;
                if (engine == null) {
                    return;
                }
                actViewText.prepareSpeech(actViewText.this);
                try {
                    // Pending auto-scroll is cancelled before speech so the two do not compete for
                    // the page position.
                    actViewText.stopAutoScroll(actViewText.this);
                } catch (Exception e) {}
                actViewText.canScrollDown(actViewText.this);
                engine.prepare(getPlainContext(context));
                applyVoiceSettings();
                speakFrom(context, autoStart);
            } catch (Exception e) {}
        }


        /**
         * Creates the engine once per controller, or reattaches the callback if it was lost. Any
         * failure leaves engine null, which makes isReady() false.
         */
        public void initEngine(Context context) {
            if (!ActivityTracker.isTextViewing()) {
                return;
            }
            try {
                TtsManager current = engine;
                if (current == null) {
                    engine = new TtsManager(actViewText.this.getApplicationContext(), false, createListener(context));
                } else if (current.getCallbackRef() == null) {
                    engine.setCallback(createListener(context));
                }
                applyVoiceSettings();
            } catch (Exception e) {
                engine = null;
            }
        }


        public boolean isReady() {
            TtsManager current = engine;
            return current != null && current.isPlaying();
        }


        /**
         * True only when an engine exists, a session is active, the engine is playing,
         * isSpeaking() agrees, and the engine reports live speech; any exception yields false.
         */
        public boolean isSpeaking2() {
            boolean speaking = false;
            try {
                if (engine != null && isActive() && isReady() && isSpeaking()) {
                    speaking = engine.isSpeakingNow();
                }
            } catch (Exception e) {}
            return speaking;
        }


        public boolean isAvailable() {
            return actViewText.this.isActive && skipping;
        }


        public void loadTtsPosition(Context context, String filePath, boolean autoStart) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                // With autoStart the stored position is read with a 30000 ms window, otherwise
                // with 0 ms. On failure savedIndex keeps its previous value.
                long timeMillis = autoStart ? 30000L : 0L;
                savedIndex = MyApp.instance.getSavedTtsPosition(context, filePath, timeMillis);
            } catch (Exception e) {}
        }


        /**
         * Stores position for the current text view; StoragePaths must be initialised first or the
         * save is skipped through the swallowed exception.
         */
        public void setPosition(Context context, int position) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewText.this.getBaseContext());
                }
                MyApp.instance.saveTtsPosition(context, actViewText.getEzViewText(actViewText.this), position);
            } catch (Exception e) {}
        }
    }

    // ---- from piece 14

    public static int lastState;

    private final boolean isLocked;

    private final PhoneCallMonitor phoneCallMonitor;

    private final int orientation;

    private final KeyValueStore keyValueStore;

    private final int textColor;

    private final OneShotFlags oneShotFlags;

    private final BackgroundTask searchTask;

    private int lastPage;

    private String title;

    private boolean scrolled;


    private ImageMenuPanel menuPanel;



    // ---- the text view under the names the code uses for it (all one view: getTextViewer)
    private TEzViewText getTextView() { return getTextViewer(); }
    private TEzViewText getReaderView() { return getTextViewer(); }
    private TEzViewText getEzView() { return getTextViewer(); }
    private TEzViewText getViewer() { return getTextViewer(); }
    static TEzViewText textViewOf(actViewText a) { return a.getTextViewer(); }
    static TEzViewText getEzViewText(actViewText a) { return a.getTextViewer(); }
    static TEzViewText getViewer(actViewText a) { return a.getTextViewer(); }
    static TEzViewText getTextViewOf(actViewText a) { return a.getTextViewer(); }
    static TEzViewText textViewerOf(actViewText a) { return a.getTextViewer(); }
    static TEzViewText accessTextView(actViewText a) { return a.getTextViewer(); }

    // ---- the read-aloud controller under the names the code uses for it
    static TtsController getTtsController(actViewText a) { return a.ttsController; }
    static TtsController accessTtsController(actViewText a) { return a.ttsController; }
    static TtsController ttsControllerOf(actViewText a) { return a.ttsController; }
    static TtsController ttsPlayerOf(actViewText a) { return a.ttsController; }

    /**
     * The foreground service that keeps reading aloud while the viewer is in the background:
     * ttsService starts it with ACTION_START_FOREGROUND (it then posts the TTS notification and
     * goes foreground) and stops it with ACTION_STOP_FOREGROUND.
     */
    public static class TtsForegroundService extends ttsService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null && "ACTION_START_FOREGROUND".equals(intent.getAction())) {
                setCallback(getTtsTextSource());
                startPlayback(this);
                return START_STICKY;
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }

    // ---- the open file, the UI handler and its messages, under the names the code calls them by
    private String getFilePath() {
        TEzViewText view = getTextViewer();
        return view == null ? "" : view.getFileName();
    }
    private String getCurrentFilePath() { return getFilePath(); }
    private String currentFilePath() { return getFilePath(); }
    static String getFilePath(actViewText a) { return a.getFilePath(); }
    static String filePathOf(actViewText a) { return a.getFilePath(); }

    private Handler getHandler() {
        if (uiHandler == null) {
            initHandler();
        }
        return uiHandler;
    }
    private Handler getUiHandler() { return getHandler(); }
    static Handler getHandler(actViewText a) { return a.getHandler(); }

    /** Posts the message (with its string arguments) to this viewer's handler. */
    private boolean sendMessage(AppMessage msg, String... args) {
        return ViewUtils.sendMessage(getHandler(), msg.getValue(), args);
    }
    /** Posts the message after delay milliseconds. */
    private boolean sendMessageAt(AppMessage msg, int delay, String... args) {
        return ViewUtils.sendMessage(getHandler(), msg.getValue(), delay, args);
    }
    static boolean accessSendMessage(actViewText a, AppMessage msg, String... args) { return a.sendMessage(msg, args); }
    static boolean sendMessageOf(actViewText a, AppMessage msg, String... args) { return a.sendMessage(msg, args); }
    static boolean dispatchRequest(actViewText a, AppMessage msg, String... args) { return a.sendMessage(msg, args); }

    static PowerManager.WakeLock getWakeLock(actViewText a) { return a.wakeLock; }
    static PowerManager.WakeLock accessWakeLock(actViewText a) { return a.wakeLock; }
    private int getPageCount() { return pageCount; }
    static int getPageCount(actViewText a) { return a.pageCount; }

    // ---- view updates: drawing held while colours change, layout held while settings change
    static void beginUpdate(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().lockDraw();
    }
    static void endUpdate(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().unlockDraw();
    }
    static void beginViewChange(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().lockLayout();
    }
    static void endViewChange(actViewText a) {
        if (a.getTextViewer() != null) {
            a.getTextViewer().unlockLayout();
            a.getTextViewer().relayout();
        }
    }
    /** Runs a layout-changing step with the layout held, then lays the text out once. */
    static void runUpdate(actViewText a, Runnable step) {
        beginViewChange(a);
        try {
            step.run();
        } finally {
            endViewChange(a);
        }
    }
    /** Redraws the page and tells the viewer its page info changed. */
    static void refreshPage(actViewText a) {
        if (a.getTextViewer() != null) {
            a.getTextViewer().refreshView();
            a.getTextViewer().updatePageInfo();
        }
        a.sendMessage(AppMessage.WM_VIEW_CHANGE_PAGE_INFO);
    }
    private boolean sendCommand(AppMessage msg) { return sendMessage(msg); }

    private void stopAutoScroll() {
        if (getTextViewer() != null) getTextViewer().stopAutoScroll();
    }
    private void stopTts() { ttsController.stop(getBaseContext()); }
    private void pauseTts() { ttsController.pauseSpeaking(getBaseContext()); }


    // ---- members the merged pieces call and none of them wrote

    /** The handler that remote opens and file tasks report back to. */
    private Handler getFileListTarget() {
        return getHandler();
    }

    private boolean isSplitMode() {
        TEzViewText view = getTextViewer();
        return view != null && view.getSplitMode() != SplitMode.NONE;
    }

    /** The bottom bar that holds the page seek bars. */
    private ViewGroup getSeekBarLayout() {
        return getButtonBar();
    }

    /** Steps the split (two-column) mode on: none, auto, split, and back to none. */
    private void onSplitClick(View view) {
        TEzViewText text = getTextViewer();
        if (text == null) return;
        SplitMode mode = text.getSplitMode();
        SplitMode next = mode == SplitMode.NONE ? SplitMode.AUTO : (mode == SplitMode.AUTO ? SplitMode.SPLIT : SplitMode.NONE);
        text.setSplitMode(next);
        MyApp.controller.setSplitMode(text.getSplitMode());
        MyApp.controller.saveSettings(getBaseContext());
        ViewUtils.setArrayItemText(getBaseContext(), R.id.vg_page_box, R.array.split_mode_array, MyApp.controller.getSplitMode().getValue());
    }

    /** The image effect of the page background: black and white on or off. */
    private void onEffectClick(View view) {
        TEzViewText text = getTextViewer();
        if (text == null) return;
        text.setBackImageBW(!text.getBackImageBW());
        text.refreshBackground();
    }

    /** Closes the viewer, handing the caller an OK result. */
    private void closeViewer() {
        setResult(RESULT_OK);
        finish();
    }

    /** The text being read aloud now, for the read-aloud service's notification. */
    static String getTtsText() {
        android.app.Activity viewer = MyApp.controller.getViewTextActivity();
        TEzViewText text = viewer instanceof actViewText ? ((actViewText) viewer).getTextViewer() : null;
        if (text == null || !text.isOpened()) return ttsService.currentText;
        // the sentence read now, or before the first one the line reading starts at
        if (text.getTTS_beg() < 0 || text.getTTS_end() <= text.getTTS_beg()) return text.getLineText_Bookmark();
        return text.textBuffer.substring(text.getTTS_beg(), text.getTTS_end() - text.getTTS_beg());
    }

    /** The read-aloud service's view of this viewer: its text, and whether a text viewer is open. */
    private ttsService.TtsCallback getTtsCallback() {
        return getTtsTextSource();
    }

    // ---- views of the screen, found by id
    private ViewGroup getQuickMenu() {
        return findViewById(R.id.quick_menu);
    }

    private View getAutoScrollBar() {
        return findViewById(R.id.auto_scroll_bar);
    }

    private ViewGroup getAutoScrollToolbar() {
        return getQuickMenu();
    }

    private ViewGroup getTtsToolbar() {
        return getFooterView();
    }

    private LinearLayout getMenuLayout() {
        return findViewById(R.id.menu_layout);
    }

    private ViewGroup getMenuContainer() {
        return getMenuLayout();
    }

    private LinearLayout getBottomLayout() {
        return getButtonBar();
    }

    private ViewGroup getTopPanel() {
        return findViewById(R.id.vg_title_box);
    }

    private ViewGroup getBottomPanel() {
        return getButtonBar();
    }

    private ViewGroup getMainLayout() {
        return rootView;
    }

    private ViewGroup getOptionLayout() {
        return findViewById(2131297290);
    }

    private ViewGroup getInfoLayout() {
        return findViewById(R.id.text_layout2);
    }

    private TextView getInfoView() {
        return findViewById(R.id.tv_page_info);
    }

    private ViewGroup getTextContainer() {
        return findViewById(R.id.text_layout2);
    }

    private View getTopContainer() {
        return getTopPanel();
    }

    private View getSecondaryContainer() {
        return findViewById(R.id.view_file_banner);
    }

    private ProgressBar getBrightnessSeekBar() {
        return getPageSeekBar();
    }

    static ViewGroup accessRootView(actViewText a) {
        return a.rootView;
    }

    static ViewGroup getContentRoot(actViewText a) {
        return a.rootView;
    }

    static ViewGroup getRootContainer(actViewText a) {
        return a.rootView;
    }

    static ViewGroup getBaseView(actViewText a) {
        return a.rootView;
    }

    static ViewGroup getTopBar(actViewText a) {
        return a.getTopPanel();
    }

    static ViewGroup getBottomBar(actViewText a) {
        return a.getButtonBar();
    }

    static ViewGroup getPageContainer(actViewText a) {
        return a.getTextContainer();
    }

    static ViewGroup getContentContainer(actViewText a) {
        return a.rootView;
    }

    static TextView getTitleView(actViewText a) {
        return a.getInfoView();
    }

    static ButtonPanel getButtonPanel(actViewText a) {
        return a.dialogHost;
    }

    static BackgroundTask getBackgroundTask(actViewText a) {
        return a.bookmarkStore2;
    }

    // ---- bars and menus
    private void showAutoScrollBar(boolean show) {
        ViewUtils.setVisible(getAutoScrollBar(), show);
    }

    private void showTtsBar() {
        ViewUtils.show(getFooterView());
    }

    private void hideTtsBar() {
        ViewUtils.hide(getFooterView());
    }

    /** Hides the speech bar and the speech buttons of the quick menu. */
    private void hideTtsControls() {
        hideTtsBar();
        ViewGroup quick = getQuickMenu();
        if (quick != null) ViewUtils.hide(quick.findViewById(2131296427));
    }

    /** Shows the speech bar and quick-menu buttons when speech can run, and sets their icons. */
    private void setupTtsControls() {
        ViewGroup quick = getQuickMenu();
        if (quick != null) ViewUtils.setVisible(quick.findViewById(2131296427), isTtsAvailable());
        updateTtsIcon(ttsController.isSpeaking());
    }

    private boolean isTtsAvailable() {
        return ttsController.isAvailable();
    }

    private void updateTtsButtons() {
        ViewGroup bar = getFooterView();
        if (bar == null) return;
        boolean active = ttsController.isActive();
        View pause = bar.findViewById(2131296431);
        if (pause != null) pause.setEnabled(active);
    }

    private void refreshTtsButtons() {
        updateTtsIcon(ttsController.isSpeaking());
    }

    private void updateTtsControls() {
        refreshTtsButtons();
        refreshMenuVisibility();
    }

    static void refreshTtsPanel(actViewText a) {
        a.updateTtsControls();
    }

    static void refreshTtsUi(actViewText a) {
        a.updateTtsControls();
        a.updateSleepTimer();
    }

    static void updateTtsPanel(actViewText a) {
        a.updateTtsControls();
    }

    private boolean isToolbarShown() {
        return menuOpen;
    }

    /** The viewer's page is off the screen (behind another activity or panel): keys aren't its. */
    private boolean isToolbarHidden() {
        return getTextViewer() == null || !getTextViewer().isShown();
    }

    private void hideToolbar() {
        ViewUtils.hide(getTopPanel());
    }

    private void setHeaderVisible(boolean visible) {
        ViewUtils.setVisible(getTopPanel(), visible);
    }

    private void updateBottomBar(boolean visible) {
        ViewUtils.setVisible(getButtonBar(), visible);
    }

    private void resetTopBar() {
        ViewUtils.hide(getTopPanel());
    }

    private void resetBottomBar() {
        ViewUtils.hide(getMenuLayout());
    }

    private void showQuickMenu() {
        updateQuickMenu(true);
        if (isMenuAvailable() && MyApp.config.isQuickMenuEnabled()) ViewUtils.show(getQuickMenu());
        layoutMenus();
    }

    private void hideQuickMenu() {
        ViewUtils.hide(getQuickMenu());
        layoutMenus();
    }

    /** Colours the quick menu's buttons for the page under them. */
    private void createQuickMenu() {
        ViewGroup quick = getQuickMenu();
        if (quick == null || getTextViewer() == null) return;
        for (int i = 0; i < quick.getChildCount(); i++) {
            View child = quick.getChildAt(i);
            if (child instanceof ImageView) service.IconStyler.apply(getTextViewer(), (ImageView) child);
        }
    }

    /** The quick menu shows while something runs on the page: speech or auto-scroll. */
    private boolean shouldShowQuickMenu() {
        return ttsController.isActive() || isAutoScrollActive();
    }

    private boolean isMenuAvailable() {
        return getTextViewer() != null && getTextViewer().isOpened() && !isFinishing();
    }

    private void hideMenus() {
        ViewUtils.hide(getAutoScrollBar());
        ViewUtils.hide(getQuickMenu());
    }

    /** Closes the open panels, and with all also the menus and bars. */
    private void hideMenus(boolean all, boolean restoreState) {
        closeOverlayViews(true, restoreState);
        if (all) hideMenus();
    }

    /** Keeps the auto-scroll bar and quick menu above the bottom bar. */
    private void layoutMenus() {
        View quick = getQuickMenu();
        if (quick != null) quick.bringToFront();
        View bar = getAutoScrollBar();
        if (bar != null) bar.bringToFront();
    }

    private void updateQuickMenuButton() {
        ViewUtils.setSelectedState(brightnessIcon, ViewUtils.isVisible(getQuickMenu()));
    }

    private void setMenuVisible(boolean visible) {
        menuOpen = visible;
        showMenu(visible);
    }

    private void onMenuHidden() {
        menuOpen = false;
    }

    private void setKeyAccess(boolean menuKeys) {
        View menu = getMenuLayout();
        if (menu != null) menu.setFocusable(menuKeys);
        if (getTextViewer() != null) getTextViewer().setFocusable(!menuKeys);
    }

    private void setViewVisible(View view, boolean visible) {
        if (visible) showPanel(view, true);
        else ViewUtils.hide(view);
    }

    private void setViewShown(View view, boolean shown) {
        ViewUtils.setShown(view, shown);
    }

    static boolean isMenuShown(actViewText a) {
        return a.menuOpen;
    }

    static void setMenuShown(actViewText a, boolean shown) {
        a.showMenu(shown);
    }

    static void updateMenuVisibility(actViewText a, boolean visible) {
        a.refreshMenuVisibility();
    }

    static void setOverlayVisible(actViewText a, boolean visible) {
        ViewUtils.setVisible(a.getQuickMenu(), visible && a.shouldShowQuickMenu());
    }

    static void setControlsVisible(actViewText a, boolean visible) {
        ViewUtils.setVisible(a.getFooterView(), visible);
    }

    private void onPanelsChanged(boolean empty) {
        menuOpen &= ViewUtils.isVisible(getMenuLayout());
        if (getTextViewer() != null) getTextViewer().setSkip(!empty);
    }

    private void updateOverlayState(boolean empty) {
        onPanelsChanged(empty);
    }

    private boolean closePanels(boolean cleanOnly, boolean restoreState) {
        return closeOverlayViews(cleanOnly, restoreState);
    }

    private void dismissPopups() {
        closeOverlayViews(true, false);
    }

    private void hidePopups() {
        dismissPopups();
    }

    /** The view option panel (2131297290) closes through closeSettingsPanel, which saves its settings and sets up the icons. */
    private void dismissViewOptions() {
        closeSettingsPanel();
    }

    private void closeOptionDialog() {
        BaseDialog2.dismissAll();
    }

    private void showViewOption() {
        onViewOptionClick(null);
    }

    /** The option panel opens by itself only when nothing else is on the page. */
    private void showViewOptionAuto() {
        if (items.isEmpty() && !menuOpen) onViewOptionClick(null);
    }

    private void showColorOption(View view) {
        onViewOptionClick(view);
    }

    private void showFontOption(View view) {
        onViewOptionClick(view);
    }

    private void toggleInfoPanel() {
        View info = getInfoLayout();
        if (info != null) ViewUtils.setVisible(info, !ViewUtils.isVisible(info));
    }

    // ---- state tests
    private boolean isAutoScrollActive() {
        return getTextViewer() != null && getTextViewer().isAutoScrolling();
    }

    static boolean isAutoScrolling(actViewText a) {
        return a.isAutoScrollActive();
    }

    private boolean isLayoutLocked() {
        return rotationLocked;
    }

    private boolean isTextLocked() {
        return getTextViewer() == null || getTextViewer().isTouchLocked();
    }

    private boolean isEpubOrChm() {
        String path = getFilePath().toLowerCase(Locale.ROOT);
        return path.endsWith(".epub") || path.endsWith(".chm");
    }

    private boolean isBookFile() {
        return getTextViewer() != null && getTextViewer().isEpubFile();
    }

    private boolean isEditing() {
        return getTextViewer() != null && getTextViewer().isSelectionMode();
    }

    private boolean isAtEnd() {
        TEzViewText text = getTextViewer();
        return text != null && text.getInfo_Page() + 1 >= text.getInfo_PageMax();
    }

    private boolean isDarkTheme() {
        TEzViewText text = getTextViewer();
        return text != null && !ColorUtils.isLight(text.getBackColorInt());
    }

    private boolean isSearchActive() {
        return searchText != null && !searchText.isEmpty();
    }

    static boolean isClosing(actViewText a) {
        return a.isFinishing() || a.closing;
    }

    static boolean isViewReady(actViewText a) {
        return a.getTextViewer() != null && a.getTextViewer().isLoaded();
    }

    static boolean isThumbnailReady(actViewText a) {
        return isViewReady(a) && a.getTextViewer().getWidth() > 0 && a.getTextViewer().getHeight() > 0;
    }

    /** True while a chosen start position waits for the next chunk (setTtsPlaying). */
    static boolean isTtsPlaying(actViewText a) {
        return a.ttsController.playing;
    }

    static boolean canScrollDown(actViewText a) {
        return !a.isAtEnd();
    }

    private boolean checkReadyState(boolean showMessage, boolean force) {
        TEzViewText text = getTextViewer();
        boolean ready = text != null && (force || (text.isLoaded() && !text.isBusy()));
        if (!ready && showMessage) MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msg_wait_work);
        return ready;
    }

    // ---- reading aloud
    private void playTts() {
        startTts(true);
    }

    private void playTts(boolean fromSelection) {
        if (fromSelection) playTtsFromSelection(true);
        else startTts(true);
    }

    private void playTtsFromSelection(boolean autoStart) {
        ttsController.speakSelection();
    }

    private void pauseReading() {
        ttsController.pauseSpeaking(getBaseContext());
        updateTtsIcon(false);
    }

    private void resumeReading() {
        ttsController.resume(getBaseContext());
        updateTtsIcon(true);
    }

    /** The engine is set up (startSpeakingFromStart posted this): reading begins. */
    private void onTtsStart() {
        ttsPlay();
    }

    private void onTtsResume() {
        resumeReading();
    }

    private void onTtsPause() {
        pauseReading();
    }

    private void onTtsStop() {
        ttsController.stop(getBaseContext());
        if (getTextViewer() != null) getTextViewer().clearHighlight();
        updateTtsIcon(false);
    }

    private void onTtsClose() {
        onTtsStop();
        ttsController.release();
        hideTtsControls();
        refreshMenuVisibility();
    }

    /** A chunk was spoken (or play began): the next one is read. */
    private void onTtsDone() {
        ttsNext();
    }

    private void onTtsError() {
        MessageDispatcher.showLevelResourceFlagged(getBaseContext(), LogLevel.ERROR, R.string.tts_status_data_error, true);
        stopSpeech();
    }

    private void seekTts(int value) {
        seekBySentence(value);
    }

    private void reloadTTS() {
        ttsController.loadTtsPosition(getBaseContext(), getFilePath(), false);
    }

    /** The speech engine starts up with the viewer, so reading aloud can begin at a tap. */
    private void initTTS() {
        bindTtsCallback();
        setupTtsControls();
        prepareSpeech();
    }

    private void initTtsSpeaker() {
        prepareSpeech();
    }

    private void prepareSpeech() {
        ttsController.initEngine(getBaseContext());
    }

    private void ensureTtsReady() {
        if (!ttsController.isReady()) prepareSpeech();
    }

    private void restartSpeaking() {
        ttsController.refresh(getBaseContext(), true);
    }

    private void refreshTtsPosition() {
        reloadTTS();
        refreshTtsButtons();
    }

    private void applyTtsRate(int value) {
        ttsController.setSpeechRate(value);
    }

    private int getTtsRate() {
        return MyApp.controller.getTtsRate();
    }

    private void bindServicesIfTts() {
        if (ttsController.isActive()) bindTtsCallback();
    }

    private void initCallState() {
        setupPhoneMonitor();
    }

    private void stopPhoneMonitor() {
        if (phoneMonitor != null) {
            PhoneCallMonitor.stopListening(this, phoneMonitor);
            phoneMonitor = null;
        }
    }

    private void stopMotionSensor() {
        if (motionSensor != null) motionSensor.stop();
    }

    private void releaseMedia() {
        clearMediaSession();
        releaseSPen();
    }

    /** Speech is about to start: media and headset keys reach this viewer. */
    static void prepareSpeech(actViewText a) {
        a.initMediaSession();
    }

    static void setPaused(actViewText a, boolean paused) {
        a.isPaused = paused;
        TtsController.setPaused(a.ttsController, paused);
    }

    static void setTtsPlaying(actViewText a, boolean playing) {
        TtsController.setPlaying(a.ttsController, playing);
        a.updateTtsIcon(playing);
    }

    /** The position reading starts from once the pending play is taken (-1: the page shown). */
    static void setRetryCount(actViewText a, int index) {
        a.ttsController.position = index;
    }

    static void setSpeechActive(actViewText a, boolean ready) {
        a.applyTtsSetting(ready);
    }

    static int getTtsPlayPos(actViewText a) {
        return a.ttsController.position;
    }

    static void clearTtsState(actViewText a) {
        a.ttsController.currentIndex = -1;
        if (a.getTextViewer() != null) a.getTextViewer().clearHighlight();
    }

    static void handleTtsError(actViewText a) {
        a.onTtsError();
    }

    /** Reading aloud began: the read-aloud service shows its notification with the text read. */
    static void onTtsStarted(actViewText a) {
        a.updateTtsIcon(true);
        a.refreshMenuVisibility();
        app.viewer.TtsController.startSpeaking(a, getTtsTextSource());
    }

    static void refreshPageInfo(actViewText a) {
        refreshPage(a);
    }

    static void refreshPageInfo2(actViewText a) {
        refreshPage(a);
    }

    static void relayRefreshPageInfo(actViewText a) {
        a.sendMessage(AppMessage.WM_VIEW_CHANGE_PAGE_INFO);
    }

    static void restartTts(actViewText a, boolean autoStart) {
        a.ttsController.refresh(a.getBaseContext(), autoStart);
    }

    static void saveTtsSettings(actViewText a) {
        MyApp.config.saveSettings(a.getBaseContext());
    }

    static void bindTtsService(actViewText a) {
        a.bindTtsCallback();
    }

    static void startTtsNotification(actViewText a) {
        a.startNotification();
    }

    static IntentLauncher launcherOf(actViewText a) {
        return a.bookmarkStore;
    }

    static void stopSpeaking(actViewText a) {
        a.stopSpeech();
    }

    static void resetTtsBuffer(actViewText a) {
        a.ttsController.reset(a.getBaseContext());
    }

    static void resetReader(actViewText a) {
        clearTtsState(a);
        a.updateTtsIcon(false);
    }

    // ---- auto-scroll
    private boolean toggleAutoScroll(boolean enabled, boolean force) {
        TEzViewText text = getTextViewer();
        if (text == null) return false;
        if (!enabled) {
            text.stopAutoScroll();
        } else if (force || !text.isAutoScrolling()) {
            prepareAutoScroll();
            text.startAutoScroll();
        }
        setAutoScrollIcon(text.isAutoScrolling());
        return text.isAutoScrolling();
    }

    static void accessToggleAutoScroll(actViewText a) {
        a.toggleAutoScroll(!a.isAutoScrollActive(), true);
    }

    /** Readies the view for auto-scroll from the speed and kind set in the options. */
    private void prepareAutoScroll() {
        TEzViewText text = getTextViewer();
        if (text == null) return;
        if (ttsController.isActive()) sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
        text.setAutoScrollType(MyApp.config.getAutoScrollType());
        text.setAutoScrollTime(MyApp.config.getAutoScrollTime());
    }

    private void setAutoScrollIcon(boolean running) {
        updateAutoScrollIcon(running);
    }

    private void updateAutoScrollButtons() {
        refreshMenuVisibility();
    }

    private void updateAutoScrollState() {
        setAutoScrollIcon(isAutoScrollActive());
    }

    private void updateAutoScrollOptionButton(View option) {
        ViewUtils.setVisible(option, isAutoScrollActive());
    }

    private boolean shouldKeepScreenOnScroll() {
        return keepScreenOn;
    }

    static void setAutoScrollScreenOn(actViewText a, boolean on) {
        if (a.rootView != null) a.rootView.setKeepScreenOn(on || a.keepScreenOn);
    }

    // ---- accessors the listeners reach through
    static void accessClearView(actViewText a) {
        if (a.getTextViewer() != null) {
            a.getTextViewer().closeFile();
            a.getTextViewer().clearPageCache();
        }
    }

    static void accessSetLoaded(actViewText a, boolean loaded) {
        a.loaded = loaded;
    }

    static String accessFilePath(actViewText a) {
        return a.getFilePath();
    }

    static void accessRefreshStatus(actViewText a) {
        a.updateInfoText();
    }

    static void accessOnTimeTick(actViewText a) {
        a.updateTimerState();
        a.updateTitleClock();
    }

    static void accessShowBrightness(actViewText a) {
        a.updateBrightnessState(true);
    }

    static void openFile(actViewText a, String path, FileKind kind) {
        a.openFile(path, kind);
    }

    static void openInViewer(actViewText a, String path, FileKind kind) {
        a.openFile(path, kind);
    }

    static void openWithTextOf(actViewText a, String path) {
        a.openFile(path, FileKind.TEXT);
    }

    static void openZipWithPass(actViewText a, String path) {
        a.openFile(path, FileKind.AUTO);
    }

    static void exitViewerOf(actViewText a) {
        a.closeViewer();
    }

    static TextViewSettingsPage.TextLayoutListener getBookmarkInfo(actViewText a) {
        return a.getStyleListener();
    }

    static NoteStore getNoteStore(actViewText a) {
        return a.noteStore;
    }

    static PageAdapter getCachedPath(actViewText a) {
        return a.getPageAdapter();
    }

    static PageAdapter pageCacheOf(actViewText a) {
        return a.getPageAdapter();
    }

    static PageAdapter getSearchDialog(actViewText a) {
        return a.getPageAdapter();
    }

    /** The page view (the text) that is drawn again after a ruby or furigana change. */
    static TEzViewText getPageViewer(actViewText a) {
        return a.getTextViewer();
    }

    static FileListPageView getFileListView(actViewText a) {
        return a.getFileListPage();
    }

    static int getPositionStyle(actViewText a) {
        return MyApp.config.getInfoTextMode();
    }

    static int totalPagesOf(actViewText a) {
        return a.getPageMax();
    }

    static void seekFinishedOf(actViewText a) {
        a.pushHistory(a, a.getFilePath());
    }

    static void pushHistory(actViewText a, String path) {
        a.jumpHistory.pushBack(a, path);
    }

    static void pushHistoryOf(actViewText a, String path) {
        pushHistory(a, path);
    }

    static void onPositionChanged(actViewText a) {
        refreshPage(a);
        a.saveToPage();
    }

    static void goToPage(actViewText a, int page) {
        a.moveToPage(page);
    }

    static void displayText(actViewText a, String path) {
        setTitle(a, path);
    }

    static void setTitle(actViewText a, String path) {
        BookEntry entry = BookEntry.parse(path);
        a.currentTitle = entry == null ? (path == null ? "" : path) : entry.getEntryName();
        a.updateTitleInfo();
    }

    static void setCurrentTitle(actViewText a, String title) {
        a.currentTitle = title;
    }

    static void setCurrentFileName(actViewText a, String name) {
        a.fileName = name;
    }

    private void setCurrentFileName(String name) {
        fileName = name;
    }

    static void setFileName2(actViewText a, String name) {
        a.lastFile = name;
    }

    private void setCachedText(String text) {
        cachedText = text;
    }

    static void setCurrentPage(actViewText a, int page) {
        a.currentPage = page;
    }

    static void setBgAndCursorColor(actViewText a, int color) {
        a.backColor = color;
        if (a.rootView != null) a.rootView.setBackgroundColor(color);
    }

    static void setLoading(actViewText a, boolean loading) {
        if (a.getTextViewer() != null) a.getTextViewer().setLoading(loading);
    }

    static boolean hasPendingLoad(actViewText a) {
        return a.getTextViewer() != null && a.getTextViewer().isLoading();
    }

    /** Goes to the EPUB anchor (a "^^" entry of the contents); false when it isn't in the text. */
    static boolean hasAnchor(actViewText a, String anchor) {
        return a.jumpToSection(anchor);
    }

    /** The text of the page a link points to inside text: the part from its anchor on. */
    static String getPageTextFrom(actViewText a, TextBuilder text, String link, String pageAt) {
        String all = text.toString();
        if (pageAt == null || pageAt.isEmpty()) return all;
        int at = all.indexOf("id=\"" + pageAt + "\"");
        return at < 0 ? all : all.substring(at);
    }

    static void refreshAfterLoad(actViewText a) {
        a.onFileOpened();
    }

    static void refreshAfterSave(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().setModified(false);
        a.updateInfoText();
    }

    static void updateFileInfo(actViewText a) {
        a.updateInfoText();
        a.updateTitleInfo();
    }

    static void updateNavigation(actViewText a) {
        a.updateNavigation();
    }

    static void updateBookmarks(actViewText a) {
        a.loadBookmarks();
    }

    static void reloadBookmarks(actViewText a, boolean refresh) {
        a.loadBookmarks();
    }

    static void reloadText(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().relayout();
        refreshPage(a);
    }

    static void reloadContent(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().reloadPages();
        refreshPage(a);
    }

    static void reloadViewerOf(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().reload();
    }

    static void rebuildView(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().rebuildLayout(true);
    }

    static void refreshBackground(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().refreshBackground();
    }

    static void applyBackground(actViewText a) {
        refreshBackground(a);
        a.applyColors();
    }

    static void applyViewSettings(actViewText a) {
        a.applyReaderSettings();
    }

    static void applyTextChange(actViewText a) {
        reloadText(a);
    }

    static void applyScreenMode(actViewText a, boolean refresh) {
        a.applyScreenMode(refresh);
    }

    static void onTextReplaced(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().setModified(true);
        reloadText(a);
    }

    static TextViewSettingsPage.TextLayoutListener textSettingsOf(actViewText a) {
        return a.getStyleListener();
    }

    static void updateTimerDisplay(actViewText a) {
        a.updateTimerIcon();
    }

    static void startReaderTimer(actViewText a) {
        a.updateSleepTimer();
        a.updateTimerIcon();
    }

    static void autoFinishEnabled(actViewText a) {
        autoFinishEnabled = true;
    }

    static void syncDown(actViewText a) {
        a.syncDownload();
    }

    static void syncPosition(actViewText a) {
        a.saveToPage();
    }

    static boolean handleTouchEvent(actViewText a, MotionEvent event, PageAction action, boolean longTouch) {
        return callHandleTouch(a, event, action, longTouch);
    }

    static boolean scrollByPage(actViewText a, boolean forward, boolean smooth) {
        return a.scrollPages(forward, 1, smooth);
    }

    /** A half page forward or back. */
    static void applyFlags(actViewText a, boolean forward, boolean smooth) {
        TEzViewText text = a.getTextViewer();
        if (text == null) return;
        int rows = Math.max(1, text.getPageLine() / 2);
        text.moveToRow(text.getRow() + (forward ? rows : -rows), smooth, true, true);
    }

    static void scrollByLines(actViewText a, boolean forward, int lines, boolean smooth) {
        TEzViewText text = a.getTextViewer();
        if (text == null) return;
        text.moveToRow(text.getRow() + (forward ? lines : -lines), smooth, true, true);
    }

    static void handleInputEvent(actViewText a, BookEntry entry, int page) {
        a.savePosition(entry, page);
    }

    static void runReaderActionOf(actViewText a, ReaderAction action, MediaAction media, boolean pressed) {
        if (pressed) a.dispatchAction(action, media, false);
    }

    static void runMotionActionOf(actViewText a, ReaderAction action, boolean first, boolean positive) {
        if (first) a.dispatchAction(action, positive ? MediaAction.NEXT : MediaAction.PREV, false);
    }

    static void updateButtonPanel(actViewText a, boolean none) {
        if (!none) a.refreshMenuPanel();
    }

    static void refreshDisplay(actViewText a, boolean relayout) {
        if (relayout) reloadText(a);
        else refreshPage(a);
    }

    static void hasPageAt(actViewText a, int page) {
        a.moveToPage(page);
    }

    static void restoreBrightness(actViewText a) {
        a.updateBright();
    }

    // ---- instance members the accessors and handlers call
    private void onTextInput(String value) {
        if (value != null && !value.isEmpty()) findText(value, true);
    }

    private void updateStatus() {
        updateInfoText();
        updateTitleInfo();
    }

    private boolean isReadyForInput() {
        return checkReadyState(false, false);
    }

    private boolean isLoaded() {
        return loaded || (getTextViewer() != null && getTextViewer().isLoaded());
    }

    private void setFullScreen(boolean enabled) {
        MyApp.controller.onFullscreenChanged(this, enabled);
    }

    private void openSettings() {
        onViewOptionClick(null);
    }

    private void setToolbarShown(boolean shown) {
        setHeaderVisible(shown);
        updateBottomBar(shown);
    }

    private void refreshView() {
        if (getTextViewer() != null) getTextViewer().refreshView();
    }

    private void showPanels(boolean show) {
        setToolbarShown(show);
    }

    private void showBars(boolean show) {
        setToolbarShown(show);
    }

    private void updateTitle() {
        updateTitleInfo();
    }

    private void updateToolbar() {
        refreshMenuPanel();
    }

    private void closeSearch() {
        clearFindState();
    }

    private void restoreBrightness() {
        updateBright();
    }

    private void setTtsEnabled(boolean enabled) {
        if (getTextViewer() != null) getTextViewer().setTtsEnabled(enabled);
    }

    private boolean scrollPage(boolean forward, int pages, boolean smooth) {
        return scrollPages(forward, pages, smooth);
    }

    private boolean movePage(boolean forward) {
        return movePage(forward, true);
    }

    private boolean movePage(boolean forward, boolean smooth) {
        return scrollPages(forward, 1, smooth);
    }

    private void updatePage(boolean forward, boolean smooth) {
        movePage(forward, smooth);
    }

    private void updatePageLeft(boolean forward, boolean smooth) {
        movePage(forward, smooth);
    }

    private void onPageSwitch(int node) {
        movePage(node >= 0, true);
    }

    private void onKeyNext(int node) {
        movePage(true, true);
    }

    private void onKeyPrev(int node) {
        movePage(false, true);
    }

    private void onKeyFlip(int node) {
        movePage(getTextViewer() != null && getTextViewer().resolveDirection(true), true);
    }

    /** The folder beside this file's, in reading order. */
    private void moveFolder(boolean next) {
        if (getTextViewer() != null) getTextViewer().moveFile(next);
    }

    private void setPageNumber(int page) {
        moveToPage(page);
    }

    private void updateProgress(int pos) {
        AppCompatSeekBar bar = getPageSeekBar();
        if (bar != null) bar.setProgress(getPage());
    }

    private void updatePageInfo(boolean restoring) {
        if (getTextViewer() != null) getTextViewer().updatePageInfo();
        updateProgress(getPage());
    }

    /** The bottom bar's page label, page count and percent read. */
    private void updateInfoLayout(ViewGroup info, int page, int pageMax, int bufferPos, int bufferLen) {
        int percent = bufferLen <= 0 ? 0 : (int) (100L * bufferPos / bufferLen);
        ViewUtils.setText(findViewById(R.id.page_label), (page + 1) + " / " + pageMax);
        ViewUtils.setText(findViewById(R.id.var_PageCount), String.valueOf(pageMax));
        ViewUtils.setText(findViewById(R.id.text_per), percent + "%");
    }

    private void updateNavigation() {
        updateNavButtons(getTextViewer() != null && getTextViewer().hasFileList());
    }

    private void updateBookmarks(boolean refresh) {
        loadBookmarks();
    }

    private void updateBookmarkButtons() {
        updateBookmarkIcon();
    }

    private void refreshButtons() {
        refreshMenuPanel();
        updateBookmarkIcon();
    }

    private void refreshContent() {
        if (getTextViewer() != null) getTextViewer().refreshView();
        updateInfoText();
    }

    /** Applies the reader settings again and lays the text out anew; applyReaderSettings itself
     *  calls it with false while it applies them, which then has nothing more to do. */
    private void refreshReaderSettings(boolean relayout) {
        if (!relayout) return;
        applyReaderSettings();
        reloadText(this);
    }

    private void reapplyLayout() {
        refreshLayout();
    }

    private void updateView(boolean relayout, boolean colors) {
        if (colors) applyColors();
        if (relayout) reloadText(this);
        else refreshContent();
        onPageChanged(false, relayout);
    }

    private void updateFontSize() {
        if (getTextViewer() != null) getTextViewer().setTextStyle(MyApp.config.getFontSize());
    }

    private void updateLineSpace() {
        if (getTextViewer() != null) getTextViewer().setLineSpace(MyApp.config.getLineSpace());
    }

    private void updateBright() {
        MyApp.controller.applyBrightness(this);
    }

    private void updateTimerIcon() {
        ViewUtils.setSelectedState(brightnessIcon, ttsController.lastTimestamp > 0L);
    }

    private void updateTitleInfo() {
        ViewUtils.setText(findViewById(R.id.languageLabel), currentTitle);
    }

    private void updateTitleClock() {
        ViewUtils.setText(findViewById(R.id.var_ReadingTime), ViewUtils.formatTime(System.currentTimeMillis(), "HH:mm"));
    }

    private void applyTitleBar() {
        setHeaderVisible(menuOpen);
    }

    /** Shows or hides the mark-read button (bt2) beside the open-next one. */
    private void updateToggleIcons(boolean visible) {
        ViewUtils.setVisible(findViewById(R.id.bt2), visible);
    }

    private void applyScreenMode(boolean refresh) {
        MyApp.controller.applyScreenMode(this, MyApp.controller.getFullScreen(), true);
        if (refresh) refreshLayout();
    }

    private void applySystemBars() {
        MyApp.controller.applyStatusBar(this);
    }

    private void applyThemeColors() {
        applyColors();
    }

    private void applyViewColors() {
        if (getTextViewer() != null) getTextViewer().refreshColors();
    }

    private void applyViewBackground() {
        if (getTextViewer() != null) getTextViewer().refreshBackground();
    }

    private void applyViewFont() {
        if (getTextViewer() != null) getTextViewer().reloadFont();
    }

    private void setColors(String fontColor, String backColor) {
        applyColors(fontColor, backColor);
    }

    private void applyIconTint(ImageView view, boolean on) {
        tintPreviewButton(view, on);
    }

    private void resetPageMode() {
        getPageAdapter().pageMode = false;
        updateInfoText();
    }

    private void applySplitScroll() {
        if (getTextViewer() != null) getTextViewer().setSplitMode(MyApp.controller.getSplitMode());
    }

    private void applyPageLineButton() {
        updateNavigation();
    }

    private void applyPlayPauseButton() {
        updateTtsIcon(ttsController.isSpeaking());
    }

    private void changeViewDirection(View view) {
        toggleLayoutDirection(view);
    }

    private void toggleAutoCrop(View view) {
        if (getTextViewer() != null) getTextViewer().setTrimLeft(!MyApp.config.isTrimLeft());
    }

    private void setKeepScreenOn(boolean on) {
        if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- searching
    private PageAdapter getPageAdapter() {
        return pageAdapter;
    }

    private PageAdapter getFindAdapter() {
        return pageAdapter;
    }

    private TEzViewText getFindBar() {
        return getTextViewer();
    }

    private Runnable createPageSearch(boolean forward) {
        return createBookSearchTask(forward);
    }

    private Runnable createTextSearch(boolean forward) {
        return createTextSearchTask(forward);
    }

    private void setSearchRunning(boolean running) {
        showSearchProgress(!running);
    }

    private void showSearchProgress(boolean paused) {
        View info = findViewById(R.id.txtInfoF);
        ViewUtils.show(info);
        ViewUtils.setText(info, paused ? String.valueOf(getPageAdapter().getItemCount()) : "…");
    }

    private void hideFindProgress() {
        ViewUtils.setText(findViewById(R.id.txtInfoF), String.valueOf(getPageAdapter().getItemCount()));
    }

    /** Finds the words in the book's other chapters (its cached pages) and lists them. */
    private void runBookSearch(boolean hasBook, String path, boolean isEpub, boolean next, char[] word) {
        searchFromPosition(next, word, getTextViewer() == null ? 0 : getTextViewer().getFileBufLen());
    }

    /**
     * Looks for word after (or before) the current search position within the first length
     * characters, and goes to the hit, selecting it; says so when there is none.
     */
    private void searchFromPosition(boolean next, char[] word, int length) {
        final TEzViewText text = getTextViewer();
        if (word == null || word.length == 0 || text == null) return;
        final String key = new String(word);
        String all = text.textBuffer.toString();
        if (length >= 0 && length < all.length()) all = all.substring(0, length);
        int from = Math.max(0, Math.min(currentPos, all.length()));
        final int hit = next ? all.indexOf(key, currentPos < 0 ? 0 : from + 1) : all.lastIndexOf(key, from - 1);
        getHandler().post(() -> {
            isPaused = true;
            if (hit < 0) {
                MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.ERROR, R.string.msg_find_error);
                hideFindProgress();
                return;
            }
            currentPos = hit;
            text.setPos(hit);
            text.setSelection(hit, hit + key.length());
            hideFindProgress();
        });
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        getPageAdapter().pageMode = false;
        updateInfoText();
    }

    private void onDialogConfirm(DialogInterface dialog, int which) {
        getPageAdapter().pageMode = true;
        updateInfoText();
    }

    private int getTtsLabelRes() {
        return getSplitLabelRes();
    }

    private boolean onKeyFindNext(View view, int keyCode, KeyEvent event) {
        return onFindKey(view, keyCode, event);
    }

    // ---- files
    private void openFileOrSync(String path, FileKind kind, boolean sync) {
        if (sync && SyncManager.active) {
            syncDownload();
            return;
        }
        TEzViewText text = getTextViewer();
        if (text == null || path == null || path.isEmpty()) return;
        // a picture or an archive (a comic handed over as */*) goes on to the image viewer
        FileType type = FileType.typeOfViewable(path);
        if (kind == FileKind.IMAGE || kind == FileKind.AUTO && (type == FileType.IMAGE || FileType.isArchive(type))) {
            openFileWithType(path, kind);
            return;
        }
        // a record names its place; for a plain path the history's record keeps where it was left
        BookEntry bookPath = BookEntry.parse(path);
        BookEntry stored = bookPath.getPageFloor() < 0 ? MyApp.config.findFile(getBaseContext(), path, false) : null;
        if (stored != null) bookPath = stored;
        if (kind == FileKind.TEXT || !isBookPath(bookPath.getFirstSegment())) {
            if (text.openAt(bookPath.toString(), bookPath.getPageFloor())) onFileOpened();
        } else {
            if (text.isClosed()) text.reset();
            loadDocument(path, bookPath.getPageFloor());
            onFileOpened();
        }
    }

    private static boolean isBookPath(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".epub") || p.endsWith(".fb2") || p.endsWith(".html") || p.endsWith(".htm")
                || p.endsWith(".xhtml") || p.endsWith(".chm") || ViewUtils.isInList(p, ";.mobi;.azw;.azw3;.azw4;");
    }

    private void openFileAuto(String path, boolean onThread) {
        if (!onThread) {
            openFileAuto(path);
            return;
        }
        pendingPath = path;
        getHandler().post(this::openFileThreadMain);
    }

    private void openFileThreadMain() {
        String path = pendingPath;
        pendingPath = null;
        if (path != null) openFileAuto(path);
    }

    private void prepareFileChange() {
        if (ttsController.isActive()) sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
        stopAutoScroll();
        saveToPage();
        clearFindState();
    }

    private void prepareDownload() {
        stopAutoScroll();
        if (ttsController.isActive()) sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
    }

    /** After a file opened: its title, bookmarks, page bar and the read-aloud position. */
    private void onFileOpened() {
        loaded = true;
        lastFile = getFilePath();
        setTitle(this, lastFile);
        loadBookmarks();
        setupPageSeekBar(getSeekBarLayout());
        updatePageInfo(false);
        reloadTTS();
        refreshMenuVisibility();
    }

    private String getCurrentPath() {
        return getFilePath();
    }

    private String getStartPath() {
        String path = getFilePath();
        return path.isEmpty() ? StoragePaths.getInternalRootPath(getBaseContext()) : ViewUtils.parentDir(path);
    }

    /** The reading position the history keeps for the open file. */
    private int getFileKey() {
        return getReadPosition();
    }

    private String readSyncText() {
        return getTextViewer() == null ? "" : getTextViewer().getLineText_Bookmark();
    }

    private int getReadPosition() {
        return getTextViewer() == null ? 0 : getTextViewer().getRowPos(-1);
    }

    private void saveToPage() {
        try {
            if (getTextViewer() != null && getTextViewer().isOpened() && MyApp.config.setReadPosition(getTextViewer(), getReadPosition())) {
                MyApp.config.saveReadPosition(getBaseContext(), getFileKey(), true);
            }
        } catch (Exception ignored) {
        }
    }

    private void saveReadingState(boolean save) {
        saveToPage();
        if (save) MyApp.config.saveSettings(getBaseContext());
    }

    private void savePosition(BookEntry entry, int position) {
        saveBookmark(entry, position);
    }

    /** Keeps the reading position of the file in the history record of entry. */
    private void saveBookmark(BookEntry entry, int position) {
        if (entry == null) return;
        entry.setStartPage(position);
        MyApp.config.addRecentFile(getBaseContext(), entry.toString());
    }

    private void updateRecentEntry(String path) {
        MyApp.config.getHistory().setCurrentPath(path);
    }

    private void deleteCurrentFile() {
        showRemoveDialog();
    }

    private void onTextDialogChoice(String name, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        String path = getFilePath();
        closeViewer();
        if (SafFileUtils.deleteFile(getBaseContext(), path)) MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msg_file_delete_ok);
    }

    private void showImage(String path) {
        MyApp.controller.openImageFile(this, path, null);
    }

    private void showConfirmDialog(ExitAction action, String text) {
        showActionDialogWithText(action, text);
    }

    private void exitApp() {
        requestExit();
    }

    private void returnToMain() {
        Intent intent = new Intent(this, actMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        closeViewer();
    }

    private void closeView() {
        closeViewer();
    }

    private void onPassCheckError() {
        closeViewer();
    }

    private void onHeadsetDisconnect() {
        if (ttsController.isActive()) sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE);
        stopAutoScroll();
    }

    private boolean handleIntentAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return false;
        String action = intent.getAction();
        if (action.contains("TTS_START")) {
            sendTtsMessage(AppMessage.TTS_SPEAK_START);
            return true;
        }
        if (action.contains("TTS_STOP")) {
            sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            return true;
        }
        return false;
    }

    private void handleIntent(Intent intent) {
        handleIntentAction(intent);
    }

    private boolean onHandlerMessage(Message msg) {
        return handleViewMessage(msg);
    }

    private boolean handleOtherMessage(Message msg) {
        return handleAppMessage(msg);
    }

    private void postAction(AppMessage msg) {
        sendMessage(msg);
    }

    private void postViewMessage(AppMessage msg, int delay) {
        postMessage(msg, delay);
    }

    private void sendCommandParam(AppMessage msg, int delay) {
        postMessage(msg, delay);
    }

    private void sendTtsCommand(AppMessage msg) {
        sendTtsMessage(msg);
    }

    // ---- back key
    private boolean tryHandleBack(boolean restoreState) {
        return stopRunningTasks(true, restoreState);
    }

    private void handleBackPressed(boolean cleanOnly, boolean restoreState) {
        if (!closeOverlayViews(cleanOnly, restoreState)) handleBackPress();
    }

    private void handleBackKey() {
        if (!tryHandleBack(false)) handleBackPress();
    }

    private void handleBackAction(KeyAction action) {
        if (action == null || action == KeyAction.NONE || !handleKeyAction(action)) handleBackKey();
    }

    // ---- life cycle steps
    private void initLayout() {
        rootView = findViewById(R.id.layTextViewRoot);
        buttonBar = findViewById(R.id.buttonBar);
        TEzViewText text = getTextViewer();
        if (text != null) {
            text.setRootHandler(getHandler());
            text.setRootActivity(this);
            text.setBaseView(rootView);
        }
    }

    private void initViews() {
        setupReaderViews();
        setupPageSeekBar(getSeekBarLayout());
        applyReaderSettings();
        setupTtsControls();
    }

    private void initLineSpace() {
        updateLineSpace();
    }

    private void initBrightness() {
        updateBright();
    }

    /** The page's colours and background behind the text. */
    private void initMasks() {
        applyColors();
    }

    private void initContentMasks() {
        applyViewBackground();
    }

    private void initVolumeKeyListener() {
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    }

    private void initScreenState() {
        if (getTextViewer() != null) getTextViewer().setScreenOff(false);
    }

    private void setupStatusInfo() {
        MyApp.controller.applyStatusBar(this);
        updateInfoText();
    }

    private void initSessionState() {
        resumed = true;
    }

    private void initAfterCreate() {
        if (!loaded && getTextViewer() != null && getTextViewer().isOpened()) onFileOpened();
    }

    private void setViewerActive(boolean active) {
        isActive = active;
    }

    private void refreshMultiWindowLayout() {
        refreshLayout();
    }

    private void releaseCachedView() {
        MediaSessionHelper.releaseSessions(viewType);
    }

    private void startDateTimer() {
        updateTitleClock();
    }

    /** Attaches the back/forward history of jumps to this viewer. */
    private void attachPageNavigator() {
        jumpHistory.setNavigator(new NavHistory.Navigator() {
            @Override
            public String getPath() {
                return getFilePath() + "#" + getReadPosition();
            }

            @Override
            public void openPath(String targetPath) {
                int at = targetPath == null ? -1 : targetPath.lastIndexOf('#');
                if (at < 0) return;
                String path = targetPath.substring(0, at);
                if (!path.equals(getFilePath())) openFile(path, FileKind.AUTO);
                if (getTextViewer() != null) getTextViewer().setPos(Integer.parseInt(targetPath.substring(at + 1)));
            }
        });
    }

    private void startReaderAction(ReaderAction action, MediaAction media, boolean leftFirst) {
        dispatchAction(action, media, leftFirst);
    }

    private void dispatchVolumeKey(ReaderAction action, MediaAction media, boolean leftFirst) {
        dispatchAction(action, media, leftFirst);
    }

    private boolean canSync() {
        return FeatureAccessChecker.isSyncAvailable(this) && !getFilePath().isEmpty();
    }

    private MediaSessionHelper.MediaKeyHandler getKeyHandler() {
        return getMediaButtonListener();
    }

    // ---- page bar
    private void onSeekBarClick(View view) {
        showPageInput();
    }

    private void onPageLabelClick(View view) {
        showPageInput();
    }

    private void onPageButtonClick(View view) {
        showPageInput();
    }

    private void onPageInputClick(View view) {
        showPageInput();
    }

    /** The page number (or percent) input over the bottom bar: Enter goes there. */
    private void showPageInput() {
        TEzViewText text = getTextViewer();
        if (text == null) return;
        int length = text.getFileBufLen();
        float percent = length <= 0 ? 0f : 100f * text.getRowPos(-1) / length;
        com.alvario.easyview.ezview.ValueEditor.showInput(this, findViewById(R.id.dialog_root), percent, getPage() + 1,
                getPageMax() - 1, true, new TextPageListener(this, length));
    }

    private void showPagePreview(int page) {
        ViewUtils.setText(findViewById(R.id.tv_page_info), (page + 1) + "/" + getPageMax());
        ViewUtils.show(findViewById(R.id.tv_page_info));
    }

    private void hidePagePreview() {
        ViewUtils.hide(findViewById(R.id.tv_page_info));
    }

    private void showLinkMenu() {
        showLinkMenu(getTextViewer());
    }

    private void showLinkMenu(View anchor) {
        showContextMenu(anchor);
    }

    private void showPageMenu() {
        showMenu(true);
    }

    private void showSpeechMenu() {
        showQuickMenu();
    }

    private void showTimerDialog(View view) {
        showReaderTimerDialog(view);
    }

    private void closeProgressDialog() {
        MessageDispatcher.hideProgress();
    }

    private FileListPageView getFileListView() {
        return getFileListPage();
    }

    private FileListPageView getFileListPageView() {
        return getFileListPage();
    }

    private ViewGroup getFileListHandler() {
        return findViewById(R.id.view_list);
    }

    private com.alvario.easyview.ezview.SavePosition getStyleOptions() {
        return getTextViewer().getOption();
    }

    /** Sets the fields that the merged pieces declare final without a value. */
    public actViewText() {
        viewPadding = 0;
        logTag = "actViewText";
        autoStart = false;
        restoreState = true;
        firstLaunch = true;
        externalLaunch = false;
        taskQueue = new TaskQueue();
        initialOrientation = -1;
        initialTheme = 0;
        syncManager = SyncManager.getInstance();
        gestureListenerRight = new IntentLauncher(this);
        bookmarkTask = new BackgroundTask();
        dialogTask = new BackgroundTask();
        extraTask = new BackgroundTask();
        initialContentOffset = 0;
        entryList = new ArrayList();
        noteStore = new NoteStore();
        textOnly = true;
        adManager = new AdManager(this);
        primaryLauncher = new IntentLauncher(this);
        secondaryLauncher = new IntentLauncher(this);
        backgroundTask = new BackgroundTask();
        startFlag = false;
        restoreFlag = false;
        historyList = new ArrayList();
        primaryInput = InputSource.FINGER;
        secondaryInput = InputSource.FINGER;
        savedPage = -1;
        savedRow = -1;
        pageAdapter = new PageAdapter(this);
        displayMode = 0;
        textBuilder = new TextBuilder();
        fileList = new ArrayList();
        initialFile = "";
        openMode = 0;
        navHistory = new NavHistory();
        loadTask = new BackgroundTask();
        saveTask = new BackgroundTask();
        mediaSession = null;
        receiver = null;
        isLocked = false;
        phoneCallMonitor = null;
        orientation = -1;
        keyValueStore = new KeyValueStore();
        textColor = 0;
        oneShotFlags = new OneShotFlags();
        searchTask = new BackgroundTask();
    }

    private Handler getLoadState() {
        return getHandler();
    }

    /** Turns the sync button of the menu panel on or off. */
    private void setSyncEnabled(boolean enabled) {
        if (container != null) {
            container.updateItemState(LayoutItem.BUTTON_SYNC_MENU, (enabled ? MenuRow.ButtonState.ENABLED : MenuRow.ButtonState.DISABLED).ordinal());
        }
    }

    private void pauseAutoScroll() {
        if (getTextViewer() != null) getTextViewer().pauseAutoScroll();
    }

    static void stopAutoScroll(actViewText a) {
        a.stopAutoScroll();
    }

    /**
     * The viewer's answer to its extra settings (encoding, speech, direction, the language whose
     * lines are cut): each change is applied to the open text.
     */
    private class ExtraSettings extends SettingsPanel3.Listener {
        @Override public AppCompatActivity getActivity() { return actViewText.this; }
        @Override public void onModeChanged() { reopenWithEncoding(); }
        @Override public void onEncodingChanged() { reopenWithEncoding(); }
        @Override public void setMode(app.charset.TextEncoding encoding) { if (getTextViewer() != null) getTextViewer().reopen(encoding); }
        @Override public app.charset.TextEncoding getMode() { return getTextViewer() == null ? app.charset.TextEncoding.ttAuto : getTextViewer().getEncodeType(); }
        @Override public void onStopRequested() { sendTtsMessage(AppMessage.TTS_SPEAK_STOP); }
        @Override public void onPauseRequested() { sendTtsMessage(AppMessage.TTS_SPEAK_PAUSE); }
        @Override public void onRateChanged() { applyTtsRate(getTtsRate()); }
        @Override public void onLanguageChanged() { prepareSpeech(); }
        @Override public String getVoiceName() { return MyApp.controller.getTtsLanguage(); }
        @Override public void onAutoStartChanged() { refresh(); }
        @Override public void onEnabledChanged() { refreshTtsButtons(); }
        @Override public void onFormatChanged() { refresh(); }
        @Override public void onFlagOChanged() { refresh(); }
        @Override public void onFlagRChanged() { refresh(); }
        @Override public void onFlagSChanged() { refresh(); }
        @Override public void onFlagUChanged() { refresh(); }
        @Override public void onStepChanged() { refresh(); }
        @Override public void onSampleRateChanged() { applyTtsRate(getTtsRate()); }
        @Override public void onTextChanged(String deleteLang) {
            if (getTextViewer() != null) getTextViewer().setTextArrange_LangDelete(deleteLang);
            reloadViewerOf(actViewText.this);
        }
        @Override public void onDirectionChanged() { refresh(); }
        @Override public void onRefreshRequested() { refresh(); }
        @Override public void onCloseRequested() { closeOptionDialog(); }

        /** Lays the text out again with the settings as they are now. */
        void refresh() {
            applyReaderSettings();
            reloadText(actViewText.this);
        }

        private void reopenWithEncoding() {
            if (getTextViewer() != null) getTextViewer().reopen(getTextViewer().getEncodeType());
        }
    }

    private ExtraSettings extraSettings;

    private ExtraSettings getSettingsListener2() {
        if (extraSettings == null) extraSettings = new ExtraSettings();
        return extraSettings;
    }

    /** The viewer takes the general settings' changes itself. */
    static actViewText getSettingsHandler(actViewText a) {
        return a;
    }

    private AppCompatActivity getActivity() {
        return this;
    }

    private void resetSettings() {
        refreshReaderSettings(true);
    }

    private void toggleVibration() {
        applyReaderSettings();
    }

    private void toggleAnimation() {
        applyReaderSettings();
    }

    /** Lays the pages out again after the renderer changed them. */
    static void refreshPages(actViewText a) {
        if (a.getTextViewer() != null) a.getTextViewer().reloadPages();
        refreshPage(a);
    }

    /** Posts msg (with args) to the viewer's handler after delay milliseconds. */
    static void dispatchAction(actViewText a, AppMessage msg, int delay, String... args) {
        a.sendMessageAt(msg, delay, args);
    }

    static void applyColors(actViewText a, String fontColor, String backColor, boolean refresh) {
        a.applyColors(fontColor, backColor);
        if (refresh) refreshBackground(a);
    }

    /** Stops speech when the viewer may not speak; refreshes the speech buttons when it is ready. */
    static void refreshTtsState(actViewText a, boolean ready) {
        a.refreshTtsState();
        if (ready) a.refreshTtsButtons();
    }

    static void resetSpeechState(actViewText a) {
        a.resetSpeechState();
    }

    /** The part of a hit's text between start and end (the whole text when they aren't in it). */
    private String extractSectionText(SearchResult result, String start, String end) {
        String text = result == null || result.snippet == null ? "" : result.snippet;
        int b = start == null || start.isEmpty() ? -1 : text.indexOf(start);
        int from = b < 0 ? 0 : b + start.length();
        int e = end == null || end.isEmpty() ? -1 : text.indexOf(end, from);
        return text.substring(from, e < 0 ? text.length() : e);
    }

    static Handler getUiHandler(actViewText a) {
        return a.getHandler();
    }

    static LinearLayout getButtonBar(actViewText a) {
        return a.getButtonBar();
    }

    private void stopReading() {
        stopReading(false);
    }

    private AppCompatSeekBar getPageSeekBar(ViewGroup group) {
        return findPageSeekBar(group);
    }

    private void updateLayout(boolean relayout) {
        if (relayout) reloadText(this);
        else updateLayout();
    }

    private void refreshSettings() {
        refreshReaderSettings(true);
    }

    /** Runs the key's action count times (at least once); false when it did nothing. */
    private boolean runKeyAction(KeyAction action, int count) {
        boolean done = false;
        for (int i = 0; i < Math.max(1, count); i++) done |= handleKeyAction(action);
        return done;
    }

    private void handleCommand(String command) {
        if (getTextViewer() != null) getTextViewer().runCommand(command);
    }
    /**
     * Leaving the viewer while it reads aloud: with read-aloud set to start again on coming back
     * (TTS launch mode ON_RESUME), the viewer is marked to start it when it shows the text again.
     */
    private void autoStartIfNeeded() {
        try {
            if (getTextViewer() != null && ttsController.isActive() && ttsController.isSpeaking()
                    && MyApp.config.getTtsLaunchMode() == app.reader.options.ChmHelper.ON_RESUME) {
                getTextViewer().ttsStart = true;
            }
        } catch (Exception ignored) {
        }
    }
}
