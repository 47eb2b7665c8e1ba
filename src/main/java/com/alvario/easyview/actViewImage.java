package com.alvario.easyview;

import app.reader.options.ViewDirection;
import panels.AdjustPanel;
import panels.BarColors;
import panels.DirectionPanel;
import panels.MovePanel;
import imaging.ImageOptions;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.remote.ArgbColor;
import app.remote.ColorUtils;
import app.settings3.AppMessage;
import types.ExitAction;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.download.BackgroundTask;
import app.dropbox.FileTaskManager;
import app.spen.IndexConverter;
import motion.MotionSensor;
import motion.MotionListener;
import app.reader.options.ActionListener;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.remote.ColorKeys;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.FileListPageView;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.settings.StatusToast;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.settings3.MediaAction;
import app.settings3.MenuAction;
import app.settings3.ReaderAction;
import app.tts.TtsManager;
import app.viewer.BookmarkManager;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.ThemeHelper;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.LevelDialog;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.FileListAdapter;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.spen.ReadingListener;
import app.reader.options.TouchMode;
import app.reader.options.ViewMode;
import app.remote.IntHolder;
import app.remote.IntentLauncher;
import app.settings.ScaleSettingsPanel;
import app.settings.ViewStyles;
import app.viewer.AdManager;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.FileMenuDialog;
import com.alvario.easyview.dialog.MenuCallbacks;
import com.alvario.easyview.ezview.LayoutHelper;
import com.alvario.easyview.ezview.ReaderView;
import android.widget.Button;
import android.widget.SeekBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import app.decode.ThumbnailUtil;
import app.download.ThreadUtils;
import app.settings3.LayoutItem;
import app.reader.options.PageViewMode;
import app.settings.MenuRow;
import app.settings.OptionsPanel;
import app.settings.PagedMenuPanel;
import app.storage.StorageProvider;
import app.viewer.MediaSessionHelper;
import app.viewer.PagePreloader;
import app.viewer.SyncManager;
import java.util.Locale;
import java.util.TimerTask;
import app.reader.options.BackColorMode;
import app.settings.SettingsPanel5;
import app.book.BookItem;
import android.content.DialogInterface;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;
import app.decode.QualityLevel;
import app.settings.RotationPanel;
import app.settings.SettingsPanel2;
import app.decode.BitmapConfigHelper;
import android.graphics.Canvas;
import androidx.appcompat.app.AlertDialog;
import com.alvario.easyview.dialog.DisplaySettingsDialog;
import com.alvario.ezlib.text.EzSimpleTextView;
import app.viewer.ButtonLayoutHelper;
import app.dropbox.TlsStreamProxy;
import app.remote.ActivityTracker;
import app.viewer.PassLockHelper;
import android.os.Message;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.ZipPassDialog;
import java.util.Random;
import app.settings3.AutoSaveMode;
import app.settings3.SaveMode;
import app.settings3.CustomValue;
import guard.FileGuard;
import app.reader.options.AutoScrollType;
import app.remote.ErrorLogger;
import app.viewer.AppController;
import app.viewer.PhoneCallMonitor;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import com.alvario.easyview.dialog.FileDetailDialog;
import app.spen.SpenGestureController;
import android.content.res.Configuration;
import android.os.Build;
import com.alvario.easyview.dialog.MemoDialog;
import com.alvario.easyview.dialog.BookContentsDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ListDialogBaseView;
import com.alvario.easyview.dialog.QuickOptionsDialog;
import com.alvario.easyview.dialog.ReaderSettingsDialog;
import com.alvario.easyview.dialog.VoiceSettingsDialog;
import app.remote.ShortcutBuilder;
import app.viewer.TabRefreshState;
import app.viewer.DisplayHelper;
import app.settings3.FileNext;
import app.reader.options.ListIndexMapper;
import cleanup.SessionCleaner;
import app.dropbox.OneDriveStorage;
import font.FontHelper;
import app.remote.ContextHolder;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import viewer.CacheDirs;
import app.viewer.FileSetup;
import app.viewer.PreviewCache;
import android.os.Bundle;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.dialog.OptionDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.ThemeTabDialog;
import com.alvario.easyview.service.ttsService;
import app.settings3.TriggerType;
import consts.TwoPageMenu;
import app.decode.BitmapDecoder;
import app.reader.options.HanjaMode;
import app.settings.GeneralSettingsPanel;
import app.text.TextNormalizer;
import text.TextCache;
import app.tts.TtsCallback;
import tts.TtsEngine;
import app.remote.EdgeDetector;
import app.viewer.PendingTaskCounter;
import app.tts.TtsState;
import app.prefs.TextBuilder;
import app.text.TextWrapper;

public class actViewImage extends AppCompatActivity {
    public static int lastPage;
    public static long lastOpenTime;
    public static boolean firstStart = true;
    public static int requestedPage = -1;
    private LinearLayout toolbarLayout;
    protected final PointF touchStart = new PointF(0.0F, 0.0F);
    protected final PointF touchLast = new PointF(-1.0F, -1.0F);
    private final boolean debugMode;
    private final int clickDelay;
    private final boolean pagingEnabled;
    private final boolean zoomEnabled;
    private final List pageFiles;
    private final List history;
    protected WebtoonRecyclerView webtoonView;
    protected int autoHideDelay;
    protected int offsetX;
    protected int offsetY;
    protected int scrollStep;
    protected volatile boolean busy;
    protected volatile int pendingPage;
    protected volatile int pendingCount;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenLock;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private boolean pageStateDirty;
    private int lastOrientation;
    private TEzViewImage imageView;
    private Handler rootHandler;
    private long lastKeyTime;
    private ExitAction exitReason;
    private String titleText;
    private int pageNumber;
    private int pageTotal;
    private int selectedIndex;
    private boolean paused;
    private boolean firstLoad;
    private Timer autoTimer;
    private final BroadcastReceiver receiver;
    private ViewGroup seekLayout;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private boolean menuShown;
    private int columnCount;
    private TEzViewImage secondImageView;
    private int zoomLevel;
    private String searchText;
    private ImageView coverImage;
    private boolean coverShown;
    private final boolean fullScreen;
    private boolean restarting;
    private boolean stopping;
    private Timer hideTimer;
    private boolean closing;
    private int lastKeyCode;

    public actViewImage() {
        debugMode = false;
        clickDelay = 200;
        pagingEnabled = true;
        zoomEnabled = true;
        pageFiles = new ArrayList<>();
        history = new ArrayList<>();
        webtoonView = null;
        autoHideDelay = 60000;
        offsetX = 0;
        offsetY = 0;
        scrollStep = 40;
        busy = false;
        pendingPage = 0;
        pendingCount = 0;
        wakeLock = null;
        screenLock = null;
        rootLayout = null;
        contentLayout = null;
        pageStateDirty = false;
        lastOrientation = -1;
        imageView = null;
        webtoonAdapter = null;
        rootHandler = null;
        lastKeyTime = 0L;
        exitReason = ExitAction.VIEW_EXIT;
        titleText = "";
        pageNumber = 0;
        pageTotal = 0;
        selectedIndex = -1;
        paused = false;
        firstLoad = true;
        autoTimer = null;
        receiver = createReceiver();
        directionListener = null;
        seekLayout = null;
        leftPanel = null;
        rightPanel = null;
        menuShown = false;
        columnCount = 1;
        secondImageView = null;
        zoomLevel = 1;
        searchText = "";
        coverImage = null;
        coverShown = false;
        fullScreen = false;
        restarting = false;
        stopping = false;
        hideTimer = null;
        closing = false;
        lastKeyCode = -1;
        // The final fields of the other pieces, one value per thing (a repeat takes its twin's).
        isDeviceChecked = false;
        launchMode = 0;
        colorMode = ColorMode.IMAGE;
        isTiltDevice = false;
        pageList = new ArrayList<>();
        viewer = new ViewerCore();
        viewerCore = viewer;
        bookmarkManager = new BookmarkManager();
        pageList2 = new ArrayList<>();
        backgroundTask = new BackgroundTask();
        animator = backgroundTask;
        loader = new BackgroundTask();
        preloader = new BackgroundTask();
        navHistory = new NavHistory();
        animator2 = navHistory;
        oneShotFlags = new OneShotFlags();
        activityGuard = oneShotFlags;
        myWakeLock = null;
        displayOptions = ColorMode.IMAGE;
        bitmapLoader2 = ColorMode.IMAGE;
        ttsController = new TtsController(displayOptions, new TtsEvents() {});
        autoFit = true;
        settings = ViewMode.IMAGE;
        autoRotate = false;
        isReadOnly = false;
        menuController = new AdManager(this);
        adManager = menuController;
        intentLauncher = new IntentLauncher(this);
        authInfo = intentLauncher;
        firstPageSlot = intentLauncher;
        keyAction = KeyAction.NONE;
        bookmarkEnabled = true;
        displayMode = 0;
        syncManager = new SyncManager();
        viewList = new ArrayList<>();
        pendingList = new ArrayList<>();
        isTablet = false;
        tabletMode = false;
        startMode = 0;
        screenCount = 1;
        hasKeyboard = false;
        tvMode = false;
        touchHelper2 = touchHelper;
        fileList = new ArrayList<>();
    }

    static boolean callHandleTouch(actViewImage image, MotionEvent event) {
        return image.handleTouch(event);
    }

    static void callApplyLayout(actViewImage image, boolean enabled) {
        image.applyLayout(enabled);
    }

    private void resetStateTime() {
        lastOpenTime = 0L;
        refreshState();
    }

    private void requestAppExit() {
        if (MyApp.app.getMainHandler() != null) {
            ViewUtils.sendMessage(MyApp.app.getMainHandler(), AppMessage.WM_APP_EXIT.getValue());
        } else {
            MyApp.app.exitApp(this);
        }
    }

    private void setupBars() {
        try {
            ViewUtils.setVisible(findViewById(2131297208), false);
            ViewUtils.setVisible(findViewById(2131297189), false);
        } catch (Exception e) {}
    }

    private void resetMarker() {
        updateMarker(false);
    }

    static void callUpdateBars(actViewImage image) {
        image.updateBars();
    }

    static void callShowControls(actViewImage image, boolean show) {
        image.showControls(show);
    }

    private void stopReading() {
        try {
            if (ttsController.isSpeaking()) {
                postMessage(AppMessage.TTS_SPEAK_CLOSE);
            }
            getImageView().stopPlayback();
            if (isAutoPlaying()) {
                stopAutoPlayTimer();
            }
        } catch (Exception e) {}
    }

    private boolean handleShortcutKey(int keyCode, KeyEvent event) {
        boolean dialogShown = BaseDialog2.isAnyShowing();
        int firstMode = 0;
        // Shortcuts run only when no dialog is showing, the viewer is not locked and the key code
        // is non-zero; otherwise the key is left for other handlers by returning false.
        if (!dialogShown && !isLocked() && keyCode != 0) {
            try {
                int metaState = event.getMetaState();
                // any modifier other than num lock
                if (metaState != 0 && (0x200000 & metaState) == 0) {
                    // Alt
                    if ((metaState & 0x12) != 0) {
                        // With Alt held, key codes 30, 33 and 48 open the bookmark, folder and
                        // file lists, and the four arrow codes 19 to 22 move the view through the
                        // move panel.
                        if (keyCode != 30) {
                            if (keyCode != 33) {
                                if (keyCode != 48) {
                                    switch (keyCode) {
                                        case 19:
                                            MovePanel.moveUp(this, getMoveListener());
                                            return true;
                                        case 20:
                                            MovePanel.moveDown(this, getMoveListener());
                                            return true;
                                        case 21:
                                            MovePanel.moveLeft(this, getMoveListener());
                                            return true;
                                        case 22:
                                            MovePanel.moveRight(this, getMoveListener());
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                                onFileListClick(null);
                                return true;
                            }
                            onFolderListClick(null);
                            return true;
                        }
                        onBookmark_ListClick(null);
                        return true;
                    }
                    // Shift
                    if ((metaState & 0x41) != 0) {
                        if (keyCode != 30) {
                            if (keyCode != 48) {
                                if (keyCode != 50) {
                                    // With Shift held, codes 33 and 34 both open the folder list,
                                    // code 48 toggles the direction and code 50 opens the file
                                    // list.
                                    if (keyCode != 33 && keyCode != 34) {
                                        switch (keyCode) {
                                            case 19:
                                                goToPage(0);
                                                return true;
                                            case 20:
                                                {
                                                    // Jumps to the last page. With zero pages, lastIndex
                                                    // is -1 and is clamped to 0, so goToPage never
                                                    // receives a negative index.
                                                    int lastIndex = getPageCount() - 1;
                                                    goToPage(lastIndex < 0 ? 0 : lastIndex);
                                                    return true;
                                                }
                                            case 21:
                                                // Shift with the left or right arrow adjusts by a
                                                // fixed step of -5 or +5 through the adjust panel.
                                                AdjustPanel.changeBy(this, -5, getAdjustListener());
                                                return true;
                                            case 22:
                                                AdjustPanel.changeBy(this, 5, getAdjustListener());
                                                return true;
                                            default:
                                                return false;
                                        }
                                    }
                                    onFolderListClick(null);
                                    return true;
                                }
                                // Toggles only between the two horizontal directions:
                                // left-to-right becomes right-to-left, and any other direction,
                                // including right-to-left, becomes left-to-right.
                                ViewDirection direction = MyApp.app.getViewDirect();
                                ViewDirection leftRight = ViewDirection.LEFT_RIGHT;
                                DirectionPanel.setViewDirection(this, direction == leftRight ? ViewDirection.RIGHT_LEFT : leftRight, getDirectionListener());
                                return true;
                            }
                            onFileListClick(null);
                            return true;
                        }
                        onBookmark_ListClick(null);
                        return true;
                    }
                    // Ctrl
                    if ((metaState & 0x3000) != 0) {
                        // With Ctrl held, codes 19 and 92 fall through to goToPage(0), while codes
                        // 20 and 93 jump to the last page, clamped to 0 when there are no pages.
                        if (keyCode != 19) {
                            int lastIndex;
                            if (keyCode == 20) {
                                lastIndex = getPageCount() - 1;
                                goToPage(lastIndex < 0 ? 0 : lastIndex);
                                return true;
                            }
                            if (keyCode != 92) {
                                if (keyCode != 93) {
                                    return false;
                                }
                                lastIndex = getPageCount() - 1;
                                goToPage(lastIndex < 0 ? 0 : lastIndex);
                                return true;
                            }
                        }
                        goToPage(0);
                        return true;
                    }
                    return false;
                }
                // Without modifiers, code 61 skips this block and reaches the view-mode cycling
                // below, and codes 62, 66 and 93 fall through to movePage(true).
                if (keyCode != 61) {
                    if (keyCode != 62 && keyCode != 66) {
                        if (keyCode == 176) {
                            // Code 176 toggles auto play, unless the application is set to ignore
                            // that key, in which case the key is left unhandled.
                            if (MyApp.app.isSettingsKeyIgnored()) {
                                return false;
                            }
                            if (isAutoPlaying()) {
                                stopAutoPlay();
                            } else {
                                startAutoPlay();
                            }
                            return true;
                        }
                        if (keyCode == 92) {
                            movePage(false);
                            return true;
                        }
                        if (keyCode != 93) {
                            // Code 20 breaks out of the switch and reaches movePage(true). Codes
                            // 19 and 92 move back, and the left and right arrows let isNextKey
                            // decide which way each one pages.
                            switch (keyCode) {
                                case 19:
                                    movePage(false);
                                    return true;
                                case 20:
                                    break;
                                case 21:
                                    movePage(isNextKey(false));
                                    return true;
                                case 22:
                                    movePage(isNextKey(true));
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    }
                    movePage(true);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            // Tab: switch to the next view mode, wrapping to the first
            try {
                // The next mode index wraps to firstMode (0) once it reaches the size of the
                // string list. For example, with 4 modes, index 3 becomes 4 and wraps to 0. A
                // failure here is swallowed, but the key still counts as handled.
                int nextMode = getViewModeOf(getFileName()).getValue() + 1;
                setViewMode(nextMode < ViewUtils.getStringList(this, 2130903080).size() ? nextMode : firstMode, true);
            } catch (Exception e) {}
            return true;
        }
        return false;
    }

    private void initImageView() {
        ImageOptions.setDecodeMode(MyApp.app.getDecodeMode());
        ImageOptions.setScaleMode(MyApp.app.getScaleMode());
        prepareViews();
        createRootHandler();
        // Configuration runs only when an image view exists; applyLayout and the screen-size
        // fallback below run either way.
        if (getImageView() != null) {
            try {
                getImageView().setRootHandler(rootHandler);
                getImageView().setRootActivity(this);
                // The listener is set before init() and the option setters, so callbacks raised
                // during setup already reach this activity.
                getImageView().setOnListener(new ActionListener() {
                    String lastFile = "";
                    private View backgroundView = null;

                    // A fixed background setting overrides both incoming colors with plain white
                    // or black, depending on the light-background preference, so both stay equal
                    // and the solid-color path is taken.
                    private void applyBackground(int topColor, int bottomColor, boolean gradient, boolean horizontal) {
                        try {
                            boolean fixedColor = MyApp.app.isFixedBackColor();
                            int black = -16777216;
                            if (fixedColor) {
                                topColor = Color.parseColor(MyApp.app.useLightBackColor(actViewImage.this.getBaseContext())
                                        ? ArgbColor.toHex(-1, 255, false) : ArgbColor.toHex(-16777216, 255, false));
                                bottomColor = topColor;
                            }
                            actViewImage.callSetTopColor(actViewImage.this, topColor);
                            actViewImage.callSetBottomColor(actViewImage.this, bottomColor);
                            if (topColor != bottomColor) {
                                // A ten-stop gradient with five stops of each color keeps the two
                                // colors mostly flat and puts the transition in the middle.
                                int[] colors = new int[10];
                                for (int index = 0; index < 5; index++) {
                                    colors[index] = topColor;
                                    colors[5 + index] = bottomColor;
                                }
                                // For a vertical gradient, only the outer stops are moved halfway
                                // toward white or black, using white for dark colors and black for
                                // light ones. The shaded values then replace topColor and
                                // bottomColor, so the bars and the status bar below use the shaded
                                // edges.
                                if (gradient && !horizontal) {
                                    try {
                                        int topMix = ColorUtils.isDarkColor(topColor) ? -1 : -16777216;
                                        int bottomMix = ColorUtils.isDarkColor(bottomColor) ? -1 : black;
                                        int topShade = ColorUtils.blend(topColor, topMix, 0.5F);
                                        int bottomShade = ColorUtils.blend(bottomColor, bottomMix, 0.5F);
                                        colors[0] = topShade;
                                        colors[9] = bottomShade;
                                        topColor = topShade;
                                        bottomColor = bottomShade;
                                    } catch (Exception e) {}
                                }
                                if (getBackgroundView() != null) {
                                    GradientDrawable.Orientation orientation = horizontal
                                            ? GradientDrawable.Orientation.LEFT_RIGHT
                                            : GradientDrawable.Orientation.TOP_BOTTOM;
                                    GradientDrawable drawable = new GradientDrawable(orientation, colors);
                                    getBackgroundView().setBackground(drawable);
                                }
                            } else if (getBackgroundView() != null) {
                                getBackgroundView().setBackgroundColor(bottomColor);
                            }
                            // The colors are set a second time because the vertical gradient may
                            // have replaced them with shaded values after the first call.
                            actViewImage.callSetTopColor(actViewImage.this, topColor);
                            actViewImage.callSetBottomColor(actViewImage.this, bottomColor);
                            actViewImage.callApplyColors(actViewImage.this);
                            // The status bar takes its color from the bottom or the top edge,
                            // depending on the bottom-bar-color preference.
                            int statusColor = MyApp.app.useBottomBarColor() ? bottomColor : topColor;
                            actViewImage.callSetStatusBarColor(actViewImage.this, statusColor, true);
                            BarColors.apply(actViewImage.this.getBaseContext(), actViewImage.barLayoutOf(actViewImage.this), bottomColor);
                        } catch (Exception e) {}
                    }

                    private View getBackgroundView() {
                        // The background view is looked up once and cached for later calls. It
                        // stays null if the view is absent, so every caller checks it for null.
                        if (backgroundView == null) {
                            backgroundView = actViewImage.this.findViewById(2131297470);
                        }
                        return backgroundView;
                    }

                    private void refreshAfterLoad() {
                        try {
                            actViewImage.callUpdateViews(actViewImage.this);
                            actViewImage.callUpdateLayout(actViewImage.this);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onDestroyView() {}

                    @Override
                    public boolean onTouchAction(MotionEvent event, PageAction action) {
                        return actViewImage.this.onTouchAction(event, action, false);
                    }

                    @Override
                    public void onRedrawDone() {
                        actViewImage.callSetLoaded(actViewImage.this, true);
                    }

                    @Override
                    public void onLayoutChanged(int topColor, int bottomColor, boolean gradient, boolean horizontal) {
                        try {
                            applyBackground(topColor, bottomColor, gradient, horizontal);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onBackgroundDraw(int topColor, int bottomColor, boolean gradient, boolean horizontal, Drawable drawable) {
                        // A supplied drawable forces the horizontal orientation. The drawable is
                        // then laid over the computed background, unless a fixed background color
                        // is set.
                        boolean useHorizontal = drawable != null || horizontal;
                        try {
                            applyBackground(topColor, bottomColor, gradient, useHorizontal);
                            if (MyApp.app.isFixedBackColor()) {
                                return;
                            }
                            if (drawable == null) {
                                return;
                            }
                            if (getBackgroundView() != null) {
                                getBackgroundView().setBackground(drawable);
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public AppCompatActivity createDialog() {
                        return actViewImage.this;
                    }

                    @Override
                    public boolean handleOpen(String path, int page) {
                        actViewImage.callOpenFile(actViewImage.this, BookEntry.parse(path), page);
                        return true;
                    }

                    @Override
                    public boolean handleTouchAction(MotionEvent event, PageAction action) {
                        // Only single-pointer events are handled here, so multi-touch events fall
                        // back to the view's own handling.
                        if (event.getPointerCount() != 1) {
                            return false;
                        }
                        boolean handled = actViewImage.this.onTouchAction(event, action, false);
                        PageAction noAction = PageAction.NONE;
                        return handled;
                    }

                    @Override
                    public void onFileOpen(String path) {
                        MyApp.app.saveLastFile(actViewImage.this, path);
                        MyApp.app.currentFile = path;
                        ttsController.save(actViewImage.this.getBaseContext());
                        // lastFile starts as "", so the first file opened always enters this
                        // block. After that, the seek panel is refreshed only when the new file's
                        // container path differs from the previous one, or when either path fails
                        // to parse.
                        if (lastFile.isEmpty() || !ViewUtils.equalsIgnoreCase(lastFile, path, true)) {
                            BookEntry previous = BookEntry.parse(lastFile);
                            BookEntry current = BookEntry.parse(path);
                            if (previous == null || current == null || !ViewUtils.equalsIgnoreCase(previous.getFirstSegment(), current.getFirstSegment(), true)) {
                                try {
                                    // lastFile is updated only when the container changes, so
                                    // later comparisons are made against the first file opened in
                                    // the current container.
                                    lastFile = path;
                                    try {
                                        if (actViewImage.this.getSeekBar() != null) {
                                            actViewImage.this.updateProgress(actViewImage.this.getCurrentPageIndex());
                                        }
                                    } catch (Exception e) {}
                                    actViewImage.callPostMessage(actViewImage.this, AppMessage.CODE_UPDATE_SEEK_BAR, new String[0]);
                                } catch (Exception e) {}
                            }
                        }
                        actViewImage.callSetTitle(actViewImage.this, path);
                        actViewImage.callUpdateFileInfo(actViewImage.this);
                        actViewImage.callUpdateMenu(actViewImage.this);
                        actViewImage.this.onFileLoaded();
                    }

                    @Override
                    public void notifyOpen(String path) {
                        // The file is recorded as the last file already while loading, so it is
                        // still saved if loading is interrupted. The view refresh is posted to the
                        // UI thread because this callback may arrive on another thread.
                        MyApp.app.saveLastFile(actViewImage.this, path);
                        actViewImage.this.runOnUiThread(() -> refreshAfterLoad());
                    }

                    @Override
                    public Bitmap loadBitmap(ReaderView page, int index) {
                        String name = actViewImage.imageViewOf(actViewImage.this).getPageName(index);
                        // Returns null when the page has no name, when the name does not parse, or
                        // when the file does not exist on disk. Otherwise the whole image is
                        // decoded from that path.
                        if (name != null && !name.isEmpty()) {
                            BookEntry item = BookEntry.parse(name);
                            if (item == null) {
                                return null;
                            }
                            String path = item.getPath();
                            if (path != null && !path.isEmpty() && new java.io.File(path).exists()) {
                                return BitmapFactory.decodeFile(path);
                            }
                        }
                        return null;
                    }

                    @Override
                    public boolean onGestureTap(MotionEvent event, InputSource position, MouseButton side, TapType kind, boolean fromGesture) {
                        actViewImage image = actViewImage.this;
                        return image.onViewOptionTouch(actViewImage.getViewer(image), event, position, side, kind, fromGesture);
                    }

                    @Override
                    public boolean onDoubleTapAction(MotionEvent event, PageAction gesture) {
                        try {
                            // A NONE gesture is reported as unhandled. Any other gesture is mapped
                            // to a touch action according to the current view type.
                            if (gesture == PageAction.NONE) {
                                return false;
                            }
                            PageAction action = gesture;
                            return actViewImage.this.onTouchAction(event, action, true);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onRefresh() {
                        super.onRefresh();
                    }
                });
                getImageView().init();
                MyApp.app.loadViewOptions();
                // The option setters run between beginUpdate and endUpdate, and the finally block
                // makes sure the update is closed and redrawn even if a setter throws.
                getImageView().beginUpdate();
                getImageView().setRootHandler(rootHandler);
                getImageView().setPageGapType(MyApp.app.getPageGapType());
                getImageView().setPageGap(MyApp.app.getPageGap());
                // The back color is cleared to "" here, and the back color mode chosen below
                // decides the background from then on.
                getImageView().setBackColor("");
                getImageView().setBackColorMode(MyApp.app.getBackColorMode());
                getImageView().setAniGif(MyApp.app.getAniGif());
                getImageView().setViewRotateAngle(MyApp.app.getViewRotateAngle());
                applyBrightness();
                getImageView().setViewEffect_Invert(MyApp.app.getViewEffectInvert());
                getImageView().setViewEffect_Gray(MyApp.app.getViewEffectGray());
                getImageView().setViewEffect_Sepia(MyApp.app.getViewEffectSepia());
                getImageView().setViewEffect_Sharp(MyApp.app.getViewEffectSharp());
                getImageView().setViewEffect_Bold(MyApp.app.getViewEffectBold());
                getImageView().setViewEffect_BoldMore(MyApp.app.getViewEffectBoldMore());
                getImageView().setViewEffect_Dark(MyApp.app.getViewEffectDark());
                getImageView().setViewEffect_DarkMore(MyApp.app.getViewEffectDarkMore());
                getImageView().setViewEffect_Gamma(MyApp.app.getViewEffectGamma());
                getImageView().setViewEffect_Blur(MyApp.app.getViewEffectBlur());
                getImageView().setViewEffect_BlurMore(MyApp.app.getViewEffectBlurMore());
                getImageView().setViewEffect_Toon(MyApp.app.getViewEffectToon());
                getImageView().setViewEffect_TextArt(MyApp.app.getViewEffectTextArt());
                getImageView().setViewEffect_TextArtMore(MyApp.app.getViewEffectTextArtMore());
                getImageView().setViewEffect_TextArtLow(MyApp.app.getViewEffectTextArtLow());
                getImageView().setCutCenter(MyApp.app.getCutCenter());
                getImageView().setCutLeft(MyApp.app.getCutLeft());
                getImageView().setCutRight(MyApp.app.getCutRight());
                getImageView().setCutTop(MyApp.app.getCutTop());
                getImageView().setCutBottom(MyApp.app.getCutBottom());
                getImageView().setCutAuto(MyApp.app.getCutAuto());
                getImageView().setSmoothScale(MyApp.app.getSmoothScale());
                getImageView().setViewDirect(MyApp.app.getViewDirect());
                getImageView().setTwoPageMode(MyApp.app.getTwoPageMode());
                getImageView().setSplitMode(MyApp.app.getPageMode());
                getImageView().setAutoScrollType(MyApp.app.getAutoScrollType2());
                getImageView().setAutoScrollSpeed(MyApp.app.getAutoScrollSpeed());
                getImageView().setZoomDoubleTap(MyApp.app.getZoomDoubleTap());
            } finally {
                getImageView().endUpdate();
                getImageView().redraw();
            }
        }
        applyLayout(true);
        // When the stored screen height is 10 or less, it is treated as unknown. The display size
        // is read as a fallback, and the title bar height is subtracted when a title bar is
        // present.
        if (MyApp.app.getScreenHeight(this) <= 10) {
            if (MyApp.app.screenSize.y <= 10) {
                try {
                    if (getImageView().getDisplay() != null) {
                        Point point = new Point();
                        getImageView().getDisplay().getSize(point);
                        Point screenSize = MyApp.app.screenSize;
                        screenSize.x = point.x;
                        screenSize.y = point.y;
                    }
                } catch (NoSuchMethodError | Exception e) {}
            }
            AppController current = MyApp.app;
            current.setScreenWidth(current.screenSize.x);
            AppController settings = MyApp.app;
            settings.setScreenHeight(settings.screenSize.y);
            if (MyApp.app.hasTitleBar()) {
                View view = MyApp.app.getTitleBar(this);
                if (view != null) {
                    AppController config = MyApp.app;
                    config.setScreenHeight(config.screenSize.y - view.getHeight());
                }
            }
        }
    }

    private void onPageChanged(boolean redraw) {
        if (getImageView() == null) {
            return;
        }
        try {
            BookEntry item = BookEntry.parse(getFileName());
            if (item != null) {
                // The page and page count are written back into the file name only when the page
                // state is marked dirty, so the stored name carries the current position.
                if (pageStateDirty && getImageView() != null) {
                    item.setPage(getCurrentPage());
                    item.setCompressedSize(getPageCount());
                    getImageView().setFileName(item.toString());
                }
                saveReadPosition(item, getCurrentPage());
                resetMarker();
            }
            updateTitleBar(true);
            int index = getDisplayIndex();
            // The displayed page number is 1-based, while index is 0-based; for example, index 0
            // shows as page 1.
            int number = index + 1;
            int count = getDisplayCount();
            MyApp.app.updatePageInfo(this, index, count, number, count);
            updatePageInfo(redraw, getInfoLayout(), index, count, number, count);
            // The wake lock and the page labels are updated only while the activity is not
            // finishing.
            if (!isFinishing()) {
                MyApp.app.applyWakeLock(this, rootLayout, wakeLock);
                updatePageLabel(number);
                updateProgress();
            }
        } catch (Exception e) {}
    }

    static void callHideMenus(actViewImage image) {
        image.hideMenus();
    }

    static void callExitViewer(actViewImage image, ExitAction reason, String message) {
        image.exitViewer(reason, message);
    }

    public static int activeCount;
    public static long lastCheckTime;
    public static boolean defaultEnabled = true;
    public static int lastRequestCode = -1;

    protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean isDeviceChecked;
    private final int launchMode;
    private final ColorMode colorMode;
    private final boolean isTiltDevice;
    private final List pageList;
    private final ViewerCore viewer;
    private final BookmarkManager bookmarkManager;
    private final List pageList2;
    private final BackgroundTask backgroundTask;
    private final NavHistory animator2;
    private final OneShotFlags oneShotFlags;
    protected int pageCount;
    protected volatile boolean autoScrollPaused;
    protected volatile int brightnessLevel;
    ReaderMenuPanel dialogHelper;
    private final PowerManager.WakeLock myWakeLock;
    private boolean webtoonMode;
    private WebtoonViewController webtoonAdapter;
    private Handler iHandler;
    private int lastReadPosition;
    private boolean isLoadCompleted;
    private boolean isMenuShowed;
    private ActionListener dialogHelper2;
    private MotionSensor motionSensor;
    private MotionListener motionSensorListener;
    private PreferencesPanel.PreferencesListener callback;
    private FileListPageView.PageCallback cropCallback;
    private int directionIndex;
    private ButtonPanel dialog;
    private boolean isDialogShown;
    private final TtsController ttsController;
    private Timer timer;
    private boolean isBookmarked;

    /**
     * Does nothing in webtoon mode or before the speech controller is ready; the root handler is
     * created lazily so the pause/resume command has somewhere to go.
     */
    private void toggleTtsPause(){
        if (webtoonMode) return;
        try{
            if (ttsController.isReady() == false) return;
            if (iHandler == null) initRootHandler();
            if( ttsController.isSpeakingNow())
                sendCommand(AppMessage.TTS_SPEAK_PAUSE);
            else
                sendCommand(AppMessage.TTS_SPEAK_RESUME);
        }catch (Exception e){
        }
    }

    private void applyReaderAction(IndexConverter action, boolean isDown, boolean isShort){
        try{
            // The screen-awake refresh runs before every early return, so any sensor event counts
            // as activity even when the motion sensor option is off or the action is NONE.
            MyApp.config.keepScreenAwake(this, contentLayout, myWakeLock);

            if( MyApp.config.isMotionSensorEnabled() == false ) return;
            if( action == IndexConverter.NONE ) return;
            // Only the "down" edge of a sensor event acts, so one tilt gives one page turn rather
            // than two; the isShort flag then picks the direction for PAGE_MOVE.
            if( isDown == false ) return;

            if( action == IndexConverter.PAGE_MOVE ) refreshView(isShort);
            else
            if( action == IndexConverter.PAGE_PREV ) refreshView(false);
            else
            if( action == IndexConverter.PAGE_NEXT ) refreshView(true);
            else
            if( action == IndexConverter.TTS ) {
                applyScrollAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
            else
            if( action == IndexConverter.AUTO_SCROLL){
                applyScrollAction(ReaderAction.AUTO_SCROLL, MediaAction.NONE, false);
            }
        }catch (Exception e){}
    }

    private void ensureNavigator(){
        try{
            if (animator2.getNavigator() == null) {
                animator2.setNavigator(new NavHistory.Navigator() {
                    @Override
                    public String getPath() {
                        return actViewImage.getCurrentFilePath(actViewImage.this);
                    }

                    @Override
                    public void openPath(String p) {
                        // Opening a history entry never throws back to the navigator: any failure
                        // while classifying the path falls through to the final open with whatever
                        // kind was set so far (AUTO by default).
                        try {
                            FileKind kind = FileKind.AUTO;
                            try {
                                final BookEntry entry = BookEntry.fromPath(p);
                                if (entry == null) {
                                    actViewImage.openFileAs(actViewImage.this, p, kind);
                                    return;
                                }
                                // Entries whose parent folder is the app directory are reopened as
                                // saved items by page floor instead of as files.
                                final String root = entry.getParentPath(true, false);
                                if( ViewUtils.isSamePath(root, StoragePaths.getFilesDirCached()) ){
                                    actViewImage.openSavedItem(actViewImage.this, entry.getPageFloor());
                                    return;
                                }
                                FileType ft = FileType.fromPath(root);
                                // The kind is chosen from the parent path, so a page inside an
                                // image folder or archive opens in the image viewer rather than as
                                // text.
                                if(FileType.isImage(ft) || FileType.isArchive(ft)) kind = FileKind.IMAGE;
                            } catch (Exception ex) {
                            }
                            actViewImage.openFileAs(actViewImage.this, p, kind);
                        } catch (Exception e){}
                    }
                });
            }
        }catch (Exception e){}
    }

    private void showSyncStatus(){
        try {
            StatusToast.showSyncState(this, null, null, null);
        }catch (Exception e){
        }
    }

    /**
     * Acts as a toggle: if speech is already set up it is stopped and the button panel closed,
     * otherwise overlays are hidden and speech restarts. Auto-scroll is always stopped first so
     * the two never run together.
     */
    private void startSpeaking(boolean auto) {
        try {
            if (webtoonMode) return;
            // Speech needs the feature access check to pass; if it fails nothing else happens.
            if (FeatureAccessChecker.requireStandardOrPro(this) == false) return;

            TtsManager.setSpeakDelay(MyApp.config.getSpeakDelay());
            TtsManager.setVolume(MyApp.config.getSpeakVolume());

            initRootHandler();
            if (isAutoScrolling()) stopAutoScroll();
            if( ttsController.isReady() ){
                sendCommand(AppMessage.TTS_SPEAK_STOP);
                if(dialog != null) dialog.handleClose();
            }else {
                hideOverlay();
                ttsController.restartSpeaking(this.getBaseContext(), auto);
            }
        } catch (Exception e) {
        }
    }

    private void showLevelDialog(final View anchor_view) {
        try {
            new LevelDialog(this,
                    new LevelDialog.LevelDialogListener() {
                        @Override
                        public boolean onLevelChanged(int value) {
                            return super.onLevelChanged(value);
                        }

                        @Override
                        public void onCreated(LevelDialog dialog) {
                            try {
                                if (dialog.getOkButton() != null)
                                    actViewImage.resumeSession(actViewImage.this);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onSwitchChanged(boolean selected) {
                            actViewImage.resumeSession(actViewImage.this);
                        }

                        // Cancel runs the confirm steps too, so both paths reset the level and
                        // elapsed time; only a positive level is applied again after that.
                        @Override
                        public boolean onCancel(LevelDialog dialog) {
                            try {
                                onConfirm(dialog);
                                if( dialog.getLevel() > 0 ) actViewImage.applyLevel(actViewImage.this);
                                return true;
                            }catch (Exception e){
                                return false;
                            }
                        }

                        @Override
                        public boolean onConfirm(LevelDialog dialog) {
                            try{
                                actViewImage.resetLevel(actViewImage.this);
                                actViewImage.getTtsController(actViewImage.this).elapsedTime = 0L;
                                actViewImage.resumeSession(actViewImage.this);
                            }catch (Exception e){}

                            return true;
                        }
                    }
            ).show();

        } catch (Exception ex) {
        }
    }

    /**
     * Order matters: preferences load first so the screen options and toolbar buttons use the new
     * values.
     */
    private void reloadSettings(){
        loadPreferences();
        MyApp.config.applyScreenOptions(this);
        setupToolbarButtons(true);
    }

    private void setupNavigation(){
        ensureNavigator();
        animator2.setupToolbar(this);
    }

    /**
     * Pauses or resumes speech that is already set up, otherwise starts it fresh without auto
     * mode.
     */
    private void toggleSpeak() {
        if (webtoonMode) return;
        try{
            if (this.ttsController.isReady()) {
                toggleTtsPause();
            }
            else {
                startSpeaking(false);
            }
        }catch (Exception e){
        }
    }

    /**
     * Taps are ignored while text is being selected. Otherwise the first matching step wins: stop
     * auto-scroll, then close a visible side menu, then open view options.
     */
    private void onTouchAreaClick( ) {
        try{
            if( getTextView() != null && getTextView().isTextSelecting() ) return;

            if( this.isAutoScrolling() ) stopAutoScrollFromTouch();
            else
            if( ViewUtils.isVisible( getMenuLayout() ) ) toggleSideMenu(false, false);
            else
            sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION);

        }catch (Exception e){
        }
    }

    private void initWebtoonViewer(){
        try{
            // The adapter is cleared first so that if the recycler view is missing from the
            // layout, no stale controller from an earlier setup is kept.
            webtoonAdapter = null;
            webtoonView = findViewById(R.id.webtoon_recycler_view);
            if( webtoonView == null ) return;

            WebtoonViewController.ViewerCallback callback = new WebtoonViewController.ViewerCallback(){
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }
                @Override
                public boolean onScrollEdge(WebtoonViewController controller, boolean isLast){
                    navigateAdjacentFile(isLast);
                    return true;
                }
                @Override
                public boolean onLongPress(WebtoonViewController controller, MotionEvent e){
                    try{
                        if( actViewImage.getPageLoader(actViewImage.this) != null ){
                            final PageAction action = actViewImage.handleTouch(actViewImage.this, TapType.LONG_PRESS, e);
                            return actViewImage.getPageLoader(actViewImage.this).onLongTouchAction(e, action);
                        }
                    }catch (Exception ex){}
                    return false;
                }
                @Override
                public boolean onVisibleRangeChanged(WebtoonViewController controller){
                    actViewImage.dispatchCommand(actViewImage.this, AppMessage.WM_VIEW_CHANGE, new String[0]);
                    return true;
                }
                @Override
                public boolean onMoveToIndex(WebtoonViewController controller, int page){
                    actViewImage.updatePageIndex(actViewImage.this, page);
                    return true;
                }
                @Override
                public boolean onTap(MotionEvent e, InputSource fromMouse, MouseButton button, TapType tap, boolean isUp) {
                    return onGestureTouch(webtoonView, e, fromMouse, button, tap, isUp);
                }
                @Override
                public boolean onSingleTap(WebtoonViewController controller, MotionEvent e){
                    return actViewImage.forwardMotionEvent(actViewImage.this, e);
                }
                @Override
                public void onTouch(WebtoonViewController controller, MotionEvent e) {
                }
            };
            FileListAdapter adapter = new FileListAdapter(callback);
            webtoonAdapter = new WebtoonViewController(this, webtoonView, adapter, callback);
            // The controller is given orientation 1 before display options are applied, so those
            // options start from a known orientation.
            webtoonAdapter.applyOrientation(1);
            applyDisplayOptions();
            dialogHelper2 = new ActionListener(){

                @Override
                public boolean onTouchAction(MotionEvent ev, PageAction action){
                    try{
                        if( webtoonView != null && webtoonView.isEnabled() ){
                            return actViewImage.this.onTouchAction(ev, action, false);
                        }
                    }catch( Exception e ){}
                    return false;
                }

                @Override
                public boolean onWheel(boolean isUp) {
                    try{
                        final KeyAction action = MyApp.config.getWheelAction();
                        switch( action ){
                            case WHEEL_PAGE:
                            case WHEEL_PAGE_HALF:
                            case WHEEL_LINE_3:
                            case WHEEL_LINE_5:
                                actViewImage.scrollByWheel(actViewImage.this, isUp);
                                return true;
                            default:
                                break;
                        }
                    }catch (Exception e){}
                    return super.onWheel(isUp);
                }

                @Override
                public boolean onDoubleTapAction(MotionEvent ev, PageAction action){
                    return false;
                }

                @Override
                public boolean onLongTouchAction(MotionEvent ev, PageAction action){
                    if( webtoonView != null && webtoonView.isEnabled() ){
                        // Multi-finger long presses are ignored so that pinch gestures are not
                        // taken as a long-press action.
                        if( ev.getPointerCount() != 1 ) return false;
                        return actViewImage.this.onTouchAction(ev, action, false);
                    }
                    return false;
                }

                @Override
                public boolean onGestureTap(MotionEvent ev, InputSource fromMouse, MouseButton button, TapType tap, boolean isUp) {
                    return onGestureTouch(webtoonView, ev, fromMouse, button, tap, isUp);
                }

                @Override
                public boolean onCornerTouch(MotionEvent ev, TouchCorner corner){
                    try{
                        if( webtoonView != null && webtoonView.isEnabled() ){
                            // A tap outside any corner is not handled; corner actions depend on
                            // both the current view type and the corner.
                            if( corner == TouchCorner.NONE ) return false;
                            PageAction action = MyApp.config.getCornerAction(actViewImage.getViewer(actViewImage.this).getViewType(), corner);
                            return actViewImage.this.onTouchAction(ev, action, true);
                        }
                    }catch( Exception e ){}
                    return false;
                }
            };
        }catch ( Exception e ){
        }
    }

    private void onEmptyHook(){
    }

    /**
     * Unlike toggleSpeak, a ready speech controller is stopped rather than paused.
     */
    private void toggleSpeakWithStop(){
        if (webtoonMode) return;
        try{
            if (this.ttsController.isReady()) stopTtsAndScroll();
            else startSpeaking(false);

        }catch (Exception e){
        }
    }

    private void openFileSimple(String path){
        openFile(path, false);
    }

    /**
     * Turning the sensor option off stops the sensor. The sensor and its listener are built once
     * and reused on later calls.
     */
    private void startMotionSensor(){
        try{
            if( MyApp.config.isMotionSensorEnabled() == false ){
                stopMotionSensor();
                return;
            }
            if( motionSensor == null ) motionSensor = new MotionSensor();
            if( motionSensorListener == null ){
                motionSensorListener = new MotionListener() {
                    @Override
                    public void onTiltForward(boolean isDown, float value) {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getTiltXAction(), isDown, value > 0.0F);
                    }

                    @Override
                    public void onTiltBack(boolean isDown, float value) {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getTiltYAction(), isDown, value > 0.0F);
                    }

                    @Override
                    public void onShake() {
                        // Shakes have no release event, so they are always reported as down and
                        // positive.
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getShakeAction(), true, true);
                    }

                    @Override
                    public void onFlip() {
                        actViewImage.applySensorAction(actViewImage.this, MyApp.config.getDoubleShakeAction(), true, true);
                    }
                };
            }
            motionSensor.start(this, motionSensorListener);
        }catch (Exception e){}
    }

    private void onViewUpdate(){
        applyViewUpdate();
    }

    private void showControlsSafely(){
        try{
            showControls(true);
        }catch (Exception e){}
    }

    /**
     * Each stop step is guarded only by the shared catch, so if getTextView() throws, the
     * auto-scroll stop after it is skipped.
     */
    private void stopTtsAndScroll(){
        try{
            if( ttsController.isReady() ) sendCommand(AppMessage.TTS_SPEAK_STOP);
            getTextView().stopReading();
            if( isAutoScrolling() ) stopAutoScroll();
        }catch (Exception e){}
    }

    /**
     * prepareFileOpen runs before the path check, so even a null or empty path still goes through
     * the pre-open step before nothing is opened.
     */
    private void openFile(String path, boolean isPrevNext){
        prepareFileOpen();
        if( path == null || path.isEmpty() ) return;

        BookEntry entry = BookEntry.fromPath(path);
        if( entry == null ) return;
        // Every entry opened here gets flags set to -6 before its type is read.
        entry.setFlags(-6);
        FileType type = FileType.typeOfName(entry.getName());
        // A file counts as an image if its own name is an archive or image type, or if its inner
        // name is an archive.
        boolean isImage = FileType.isArchive(type)
                || FileType.isImage(type)
                || FileType.isArchive(FileType.typeOfName(entry.getInnerName()));

        //웹툰 모드에서는 이미지 파일을 메시지로 연다.
        if( isImage && webtoonMode ){
            if( isPrevNext ) sendMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT, path);
            else sendMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, path);
            return;
        }

        // An unreadable local path shows an error and stops; an unreadable remote path is handed
        // to the remote opener on iHandler instead, with an empty task listener.
        if( new FileValidator(this, entry.getPath()).exists() == false ){
            if( StoragePaths.isRemotePath(this, path) ){
                FileOps.getInstance().openRemote(this, iHandler, new FileTaskManager.TaskListener() {}, path, FileKind.AUTO, false);
            }else{
                MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, 2131821593);
            }
            return;
        }

        // Anything not classed as an image is opened through the config as TEXT, never as AUTO.
        if( isImage ) openImageFile(path, FileKind.AUTO);
        else MyApp.config.openFile(this, path, FileKind.TEXT);
    }

    private void setupExtraViews(){
    }

    /**
     * Page changes are always queued with a 50 ms delay through the message handler rather than
     * applied at once.
     */
    private void setPage(int page){
        setPageDelayed(page, 50);
    }

    private void showMoreMenu(View anchor){
        try{
            ViewUtils.showPopupMenu(anchor, 2130903089, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    MenuAction menu = MenuAction.fromIndex(index);
                    switch (menu) {
                        case APP_SHARE:
                            MyApp.config.shareApp(actViewImage.this, null);
                            break;
                        case SET_WALLPAPER:
                            actViewImage.this.setWallpaper(anchor);
                            break;
                        case ADD_SHORTCUT:
                            actViewImage.this.btnShortcutClick(anchor);
                            break;
                        case FILE_CONVERT:
                            actViewImage.this.onFileConvert(anchor);
                            break;
                        case FILE_EXPORT:
                            actViewImage.this.onFileExport(anchor);
                            break;
                        case SYNC_NOW:
                            return actViewImage.syncNow(actViewImage.this);
                        case FOLDER_PREV:
                            actViewImage.this.openAdjacentFolder(false);
                            break;
                        case FOLDER_NEXT:
                            actViewImage.this.openAdjacentFolder(true);
                            break;
                        case BOOK_INFO:
                            actViewImage.showBookInfo(actViewImage.this, anchor);
                            break;
                        default:
                            actViewImage.onOtherMenuItem(actViewImage.this);
                            break;
                    }
                    return true;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Returns true for any action except NONE, including ones the switch ignores; false only for
     * NONE or on an exception.
     */
    private boolean handleKeyAction(KeyAction action){
        try{
            if( action == KeyAction.NONE ) return false;
            switch (action) {
                case PAGE_PREV:
                    refreshView(false);
                    break;
                case PAGE_NEXT:
                    refreshView(true);
                    break;
                case VIEW_OPTION:
                    sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
                    break;
                case AUTO_SCROLL:
                    sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
                    break;
                case VIEW_CLOSE:
                    sendMessage(AppMessage.WM_VIEW_CLOSE);
                    break;
                default:
                    break;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Reloads with the reload flag set and offset 0; keepPosition decides whether the reading
     * position is kept.
     */
    private void reopenFile(String path, boolean keepPosition){
        loadFile(path, true, keepPosition, 0);
    }

    private void initLayout(){
        try{
            MyApp.settings.applyTheme(this);
            MyApp.config.applyDisplaySettings(this, contentLayout, myWakeLock, colorMode, true, true);
            MyApp.config.applyScreenOptions(this);
            try{
                // Reading text info here only primes the text view; its failure must not stop the
                // rest of the layout setup.
                if( getTextView() != null ) getTextView().getTextInfo();
            }catch (Exception e){}
            try{
                View menuButton = findViewById(2131297032);
                menuButton.setOnClickListener(v -> onMenuButtonClick(v));
                menuButton.setOnLongClickListener(v -> onMenuButtonLongClick(v));
                setupToolbarButtons(true);
            }catch (Exception e){}
            // Each floating button is set up in its own try block, so a missing or failing view
            // does not skip the ones after it.
            try{
                FloatingActionButton fabDeleteNext = findViewById(2131297034);
                if( fabDeleteNext != null ){
                    ViewUtils.applyFabStyle(fabDeleteNext);
                    fabDeleteNext.setOnClickListener(this::onFileMenu_DeleteOpenNext);
                    ViewUtils.setTooltip(fabDeleteNext, 2131821829);
                }
            }catch (Exception e){}
            try{
                View fabHolder = findViewById(2131297488);
                if( fabHolder != null ) ViewUtils.applyFabStyle(fabHolder);
                FloatingActionButton fabReadDone = findViewById(2131297035);
                if( fabReadDone != null ){
                    ViewUtils.applyFabStyle(fabReadDone);
                    fabReadDone.setOnClickListener(this::onFileMenu_ReadDone);
                    ViewUtils.setTooltip(fabReadDone, 2131820939);
                }
                FloatingActionButton fabClose = findViewById(2131297033);
                if( fabClose != null ){
                    fabClose.setOnClickListener(this::onFileMenu_Close);
                    ViewUtils.setTooltip(fabClose, 2131820742);
                }
            }catch (Exception e){}
            MyApp.config.applyLayoutSettings(this);

            //테마에 지정된 색상을 상/하단 영역에 적용한다.
            ColorKeys colorKeys = ThemeHelper.colorKeys;
            String topColor = ViewUtils.getThemeColor(this, colorKeys.topColor);
            if( topColor != null && !topColor.isEmpty() ){
                ThemeHelper.setViewIdsColors(this, false, Color.parseColor(topColor), 2131297213);
            }
            String bottomColor = ViewUtils.getThemeColor(this, colorKeys.bottomColor);
            if( bottomColor != null && !bottomColor.isEmpty() ){
                ThemeHelper.setViewIdsColors(this, false, Color.parseColor(bottomColor), 2131298003);
            }
        }catch (Exception e){}
    }

    /**
     * The page number travels as a decimal string in the message, e.g. page 12 is sent as "12".
     */
    private void setPageDelayed(int page, int delay){
        sendMessageDelayed(AppMessage.WM_VIEW_SET_PAGE, delay, "" + page);
    }
	private LinearLayout toolbar;
	private final boolean autoFit;
	private final ViewMode settings;
	private final boolean autoRotate;
	private final boolean isReadOnly;
	private final AdManager menuController;
	private final IntentLauncher intentLauncher;
	private final NavHistory navHistory;
	protected int currentPosition;
	private Handler handler;
	private long lastTouchTime;
	private ExitAction displayState;
	private String bookPath;
	private SpenGestureController bitmapLoader;
	private ReadingListener fileHolder;
	private ScaleSettingsPanel.ScaleListener cropController;
	private FileListPageView effectManager;

	private void showQuickMenu() {
		try{
			this.dismissDialogs();

			// Reuses an existing panel. Only a dismissed panel (reference cleared) is rebuilt.
			if( this.dialog == null ) {
				dialog = new ButtonPanel(this, getCurrentFileName(), new MenuCallbacks.MenuCallbackAdapter() {

					@Override
					public void onPressed(View view) {
						super.onPressed(view);
						actViewImage.this.btnQuickMenu_AutoScrollClick(view);
					}

					@Override
					public void onClick(View view) {
						super.onClick(view);
						actViewImage.this.btnQuickMenu_AutoScroll_OptionClick(view);
					}

					// Clearing the reference makes the next showQuickMenu build a fresh panel.
					@Override
					public void onDismiss() {
						super.onDismiss();
						actViewImage.setDialog(actViewImage.this, null);
						actViewImage.setQuickMenuClosed(actViewImage.this, true);
					}

					@Override
					public void onScroll(View view) {
						super.onScroll(view);
						actViewImage.this.btnOptionClick(view);
					}

					// Syncs the panel buttons with the actual auto-scroll and speech state each
					// time it is shown. The panel object can be reused while state changes.
					@Override
					public void onReady() {
						super.onReady();
						actViewImage.setQuickMenuClosed(actViewImage.this, false);
						// 버튼 상태 복원
						actViewImage.setAutoScrollMenuState(actViewImage.this, actViewImage.this.isAutoScrolling());
						actViewImage.setTtsMenuState(actViewImage.this,
								actViewImage.getTtsController(actViewImage.this).isReading()
								&& actViewImage.getTtsController(actViewImage.this).isSpeakingNow());
					}

					@Override
					public void onTouch(View view) {
						super.onTouch(view);
						actViewImage.this.btnQuickMenu_TTSClick(view);
					}

					@Override
					public void onLayout(View view) {
						super.onLayout(view);
						actViewImage.this.btnQuickMenu_TTS_OptionClick(view);
					}

					@Override
					public void onPreShow(View view) {
						super.onPreShow(view);
						// 음성낭독이 준비되지 않았다면 새로 시작하고, 아니면 일시정지한다
						try{
							if( !actViewImage.getTtsController(actViewImage.this).isReady() ) {
								TtsManager.setSpeakDelay(MyApp.app.getTtsSpeakDelay());
								TtsManager.setVolume(MyApp.app.getTtsVolume());
								actViewImage.initRootHandlerFor(actViewImage.this);
								if( actViewImage.this.isAutoScrolling() ) {
									actViewImage.getPageViewFor(actViewImage.this).pauseAutoScroll();
								}
								actViewImage.refreshTtsStateFor(actViewImage.this);
								actViewImage.getTtsController(actViewImage.this).start(actViewImage.this.getBaseContext(), MyApp.app.isTtsAutoRead());
								return;
							}
						}catch(Exception e){}
						actViewImage.this.btnQuickMenu_TTS_PauseClick(view);
					}

					@Override
					public void onDetach(View view) {
						actViewImage.addViewIfMissingFor(actViewImage.this, view);
					}
				});
			}

			dialog.show();

		}catch(Exception e){
		}
	}

	static void closeViewFor(actViewImage g) {
		g.closeView();
	}

	static void showQuickMenuFor(actViewImage g) {
		g.showQuickMenu();
	}

	/**
	 * Handles a single-pointer tap. A mouse-button mapping from the webtoon controller wins over
	 * the touch-zone settings. Returns false when the event is not a page tap, so the caller can
	 * process it another way. An exception inside the zone logic still returns true and consumes
	 * the event.
	 */
	private boolean handleTouchZone(MotionEvent event) {
		
		try{
			IntHolder.setValue(0);
			// Multi-touch gestures such as pinch are never treated as taps.
			if( event.getPointerCount() != 1 ) return false;

			//최상위 레이어에 있는 마우스 입력부터 먼저 처리한다
			try{
				// Read the field into a local once so the null check and the later use see the
				// same controller.
				WebtoonViewController adapter = webtoonAdapter;
				if( adapter != null ) {
					PageAction option = ReaderView.resolveKeyAction(adapter.toolType, adapter.mouseButton);
					// Any mapped mouse action consumes the event, including ones the switch
					// ignores.
					if( option != PageAction.NONE) {
						switch( option ) {
							case PAGE_PREV:
								refreshView(false);
								break;
							case PAGE_NEXT:
								refreshView(true);
								break;
							case VIEW_OPTION:
								sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
								break;
							case AUTO_SCROLL:
								sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
								break;
							case VIEW_CLOSE:
								sendMessage(AppMessage.WM_VIEW_CLOSE);
								break;
							default:
								break;
						}
						
						return true;
					}
				}
			}catch(Exception e){}
		
			
			TouchMode touchMode = MyApp.app.getTouchMode();
			
			// 우-좌 이미지 보기 모드에서는 터치 영역의 방향도 바꾸어준다
			if( isRightToLeft() ) {
				if( touchMode == TouchMode.TOP_BOTTOM) 				touchMode = TouchMode.TOP_BOTTOM_REVERSE;
				else if( touchMode == TouchMode.TOP_BOTTOM_REVERSE) 	touchMode = TouchMode.TOP_BOTTOM;
				else if( touchMode == TouchMode.LEFT_RIGHT) 		touchMode = TouchMode.LEFT_RIGHT_REVERSE;
				else if( touchMode == TouchMode.LEFT_RIGHT_REVERSE) 	touchMode = TouchMode.LEFT_RIGHT;
			}
		

			if( touchMode == TouchMode.TOP_BOTTOM ) {
				// A move at or beyond the touch threshold counts as a drag, not a tap, so paging
				// is skipped.
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInTopArea( event ) ) {
					refreshView( false );
				} else if ( isTouchInBottomArea( event ) ) {
					refreshView( true );
				} else return false;
			}else if( touchMode == TouchMode.TOP_BOTTOM_REVERSE ) {
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInTopArea( event ) ) {
					refreshView( true );
				} else if ( isTouchInBottomArea( event ) ) {
					refreshView( false );
				} else return false;
			}else if( touchMode == TouchMode.LEFT_RIGHT ) {
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInLeftArea( event ) ) {
					refreshView( false );
				} else if ( isTouchInRightArea( event ) ) {
					refreshView( true );
				} else return false;
			}else if (touchMode == TouchMode.LEFT_RIGHT_REVERSE) {
				if (touchHelper.getDistance() >= ScrollInputHelper.touchAngle) return false;
				if (isTouchInLeftArea( event )) {
					refreshView( true );
				} else if (isTouchInRightArea( event )) {
					refreshView( false );
				} else return false;
			}else if( touchMode == TouchMode.NEXT_PAGE ) {
				this.refreshView( true );
			}else if( touchMode == TouchMode.USER_TOUCH) {
				// 사용자가 설정한 설정값을 이용한다
				PageAction option = this.getTouchAction(TapType.SINGLE_TAP, event);
				// 읽기 방향에 따라서 키 값을 변환해야 한다
				if( isRightToLeft() ) {
					// 보기 방향을 뒤집어야 한다
					if( option == PageAction.PAGE_PREV )  {
						option = PageAction.PAGE_NEXT;
					}else if( option == PageAction.PAGE_NEXT ) {
						option = PageAction.PAGE_PREV;
					}
				}
	
				// Without the action listener, user-defined touch actions are not handled and the
				// event is passed on.
				if( dialogHelper2 != null )
					return dialogHelper2.onTouchAction(event, option);
				else return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	private void openFileAndMaybeClose(String nextFile, boolean closeAfter) {
		requestImageOpen(nextFile, false, closeAfter, 0);
	}

	private void bindControlsDefault() {
		bindControls(false);
	}

	/**
	 * Reapplies the screen settings, then rebinds the controls while keeping the current toolbar
	 * visibility.
	 */
	private void reapplyScreenSettings() {
		try{
			MyApp.app.applyScreenSettings(this, contentLayout, wakeLock, colorMode, true, true);
			bindControls(isControlsVisible());
		}catch(Exception e){}
	}

	private void showFileMenu() {
		try{
			this.dismissDialogs();
			new FileMenuDialog(this, new MenuCallbacks.MenuCallbackAdapter()).show();
		}catch(Exception e){}
	}

	static void applyPageActionFor(actViewImage g, IndexConverter action, boolean first, boolean second) {
		g.applyPageAction(action, first, second);
	}

	static void showFileMenuFor(actViewImage g) {
		g.showFileMenu();
	}

	/**
	 * Does nothing in webtoon mode or when TTS was never initialised. Otherwise it pauses speech
	 * that is currently playing.
	 */
	private void resumeTtsIfNeeded() {
		
		// 웹툰보기 모드와는 같이 쓸 수 없음
		if( webtoonMode ) return;
		
		try{
			// 현재 TTS가 초기화 되지 않았다면 종료
			if( !ttsController.isReady()) return;

			// Creates the handler before the pause call if it does not exist yet.
			if( handler == null )
				this.initRootHandler();

			if( ttsController.isSpeakingNow() ) {
				ttsController.pauseSpeaking(getBaseContext());
			}

		}catch(Exception e){}

	}

	/**
	 * Reads the field once, releases the loader, then clears the field. A second call is then a
	 * no-op.
	 */
	private void releaseBitmapLoader() {
		try{
			SpenGestureController loader = bitmapLoader;
			if( loader != null ) {
				loader.disconnect(this);
			}
			
			bitmapLoader = null;
			
		}catch(Exception e){
		}
	}

	/**
	 * The listeners are reattached on every call. The light-theme colours are applied only when
	 * that theme is active. The visible argument decides whether the toolbar is shown.
	 */
	private void bindControls(boolean visible) {
		try{
			final LinearLayout layout = this.getControlsLayout();
			if( layout != null ) {
				ImageButton imageButton;
				imageButton = layout.findViewById(2131296406);
				if( imageButton != null ) {
					imageButton.setOnClickListener(v -> onBookmark_AddClick(v));
					imageButton.setLongClickable(true);
					imageButton.setOnLongClickListener(v-> onLongClickMenu(v));
				}
				ViewUtils.setTooltipResId(imageButton, 2131822529);

				View view1 = layout.findViewById(2131296708);
				View view2 = layout.findViewById(2131297793);
				ViewUtils.hideView(view1);
				ViewUtils.hideView(view2);

				imageButton =  layout.findViewById(2131296706);
				if( imageButton != null ) {	
					imageButton.setOnClickListener(v -> onTwoPage_CurClick(v));
					ViewUtils.setViewEnabled(imageButton, !webtoonMode);
				}
				ViewUtils.setTooltipResId(imageButton, 2131821430);
	
				// 틀에 맞추기 버튼
				imageButton = layout.findViewById(2131296612);
				if( imageButton != null ) imageButton.setOnClickListener(v -> onViewOptionClick(v));
				ViewUtils.setTooltipResId(imageButton, 2131821766);
				
				// 옵션관련 버튼을 처리함
				View view = findViewById(2131296609);
				if( view != null ) view.setOnClickListener(v -> btnOptionClick(v));
				
				// 파일메뉴버튼 Click이벤트
				imageButton = layout.findViewById(2131296611);
				if( imageButton != null ) {
					imageButton.setOnClickListener(v -> onFileMenuClick(v));
				}
				// The timer button stands in the toolbar too: it opens the sleep timer, or stops a running one.
				View timerButton = getTtsTimerButton();
				if( timerButton != null ) timerButton.setOnClickListener(v -> btnControl_TTS_TimerClick(v));

				ViewUtils.hideView(layout.findViewById(2131296405));
				ViewUtils.hideView(layout.findViewById(2131296465));
				ViewUtils.hideView(layout.findViewById(2131296469));
								
				ViewGroup ll =  layout.findViewById(2131297379);
				ThemeHelper.tintImageButtons(this, ll);
				ThemeHelper.tintImageButtons(this, this.getSeekLayout());
				setupControls(this.getSeekLayout());

				// A failure in the theming step does not stop applyControlVisibility from running.
				try{
					if( MyApp.app.isLightTheme(this) ) {
						ViewUtils.setViewAlpha(layout, 1.0f);
					
						BaseDialog2.attachTo(this, layout, true, true);
						BaseDialog2.attachTo(this, ll, true, true);
						
						ViewUtils.setBackgroundColorRes(ll, 2131099803);
						ViewUtils.setBackgroundColorRes(layout.findViewById(2131297433), 2131099803);
						ViewUtils.setBackgroundColorRes(layout.findViewById(2131297434), 2131099803);
						
						ViewUtils.setBackgroundColor(findViewById(2131297415), Color.parseColor("#DFDFDF"));
						resetSeekLayout(this.getSeekLayout());
					}
				}catch(Exception e){}
				
				applyControlVisibility(visible);
			}
		}catch(Exception e) {}			 
	}

	/**
	 * Returns true only for the action "APP_CLOSE", matched ignoring case. It posts an exit
	 * message rather than closing directly. A null intent or a missing or empty action returns
	 * false.
	 */
	private boolean handleAppCloseIntent(Intent intent) {

		try{

			// intent가 없거나, Action이 없으면 종료함
			IntHolder.setValue(0);
			if( intent == null ) return false;

			String action = intent.getAction();
			if( action == null || action.isEmpty() ) return false;
			
			if( action.equalsIgnoreCase("APP_CLOSE") ) {
				sendMessage(AppMessage.WM_TOUCH_APP_EXIT);
				return true;
			}
			
		}catch(Exception e){
			
		}

		return false;

	}

	/**
	 * The navigation icons animate only when no quick-menu panel is open during auto-scroll.
	 */
	private void updateMenuIcons() {
		if( isAutoScrolling() ) {
			updateNavigationIcons( dialog == null );
			updateAutoScrollIcon(isAutoScrolling());
		}else {
			updateNavigationIcons(false);
		}
	}

	static void addViewIfMissingFor(actViewImage g, View view) {
		g.addViewIfMissing(view);
	}

	static void updateMenuIconsFor(actViewImage g) {
		g.updateMenuIcons();
	}

	/**
	 * Not available in webtoon mode. Starts TTS if it is not initialised. If TTS is initialised
	 * but idle, it restarts playback. If TTS is already reading, it leaves it alone.
	 */
	private void reloadViewer(boolean autoStart ) {
		if( webtoonMode ) {
			return;
		}
		
		try{
			TtsManager.setSpeakDelay(MyApp.app.getTtsSpeakDelay());
			TtsManager.setVolume(MyApp.app.getTtsVolume());
			
			this.initRootHandler();
	
			// 현재 자동 스크롤 중일 경우는 일단 중지함
			if( isAutoScrolling() ) {
				pauseAutoScroll();
			}

			if( !ttsController.isReady() ) {
				// Shows the quick menu so the TTS controls are visible while speech starts.
				this.showQuickMenu();
				hideOverlay();
				
				ttsController.start(getBaseContext(), autoStart);
				
			}else if( !ttsController.isReading() ) {
				ttsController.startPlayback(getBaseContext());
			}
	
		}catch(Exception e){}
	}

	/**
	 * Created lazily, once. Returns null if construction throws, and callers catch the resulting
	 * exception.
	 */
	private FileListPageView getOrCreateEffectManager() {
		try{
			if( effectManager == null ) {
				effectManager = new FileListPageView(this, true, getMainContainer(), getPageSeekListener());
				effectManager.contentType = FileType.IMAGE;
				effectManager.hideControls();
			}
		}catch(Exception e){}

		return effectManager;
	}

	private void emptyCheck() {
		
	}

	static boolean isWebtoonMode(actViewImage g) {
		return g.webtoonMode;
	}

	static void openFileFor(actViewImage g, String fileName) {
		g.openFile(fileName);
	}

	static void updateQuickMenuVisibilityFor(actViewImage g, boolean visible) {
		g.updateQuickMenuVisibility(visible);
	}
	
	private void hideControlsNow() {
		hideEffectControls();
	}
	
	/**
	 * Returns false until the page is loaded. For example, with 10 pages, index 9 or higher counts
	 * as the last page.
	 */
	private boolean isOnLastPage() {
		try {
			if(getPageCount() <= 0)	return false;
			return(getCurrentPageIndex() >= getPageCount() -1);
			
		}catch(Exception e){}
		
		return false;
	}

	private void emptyUpdate() {
		
	}
	
	/**
	 * true shows the toolbar and refreshes progress and the preview button. false hides the
	 * toolbar and the effect controls.
	 */
	private void applyControlVisibility(boolean animate) {
		try
		{
			this.prepareLayout();
			ViewUtils.showView(this.getSeekLayout());
	
			// 하단 툴바 보기숨기기를 처리해야 한다
			final LinearLayout toolbarLayout = getControlsLayout();
			if( toolbarLayout != null ) {
				
				// 네비게이션 버튼 상태 업데이트
				updateNavigationIcons(animate);
				
				LayoutHelper.attach(this, toolbarLayout);
			
				if( animate ) {
	
					TextView toggle_btn = findViewById(2131298096);
					if( toggle_btn != null ) {
						toggle_btn.setOnClickListener(v-> onToggleClick(v));
					}
				
					hideOverlay();
					clearState();
					
					ViewUtils.showView(toolbarLayout);
					// Progress is updated only when a page view exists.
					try{
						if( getPageView() != null )
							updateProgress(getPageRealIndex());
					}catch(Exception e) {}
					updatePreviewButton();
				
				}else {
					ViewUtils.hideView(toolbarLayout);
					
					hideControlsNow();
				}
				
				MyApp.app.updateToolbarView(this, toolbarLayout.findViewById(2131297791), false);
				updateLayout();
			}

		}catch(Exception e){}
	}

	static LinearLayout getToolbar(actViewImage g) {
		return g.toolbar;
	}

	static void openFileAtFor(actViewImage g, String fileName, boolean option) {
		g.openFileAt(fileName, option);
	}

	static void updateTtsQuickMenuFor(actViewImage g) {
		g.updateTtsQuickMenu();
	}

	/**
	 * Closes one overlay layer, or all of them when clearAll is set. Returns true if something was
	 * dismissed or the toolbar is attached, so a back press can be consumed instead of leaving the
	 * screen.
	 */
	private boolean clearOverlays(boolean clearAll, boolean shouldClose) {
		boolean changed = false;
		try
		{
			ViewUtils.setupWindow(this);
			
			menuController.refreshBanners();
			
			// When shouldClose is set, dismissPopups runs first. Its result short-circuits the
			// toolbar check.
			if( (shouldClose && MyApp.app.dismissPopups(this)) || (!isFinishing() && LayoutHelper.isAttached(this, this.getControlsLayout())) ){
				changed = true;
			}else changed = false;
	
			// Stacked views are removed even when changed is true if clearAll asks for it.
			// Otherwise they are only removed when nothing else was dismissed.
			if( !changed || clearAll ) {
				// 표시된 뷰들을 하나씩 숨기고 목록에서 제거함
				while( !pageList.isEmpty() ) {
					ViewUtils.hideView((View) pageList.get(0));
					pageList.remove(0);
					changed = true;
					
					if( !clearAll  ) break;
				}
			}

			// Toolbar buttons depend on whether any stacked view remains.
			this.setupToolbarButtons(pageList.isEmpty());
			
			this.updateLayout();
	
		}catch(Exception e){}
		
		return changed;
	}

	private void showEffectManager() {
		try {
			FileListPageView manager = getOrCreateEffectManager();
			manager.reload(this);
		
		}catch(Exception e){}
	}

	/**
	 * Returns true if either quick menu has something to show. Auto-scroll is checked before TTS,
	 * so an active auto-scroll makes this true even if TTS is not ready.
	 */
	private boolean isTtsMenuAvailable() {
		if( !MyApp.app.isTtsQuickMenuEnabled() && !MyApp.app.isAutoScrollQuickMenuEnabled() )
			return false;
		
		if( MyApp.app.isAutoScrollQuickMenuEnabled() && isAutoScrolling() ) {
			return true;
		}
		
		if( MyApp.app.isTtsQuickMenuEnabled() ) {
			return ttsController.isReady();
		}
		
		return false;
	}

	/**
	 * Posts through the screen's handler after delay milliseconds. sendMessage is the zero-delay
	 * form.
	 */
	private void sendMessageDelayed(AppMessage action, int delay, String...tokens) {
		ViewUtils.postMessage(getHandlerSafe(), action.getValue(), delay, tokens);
	}

	private void updateMenuButtons() {
		if (!isTtsMenuAvailable()) {
			hideMenuPanels();
			updateMenuIcons();
			return;
		}

		// Auto-scroll takes priority. While it runs, the TTS menu is disabled even if TTS is
		// available.
		boolean showScroll = false;
		boolean showTts = false;
		if (MyApp.app.isTtsQuickMenuEnabled()) {
			showTts = ttsController.isAvailable() || ttsController.isReady();
		}
		if (MyApp.app.isAutoScrollQuickMenuEnabled() && isAutoScrolling()) {
			showScroll = true;
			showTts = false;
		}

		ViewUtils.setViewEnabled(getTtsMenu(), showTts);
		ViewUtils.setViewEnabled(getAutoScrollMenu(), showScroll);

		updateFavoriteIcon();
	}

	static NavHistory getNavHistory(actViewImage g) {
		return g.navHistory;
	}

	static void openFileFromFor(actViewImage g, String fileName, boolean option) {
		g.openFileFrom(fileName, option);
	}

	static void refreshStatusFor(actViewImage g) {
		g.refreshStatus();
	}

	/**
	 * Resolves the path to absolute first. forward sends the request app-wide rather than to this
	 * screen's handler. The message is posted before closeView, so it is already queued when the
	 * view closes.
	 */
	private void requestImageOpen(String fileName, boolean forward, boolean isClose, int delay ) {
		try {
			fileName = StoragePaths.resolveAbsolute(this, fileName);
			
			if( forward ) {
				MyApp.app.sendGlobalMessage(AppMessage.WM_FILE_OPEN_REQ_IMAGE.getValue(), delay, new String[]{fileName});
			}else
				sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_IMAGE, delay, fileName);
			
			if( isClose ) 
				this.closeView();

		}catch(Exception e){}

	}

	private void notifyEffectChanged() {
		try{
			FileListPageView manager = getOrCreateEffectManager();
			manager.notifyDataChanged();
		}catch(Exception e){}
	}
	
	private boolean isBottomPanelVisible() {
		return ViewUtils.isVisible(findViewById(2131297248));
	}

	private void sendMessage(AppMessage wm, String...tokens) {
		ViewUtils.postMessage(getHandlerSafe(), wm.getValue(), 0L, tokens);
	}

	/**
	 * The auto-scroll menu is always restyled to match the page background. Its click listeners
	 * are bound only when it is shown.
	 */
	private void updateQuickMenuVisibility(boolean visible) {
		try {
			ViewUtils.setViewEnabled(getAutoScrollMenu(), visible);
			ViewStyles.applyToGroup(getBaseContext(), getAutoScrollMenu(), getPageView().getBackColorInt());
			if( visible ) {
				View view;

				view = this.getAutoScrollMenu().findViewById(2131296425);
				if( view != null )
					view.setOnClickListener(v -> btnQuickMenu_AutoScrollClick(v));
				view = this.getAutoScrollMenu().findViewById(2131296426);
				if( view != null ) {
					view.setOnClickListener(v -> btnQuickMenu_AutoScroll_OptionClick(v));
					setLongClickHandler(view);
				}
			}
		}catch(Exception e){}
	}

	static FileListPageView getEffectManager(actViewImage g) {
		return g.effectManager;
	}

	static FileListPageView getOrCreateEffectManagerFor(actViewImage g) {
		return g.getOrCreateEffectManager();
	}

	static void refreshPageInfoFor(actViewImage g) {
		g.refreshPageInfo();
	}

	private void hideEffectControls() {
		try{
			getOrCreateEffectManager().hideControls();
		}catch(Exception e){}
	}

	private void selectPage(int index) {
		scrollEffectManagerTo(index);
	}

	private void updateTtsQuickMenu() {
		try {
			if( !isTtsMenuAvailable() ) {
				hideMenuPanels();
				updateMenuIcons();
				return;
			}
			// When only the auto-scroll menu is enabled, the TTS menu is hidden and none of its
			// buttons are bound.
			if( !MyApp.app.isTtsQuickMenuEnabled() ) {
				hideTtsMenu();
				return;
			}
			updateMenuButtons();
			initTtsMenu();

			// 배경색이 밝으면 검은 글자, 어두우면 흰 글자를 사용한다
			String backColor = getPageView().getBackColor_Real();
			String textColor = ColorUtils.isLightHex(backColor) ? "#000000" : "#FFFFFF";
			ViewStyles.applyColorString(this, getTtsMenu(), backColor, textColor);

			View view = getTtsMenu().findViewById(2131296427);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTSClick(v));
				ViewUtils.setTooltipResId(view, 2131821402);
			}
			view = getTtsMenu().findViewById(2131296431);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTS_PauseClick(v));
				ViewUtils.setTooltipResId(view, 2131821406);
			}
			view = getTtsMenu().findViewById(2131296428);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTS_OptionClick(v));
				setLongClickHandler(view);
				ViewUtils.setTooltipResId(view, 2131822524);
			}
			view = getTtsMenu().findViewById(2131296433);
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_PosRestoreClick(v));
				ViewUtils.setTooltipResId(view, 2131821405);
			}
			view = getTtsMenu().findViewById(2131296432);
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_PlayCurClick(v));
				ViewUtils.setTooltipResId(view, 2131821410);
			}
			view = getTtsTimerButton();
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_TimerClick(v));
				ViewUtils.setTooltipResId(view, 2131821414);
			}
			updateFavoriteIcon();
			updateTtsControls();
		}catch(Exception e){}
	}

	static IntentLauncher getIntentLauncher(actViewImage g) {
		return g.intentLauncher;
	}

	static void showEffectManagerFor(actViewImage g) {
		g.showEffectManager();
	}

	static void refreshToolbarStateFor(actViewImage g) {
		g.refreshToolbarState();
	}

	private void scrollEffectManagerTo(int index) {
		try{
			getOrCreateEffectManager().scrollToPage(index);
		}catch(Exception e){}
	}
    private final KeyAction keyAction;
    private final boolean bookmarkEnabled;
    private int currentIndex;
    private int pendingIndex;
    private boolean firstLayoutDone;
    private boolean restoreRequested;
    private Timer autoScrollTimer2;
    private LinearLayout bottomBar;
    private LinearLayout footerLayout;
    private MediaSessionHelper.MediaKeyHandler directionListener;
    private String currentFile;
    private boolean instantClose;
    private Timer autoScrollTimer;

    /**
     * Returns the webtoon adapter's current name in webtoon mode. Otherwise it uses the page
     * view's file name, falling back to the app file's name when that is null or empty. Any
     * exception returns an empty string, which callers treat as "no file".
     */
    private String getCurrentFileName() {
        try {
            if (this.webtoonMode) {
                return this.webtoonAdapter.getCurrentFileName();
            }
            String fileName = this.getPageView().getFileName();
            // A null or empty name from the page view falls back to the underlying file's name.
            return fileName == null || fileName.isEmpty() ? this.getPageView().getAppFile().getName() : fileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The static access methods below let listeners and helpers outside this class reach private
     * members through a reference to the activity.
     */
    static WebtoonViewController accessWebtoonController(actViewImage image) {
        return image.webtoonAdapter;
    }

    static void accessReloadPages(actViewImage image) {
        image.reloadPages();
    }

    static boolean accessSyncWhenAllowed(actViewImage image) {
        return image.syncWhenAllowed();
    }

    static AdManager accessMenuController(actViewImage image) {
        return image.menuController;
    }

    static MediaSessionHelper.MediaKeyHandler accessKeyListener(actViewImage image) {
        return image.getKeyListener();
    }

    static int accessRealPageMaxSynced(actViewImage image) {
        return image.getRealPageMaxSynced();
    }

    static ButtonPanel accessAutoScrollDialog(actViewImage image) {
        return image.dialog;
    }

    static ViewGroup accessToolbarContainer(actViewImage image) {
        return image.getToolbarContainer();
    }

    static void accessRefreshPageDisplay(actViewImage image) {
        image.refreshPageDisplay();
    }

    static TtsController accessClockState(actViewImage image) {
        return image.ttsController;
    }

    static OptionsPanel.Listener accessOptionsListener(actViewImage image) {
        return image.getOptionsListener();
    }

    static ViewMode accessViewMode(actViewImage image) {
        return image.settings;
    }

    static PreferencesPanel.PreferencesListener accessMenuCallback(actViewImage image) {
        return image.getMenuCallback();
    }

    static KeyAction accessKeyAction(actViewImage image) {
        return image.keyAction;
    }

    static PageViewMode accessFileViewMode(actViewImage image, String name) {
        return image.getFileViewMode(name);
    }

    static Handler accessHandler(actViewImage image) {
        return image.handler;
    }

    /**
     * Enabled icons get a fixed highlight colour; disabled ones get the configured icon colour. A
     * null view is skipped, and tint errors are ignored.
     */
    private void applyTint(ImageView icon, boolean enabled) {
        if (icon == null) {
            return;
        }
        try {
            if (enabled) {
                ViewUtils.setHighlightColor(icon, -16711681);
            } else {
                ViewUtils.setIconTint(icon, MyApp.config.getIconColor(icon.getContext()));
            }
        } catch (Exception ignored) {
        }
    }

    private ViewGroup getToolbarContainer() {
        return (ViewGroup) findViewById(2131297351);
    }

    private ViewGroup getSecondaryContainer() {
        return (ViewGroup) findViewById(2131297352);
    }

    /**
     * The footer is looked up once inside the controls layout and cached. If the layout is not
     * available, null is returned.
     */
    private LinearLayout getFooterLayout() {
        try {
            if (this.footerLayout == null) {
                this.footerLayout = (LinearLayout) getControlsLayout().findViewById(2131297310);
            }
            return this.footerLayout;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isControlsVisible() {
        boolean visible = false;
        try {
            LinearLayout layout = getControlsLayout();
            if (layout == null) {
                return false;
            }
            visible = ViewUtils.isVisible(layout);
        } catch (Exception ignored) {
        }
        return visible;
    }

    /**
     * The button shows only outside webtoon mode, and then reflects whether the page view's mode
     * is active.
     */
    private void updateIcon(ImageView btn) {
        try {
            ViewUtils.setVisible(btn, !this.webtoonMode);
            if (this.webtoonMode) return;

            if (this.getPageView() == null) return;

            MenuRow.applyButtonState(btn,
                    this.getPageView().isModeActive()
                            ? MenuRow.ButtonState.SELECTED
                            : MenuRow.ButtonState.ENABLED,
                    true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the preview button, seek bar, percent text and toon button found in the container. Any
     * missing view is skipped, and an error stops binding the views that follow.
     */
    private void setupControls(final ViewGroup container) {

        try {
            final ImageButton btnPreview = (ImageButton) container.findViewById(2131296618);
            if (btnPreview != null) {
                btnPreview.setOnClickListener(this::onPagePreviewClick);
                applyTint(btnPreview, MyApp.config.isPagePreviewEnabled());
            }
            ViewUtils.setTooltip(btnPreview, 2131822257);
            final AppCompatSeekBar seekBar = findSeekBarIn(container);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code must not trigger a jump
                        // back into the page.
                        if (fromUser) {
                            actViewImage.seekToProgress(actViewImage.this, progress, false, false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The seek preview starts and ends only past page 2 and only when the
                        // preview setting is on. Both callbacks check the same condition, so every
                        // begin has a matching end.
                        if (actViewImage.getCurrentPage2(actViewImage.this) > 2) {
                            if (MyApp.config.isSeekPreviewEnabled()) {
                                actViewImage.beginSeek(actViewImage.this, actViewImage.getFileName2(actViewImage.this));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (actViewImage.getCurrentPage2(actViewImage.this) > 2) {
                            if (MyApp.config.isSeekPreviewEnabled()) {
                                actViewImage.endSeek(actViewImage.this);
                            }
                        }
                    }
                });

                seekBar.setOnClickListener(v -> onSeekClick(v));
            }
            final TextView textPercent = (TextView) container.findViewById(2131298384);
            if (textPercent != null) {
                ViewUtils.setTooltip(textPercent, 2131822256);
                textPercent.setOnClickListener(v -> onPageInfoClick(v));
            }

            final Button btnToon = (Button) container.findViewById(2131296617);
            if (btnToon != null) {
                ViewUtils.setTooltip(btnToon, 2131822558);
                btnToon.setOnClickListener(v -> openToonMode(v));
            }
        } catch (Exception ignored) {
        }
    }

    private void onSeekClick(View view) {
        seekToPage(getCurrentPageIndex());
    }

    private void onPageInfoClick(View view) {

        try {
            resetSeekState();
            if (this.getPageView() == null) {
                return;
            }
            // Shown as 1-based. For example, page index 49 of 200 gives 50 * 100 / 200 = 25.00
            // percent. The value is capped at 100, and stays 0 when the total is below 1.
            final int currentPage = this.getCurrentPageIndex() + 1;
            final int totalCount = getPageMaxCount();

            float percent = 0.0f;
            if (totalCount >= 1) {
                float val = (currentPage * 100.0f) / totalCount;
                if (val >= 100.0f) val = 100.0f;
                // Rounded to two decimals through a string with a dot separator, which parses
                // back in every locale.
                String prog = String.format(Locale.US, "%.2f", val);
                try {
                    percent = Float.parseFloat(prog);
                } catch (Exception e) {
                    percent = 0.0f;
                }
            }
            com.alvario.easyview.ezview.PageJumpDialog.show(this, getControlsLayout(), percent, currentPage, totalCount, true, new ImagePageListener(this));
        } catch (Exception ignored) {
        }
    }

    /**
     * Created once and reused. Each value callback copies one cut edge from config into the viewer
     * and saves the options.
     */
    private ScaleSettingsPanel.ScaleListener getCutListener() {
        if (this.cropController == null) {
            this.cropController = new ScaleSettingsPanel.ScaleListener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onFirstValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutBottom(MyApp.config.getCutBottom());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutCenter(MyApp.config.getCutCenter());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onThirdValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutLeft(MyApp.config.getCutLeft());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onResetRequested() {
                    if (actViewImage.getViewer(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.getViewer(actViewImage.this).resetCut();
                        actViewImage.getViewer(actViewImage.this).getOption().cut.reset();
                    } catch (Exception ignored) {
                    } finally {
                        actViewImage.getViewer(actViewImage.this).applyCut();
                        actViewImage.resetCropState(actViewImage.this);
                        actViewImage.accessRefreshPageDisplay(actViewImage.this);
                        MyApp.config.saveOptions();
                    }
                }

                @Override
                public void onFourthValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutRight(MyApp.config.getCutRight());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFifthValueChanged() {
                    try {
                        actViewImage.getViewer(actViewImage.this).setCutTop(MyApp.config.getCutTop());
                        MyApp.config.saveOptions();
                    } catch (Exception ignored) {
                    }
                }
            };
        }
        return this.cropController;
    }

    /**
     * Updates the same running/stopped icon in the menu panel, the auto-scroll dialog and the
     * toolbar. The footer shows while running only when the auto-scroll bar setting is on.
     */
    private void updateAutoScrollIcon(boolean running) {
        int iconRes;
        if (running) {
            iconRes = 2131231410;
        } else {
            iconRes = 2131231409;
        }
        try {
            PagedMenuPanel menuPanel = this.dialogHelper;
            if (menuPanel != null) {
                menuPanel.updateItemState(LayoutItem.BUTTON_AUTO_SCROLL, iconRes);
            }
            ButtonPanel autoScrollDialog = this.dialog;
            if (autoScrollDialog != null && autoScrollDialog.getZoomInView() != null) {
                this.dialog.getZoomInView().setImageResource(iconRes);
            }
            ImageView icon = (ImageView) getToolbarContainer().findViewById(2131296425);
            if (icon != null) {
                icon.setImageResource(iconRes);
            }
            if (MyApp.config.isAutoScrollBarEnabled()) {
                updateFooterVisibility(running);
            } else {
                updateFooterVisibility(false);
            }
        } catch (Exception ignored) {
        }
    }

    private void updatePreviewButton() {
        try {
            if (this.webtoonMode) {
                return;
            }

            if (this.getPageView() == null) return;

            updateIcon((ImageButton) this.getControlsLayout().findViewById(2131296706));
        } catch (Exception ignored) {
        }
    }

    private void resetSeekLayout(ViewGroup container) {
        try {
            ViewUtils.setLayoutWidth((ViewGroup) container.findViewById(2131297432), -1);
            ViewUtils.setLayoutWidth((TextView) container.findViewById(2131298384), -1);
        } catch (Exception ignored) {
        }
    }

    private ImageView getPreviewImage() {
        try {
            return (ImageView) getSecondaryContainer().findViewById(2131296434);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Needs both access checks and a non-empty file name. When sync completes, the returned file
     * is opened through a file-open message.
     */
    private void offerFileOpen() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return;
        }
        try {
            if (!FeatureAccessChecker.requireAccessFlag(
                    this, false)) {
                return;
            }
            final String filename = getCurrentFileName();
            if (filename.isEmpty()) {
                return;
            }
            SyncManager.startSyncWithCheck(
                    this,
                    true,
                    filename,
                    new SyncManager.SyncCallback() {
                        @Override
                        public void onFailure(String errorMessage) {
                            super.onFailure(errorMessage);
                        }

                        @Override
                        public void onComplete(String file) {
                            super.onComplete(file);
                            actViewImage.sendMessageTo(actViewImage.this,
                                    AppMessage.WM_FILE_OPEN_REQ,
                                    new String[]{file});
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * A positive lastCheckTime means a check was done before, so the existing sync result is read
     * instead of posting a new upload. Nothing is posted while the options screen is marked as
     * created.
     */
    private void syncUpload() {
        try {
            if (!MyApp.config.isSyncEnabled()) {
                return;
            }
            // Clear any status left over from an earlier sync before deciding what to do.
            SyncManager.statusText = "";
            if (lastCheckTime > 0L) {
                getSyncResult();
                return;
            }
            if (actOption.created) {
                return;
            }
            MyApp.config.postMessage(AppMessage.WM_SYNC_UPLOAD.getValue(), new String[]{getCurrentFileName()});
        } catch (Exception ignored) {
        }
    }

    private void syncUploadFile() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return;
        }
        try {
            if (!FeatureAccessChecker.requireAccessFlag(
                    this, false)) {
                return;
            }
            MyApp.config.postMessage(
                    AppMessage.WM_SYNC_UPLOAD_ONE_FILE.getValue(),
                    new String[]{getCurrentFileName()});
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false only when access is denied. Otherwise it returns true, whether or not the
     * upload actually ran.
     */
    private boolean syncWhenAllowed() {
        if (!FeatureAccessChecker.requireEcAccess(this)) {
            return false;
        }
        syncUpload();
        return true;
    }

    /**
     * Created once and reused. Next and previous ignore presses that allowAction rejects but still
     * report them as handled. Volume keys return false so the system handles them.
     */
    private MediaSessionHelper.MediaKeyHandler getKeyListener() {
        if (this.directionListener == null) {
            this.directionListener = new MediaSessionHelper.MediaKeyHandler() {
                @Override
                public void onKeyStart(boolean longPress) {
                    super.onKeyStart(longPress);
                    if (actViewImage.getViewer(actViewImage.this) != null) {
                        actViewImage.getViewer(actViewImage.this).onMediaKey();
                    }
                }

                @Override
                public boolean onNext(boolean longPress) {
                    if (!MediaSessionHelper.allowAction(longPress)) {
                        return true;
                    }
                    final ReaderAction action = MyApp.config.getNextKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.NEXT, longPress);
                    return true;
                }

                @Override
                public boolean onPause2(boolean longPress) {
                    final ReaderAction action = MyApp.config.getPlayPauseKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PAUSE, longPress);
                    return true;
                }

                @Override
                public boolean onPlay2(boolean longPress) {
                    final ReaderAction action = MyApp.config.getPlayPauseKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PLAY, longPress);
                    return true;
                }

                @Override
                public boolean onPrevious(boolean longPress) {
                    if (!MediaSessionHelper.allowAction(longPress)) {
                        return true;
                    }
                    final ReaderAction action = MyApp.config.getPrevKeyAction();
                    actViewImage.handleMediaAction(actViewImage.this, action, MediaAction.PREV, longPress);
                    return true;
                }

                @Override
                public boolean onVolumeDown(boolean longPress) {
                    return false;
                }

                @Override
                public boolean onVolumeUp(boolean longPress) {
                    return false;
                }
            };
        }
        return this.directionListener;
    }

    private boolean isRightToLeft() {
        return MyApp.config.isBookModeEnabled()
                && MyApp.config.getBookDirection() == ViewDirection.RIGHT_LEFT;
    }

    /**
     * Makes sure the root handler exists before returning it.
     */
    private Handler getHandlerSafe() {
        initRootHandler();
        return this.handler;
    }

    private void setPreviewVisible(boolean show) {
        ViewUtils.setVisible(findViewById(2131297488), show);
    }

    /**
     * Restarts the ticker: after 500 ms, then every 1500 ms, a title-bar update is posted while
     * elapsedTime stays positive. The timer cancels itself once the time reaches zero or on any
     * error.
     */
    private void startClockTimer() {
        stopClockTimer();
        // Nothing to show until some time has passed, so no timer is started.
        if (this.ttsController.elapsedTime <= 0L) {
            return;
        }
        try {
            this.autoScrollTimer = new Timer();
            this.autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (actViewImage.accessClockState(actViewImage.this).elapsedTime > 0L) {
                            actViewImage.sendMessageTo(actViewImage.this, AppMessage.WM_TITLE_BAR_UPDATE_DATE, new String[0]);
                        } else {
                            actViewImage.cancelClock(actViewImage.this);
                        }
                    } catch (Exception ex) {
                        actViewImage.cancelClock(actViewImage.this);
                    }
                }
            }, 500L, 1500L);
        } catch (Exception ignored) {
        }
    }

    /**
     * The field is always cleared, even if cancel throws, so a later start never sees a stale
     * timer.
     */
    private void stopClockTimer() {
        if (this.autoScrollTimer == null) {
            return;
        }
        try {
            this.autoScrollTimer.cancel();
        } catch (Exception ignored) {
        } finally {
            this.autoScrollTimer = null;
        }
    }

    private void clearContent() {
        if (this.getPageView() != null) {
            this.getPageView().clearContent();
        }
    }

    /**
     * Skipped while the page view is missing, closing or busy. When prepareProgress declines, only
     * a redraw is done.
     */
    private void showLoadingStatus(String text, int index, int total) {
        if (this.getPageView() == null) {
            return;
        }
        if (this.getPageView().isClosing()) {
            return;
        }
        if (this.getPageView().isBusy()) {
            return;
        }
        try {
            final boolean showResult = this.getPageView().prepareProgress(text, index, total);
            if (showResult == false) {
                if (this.getPageView() != null) {
                    this.getPageView().redraw();
                }
                return;
            }
            try {
                // The progress update is posted to the handler. If posting fails, loading is
                // cleared and a delayed close is sent instead.
                getHandlerSafe().post(() -> {
                    showProgress(text, index, total);
                });
            } catch (Exception ignored) {
                try {
                    if (this.getPageView() != null) {
                        this.getPageView().setLoading(false);
                    }
                    sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (Exception ex) {
                    if (this.getPageView() != null) {
                        this.getPageView().redraw();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loading is always cleared and the view redrawn afterwards, even when the update throws.
     */
    private void showProgress(String text, int index, int total) {
        try {
            try {
                if (this.getPageView() == null) {
                    return;
                }
                sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                this.getPageView().updateProgress(text, index, total);
            } catch (Exception ignored) {
                sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            }
        } finally {
            if (this.getPageView() != null) {
                this.getPageView().setLoading(false);
                this.getPageView().redraw();
            }
        }
    }

    // Folders recognised as webtoons open in the webtoon list; anything else,
    // and a webtoon attempt that does not end in a return, opens in the page viewer.
    private void openFile(final PageViewMode type, final String filePath, final BookEntry pathChain, final String filename, final FileType fileType, boolean setPage) {
        PageViewMode listSetting = type;
        // AUTO mode turns into webtoon only when the setting is on and the file's folder is
        // recognised as a webtoon folder; any lookup error leaves the mode as AUTO.
        if (type == PageViewMode.AUTO && MyApp.config.isAutoWebtoonEnabled()) {
            try {
                String listPath = com.alvario.easyview.ezview.ViewerCore.getFolderPath(this, filePath);
                if (ThumbnailUtil.isWebtoonPath(this.getApplicationContext(), listPath)) {
                    listSetting = PageViewMode.WEB_TOON;
                }
            } catch (Exception ignored) {
            }
        }

        // Webtoon path: it either returns after handing the page list to the webtoon view, or
        // falls through to the page-viewer setup below. A text file that fails webtoon loading
        // returns early with a text-open request instead.
        if (listSetting.isWebToon()) {
            // Clear the selection and cancel outstanding preloads before loading, so work for the
            // previous file cannot fill the list being built here.
            this.viewer.selectedIndex = -1;
            PagePreloader.cancelAll();
            try {
                List list = new ArrayList();
                this.viewer.loadPages(this, list, pathChain, filename, -1, 0);
                // An empty first load gets one retry. The storage provider that owns the file
                // lists the folder of the first path segment, and that listing is loaded as the
                // page source.
                if (list.isEmpty()) {
                    try {
                        final StorageProvider comic = FileOps.getDataStore().findProvider(this.getBaseContext(), filename);
                        if (comic != null) {
                            String path = StoragePaths.stripRootAlias(this.getBaseContext(), ViewUtils.normalizePath(pathChain.getFirstSegment()));
                            final List filter = comic.listFiles(this.getBaseContext(), path);
                            if (filter != null) {
                                // The list is cleared before the second load, so only pages from
                                // the provider listing are kept.
                                list.clear();
                                this.viewer.setFileList(filter);
                                this.viewer.loadPagesFrom(false, this, list, pathChain, filename, -1, 0);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                try {
                    // The adapter takes its page source from the viewer whether or not pages were
                    // found; if the adapter is not ready yet, the failure is ignored.
                    this.webtoonAdapter.getPageState().pageSource = viewer.getPageSource();
                } catch (Exception ignored) {
                }

                // Pages were found, so the activity switches to webtoon mode. The shared list gets
                // a copy of the loaded pages, and the webtoon view receives the path through a
                // message instead of being filled directly here.
                if (!list.isEmpty()) {
                    this.webtoonMode = true;
                    // Keep this flag off while in webtoon mode; the fallback below turns it back
                    // on with enable().
                    ThreadUtils.enabled = false;
                    this.pageList2.clear();
                    this.pageList2.addAll(new ArrayList(list));
                    this.sendMessage(AppMessage.WM_FILE_TOON_PAGE_SETDATA, pathChain.toString());
                    return;
                }
                try {
                    this.webtoonMode = false;
                    ThreadUtils.enable();
                    ViewUtils.hideView(this.webtoonView);
                    ViewUtils.showView(this.getPageView());
                    this.getPageView().setRootHandler(this.handler);
                    // Only image files get the error close. A non-image file is handed to the text
                    // opener by path instead.
                    if (!FileType.isImageType(fileType)) {
                        MyApp.config.postMessage(AppMessage.WM_FILE_OPEN_REQ_TEXT.getValue(), new String[]{filePath});
                        return;
                    }
                    // The 100 ms delay lets the progress close message from the finally block be
                    // handled before the error close.
                    this.sendMessageDelayed(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                this.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            } finally {
                try {
                    this.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (Exception ignored) {
                }
            }
        }
        // Page-viewer path, reached for non-webtoon modes and for webtoon attempts that did not
        // return. The webtoon view is hidden and the page view gets the root handler before the
        // open message is queued.
        this.webtoonMode = false;
        ViewUtils.hideView(this.webtoonView);
        ViewUtils.showView(this.getPageView());
        this.getPageView().setRootHandler(this.handler);
        // setPage picks the threaded auto-open message; both variants are posted with zero delay
        // and carry the file name.
        if (setPage) {
            this.sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, filename);
        } else {
            this.sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_AUTO, 0, filename);
        }
    }

    private void finishLoading() {
        if (this.getPageView() != null) {
            this.getPageView().finishLoading();
        }
    }
    private final ColorMode bitmapLoader2;
    private final IntentLauncher authInfo;
    private final IntentLauncher firstPageSlot;
    private final ViewerCore viewerCore;
    private final OneShotFlags activityGuard;
    private final BackgroundTask animator;
    protected int lineSize;
    private boolean isTouched;
    private SettingsPanel5.Listener animationListener;
    private boolean isClosing;

    static PageAction getTouchActionOf(actViewImage image, TapType tap, MotionEvent event) {
        return image.getTouchAction(tap, event);
    }

    // Opens the file before (left) or after the current one in its folder.
    private BookEntry findAdjacentFile(String filePath, boolean left) {
        try {
            // An empty path ends the lookup at once, before any parsing, and the method returns
            // null.
            if (filePath.isEmpty())
                return null;
            BookEntry book = BookEntry.parse(filePath);
            if (book == null)
                return null;
            BookItem bookItem = FileOps.getProgressDialog().getCurrentItem();
            if (bookItem != null) {
                FileType type = FileType.typeOfViewable(filePath);
                // An archive or PDF path names an entry inside a container. Stepping up to the
                // parent makes the previous/next search walk the container's siblings rather than
                // the entries inside it.
                if (type == FileType.ZIP || type == FileType.PDF) {
                    BookItem parent = bookItem.getParent();
                    if (parent != null)
                        bookItem = parent;
                }
                // Left means the item before the current one, right means the item after it.
                // Either call can return null at the ends of the list, and that case is handled by
                // the null check below.
                if (left)
                    bookItem = FileOps.getProgressDialog().getPrevious(bookItem);
                else
                    bookItem = FileOps.getProgressDialog().getNextItem(bookItem);
            } else
                bookItem = null;
            if (bookItem == null)
                return null;
            // The folder tracker is moved to the new item before the entry is built, so its
            // position follows the file about to open. It moves even when the built entry later
            // turns out invalid and null is returned.
            if (FileOps.getProgressDialog().getFolderTracker() != null) {
                FileOps.getProgressDialog().getFolderTracker().setCurrentItem(bookItem);
            }
            book = FileOps.getProgressDialog().getEntryOf(this, bookItem);
            // Only a non-null, valid entry is returned. The two directions get different
            // start-page markers, -2 for left and -3 for right, so the opened file knows which way
            // it was reached.
            if (book != null && !book.isInvalid()) {
                if (left)
                    book.setStartPage(-2);
                else
                    book.setStartPage(-3);
                return book;
            }
            // Every failure path, including any exception thrown on the way, gives null. Callers
            // must treat null as "no neighbouring file".
            return null;
        } catch (Exception ex) {
        }

        return null;
    }


    /**
     * Updates the page label in the given toolbar. A null toolbar, a missing label view or any
     * exception leaves the label unchanged.
     */
    private void setPageText(boolean animate, ViewGroup tool, int curPage, int imageCount, int mode, int count) {
        if (tool == null)
            return;
        try {
            TextView tv = (TextView) tool.findViewById(R.id.ddd_page);
            if (tv == null)
                return;

            String text = MyApp.config.formatPageText(curPage, imageCount, mode, count, true, true);
            // Percent mode replaces the formatted page text entirely instead of adding to it.
            if (MyApp.config.isPercentPageText()) {
                text = MyApp.config.formatPercentText(mode, count, "%");
            }
            // While the image animates, the one-based position is appended. For example, index 4
            // of 12 pages shows " (5/12)".
            if (getImageView().isAnimating()) {
                text += " (" + (getCurrentPageIndex() + 1) + "/" + getPageMaxCount() + ")";
            }
            ViewUtils.setText(tv, text, animate);
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the effect listener on first use and returns the same instance on later calls.
     */
    private SettingsPanel5.Listener getEffectCallback() {
        if (animationListener == null) {
            animationListener = new SettingsPanel5.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onQualityChanged(QualityLevel level) {
                    try {
                        onNoActionClick(null);
                        if (!FeatureAccessChecker.requireBasicAccess(actViewImage.this))
                            return;
                        refreshSeekBar(actViewImage.this);
                        // While a transition is running, only the adapter is reloaded. Reopening
                        // the file in this state is skipped.
                        if (isTransitioning(actViewImage.this) && getAdapter(actViewImage.this) != null) {
                            getAdapter(actViewImage.this).reload();
                            return;
                        }
                        // The file is reopened only when setAutoCrop reports true and no
                        // transition has started.
                        if (getViewer(actViewImage.this) != null && getViewer(actViewImage.this).setAutoCrop(MyApp.config.getAutoCropType())) {
                            if (!isTransitioning(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBlur2Changed(boolean isChecked) {
                    try {
                        // Each effect toggle clears the viewer cache before applying the new value
                        // from config, so the next render uses the current effect settings. The
                        // seek bar is refreshed even when there is no viewer.
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Blur(MyApp.config.getEffectBlur());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBlurMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_BlurMore(MyApp.config.getEffectBlurMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBoldChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Bold(MyApp.config.getEffectBold());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBoldMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_BoldMore(MyApp.config.getEffectBoldMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onContrastChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Contrast(MyApp.config.getEffectContrast());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onDarkChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Dark(MyApp.config.getEffectDark());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onDarkMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_DarkMore(MyApp.config.getEffectDarkMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onGammaChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Gamma(MyApp.config.getEffectGamma());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onGrayChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Gray(MyApp.config.getEffectGray());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onInvertChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Invert(MyApp.config.getEffectInvert());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSepiaChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Sepia(MyApp.config.getEffectSepia());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSharpChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_Sharp(MyApp.config.getEffectSharp());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArt(MyApp.config.getEffectTextArt());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtLowChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArtLow(MyApp.config.getEffectTextArtLow());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtMoreChanged(boolean isChecked) {
                    try {
                        if (getViewer(actViewImage.this) != null) {
                            getViewer(actViewImage.this).resetCache();
                            getViewer(actViewImage.this).setViewEffect_TextArtMore(MyApp.config.getEffectTextArtMore());
                        }
                        refreshSeekBar(actViewImage.this);
                    } catch (Exception ex) {
                    }
                }
            };
        }

        return animationListener;
    }

    /**
     * In webtoon mode this only jumps to the first page. Otherwise it asks for the current file to
     * be reopened in toon mode.
     */
    private void openToonMode(View v) {
        try {
            if (webtoonMode) {
                setToonPage(0);
            } else {
                if (getImageView() != null) {
                    BookEntry book = BookEntry.parse(getImageView().getFileName());
                    if (book != null) {
                        String bookPath = book.getPath();
                        // The entry is cleared but its path is kept, so old page, scroll and
                        // option values are not carried into toon mode. It then restarts at page
                        // 0, scroll 0.
                        book.clear();
                        book.setPath(bookPath);
                        book.setToonMode(true);
                        book.setStartPage(0);
                        book.setScrollPosition(0);
                        String[] param = {book.toString()};
                        sendAppMessage(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE,param);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Syncs every TTS icon with the requested state. If the controller is not ready, the state is
     * forced off, whatever was requested.
     */
    private void updateTtsButton(boolean isTtsOn) {
        try {

            boolean isReady = ttsController.isReady();
            boolean isPlaying;
            if (!isReady) {
                isTtsOn = false;
                isPlaying = false;
            } else {
                // When ready, the playing flag simply follows the requested state.
                isPlaying = isTtsOn;
            }
            int res = isTtsOn ? R.drawable.baseline_volume_up_18 : R.drawable.baseline_volume_off_18;

            if (dialogHelper != null) {
                dialogHelper.updateItemState(LayoutItem.BUTTON_TTS, res);
            }
            if (dialog != null && dialog.getThumbnailView() != null) {
                dialog.getThumbnailView().setImageResource(res);
            }
            ImageView tts = getSecondaryContainer().findViewById(R.id.ivSplitBottomTtsStartStop);
            if (tts != null) {
                tts.setImageResource(res);
            }
            // Auto-play starts playback only when the setting is on and both the controller and
            // the manager are ready. Otherwise the icon is reset.
            if (MyApp.config.isTtsAutoPlay() && ttsController.isReady() && TtsManager.getInstance().isReady())
                startTtsPlayback();
            else
                resetTtsIcon();
            updateRightIcon(isPlaying,!isTtsOn);

            // Stored as active only when TTS is both on and playing.
            MyApp.config.setTtsActive(this,isTtsOn && isPlaying);
            // The bottom bar is refreshed only while the secondary panel is hidden.
            if (!isSecondaryVisible())
                refreshBottomBar();
        } catch (Exception ex) {
        }
    }

    /**
     * The menu panel is built once with its listener and then shown again on each call.
     */
    private void setupToolbar() {
        try {
            if (dialogHelper == null) {
                dialogHelper = new ReaderMenuPanel(new ToolbarAdapter.Listener() {
                    @Override
                    public boolean onItemClick(View v, ToolbarAdapter.Holder.Item holder, int adapterPosition, PositionedItem model) {
                        try {
                            LayoutItem id = model.getItem();
                            // Handled buttons return true here. Any other button falls through to
                            // the default handling below.
                            switch (id) {
                                case BUTTON_FILE_LIST:
                                    showPageJumpDialog(true);
                                    return true;
                                case BUTTON_FOLDER_LIST:
                                    onFolderListClick(v);
                                    return true;
                                case BUTTON_BOOKMARK_LIST:
                                    onBookmark_ListClick(v);
                                    return true;
                                case BUTTON_BOOKMARK_ADD:
                                    onBookmark_AddClick(v);
                                    return true;
                                case BUTTON_SPLIT:
                                    actViewImage.onSplitClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_ROTATE:
                                    actViewImage.onRotateClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_CROP:
                                    actViewImage.onNextClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_MARGIN:
                                    actViewImage.onRotationClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_EFFECT:
                                    actViewImage.onPrevClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_ANI_GIF:
                                    actViewImage.onModeClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_TTS:
                                    toggleTts(actViewImage.this);
                                    return true;
                                case BUTTON_TTS_START:
                                    finishTts(actViewImage.this);
                                    return true;
                                case BUTTON_AUTO_SCROLL:
                                    toggleAutoScroll(actViewImage.this);
                                    return true;
                                case BUTTON_SYNC_MENU:
                                    onSyncClick(actViewImage.this, v);
                                    return true;
                                case BUTTON_SCREEN_BRIGHT:
                                    toggleScreenBright(actViewImage.this);
                                    return true;
                                case BUTTON_SCREEN_ROTATE:
                                    onScreenRotateClick(v);
                                    return true;
                                case BUTTON_TOUCH_SETTING:
                                    onTouchSettingClick(v);
                                    return true;
                            }
                        } catch (Exception ex) {
                        }

                        return super.onItemClick(v, holder, adapterPosition, model);
                    }

                    @Override
                    public boolean onBindItem(ToolbarAdapter.Holder.Item holder, int adapterPosition, PositionedItem model) {
                        try {
                            MenuRow.ButtonState state = MenuRow.ButtonState.ENABLED;

                            // The image-list button is disabled when the image list is empty.
                            if (model.getItem() == LayoutItem.BUTTON_IMAGE_LIST) {
                                if (FileOps.getProgressDialog().getImageList(getApplicationContext()).isEmpty())
                                    state = MenuRow.ButtonState.DISABLED;
                            } else if (model.getItem() == LayoutItem.BUTTON_FILE_LIST) {
                                // File list is enabled for a ZIP root that has folder entries, and
                                // for EPUB or PDF. Every other case disables it.
                                if ((getViewer(actViewImage.this).getRootFileType() == FileType.ZIP && !getViewer(actViewImage.this).getFolderListLast().isEmpty())
                                        || ReaderView.getFileType() == FileType.EPUB
                                        || ReaderView.getFileType() == FileType.PDF) {
                                } else state = MenuRow.ButtonState.DISABLED;
                            } else if (model.getItem() == LayoutItem.BUTTON_EFFECT) {
                                // The effect button shows as selected when any view effect or
                                // auto-crop is active.
                                if (MyApp.config.getViewEffects().hasAny() || MyApp.config.getAutoCropType() != QualityLevel.NONE)
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_CROP_AUTO) {
                                if (MyApp.config.getAutoCropType() != QualityLevel.NONE)
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_ANI_GIF) {
                                if (MyApp.config.isAniGifEnabled())
                                    state = MenuRow.ButtonState.SELECTED;
                            } else if (model.getItem() == LayoutItem.BUTTON_TTS) {
                                // The TTS button is hidden for files that cannot be read aloud.
                                // For readable files it is selected only while the clock state is
                                // both ready and active.
                                if (!FileType.isReadableFile(getFileName2(actViewImage.this))) {
                                    state = MenuRow.ButtonState.HIDE;
                                } else {
                                    if (getClockState(actViewImage.this).isReady() && getClockState(actViewImage.this).isActive())
                                        state = MenuRow.ButtonState.SELECTED;
                                }
                            } else if (model.getItem() == LayoutItem.BUTTON_AUTO_SCROLL) {
                                if (isAutoScrolling())
                                    state = MenuRow.ButtonState.SELECTED;
                            }

                            // If anything above throws, the state is not applied, but default
                            // binding still runs.
                            MenuRow.applyButtonState(holder.getIcon(), state, false);
                        } catch (Exception ex) {
                        }
                        return super.onBindItem(holder, adapterPosition, model);
                    }
                });
            }
            dialogHelper.show(this, getBottomLayout());
        } catch (Exception ex) {
        }
    }

    static boolean isScrollLocked(actViewImage host) {
        return host.isBookmarked;
    }

    static TEzViewImage getViewer(actViewImage host) {
        return host.getImageView();
    }

    /**
     * Webtoon mode takes the position from the scrolling adapter instead of the image view.
     */
    private int getCurrentPageIndex() {
        if (webtoonMode)
            return webtoonAdapter.getCurrentPosition();
        int cur = getImageView().getPage();
        // When the view holds entries but reports a single page, each image counts as one page.
        // The position then comes from the file list's current index, not the view's page number.
        if (getImageView().hasEntries() && getImageView().getPageMax() == 1) {
            return FileOps.getProgressDialog().getPageIndex();
        }
        return cur;
    }

    public static abstract class BaseCallback {
    }

    private void resetView() {
        resetSplit();
    }

    /**
     * Creates the preferences listener on first use and returns the same instance on later calls.
     */
    private PreferencesPanel.PreferencesListener getMenuCallback() {
        if (callback == null) {
            callback = new PreferencesPanel.PreferencesListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onColorSelected() {
                    try {
                        onNoActionClick(null);
                        getViewer(actViewImage.this).setBackColorMode(MyApp.config.getBackColorMode());
                        // An explicit colour is applied only in USER mode. Other modes rely on the
                        // mode alone.
                        if (getViewer(actViewImage.this).getBackColorMode() == BackColorMode.USER)
                            getViewer(actViewImage.this).setBackColor(MyApp.config.getBackColor());
                        getViewer(actViewImage.this).applyBackColor();
                    } catch (Exception ex) {
                    }
                    // This sits outside the try, so the busy state is set even if applying the
                    // colour fails.
                    setBusyState(actViewImage.this, true);
                }

                @Override
                public void onNightModeChanged() {
                    resetViewState(actViewImage.this);
                }

                @Override
                public void onThemeChanged() {
                    try {
                        ViewStyles.applyToGroup(getBaseContext(), getFooterContainer(actViewImage.this), getViewer(actViewImage.this).getBackColorInt());
                        updateAutoScroll(actViewImage.this, getAutoScrollDialog(actViewImage.this) == null);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onAutoStartChanged() {
                    try {
                        // With effect options off, effects are disabled. With them on, effects are
                        // enabled only if a viewer exists and supports effects.
                        if (MyApp.config.isEffectOptionOn() == false) {
                            setEffectEnabled(actViewImage.this, false);
                        } else
                            setEffectEnabled(actViewImage.this, (getViewer(actViewImage.this) != null && getViewer(actViewImage.this).isEffectSupported()));
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onVibrateChanged() {
                    resetEffects(actViewImage.this);
                }

                @Override
                public void onLockChanged() {
                    try {
                        onNoActionClick(null);
                        // The current file is reopened through the shared reopen path, with the
                        // flag set to true.
                        reopenPath(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onNotifyChanged() {
                    try {
                        if (getViewer(actViewImage.this) != null)
                            getViewer(actViewImage.this).setStretch(MyApp.config.getStretch());
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onImageChanged() {
                    try {
                        MyApp.config.applyDisplaySettings(actViewImage.this);
                        MyApp.config.applyWindowSettings(actViewImage.this);

                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onImagePathChanged(String newFileName) {
                    try {
                        setBusyState(actViewImage.this, true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onKeepScreenChanged() {

                    try {
                        if (getViewer(actViewImage.this) != null)
                            getViewer(actViewImage.this).setZoomDoubleTap(MyApp.config.getZoomDoubleTap());
                    } catch (Exception ex) {
                    }
                }

            };
        }

        return callback;
    }

    /**
     * Only the path is used here. The dialog and chooser type do not affect what is opened.
     */
    private void openWithOptions(String path, DialogInterface dialog, int chooserType) {
        FileOps.getCacheManager().openFile(this, handler, new ImageSession(this), path, FileKind.AUTO, false);
    }

    /**
     * The right-hand button shows pause while TTS is on and forward otherwise. The second flag is
     * not read.
     */
    private void updateRightIcon(boolean isTtson, boolean boolean1) {
        int res = R.drawable.baseline_forward_18;
        if(isTtson)
            res = R.drawable.baseline_pause_18;
        try {
            // The dialog button is updated only if it exists. A missing split-view icon throws,
            // and that exception is swallowed, so updateIcons is then skipped.
            if (dialog != null && dialog.getZoomOutView() != null)
                dialog.getZoomOutView().setImageResource(res);

            ((ImageView) getSecondaryContainer().findViewById(R.id.ivSplitBottomRightIcon)).setImageResource(res);
            updateIcons();
        } catch (Exception ex) {
        }
    }
    private final BackgroundTask loader;
    private TEzViewImage ezViewImage;
    private OptionsPanel.Listener gestureController;
    private RotationPanel.RotationListener keyHandler;
    private SettingsPanel2.Listener menuListener;
    private LinearLayout titleLayout;
    private KeyAction direction;
    private int columns;
    private boolean isBusy;
    private int lastLoadedIndex;

    /**
     * Page count with a class-wide lock on background threads; on the main thread it is read
     * directly, so the main thread never waits on the lock.
     */
    private int getRealPageMaxSynced() {
        if (!ThreadUtils.isMainThread(false))
            synchronized (actViewImage.class) {
                return getRealPageMaxCount();
            }
        else
            return getRealPageMaxCount();
    }

    /**
     * In right-to-left reading the requested reverse flag is inverted, so callers pass the flag
     * for left-to-right and get the right one for either direction.
     */
    private boolean isReversedDirection(boolean isReverse) {
        return MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT ? !isReverse : isReverse;
    }

    private boolean handleLongClick(View view) {
        openLongClickMenu(view);
        // Returning false means the long click is reported as not consumed, so the view may still
        // run its own long-press handling after the menu opens.
        return false;

    }

    static ViewGroup getControlLayer(actViewImage thiz) {
        return thiz.contentLayout;
    }

    static void updateControlsState(actViewImage thiz) {
        thiz.refreshControls();
    }

    /**
     * In webtoon mode the count comes from the list adapter. Otherwise, when the viewer holds
     * entries but reports a single page, the count is taken from the progress dialog instead of
     * the viewer.
     */
    private int getPageMaxCount() {
        if (webtoonMode)
            return webtoonAdapter.getItemCount();

        int result = getViewerImage().getPageMax();
        // A single page with entries means the count lives in the progress dialog; any other case
        // keeps the viewer's own maximum.
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPageMax() : result;
    }

    /**
     * Shows or hides the two TTS buttons together. It does nothing unless the viewer is available
     * and page buttons are enabled, and any failure is swallowed so a missing layout never breaks
     * the caller.
     */
    private void setPageButtonsVisible(boolean show) {
        try {
            if (this.isViewerAvailable() && MyApp.settings.isShowPageButtons()) {
                View next = getSecondaryContainer().findViewById(R.id.ibtnTTSPlay);
                if (next != null) ViewUtils.setVisible(next, show);

                next = getSecondaryContainer().findViewById(R.id.ibtnTTSStop);
                if (next != null) ViewUtils.setVisible(next, show);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Built once and cached in menuListener, so every caller shares the same listener instance.
     */
    private SettingsPanel2.Listener getProgressListener() {
        if (menuListener == null)
            menuListener = new SettingsPanel2.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onReset() {
                    // The whole reset is skipped when no viewer exists, so the finally block never
                    // runs against a missing viewer.
                    if (getViewer(actViewImage.this) == null) return;
                    try {
                        applyDisplayOptions();
                    } catch (Exception ignored) {
                    } finally {
                        // These run in finally, so the page state, seek bar and saved settings
                        // update even if applying the display options threw.
                        refreshPageState(actViewImage.this);
                        refreshSeekBar(actViewImage.this);
                        MyApp.settings.saveSettings();
                    }
                }

                @Override
                public void onLevelAChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        // With animation on, reopening the current file restarts playback under
                        // the new level. It is skipped while blocked.
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLevelBChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLevelCChanged() {
                    // Level C takes exactly the same path as level B.
                    onLevelBChanged();
                }

                @Override
                public void onLevelDChanged() {
                    try {
                        applyDisplayOptions();
                        refreshPageState(actViewImage.this);
                        MyApp.settings.saveSettings();
                        if (getViewer(actViewImage.this) != null)
                            if (MyApp.settings.isAniGif() && !isBlocked(actViewImage.this))
                                getViewer(actViewImage.this).openPath(getViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSwitchChanged() {
                    // A switch change also takes the level B path.
                    onLevelBChanged();
                }
            };
        return menuListener;
    }

    private static void onEmptyDialogDismiss(DialogInterface dialog) {
    }

    private void setLongClickHandler(View view) {
        if (view == null) return;
        try {
            view.setOnLongClickListener(v -> handleLongClick(v));
        } catch (Exception ignored) {
        }
    }

    /**
     * Cycles the external view mode between 0 and 1 when selectNext is set. For example, a stored
     * 1 becomes 2, wraps to 0, and 0 is saved. The label is then refreshed from the current index.
     */
    private void updateDisplayModeLabel(boolean selectNext) {
        String label;
        directionIndex = MyApp.settings.getExternalViewMode();
        if (selectNext) {
            directionIndex++;
            // Only two modes exist, so anything past 1 wraps to 0.
            if (directionIndex > 1) directionIndex = 0;
            MyApp.settings.setExternalViewMode(directionIndex);
        }

        try {
            label = getViewerImage().getViewModeLabel(getCurrentFileName(), directionIndex);
            MyApp.settings.showViewModeLabel(this, label);

            View view = getInfoLayout();
            if (view != null) {
                EzSimpleTextView textView = view.findViewById(R.id.tvExternalViewMode);
                textView.setMaxLine(2);
                ViewUtils.setText(textView, label);
                ViewUtils.setTooltip(textView, label);
                ViewUtils.hide(view.findViewById(R.id.btnCloseExternalViewMode));
            }
        } catch (Exception unused) {
        }
    }

    static ExitAction getPageDisplay(actViewImage thiz) {
        return thiz.displayState;
    }

    static void refreshPageView(actViewImage thiz) {
        thiz.syncPageViewer();
    }

    /**
     * Same rule as getPageMaxCount, but it reads the viewer's real page maximum for the
     * non-fallback case.
     */
    private int getRealPageMaxCount() {
        if (webtoonMode)
            return webtoonAdapter.getItemCount();

        int result = getViewerImage().getPageMax_Real();
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPageMax() : result;
    }

    private void updateFavoriteIcon() {
        try {
            // The filled heart is shown only when elapsedTime is positive; zero or a negative
            // value shows the empty heart.
            int mode = (ttsController.elapsedTime > 0) ? R.drawable.ic_heart : R.drawable.ic_heart_empty;
            ViewUtils.setImageResource(getPreviewImage(), mode);

            mode = MyApp.settings.getIconColor();
            ViewUtils.setColorTint(getPreviewImage(), mode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Built once and cached in cropCallback.
     */
    private FileListPageView.PageCallback getPageSeekListener() {
        if (cropCallback == null) {
            cropCallback = new FileListPageView.PageCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public boolean isPanelEnabled() {
                    if (!MyApp.settings.isThumbnailSeek()) return false;
                    if (isBlocked(actViewImage.this)) return false;
                    // Thumbnail seeking needs the feature enabled, no block, and more than one
                    // page; a single page never shows thumbnails.
                    return getCurrentPage(actViewImage.this) > 1;
                }

                @Override
                public boolean isReversed() {
                    try {
                        if (getViewer(actViewImage.this) != null)
                            return !getViewer(actViewImage.this).adjustForDirection(true);
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                @Override
                public Bitmap getFallbackBitmap() {
                    try {
                        // This is a 100x150 placeholder filled with the viewer's background
                        // colour. If there is no viewer, the exception is caught and null is
                        // returned.
                        Bitmap bitmap = Bitmap.createBitmap(100, 150, BitmapConfigHelper.getConfig());
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(getViewer(actViewImage.this).getBackColorInt());
                        return bitmap;
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                @Override
                public String getFilePath(int index, boolean isReverse) {
                    // File paths are supplied only in grid mode; otherwise an empty string is
                    // returned.
                    return !getEffectManager(actViewImage.this).isGridEnabled() ? "" : getPageText(index, isReverse);
                }

                @Override
                public int getPageCount() {
                    return getCurrentPage(actViewImage.this);
                }

                @Override
                public void onPageSelected(int index) {
                    try {
                        setColumnCount(actViewImage.this, index);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean bindCustom(FileListPageView.ThumbnailAdapter.ThumbnailHolder holder, int index) {
                    try {
                        if (MyApp.settings.isShowPercent()) {
                            // When percent display is on, the label shows the index as a
                            // percentage of the page count, and true tells the caller the holder
                            // is already bound.
                            String text = MyApp.settings.formatPercent(index,
                                    actViewImage.getPageCount(actViewImage.this), "%");
                            ViewUtils.setText(holder.getLabel(), text);
                            return true;
                        }
                    } catch (Exception ignored) {
                    }

                    return false;
                }
            };
        }
        return cropCallback;
    }

    private void showTouchViewOption(View v) {
        try {
            if (MyApp.settings.isTouchOptionDisabled()) return;
        } catch (Exception ignored) {
        }
        sendAppMessage(AppMessage.WM_TOUCH_VIEW_OPTION);
    }

    /**
     * Switches to webtoon mode, loads a copy of pages into the adapter and restores the last
     * position. Any failure abandons the switch silently.
     */
    private void openToonFileList(List pages, String name) {
        try {
            // The flag is set first so the page-count and index getters read from the webtoon
            // adapter from here on.
            webtoonMode = true;

            ViewUtils.show(webtoonView);
            ViewUtils.hide(getViewerImage());
            applyDisplayOptions();

            // The list is copied, so later changes to the caller's list do not reach the adapter.
            List results = new ArrayList<>(pages);
            webtoonView.setZoomEnabled(MyApp.settings.isWebtoonZoom());
            // Interaction stays off while the items are replaced.
            webtoonAdapter.setInteractionEnabled(false);
            webtoonAdapter.refresh();
            webtoonAdapter.flushPendingUpdate();

            webtoonAdapter.setItems(results, true);
            webtoonAdapter.setFooterText(name);

            // Resume order is the viewer's saved position, then the static lastRequestCode, then
            // 0.
            int requested = viewer.lastPosition;
            if (requested < 0) requested = lastRequestCode;
            if (requested < 0) requested = 0;

            // The static request is used once and cleared, so a later open does not reuse it.
            lastRequestCode = -1;
            viewer.lastPosition = requested;

            // The requested value counts chapters; turn it into the index of that chapter's first item.
            if (requested > 0) {
                String lastChapterId = "";
                int pos = -1, index;
                // Walks the items and counts each change of chapter name, compared
                // case-insensitively. For example, with names A,A,B,B,C and requested 2, the
                // chapters counted are A=0, B=1, C=2, so C is reached at index 4. If the chapter
                // is never reached, requested keeps its chapter value.
                for (index = 0; index < results.size(); index++) {
                    ThumbnailUtil.AnalysisResult next = (ThumbnailUtil.AnalysisResult) results.get(index);
                    if (!lastChapterId.equalsIgnoreCase(next.name)) {
                        lastChapterId = next.name;
                        if (++pos == requested) {
                            viewer.lastPosition = index;
                            requested = index;
                            break;
                        }
                    }
                }
            }

            try {
                viewer.toonPage = requested; postViewMessage(AppMessage.WM_FILE_TOON_PAGE);
            } catch (Exception ignored) {
            }

            onHideLinkMenu(null);
            // The toon page message is posted after 200 ms so the adapter has settled before it is
            // handled.
            postAppMessageDelayed(AppMessage.WM_FILE_TOON_PAGE, 200);
        } catch (Exception ignored) {
        }
    }

    static PowerManager.WakeLock getWakeLock(actViewImage act) {
        return act.wakeLock;
    }

    static void refreshPageLayout(actViewImage thiz) {
        thiz.layoutPages();
    }

    /**
     * Current page index: the first visible item in webtoon mode, otherwise the same
     * progress-dialog fallback as the page counts use.
     */
    private int getPageRealIndex() {
        if (webtoonMode)
            return webtoonAdapter.getFirstVisibleItem();

        int result = getViewerImage().getPage_Real();
        return getViewerImage().hasEntries() && (getViewerImage().getPageMax() == 1) ?
                FileOps.getProgressDialog().getPage() : result;
    }

    /**
     * Built once and cached in keyHandler.
     */
    private RotationPanel.RotationListener getRotateListener() {
        if (keyHandler == null) keyHandler = new RotationPanel.RotationListener() {
            @Override
            public AppCompatActivity getActivity() {
                return actViewImage.this;
            }

            @Override
            public void onRotationChanged() {
                // Applies the saved rotation angle, refreshes the seek bar and persists the
                // setting. It is skipped when there is no viewer.
                if (getViewer(actViewImage.this) == null) return;
                try {
                    getViewer(actViewImage.this).setViewRotateAngle(MyApp.settings.getRotateAngle());
                    refreshSeekBar(actViewImage.this);
                    MyApp.settings.saveSettings();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onMirrorHorizontalChanged() {
                // Mirror changes run the base handling first, then reapply the rotation so the
                // view and saved settings stay in step.
                super.onMirrorHorizontalChanged();
                onRotationChanged();
            }

            @Override
            public void onMirrorVerticalChanged() {
                super.onMirrorVerticalChanged();
                onRotationChanged();
            }
        };
        return keyHandler;
    }

    private boolean showOptionsDialog(View v) {
        try {
            new DisplaySettingsDialog(this, new ImageDialogCallback(this)).showDialog();
        } catch (Exception ignored) {
        }
        return false;
    }

    private void setupToolbarButtons(boolean show) {
        try {
            // While the seek bar is visible, the toolbar buttons are always hidden, whatever value
            // was passed in.
            if (isSeekVisible()) show = false;
            try {
                coverImage = findViewById(R.id.ibtnImageView);
                if (coverImage != null) {
                    coverImage.setOnClickListener(v -> onMenuClick(v));
                    setLongClickHandler(coverImage);
                }

                updateNavigationIcons(show);
            } catch (Exception ignored) {
            }
            updateOverlayButton(show);
            updateBottomBar(true);
        } catch (Exception ignored) {
        }
    }

    static boolean getBusyFlag(actViewImage thiz) {
        return thiz.isBusy;
    }

    private PageViewMode getSplitModeSafe() {
        try {
            // Both branches call the viewer; if it is null the call throws, and the catch falls
            // back to the global split mode from settings.
            if (webtoonMode || getViewerImage() == null) return getViewerImage().getSplitMode_Real();
            else return getViewerImage().getSplitMode_Real();
        } catch (Exception ignored) {
        }
        return MyApp.settings.getPageMode();
    }

    static void resetViewState(actViewImage act) {
        act.reopenFile();
    }

    /**
     * Built once and cached in gestureController.
     */
    private OptionsPanel.Listener getOptionsListener() {
        if (gestureController == null) {
            gestureController = new OptionsPanel.Listener() {
                private void saveSplitMode(PageViewMode next, DialogInterface dialog, int which) {
                    MyApp.settings.saveFileSplitMode(getApplicationContext(), getFileName2(actViewImage.this), next,
                            MyApp.settings.getViewDirection());
                }

                private static void ignoreDialog(DialogInterface dialog, int whichButton) {

                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onMemoryTierChanged() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionOneChanged() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionTwoChanged() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionThreeChanged() {
                    try {
                        onNoActionClick(null);
                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionFourChanged() {
                    try {
                        if (isBlocked(actViewImage.this)) return;
                        if (getViewer(actViewImage.this) == null) return;
                        // The state is read after the toggle: with animation off the still
                        // drawable is shown, with it on playback starts. The cache is then reset
                        // so frames are rebuilt.
                        if (!MyApp.settings.isAniGif()) getViewer(actViewImage.this).showCurrentDrawable();
                        else getViewer(actViewImage.this).playCurrentDrawable();
                        getViewer(actViewImage.this).resetCache();
                        getViewer(actViewImage.this).setAniGif(MyApp.settings.isAniGif());
                        if (MyApp.settings.isAniGif())
                            MessageDispatcher.showMessage(getApplicationContext(), LogLevel.ERROR, R.string.image_frame_play);
                        else
                            MessageDispatcher.showText(getApplicationContext(), LogLevel.SYSTEM, "Animation is off", false);

                        updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onGridChanged() {
                    try {
                        if (!isBlocked(actViewImage.this)) {
                            if ((getViewer(actViewImage.this) != null))
                                if (getViewer(actViewImage.this).getOption().splitMode == PageViewMode.TWO_PAGE)
                                    updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionFiveChanged() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        if (getViewer(actViewImage.this).setCutSpace(MyApp.settings.getCutSpace()))
                            updateFileState(actViewImage.this, getFileName2(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public String getKey() {
                    return getFileName2(actViewImage.this);
                }

                @Override
                public void onChoiceApplied(PageViewMode current, PageViewMode next, boolean changed) {
                    try {
                        // Pending requests are cleared before the split mode changes, so a stale
                        // position is not applied under the new layout.
                        lastRequestCode = -1;
                        clearRequest();
                        final PageViewMode old = getSplitMode(actViewImage.this);
                        // If the file has its own saved settings and the mode really changed, the
                        // user is asked whether to save it for this file. The mode is applied when
                        // that dialog is dismissed, after either choice.
                        if (changed && MyApp.settings.hasFileSettings(getApplicationContext(), getFileName2(actViewImage.this))) {
                            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(actViewImage.this);
                            builder.setMessage(R.string.save_split_view_info)
                                    .setPositiveButton(R.string.save_mode, (dialog, whichButton) -> saveSplitMode(next, dialog, whichButton))
                                    .setNegativeButton(R.string.no_save, (dialog, whichButton) -> ignoreDialog(dialog, whichButton))
                                    .setOnDismissListener(dialog -> applyAfterSave(old, next, dialog));
                            ThemeHelper.showBuilderDialog(getApplicationContext(), builder);
                        } else
                            applySplitMode(actViewImage.this, old, next);
                    } catch (Exception ignored) {
                    }
                }

                private void applyAfterSave(PageViewMode old, PageViewMode next, DialogInterface di) {
                    applySplitMode(actViewImage.this, old, next);
                }

                @Override
                public void onViewDirectionChanged() {
                    try {
                        getViewer(actViewImage.this).setViewDirect(MyApp.settings.getViewDirection());
                        refreshViewDirection(actViewImage.this);

                        // While blocked, the webtoon images are refreshed through a message posted
                        // after 500 ms.
                        if (isBlocked(actViewImage.this))
                            postAppMessage(actViewImage.this, AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500, new String[0]);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCpuTierChanged() {
                    try {
                        if (getViewer(actViewImage.this) == null) return;
                        // The cache is cleared before two-page mode is set, so pages cached in the
                        // old layout are not reused.
                        getViewer(actViewImage.this).resetCache();
                        getViewer(actViewImage.this).setTwoPageMode(MyApp.settings.getTwoPageMode());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onDialogApplied() {
                    getNavHistory(actViewImage.this).dispose(actViewImage.this);
                }
            };
        }

        return gestureController;
    }

    private void onOptionsDialogDismiss(View v, DialogInterface dialog) {
        // The link menu is hidden when the options dialog closes, unless the setting says to keep
        // it.
        if (!MyApp.settings.isKeepLinkMenu()) onHideLinkMenu(v);
    }

    private void updateOverlayButton(boolean show) {
        try {
            ImageView adView = findViewById(R.id.ibtnTestView);
            ButtonLayoutHelper.arrangeAdButtons(getViewerImage(),
                    bitmapLoader2, adView, coverImage, show);
        } catch (Exception ignored) {
        }
    }

    static int getStoredPageCount(actViewImage thiz) {
        return thiz.lastLoadedIndex;
    }

    static void applyPageName(actViewImage thiz, String page) {
        thiz.openExternal(page);
    }

    private void refreshPageDisplay() {
        // Both branches reapply the display options and refresh the menu panel; webtoon mode also
        // flushes pending adapter updates in between.
        try {
            if (webtoonMode && (webtoonAdapter != null)) {
                applyDisplayOptions();
                webtoonAdapter.flushPendingUpdate();
                if (dialogHelper != null) dialogHelper.refresh();
            } else {
                applyDisplayOptions();
                if (dialogHelper != null) dialogHelper.refresh();
            }
        } catch (Exception ignored) {
        }
    }

    private void resetViewerState() {
        acquireWakeLock();
    }

    private void updateNavigationIcons(boolean show) {
        try {
            if (coverImage == null) return;
            // The icons are visible only when TTS is ready or auto-scroll is running, show is
            // true, and the seek bar is hidden.
            boolean visible = ttsController.isReady() || isAutoScrolling();
            visible = show & visible;
            visible = !isSeekVisible() & visible;

            ImageView adView = findViewById(R.id.ibtnTestView);
            ButtonLayoutHelper.positionAdView(getViewerImage(), bitmapLoader2, coverImage, adView, visible);
        } catch (Exception ignored) {
        }
    }
	public static boolean sAutoHideOnStop = true;
	private final int displayMode;
	private final SyncManager syncManager;
	protected volatile boolean isWorking;
	private PowerManager.WakeLock cpuWakeLock;
	private int currentPage;
	private MediaSessionHelper mediaSessionHelper;
	private boolean isFullscreen;

	/**
	 * Handles one message for the image viewer on the handler thread. Returns true when handled
	 * here; cases that end in break, and the default, fall to the shared dispatcher and then to
	 * handleAppMessage.
	 */
	private boolean handleViewMessage(Message msg) {
		// The message is copied first so the switch reads a private copy; the original may be
		// recycled once the handler returns while posted work still runs.
		Message safeMsg = new Message();
		safeMsg.copyFrom(msg);

		try {
			MyApp.appController.loadImage(handler);
			AppMessage result = AppMessage.fromValue(safeMsg.what);

			// Starts empty so cases that parse "file" see "" rather than null when the bundle is
			// missing; Integer.parseInt("") then throws and is caught.
			String file = "";
			try {
				// safeMsg 안에 file 봉투 있는지 확인합니다.
				if (safeMsg.getData() != null) {
					file = safeMsg.getData().getString("file");
					// list and stream are read but not used here
					try {
						safeMsg.getData().getStringArrayList("list");
						safeMsg.getData().getBoolean("stream");
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}

			// Cases ending in break (toon page, toon smooth, webtoon refresh, open previous, touch
			// auto scroll) are also offered to MessageDispatcher afterwards; changing them to
			// return true stops that.
			switch (result) {
				case WM_INVALIDATE: {
					return true;
				}
				case CODE_UPDATE_SEEK_BAR: {
					try {
						ProgressBar seekBar = getSeekBar();
						if (seekBar != null) {
							updateProgress(seekBar.getProgress());
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_PAGE_PREV: {
					refreshView(false);
				}
				return true;
				case WM_VIEW_PAGE_NEXT: {
					refreshView(true);
				}
				return true;
				case WM_VIEW_PAGE_PREV_LONG: {
					refreshView(false);
				}
				return true;
				case WM_VIEW_PAGE_NEXT_LONG: {
					refreshView(true);
				}
				return true;
				case AUTO_SCROLL_PAGE: {
					try {
						MyApp.appController.scheduleWake();

						// Uses getPageCount() as the exclusive bound; nextInt throws on a zero
						// count, and the surrounding catch swallows it, so an empty book ends the
						// tick silently.
						int nNext = getCurrentPage() + 1;
						if (MyApp.appController.isShuffleView()) {
							// In shuffle mode the next page is random in [0, count), so the
							// end-of-book branch below can never fire in shuffle mode.
							nNext = new Random().nextInt(getPageCount());
						}

						// Past the last page: with no navigator auto scroll stops; otherwise
						// moveNext true stops, and false rewinds to page 0 of the current file.
						if (nNext >= getPageCount()) {
							if (getFileNavigator() == null) {
								onAutoScrollEnd();
							} else {
								if (getFileNavigator().moveNext(MyApp.appController.getAutoScrollRepeat2(), false)) {
									onAutoScrollEnd();
								} else {
									goToPage(0);
								}
							}
							return true;
						}
						refreshView(true);
					} catch (Exception e) {
					}
				}
				return true;
				case AUTO_SCROLL_LINE: {
					// Scrolls down by columns pixels per tick while the list can still move down;
					// at the bottom auto scroll ends.
					if (webtoonView != null && webtoonView.canScrollVertically(1)) {
						if (webtoonView != null) {
							webtoonView.scrollBy(0, columns);
						}
					} else {
						onAutoScrollEnd();
					}
				}
				return true;
				case WM_VIEW_CHANGE: {
					loadCurrentFile(true);
				}
				return true;
				case WM_FILE_TOON_PAGE: {
					// A negative toonPage means no target, so both toon cases skip. The first
					// jumps without animation, then 200 ms later the smooth pass settles, then
					// WM_VIEW_CHANGE reloads.
					int page = viewer.toonPage;
					if (page >= 0) {
						scrollToToonPage(page, false, false);
						postViewMessageDelayed(AppMessage.WM_FILE_TOON_PAGE_SMOOTH, 200);
					}
				}
				break;
				case WM_FILE_TOON_PAGE_SMOOTH: {
					int page = viewer.toonPage;
					if (page >= 0) {
						scrollToToonPage(page, true, false);
						postViewMessage(AppMessage.WM_VIEW_CHANGE);
					}
				}
				break;
				case WM_UPDATE_ALL_IMAGE_WEBTOON: {
					// webtoonAdapter is not null-checked here; the outer catch absorbs a failure
					// and the message then goes to handleAppMessage.
					webtoonAdapter.adapter.notifyDataSetChanged();
				}
				break;
				case WM_VIEW_CHANGE_TITLE_BAR: {
					updateTitleBar(true);
				}
				return true;
				case WM_OPTION_RESULT_OK: {
					try {
						// Reapplies all settings after the options screen closes. The two posted
						// messages run later, after this block has finished its layout work.
						getListener().setBackColorMode(MyApp.appController.getBackColorMode());

						MyApp.appController.loadList(this);
						MyApp.appController.applyKeepScreenOn(this);
						MyApp.appController.resetTime();
						MyApp.appController.applyViewOptions(this, contentLayout, wakeLock, colorMode, true, true);

						TtsManager.setActivated(MyApp.appController.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.appController.isBtResumeDisabled());
						setupToolbarButtons(true);

						postViewMessage(AppMessage.WM_VIEW_CHANGE);
						postViewMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);

						MyApp.appController.adjustActivityLayout(this);
						MyApp.appController.updateClockView(this);

						if (getListener() != null) {
							// Auto two-page mode reloads the current file so page pairing is
							// rebuilt; other modes only reset and redraw the layout.
							if (getListener().getSplitMode() == PageViewMode.AUTO_TWO_PAGE) {
								reloadTwoPage(getCurrentFileName(), false);
							} else {
								resetPageLayout();
								updatePageLayout();
								getListener().refreshPages();
							}
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CHANGE_BRIGHT: {
					updateBrightness();
				}
				return true;
				case WM_VIEW_SET_PAGE: {
					try {
						// The page index travels as the "file" string; a non-numeric value is
						// ignored.
						int pageIndex = Integer.parseInt(file);
						goToPage(pageIndex);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CLOSE:
				case WM_VIEW_CLOSE_ERROR: {
					closeView();
				}
				return true;
				case WM_VIEW_CLOSE_HIDE: {
					try {
						setVisible(false);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CLOSE_DIRECT: {
					try {
						finish();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_OPTION_CHANGE_THEME: {
					try {
						// Cleared before recreate so the new instance does not inherit the flag
						// set by the _REQ message.
						isFullscreen = false;
						BaseDialog.dismissAll();
						recreate();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_OPTION_CHANGE_LANG: {
					// Falls through into the headset cases and returns true.
					MyApp.appController.applyLanguage(this);
				}
				case MSG_HEADSET_CONNECT:
				case MSG_HEADSET_DISCONNECT:
					return true;
				case WM_RECREATE_REQ:
				case WM_OPTION_CHANGE_THEME_REQ: {
					// Set by the request message before the actual theme change or recreate
					// message arrives.
					isFullscreen = true;
				}
				return true;
				case MSG_DEVICE_LOGIN_REQ: {
					FileOps.getCacheManager().refreshGdrive(this);
				}
				return true;
				case MSG_SHOW: {
					int code = FileOps.getCacheManager().getCurrentErrorCode();
					// Code 0 means no pending error; only a nonzero code is reported.
					if (code != 0) {
						MyApp.appController.handleMessageIfNeeded(this, AppMessage.MSG_ERROR, code);
					}
				}
				return true;
				case WM_TITLE_BAR_UPDATE: {
					MyApp.appController.adjustActivityLayout(this);
					MyApp.appController.updateClockView(this);
					updateLayout();
				}
				return true;
				case WM_TITLE_BAR_UPDATE_DATE: {
					// The sleep timer's tick: once its end has passed, it is cleared and reading aloud stops.
					if (ttsController.elapsedTime > 0L && ttsController.elapsedTime <= System.currentTimeMillis()) {
						ttsController.elapsedTime = 0L;
						sendCommand(AppMessage.TTS_SPEAK_STOP);
						updateFavoriteIcon();
					}
				}
				return true;
				case WM_MSG_PROGRESS_DELAY_CLOSE: {
					if (getListener() != null) getListener().setLoading(false);
					MyApp.appController.closeProgressDialog();
				}
				return true;
				case WM_MSG_PROGRESS_SHOW: {
					MyApp.appController.showProgress(this);
				}
				return true;
				case WM_MSG_CONVERT_OK: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.SYSTEM, MyApp.appController.getStringRes(this, 2131821669), true);
				}
				return true;
				case WM_MSG_CONVERT_ERROR: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.ERROR, MyApp.appController.getStringRes(this, 2131821668), true);
				}
				return true;
				case WM_MSG_CONVERT_TYPE_ERROR: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.ERROR, MyApp.appController.getStringRes(this, 2131821671), true);
				}
				return true;
				case WM_PASS_CHECK_OK: {
					ViewUtils.showView(contentLayout);
				}
				return true;
				case WM_PASS_CHECK_ERROR: {
					requestExit();
				}
				return true;
				case WM_AUTH_FINGER_REQ: {
					PassLockHelper.startPassCheck(this, handler, authInfo, contentLayout);
				}
				return true;
				case WM_FILE_OPEN_ZIP_PASS_REQ: {
					// Both flags are lowered while the password dialog is up so leaving the
					// activity for the dialog does not resume TTS or auto hide; each dialog
					// outcome restores them.
					actViewText.ttsAutoResume = false;
					sAutoHideOnStop = false;
					// Captured in a final local because the anonymous listener needs it after this
					// method returns.
					final String zipFile = file;
					new ZipPassDialog(this, file, "", new ZipPassDialog.Callback() {
						@Override
						public void onCancel() {
							actViewText.ttsAutoResume = true;
							actViewImage.sAutoHideOnStop = true;
							super.onCancel();
						}

						@Override
						public void onPassword(String strPass) {
							// the archive readers take the password from the archive password store, by
							// the archive's own path
							BookEntry archive = BookEntry.parse(zipFile);
							app.archive.ArchiveCache.save(archive != null ? archive.getFirstSegment() : zipFile, strPass);
							actViewText.ttsAutoResume = true;
							actViewImage.sAutoHideOnStop = true;
							actViewImage.openZipWithPassword(actViewImage.this, zipFile);
						}
					}).show();
				}
				return true;
				case WM_FILE_OPEN_PREV_NEXT_SELECT: {
					BookEntry fileInfo = BookEntry.parse(file);
					if (fileInfo == null) {
						return false;
					}
					showActionDialog(ExitAction.OPEN_NEXT, fileInfo.toString());
				}
				return true;
				case WM_FILE_OPEN_REQ_THREAD: {
					MyApp.appController.prepareFileOpen(this);
					BookEntry fileObt = BookEntry.parse(file);
					if (fileObt == null) {
						return false;
					}

					try {
						MyApp.appController.adjustActivityLayout(this);
						getListener().loadFileAsync(fileObt.toString(), fileObt.getPageFloor(), currentPage);
						clearState();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_FILE_OPEN_REQ_THREAD_MAIN: {
					openImageView();
				}
				return true;
				case WM_FILE_OPEN_REQ_AUTO: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					// When the path does not exist locally but is a resource URI, the cache
					// manager opens it in the background instead of opening directly.
					if (!new FileValidator(this, info.getFirstSegment()).exists() && StoragePaths.isRemote(this, file)) {
						FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
						return true;
					}

					MyApp.appController.adjustActivityLayout(this);
					openFile(file, FileKind.IMAGE);
				}
				return true;
				case WM_FILE_OPEN_REQ_IMAGE:
				case WM_FILE_OPEN_REQ_AUTO_THREAD: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					// Same as the auto case, but supported archives skip the cache route and are
					// opened directly.
					if (!new FileValidator(this, info.getFirstSegment()).exists()
							&& StoragePaths.isRemote(this, file)
							&& !TlsStreamProxy.isSupportedArchive(getApplicationContext(), info.getFirstSegment())) {
						FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
						return true;
					}

					MyApp.appController.adjustActivityLayout(this);
					openFileDirect(info.toString(), FileKind.IMAGE);
				}
				return true;
				case WM_FILE_OPEN_NEXT: {
					MyApp.appController.openNextFile(this, getHandlerSafe());
				}
				return true;
				case WM_FILE_OPEN_PREV: {
					MyApp.appController.openPreviousFile(this, getHandlerSafe());
				}
				break;
				case CODE_FILE_OPEN_REQ_AUTO: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.AUTO, false);
				}
				return true;
				case CODE_FILE_OPEN_REQ_TEXT: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.TEXT, false);
				}
				return true;
				case CODE_FILE_OPEN_REQ_IMAGE: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE_START: {
					MyApp.appController.adjustActivityLayout(this);
					openFileAt(file, getFileViewMode(file), true);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE: {
					MyApp.appController.adjustActivityLayout(this);
					openFileAt(file, getFileViewMode(file), false);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT: {
					if (ActivityTracker.isMainViewing()) {
						// When the main screen is showing, the secondary view is closed first and
						// the file is handed to the main handler 200 ms later, so the close is
						// handled before the open.
						MyApp.appController.postToSecondaryHandler(AppMessage.WM_VIEW_CLOSE.getValue(), 0L, new String[0]);
						MyApp.appController.postToMainHandler(AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), 200L, new String[]{file});
					} else {
						MyApp.appController.adjustActivityLayout(this);
						openFileAt(file, getFileViewMode(file), false);
					}
				}
				return true;
				case WM_FILE_TOON_PAGE_SETDATA: {
					openToonFileList(pageList2, file);
				}
				return true;
				case WM_FILE_OPEN_REQ: {
					MyApp.appController.prepareFileOpen(this);

					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					MyApp.appController.adjustActivityLayout(this);
					FileType ft = FileType.typeOfViewable(info.getPath());
					// Files that are neither images nor archives are passed to the main handler to
					// open with another viewer.
					if (!FileType.isImageType(ft) && !FileType.isArchive(ft)) {
						MyApp.appController.postToMainHandlerNow(AppMessage.WM_FILE_OPEN_REQ.getValue(), new String[]{file});
					} else {
						getListener().loadFile(info.toString(), info.getPageFloor(), currentPage);
						clearState();
					}
				}
				return true;
				case WM_FILE_OPEN_REQ_TWOPAGE_BLANK: {
					getListener().openTwoPageBlank();
					clearState();
				}
				return true;
				case WM_FILE_OPEN_REQ_TWOPAGE: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					getListener().openTwoPageFile(info.toString());
					clearState();
				}
				return true;
				case WM_VIEW_PAGE_PREVIEW_ON: {
					try {
						showPagePreview(Integer.parseInt(file));
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_PAGE_PREVIEW_OFF: {
					hidePagePreview();
				}
				return true;
				case CODE_TWO_PAGE_NOW: {
					onTwoPage_CurClick(null);
				}
				return true;
				case CODE_CHANGE_VIEW_DIRECT: {
					toggleViewDirection(null);
				}
				return true;
				case CODE_CHANGE_PAGE_ORDER: {
					toggleAutoPlay(null);
				}
				return true;
				case CODE_AUTO_CROP_ON_OFF: {
					toggleOption(null);
				}
				return true;
				case CODE_CHANGE_THEME_LIGHT: {
					ThemeHelper.switchToLightTheme(this, colorMode);
				}
				return true;
				case CODE_CHANGE_THEME_DARK: {
					ThemeHelper.switchToDarkTheme(this, colorMode);
				}
				return true;
				case CODE_CHANGE_THEME_ON_OFF: {
					ThemeHelper.toggleTheme(this, colorMode);
				}
				return true;
				case WM_MSG_FILE_FIRST: {
					MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821595, false);
				}
				return true;
				case WM_MSG_FILE_LAST: {
					MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821596, false);
				}
				return true;
				case TTS_SPEAK_START:
					// Falls through to return true with the TTS open start case.
					onTtsSpeakStart();
				case WM_FILE_OPEN_TTS_SPEAK_START:
					return true;
				case TTS_SPEAK_STOP: {
					onTtsSpeakStop();
					MyApp.appController.hideTtsNotification(this);
					MyApp.appController.releaseTts(getBaseContext());
				}
				return true;
				case TTS_SPEAK_CLOSE: {
					onTtsSpeakClose();
				}
				return true;
				case TTS_SPEAK_RESUME: {
					onTtsSpeakResume();
				}
				return true;
				case TTS_SPEAK_PAUSE: {
					onTtsSpeakPause();
				}
				return true;
				case TTS_SPEAK_DONE: {
					onTtsSpeakDone();
				}
				return true;
				case TTS_SPEAK_ERROR: {
					onTtsSpeakError();
				}
				return true;
				case WM_NOTI_TTS_START: {
					startTts();
				}
				return true;
				case WM_NOTI_TTS_PAUSE: {
					// Pause is only forwarded while speaking, so a pause with nothing playing does
					// nothing.
					if (ttsController.isSpeaking()) {
						dispatchViewMessage(AppMessage.TTS_SPEAK_PAUSE);
					}
				}
				return true;
				case WM_NOTI_TTS_STOP: {
					stopTts();
				}
				return true;
				case WM_NOTI_TTS_OPTION: {
					btnQuickMenu_TTS_OptionClick(null);
				}
				return true;
				case WM_AUTO_SCROLL_START_CLICK: {
					startAutoScroll(true);
				}
				return true;
				case WM_AUTO_SCROLL_START: {
					setAutoScrolling(true);
					updateAutoScrollState();
				}
				return true;
				case WM_AUTO_SCROLL_STOP: {
					setAutoScrolling(false);
					updateAutoScrollState();
				}
				return true;
				case WM_TOUCH_VIEW_OPTION_AUTO: {
					showAutoViewOption();
				}
				return true;
				case WM_TOUCH_VIEW_OPTION: {
					onViewMenuClick(getListener());
				}
				return true;
				case WM_TOUCH_OPTION: {
					btnOptionClick(null);
				}
				return true;
				case WM_TOUCH_ROTATE_LEFT: {
					rotatePage(-90);
				}
				return true;
				case WM_TOUCH_ROTATE_RIGHT: {
					rotatePage(90);
				}
				return true;
				case WM_TOUCH_AUTO_SCROLL: {
					btnQuickMenu_AutoScrollClick(getListener());
				}
				break;
				case WM_TOUCH_FILE_DELETE: {
					deleteCurrentFile();
				}
				return true;
				case WM_TOUCH_APP_EXIT: {
					if (ActivityTracker.isMainViewing()) {
						// Marks the exit and records the time before going to background; the main
						// handler is then told to exit in both branches.
						SyncManager.active = true;
						lastCheckTime = System.currentTimeMillis();
						moveToBackground();
					} else {
						exitApp();
					}
					MyApp.appController.postToMainHandlerNow(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]);
				}
				return true;
				case WM_TOUCH_GOTO_HOMESCREEN: {
					MyApp.appController.goToHomeScreen(this);
				}
				return true;
				case WM_VIEW_CHANGE_BACK_COLOR: {
					try {
						if (safeMsg.getData() != null) {
							// Colors arrive as strings in the bundle; a missing or bad value
							// throws and the whole change is skipped.
							int beg = Integer.parseInt(safeMsg.getData().getString("beg"));
							int end = Integer.parseInt(safeMsg.getData().getString("end"));
							boolean grad = Boolean.parseBoolean(safeMsg.getData().getString("grad"));
							boolean garo = Boolean.parseBoolean(safeMsg.getData().getString("garo"));

							if (getListener() != null) {
								if (getListener().getOnListener() != null) {
									getListener().getOnListener().onLayoutChanged(beg, end, grad, garo);
								}
							}
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_GO_PAGE: {
					checkPlayback();
				}
				return true;
				case WM_PAGE_ANI: {
				}
				return true;
				case WM_PAGE_ANI_PREV: {
					try {
						// Previous and next use the same animation resource.
						ViewUtils.startAnimation(getListener(), R.anim.page_turn_fade);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_PAGE_ANI_NEXT: {
					try {
						ViewUtils.startAnimation(getListener(), R.anim.page_turn_fade);
					} catch (Exception e) {
					}
				}
				return true;
				default:
					break;
			}
			// anything not finished above goes to the shared dispatcher first
			if (MessageDispatcher.handleMessage(this, safeMsg, result)) {
				return true;
			}
		} catch (Exception e) {
		}
		// Reached on break, default, any unhandled dispatcher result, and after any exception, so
		// a failed case is still offered to the general handler.
		return handleAppMessage(safeMsg);
	}
    private int displayHeight;
    private boolean fileReady;
    private ViewGroup contentContainer;
    private LinearLayout bottomBar2;
    private PhoneCallMonitor notifier;
    private boolean initialized;

    static void setDialog(actViewImage image, ButtonPanel dialog) {
        image.dialog = dialog;
    }

    static void runUpdateState(actViewImage image) {
        image.updateState();
    }

    private void addView(View view, boolean remove) {
        try {
            ViewUtils.restoreWindow(this);
            if (view == null)
            {
                return;
            }
            if(remove) closeMenus(false, false);

            // 이미 있는 뷰는 빼고 맨 앞에 다시 넣는다.
            for(int i=pageList.size()-1;i>=0;i--) {
                if ((View) pageList.get(i) == view) {
                    pageList.remove(i);
                    break;
                }
            }

            // The newest view always sits at index 0, so pageList works as a stack with the top at
            // the front.
            if(pageList.isEmpty()) {
                pageList.add(view);
            }
            else {
                pageList.add(0, view);
            }

            setupToolbarButtons(false);

            ViewUtils.show(view);

            // The layout is recomputed after the view is shown, because it depends on whether
            // pageList is empty.
            updateLayout();

        }catch(Exception ignored){}
    }

    // 이동 화면 바
    private AppCompatSeekBar getSeekBar()
    {
        return findSeekBarIn(getSeekLayout());
    }

    private void onMenuClick(View v) {
        showMenu();
    }

    private void clearState()
    {
    }

    private void releaseWakeLock()
    {
        MyApp.appController.releaseWakeLock(this.cpuWakeLock);
    }

    static void setBusy(actViewImage image, boolean busy) {
        image.isBusy = busy;
    }

    static void clickFileDetail(actViewImage image, View view) {
        image.onFileDetailClick(view);
    }

    private void openPath(String path)
    {
        prepareNavigation();
        animator2.open(this, path);
    }

    // 방향 설정에 맞는 seek bar를 보이고 반환한다.
    private AppCompatSeekBar findSeekBarIn(ViewGroup group)
    {
        if (group == null) {
            return null;
        }
        // Two seek bars exist. For a right-to-left layout the first is shown and the second is
        // hidden. Otherwise only the second is forced to left-to-right and shown, and the first is
        // not hidden.
        AppCompatSeekBar seekBar = group.findViewById(2131297766);
        AppCompatSeekBar seekBar2 = group.findViewById(2131297767);
        if (ViewUtils.isRtlLayout(getBaseContext())) {
            ViewUtils.show(seekBar);
            ViewUtils.hide(seekBar2);
            return seekBar;
        }
        ViewUtils.setRtl(seekBar2, false);
        ViewUtils.show(seekBar2);
        return seekBar2;
    }

    private void onDisplayModeClick(View v) {
        toggleViewMode(true);
    }

    // 초기화
    private void initRootHandler()
    {
        if(handler==null) {
            // The handler is created only once and always runs on the main looper. It is
            // registered again on every call, so calling this more than once re-registers the same
            // handler.
            handler = new Handler(Looper.getMainLooper(), msg -> handleViewMessage(msg));
        }
        MyApp.appController.registerHandler(this.handler);
    }

    private void acquireWakeLock()
    {
        // The wake lock is acquired with a timeout of 10*60*1000 = 600000 ms, which is ten
        // minutes. It still drops if releaseWakeLock is never called.
        ViewUtils.acquireWakeLock(this.cpuWakeLock, 10*60*1000L);
    }

    static void setDisplayHeight(actViewImage image, int height) {
        image.displayHeight = height;
    }

    static void clickImageOption(actViewImage image, View view) {
        image.onImageOptionClick(view);
    }

    private void refreshView(boolean remove)
    {
        refreshViewWith(remove, false);
    }

    private CustomValue loadFileInfo(String filePath){
        return MyApp.appController.getCustomConfig(this, filePath);
    }

    private boolean handleAppMessage(Message msg) {
        try {
            AppMessage wMsg = AppMessage.fromValue(msg.what);
            // The file name falls back to an empty string when the message has no data bundle or
            // reading it throws. The value can still be null if the bundle lacks the "file" key.
            String file = "";
            try{
                if(msg.getData()!=null) file = msg.getData().getString("file");
            }
            catch(Exception e){ file = ""; }

            // Cases that return true have fully handled the message. Cases that break fall through
            // to the final return true as well, so every message that parses counts as handled.
            switch(wMsg) {
                case MSG_HIDE:
                    ErrorLogger.hide();
                    return true;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResource(this.getApplicationContext(), LogLevel.SYSTEM, 2131821529);
                    return true;
                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showLevelResource(this.getApplicationContext(), LogLevel.SYSTEM, 2131821690);
                    return true;
                case MSG_CONNECT_ERROR:
                    MessageDispatcher.dismiss();
                    // A connection error is reported and then playback restarts, the same as the
                    // generic default case.
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_CONNECT_OK:
                    break;
                case MSG_FILE_OPEN_DOWN_START:   // 파일 열기 예약
                case MSG_FILE_DOWN_START:   // 파일 다운로드
                    // Download-start messages show their progress only when the controller reports
                    // no download progress bar. Otherwise a system toast is shown.
                    if(!MyApp.appController.isDownProgressBar()) {
                        MyApp.appController.updatePlaybackInfo(this);
                    }else {
                        MessageDispatcher.showLevelResource(this.getBaseContext(), LogLevel.SYSTEM, 2131821531);
                    }
                    break;
                case MSG_FILE_OPEN_DOWN:   // 파일 열기 예약
                case MSG_FILE_DOWN:   // 파일 다운로드
                    if(!MyApp.appController.isDownProgressBar()) {
                        MyApp.appController.updateProgressInfo(this);
                    }else{
                        MessageDispatcher.showLevelResource(this.getBaseContext(), LogLevel.SYSTEM, 2131821531);
                    }
                    return true;
                case MSG_FILE_DOWN_ERROR:   // 다운로드 에러
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_FILE_DOWN_OK:   // 다운로드 완료
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this, true);
                    return true;
                case MSG_FILE_OPEN_DOWN_ERROR:   // 파일 열기 예약
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this,true);
                    // After a failed open download, a blank-page request follows only when the
                    // cached params ask for two-page mode.
                    if(ViewUtils.getBooleanValue(FileOps.getCacheManager().getResultBundle(), "two_page")){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_TWOPAGE_BLANK);
                    }
                    return true;
                case MSG_FILE_OPEN_STREAM_DOWN_OK:
                    MessageDispatcher.dismiss();
                    return true;
                case MSG_FILE_OPEN_DOWN_OK:   // 다운로드 완료
                    MessageDispatcher.dismiss();
                    MyApp.appController.startPlayback(this, true);
                    // The file name comes from the cached params, not from the message, so the
                    // params must be filled in before this message arrives.
                    file = ViewUtils.getStringValue(FileOps.getCacheManager().getResultBundle(), "file_name");
                    if(ViewUtils.getBooleanValue(FileOps.getCacheManager().getResultBundle(), "two_page")){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_TWOPAGE, file);
                    }else{

                        // Sync success and sync failure both post the same toon-mode open request,
                        // so the file opens whether or not sync worked.
                        SyncManager.startSyncWithCheck(this, false, file, new SyncManager.SyncCallback() {
                            @Override
                            public void onComplete(String filePath) {
                                super.onComplete(filePath);
                                actViewImage.postAction(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, new String[]{filePath});
                            }
                            @Override
                            public void onFailure(String filePath) {
                                super.onFailure(filePath);
                                actViewImage.postAction(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE, new String[]{filePath});
                            }

                        });
                    }
                    break;
                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR:   // 이전 다음파일 에러
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:   // 첫번째 파일
                case MSG_FILE_PREV_NEXT_ERROR_LAST:   // 마지막 파일
                case MSG_FILE_OPEN_DOWN_STOP:   // 다운로드 중지됨
                case MSG_FILE_DOWN_STOP:   // 다운로드 묶음 작업 중지됨
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this,true);
                    return true;
                case MSG_FILE_PREV_NEXT_OK:   // 이전 다음파일 다운로드 완료
                    file = ViewUtils.getStringValue(FileOps.getCacheManager().getResultBundle(), "file_name");
                    // When the confirm-open setting is on, the next or previous file is offered
                    // for selection. Otherwise it opens automatically.
                    if(MyApp.appController.isConfirmOpen()){
                        requestPendingAction(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, file);
                    }else {
                        requestPendingAction(AppMessage.WM_FILE_OPEN_REQ_AUTO, file);
                    }
                    return true;
                case MSG_FILE_LIST_ERROR:
                    return true;
                case MSG_FILE_DELETE_OK:
                    List list = ViewUtils.getListValue(FileOps.getCacheManager().getResultBundle(), "file_list");
                    // The file list is walked only when file_count is positive. Entries that do
                    // not parse as a BookEntry are skipped.
                    if(ViewUtils.getIntValue(FileOps.getCacheManager().getResultBundle(), "file_count")>0){
                        BookEntry fileInfo;
                        for (String f : (List<String>) list) {
                            fileInfo = BookEntry.parse(f);
                            if(fileInfo==null) continue;
                            MyApp.appController.openFile(this, f, false);
                            MyApp.appController.addFavorite(this, f, fileInfo.isVisible(), false);
                        }
                        MessageDispatcher.showLevelResource(this.getApplicationContext(), LogLevel.SYSTEM, 2131821583);
                        // After a delete, the activity result is set to RESULT_CANCELED.
                        this.setResult(Activity.RESULT_CANCELED);
                    }
                    return true;
                case MSG_FILE_SYNC_COPY_OK:   // 파일 복사 완료
                case MSG_FILE_SYNC_COPY_STOP:   // 중지
                case MSG_FILE_SYNC_COPY_ERROR:   // 에러
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.enterPlayMode(this);
                    // When SyncManager.showErrors is set, the viewer is asked to exit after any
                    // sync-copy outcome, including success.
                    if(SyncManager.showErrors)
                        requestExit();
                    return true;
                default:
                    MessageDispatcher.dismiss();
                    MyApp.appController.handleMessageWithStats(this, wMsg);
                    MyApp.appController.startPlayback(this, true);
                    return true;
            }
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

    private void updateLayout()
    {
        try {
            // The button layout is applied with a flag that says whether any view is stacked.
            applyViewSize(!pageList.isEmpty());
        }
        catch (Exception e) {
        }
    }

    static void setCurrentIndex(actViewImage image, int index) {
        image.currentIndex = index;
    }

    static void clickLayout(actViewImage image, View view) {
        image.onLayoutClick(view);
    }

    // 웹툰 모드면 목록을, 아니면 이미지 뷰의 페이지를 넘긴다.
    private void refreshViewWith(boolean next, boolean extra)
    {
        try {
            if (webtoonMode) {
                WebtoonViewController adapter = webtoonAdapter;
                if (adapter == null) {
                    return;
                }
                // In webtoon mode a failed move means the list hit an end. onWebtoonPageEnd then
                // handles crossing to another file.
                if (!adapter.movePage(next)) {
                    onWebtoonPageEnd(next);
                }
            }
            else {
                if (getViewImage() == null) {
                    return;
                }
                getViewImage().movePage(next, extra);
            }
        }
        catch (Exception ignored) {
        }
    }

    // 자동 스크롤 간격과 이동량을 계산한다.
    private void setScrollMode(AutoScrollType autoScrollType, boolean force) {

        Point point = ViewUtils.getScreenSize(this);
        // A missing screen size, or a height of 10 or less, leaves every scroll field unchanged.
        // This also keeps the pixel division from dividing by zero.
        if (point != null && point.y > 10) {
            // currentPosition and scrollTime start equal. Page mode uses the time itself as its
            // interval, while the line modes divide it by the 40-unit line size.
            int scrollTime = currentPosition = MyApp.appController.getAutoScrollTime2();
            lineSize = 40;

            if (autoScrollType == AutoScrollType.PIXEL){ // 픽셀단위로 스크롤
                int limitCount = 0;
                autoScrollDelay = 0;
                columns = 1; // 증가비율
                // Pixel mode picks a step multiplier so the timer interval reaches at least 20.
                // With the scroll time fixed at 1000 on a 2000-pixel screen, the interval starts
                // at 0. The multiplier then climbs until 1000*40/2000 = 20, so columns ends at 40.
                autoScrollPeriod = currentPosition / point.y;
                while (autoScrollPeriod < 20) {
                    int ratio = ++columns;
                    autoScrollPeriod = currentPosition * ratio / point.y;
                    // The loop is capped at 51 passes. A very small scroll time or a very tall
                    // screen therefore cannot loop forever, though the interval may still be below
                    // 20 when it stops.
                    if (++limitCount > 50) break;
                }
                // The interval never goes below 10, even when the cap stops the loop early.
                if (autoScrollPeriod < 10) {
                    autoScrollPeriod = 10;
                }
                // Pixel mode returns here, so lineSize and the line and page branches below never
                // override its values.
                return;
            }
            if (autoScrollType == AutoScrollType.LINE){ // 줄단위로 스크롤
                autoScrollDelay = 1000;
                // Line and blind-line modes set the same values. For example, a scroll time of
                // 2000 gives an interval of 50.
                autoScrollPeriod = currentPosition / lineSize;
            }
            else if(autoScrollType == AutoScrollType.PAGE) { // 화면단위로 스크롤
                autoScrollDelay = scrollTime;
                autoScrollPeriod = currentPosition;
            }
            else if (autoScrollType == AutoScrollType.BLIND_LINE){
                autoScrollDelay = 1000;
                autoScrollPeriod = currentPosition / lineSize;
            }
        }
    }

    private PageViewMode getSplitMode(String filePath) {
        return loadFileInfo(filePath).getListMode();
    }

    private void onFileDetailClick(View v) {
        try {
            new FileDetailDialog(this, getCurrentFileName(), new FileDetailDialog.CloseListener()).show();
        }
        catch (Exception ignored) {
        }
    }

    private void applyViewSize(boolean hasPages)
    {
        // A value of zero means unset, and both fields are filled lazily from getBarColor. A real
        // zero value is looked up again on every call.
        if (currentIndex == 0) {
            currentIndex = MyApp.appController.getBarColor(this);
        }
        if (displayHeight == 0) {
            displayHeight = MyApp.appController.getBarColor(this);
        }
        ButtonLayoutHelper.applyActivityTheme(this, currentIndex, displayHeight, hasPages);
    }

    static void setInitialized(actViewImage image, boolean value) {
        image.initialized = value;
    }

    static void clickNext(actViewImage image, View view) {
        image.onNextClick(view);
    }

    // 파일이 바뀌었거나 상태가 바뀌었으면 다시 연다.
    private boolean openEntryPage(BookEntry entry, int page) {
        if (entry == null) {
            return false;
        }
        try {
            String prevFile = currentFile;
            // currentFile is set before the blocked check, so it changes even when this method
            // returns false.
            String name = currentFile = entry.getEntryName(page);
            String path = StoragePaths.resolvePath(this, entry.toString());
            // A blocked path resets the session and marks it inactive without opening anything.
            if (FileGuard.isBlocked(this, path)) {
                MyApp.appController.getSession().reset(this);
                MyApp.appController.getSession().setActive(false);
                return false;
            }
            MyApp.appController.saveSplitPage(this, path, getViewImage().getSplitPage());
            // The book is reopened when the session changed, when no file was open before, or when
            // the entry name differs ignoring case. Otherwise the current view stays as it is.
            if (MyApp.appController.getSession().isChanged() || prevFile.isEmpty() || !name.equalsIgnoreCase(prevFile)) {
                MyApp.appController.openBook(this, path, true, true, false, false);
                return true;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    // 닫기 진행중
    private boolean tryClose() {
        try {
            getViewImage().stop();

            // 모든 애니메이션 중지
            stopAnimations();

            return ttsController.isReady();
        } catch (Exception ignored) {
            return false;
        } finally {
            TtsController.setPlaying(ttsController, false);
            TtsController.setStarted(ttsController, false);

            try{
                stopAnimations();
                // Toggle buttons are refreshed only when the app is not in TTS-only mode.
                if(!MyApp.appController.isTtsOnly()){
                    refreshToggleButtons();
                }
            }
            catch(Exception ignored2){}
        }
    }

    // 동기화 중이면 정보를 보관하고 빈 문자열을 반환한다.
    private String loadSyncInfo() {
        String result = "";
        try {
            // The pending info is cleared first. During a sync, the fetched info is stored for
            // later and the method returns an empty string. Otherwise the info is returned
            // directly.
            SyncManager.pendingFile = "";
            String info = SyncManager.getSyncInfo(this, getCurrentFileName());
            if (SyncManager.isUploading()) {
                lastCheckTime = System.currentTimeMillis();
                SyncManager.pendingFile = info;
            } else {
                result = info;
            }
        }
        catch (Exception ignored) {
        }
        return result;
    }

    private void initViews() {
        try {
            MyApp.appController.applyTheme(this, findViewById(2131297788), true);
            clearState();
            ViewUtils.restoreWindow(this);
        }
        catch (Exception ignored) {
        }
        try {
            menuController.onContainerAttached(footerLayout);
            setupBottomBar();
            // addView is called with remove set to false, so open menus stay open while the
            // initial view is stacked.
            addView(findViewById(2131297248), false);
        }
        catch (Exception ignored) {
        }
    }

    static String currentFileOf(actViewImage image) {
        return image.getCurrentFileName();
    }

    static void clickMode(actViewImage image, View view) {
        image.onModeClick(view);
    }

    private boolean onBackRequested() {
        // When exit confirmation is off, the viewer closes at once. Either way, the back press is
        // always consumed.
        if (!MyApp.appController.shouldConfirmExit()) {
            closeViewer();
            return true;
        }
        confirmExit();
        return true;
    }

    private BaseCallback newEmptyState(Context context){
        return new BaseCallback(){
        };
    }

    private void loadPreferences() {
        try{
            String themeName = MyApp.appController.getAppThemeName(getApplicationContext());
            MyApp.appController.setTheme2(themeName);
            ViewUtils.restoreWindow(this);
            setupToolbar();
        } catch (Exception ignored) {
        }
    }

    static int currentPageOf(actViewImage image) {
        return image.getCurrentPage();
    }

    static void clickPrev(actViewImage image, View view) {
        image.onPrevClick(view);
    }

    // 분할 모드를 바꾸고 웹툰 모드 전환이 있으면 파일을 다시 연다.
    private void changeSplitMode(PageViewMode oldMode, PageViewMode newMode) {
        try {
            if (getViewImage() != null) {
                getViewImage().setSplitMode(newMode);
            }
            try {
                String modeName = ViewUtils.getArrayItem(this, 2130903080, newMode.getValue());
                if (modeName != null && !modeName.isEmpty()) {
                    MessageDispatcher.showText(getApplicationContext(), LogLevel.SYSTEM, modeName, false);
                }
            }
            catch (Exception ignored) {
            }
            PageViewMode mode = getSplitMode(getCurrentFileName());
            // Clearing ezViewImage makes getViewImage look the view up again after the mode
            // change.
            ezViewImage = null;
            if (!mode.isWebToon()) {
                webtoonMode = false;
            }
            // Entering webtoon mode saves the current image page in lastRequestCode and then
            // reopens the file. Leaving it reopens the file the webtoon list is on.
            if (!oldMode.isWebToon() && mode.isWebToon()) {
                if (getViewImage() != null) {
                    lastRequestCode = getViewImage().getPage();
                }
                reopenFile(getCurrentFileName(), true);
            } else if (oldMode.isWebToon() && !mode.isWebToon()) {
                WebtoonViewController adapter = webtoonAdapter;
                if (adapter != null) {
                    reopenFile(adapter.getCurrentFile(), true);
                }
            } else if (oldMode.isWebToon() && mode.isWebToon()) {
                // When both the old and new modes are webtoon, the images are refreshed after 500
                // ms instead of reopening the file.
                if (webtoonMode) {
                    requestPendingActionDelayed(AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
                }
            } else if (getViewImage() != null && getViewImage().getOption().splitMode == PageViewMode.TWO_PAGE
                    && MyApp.appController.isTwoPageReload()) {
                reopenFile(getCurrentFileName(), true);
            }
        }
        catch (Exception ignored) {
        }
    }

    private void checkAutoScroll(){
        // 자동 동기화 설정에 맞게 처리한다.
        if(!MyApp.appController.isSyncEnabled()) return;
        if(MyApp.appController.getSyncType() == SaveMode.AUTO){
            syncUpload();
        }
    }

    private PageAction getTapAction(TapType tapType, MotionEvent event)
    {
        if(getViewImage() == null) return PageAction.NONE;
        return getTouchAction(getViewImage().getViewType(), tapType, event);
    }

    /** The quick menu (the auto-scroll menu's buttons), offered while the quick option is on. */
    private final class QuickOptionsPanel {
        void update(boolean quick) { updateQuickMenuVisibility(quick); }
    }

    private QuickOptionsPanel getOptionsPanel() { return new QuickOptionsPanel(); }

    private void onQuickOptionClick(View v) {
        try {
            boolean before = MyApp.appController.isQuickOption();
            AppController controller = MyApp.appController;
            controller.setQuickOption(!controller.isQuickOption());
            MyApp.appController.saveSettings(this);
            getOptionsPanel().update(MyApp.appController.getQuickOptionMode());
            // The toast is shown only when the toggle actually changed the setting.
            if (MyApp.appController.isQuickOption() == before) {
                return;
            }
            String title = ViewUtils.getResString(this, 2131820622);
            String message = MyApp.appController.isQuickOption() ? title + " \u21d2 ON" : title + " \u21d2 OFF";
            MessageDispatcher.showText(this, LogLevel.SYSTEM, message, false);
        }
        catch (Exception ignored) {
        }
    }

    // 현재 보는 페이지를 진행 바에 표시한다.
    private void updateProgress(int page) {
        try {
            ProgressBar progressBar = getSeekBar();
            if (progressBar != null) {
                // The bar spans from 0 to the page count minus 1, and it is at least 1. For
                // example, 1 page gives a max of 1, and 10 pages give 9, with page values clamped
                // to that max.
                int maxPages = getPageCount()-1;
                if(maxPages<1) maxPages =1;
                if(page>maxPages) page=maxPages;
                if (progressBar.getMax() != maxPages) {
                    progressBar.setMax(maxPages);
                }

                if (progressBar.getProgress() != page) {
                    progressBar.setProgress(page);
                }
            }

            // The file list position follows the page only while the list is showing.
            if(effectManager != null) {
                updateFileListPosition(page);
            }
        }
        catch (Exception ignored) {
        }

    }

    static int pageCountOf(actViewImage image) {
        return image.getPageCount();
    }

    static void clickRotation(actViewImage image, View view) {
        image.onRotationClick(view);
    }

    // 텍스트/EPUB는 텍스트 뷰어로 넘기고, 나머지는 백그라운드에서 연다.
    private void openFileWithMode(String requestedFile, PageViewMode mode, boolean listEnabled)
    {
        try {
            // A null or empty path returns before any state changes.
            if (requestedFile == null || requestedFile.isEmpty()) {
                return;
            }
            webtoonMode = mode.isWebToon();
            ezViewImage = null;
            if (getViewImage() == null) {
                return;
            }
            String file = StoragePaths.normalize(this, requestedFile);
            // fileReady is cleared before the background load, so the view is not treated as ready
            // until loadFile finishes.
            fileReady = false;
            getViewImage().setRootHandler(handler);
            MyApp.appController.prepareOpen(this);
            MyApp.appController.resetOpenState();
            MyApp.appController.notifyMainHandler(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
            cancelAnimation();
            WebtoonViewController adapter = webtoonAdapter;
            // The webtoon list is cleared, stopped and reset before a new file loads, so pages
            // from the previous file do not linger.
            if (adapter != null) {
                adapter.clear();
                webtoonAdapter.stopScroll();
                webtoonAdapter.reset();
            }
            BookEntry entry = BookEntry.parse(file);
            if (entry != null) {
                FileType viewable = FileType.typeOfName(entry.getName());
                // Text and EPUB files go to the text viewer. Other types load in the background
                // only when a webtoon controller exists, and otherwise nothing is opened.
                if (viewable != FileType.TEXT && viewable != FileType.EPUB) {
                    WebtoonViewController current = webtoonAdapter;
                    if (current != null) {
                        try {
                            // Clearing lastFile makes the webtoon controller treat the next file
                            // as new.
                            current.getState().lastFile = "";
                        }
                        catch (Exception ignored) {
                        }
                        requestPendingAction(AppMessage.WM_MSG_PROGRESS_DELAY);
                        // Any earlier load still pending is cancelled before the new load is
                        // queued.
                        loader.cancel();
                        loader.execute(() -> loadFile(mode, requestedFile, entry, file, viewable, listEnabled));
                    }
                    return;
                }
                MyApp.appController.postToMainHandlerNow(AppMessage.WM_FILE_OPEN_REQ_TEXT.getValue(), new String[]{requestedFile});
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            // This is reached only when the path does not parse as a BookEntry. In that case the
            // webtoon list is hidden and the image view is shown.
            ViewUtils.hide(webtoonView);
            ViewUtils.show(getViewImage());
        }
        catch(Exception ignored2) {}
    }

    // 닫은 뒤 동기화 업로드를 요청한다.
    private void uploadAfterClose() {
        if (!MyApp.appController.isSyncEnabled()) {
            return;
        }
        if (SyncManager.hasUpload()) {
            SyncManager.resetUpload();
            // The upload flag is cleared even when the upload mode is NONE, so a later close does
            // not upload.
            if (MyApp.appController.getSyncUploadMode() == AutoSaveMode.NONE) {
                return;
            }
            MyApp.appController.postToMainHandlerNow(AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE.getValue(), new String[]{getCurrentFileName()});
        }
    }

    private void onImageOptionClick(View v) {
        try {
            if (webtoonMode) {
                return;
            }
            if (getViewImage() == null) {
                return;
            }
            boolean enabled = !MyApp.appController.isImageOption();
            MyApp.appController.setImageOption(enabled);
            MyApp.appController.saveSettings(this);
            reloadViewer(true);
            String message = ViewUtils.getResString(this, 2131821557);
            MessageDispatcher.showText(this, LogLevel.SYSTEM, message, false);
        }
        catch (Exception ignored) {
        }
    }
	public static boolean mediaSessionEnabled = true;
	private final List viewList;
	private final List pendingList;
	protected int viewLeft;
	protected int viewTop;
	protected int viewRight;
	protected int viewBottom;
	private boolean skipNextReopen;
	private ActionListener actionListener;
	private ReadingListener readingListener;
	private boolean backKeyPressed;
	private final boolean isTablet;

	public void btnControl_TTS_PosRestoreClick(View view) {
		try { if(tryClose()) ttsController.restorePosition(); }
		catch(Exception ignored) {}
	}

	public void btnControl_TTS_TimerClick(View view) {
		try {
			// A positive elapsed time means a sleep timer is running, so a tap cancels it; with no
			// timer the tap opens the timer menu instead.
			if(ttsController.elapsedTime > 0L) {
				try {
					resetTtsPosition();
					ttsController.elapsedTime = 0L;
				} catch(Exception ignored) {}
			} else showTimerMenu(view);

			// The icon is refreshed after either branch so it matches the timer state just set.
			updateFavoriteIcon();
		} catch(Exception ignored) {}
	}

	public void btnFileDown_CancelClick(View view) {
		MyApp.controller.startPlayback(this, false);
	}

	public void btnOptionClick(View view) {
		try {
			saveState(true);
			ViewUtils.setPanelVisible((LinearLayout) findViewById(2131297248), false);
			Intent intent = new Intent(this, actOption.class);
			intent.addFlags(AppController.getActivityFlags());
			startActivity(intent);
		} catch (Exception ignored) {}
	}

	public void btnOptionViewClick(View view) {
		hideMenus(false, false);
		showViewOptions();
	}

	public void btnQuickMenu_AutoScrollClick(View view) {
		// Returns without doing anything while no viewer is loaded, so the button is inert before
		// a file opens. A running TTS session is stopped before the toggle, so speech and auto
		// scroll are not both active.
		if (getCurrentViewer() == null) {
			return;
		}
		if (ttsController.isSpeaking()) {
			sendCommand(AppMessage.TTS_SPEAK_STOP);
		}
		// Acts as a toggle: isAutoScrolling is false while paused or with no timer, so a paused
		// scroll is restarted rather than stopped.
		if (isAutoScrolling()) {
			stopAutoScroll();
		} else {
			startAutoScroll();
		}
	}

	public void btnQuickMenu_AutoScroll_OptionClick(View view) {
		try {
			new ReaderSettingsDialog(actViewImage.this, R.string.autoscroll_option_menu, false, new ReaderSettingsDialog.SettingsListener() {
				@Override
				public boolean onLevelChanged(int value) {
					try {
						// A running scroll is restarted so the new interval takes effect; a
						// stopped scroll stays stopped.
						if(actViewImage.this.isAutoScrolling()) actViewImage.this.startAutoScroll();
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public boolean onScaleChanged(int value) {
					try {
						actViewImage.getViewer(actViewImage.this).setAutoScrollSpeed(value);
						if(actViewImage.this.isAutoScrolling()) actViewImage.this.startAutoScroll();
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public boolean onThemeSelected(AutoScrollType value) {
					// The running state is captured before stopAutoScroll, because afterwards
					// isAutoScrolling would always read false and the scroll could not be resumed.
					boolean isAuto = actViewImage.this.isAutoScrolling();
					try {
						// The scroll is stopped before the type changes, so the new type is never
						// applied to a running timer.
						actViewImage.this.stopAutoScroll();
						actViewImage.getViewer(actViewImage.this).setAutoScrollType(value);
					} catch (Exception ignored) {}
					if(isAuto) actViewImage.this.startAutoScroll();
					try{
						// Outside webtoon layouts only the PAGE type is accepted without a notice;
						// any other type shows an info message.
						if(!actViewImage.getPageViewMode(actViewImage.this, actViewImage.getBookPath(actViewImage.this)).isWebToon() && value != AutoScrollType.PAGE) {
							MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.ERROR, R.string.AUTO_SCROLL_TYPE_INFO, false);
						}
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public void onFinished() {
					try {
						TtsManager.setActivated(MyApp.controller.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.controller.isBtResumeDisabled());
					} catch (Exception ignored) {}
				}
				@Override
				public boolean onSwitchChanged(boolean value) {
					// Showing the option panel marks auto scroll active only when a viewer exists
					// and a scroll is running; hiding it always clears the flag.
					if (value) actViewImage.setAutoScrollActive(actViewImage.this, actViewImage.getViewer(actViewImage.this) != null && actViewImage.this.isAutoScrolling());
					else actViewImage.setAutoScrollActive(actViewImage.this, false);
					return true;
				}
				@Override
				public void onCompleted() {}
				@Override
				public void onClosed() {
					MediaSessionHelper.registerSession(actViewImage.this, actViewImage.getViewerConfig(actViewImage.this), MyApp.controller.isBtUsed(), actViewImage.getListener(actViewImage.this));
				}
			}).show();
		} catch(Exception ignored) {}
	}

	public void btnQuickMenu_TTSClick(View view) {
		toggleTts(MyApp.controller.isTtsAutoStart());
	}

	public void btnQuickMenu_TTS_OptionClick(View view) {
		try {
			// The engine name is captured before the dialog opens, so onDismiss can tell whether a
			// different engine was picked.
			String previousEngine = TtsManager.defaultEngine;
			new VoiceSettingsDialog(this, false, new VoiceSettingsDialog.SettingsListener() {
				private void restartIfChanged(boolean changed) {
					if (changed) {
						actViewImage.restartTts(actViewImage.this, false);
					}
				}

				@Override
				public IntentLauncher getLauncher() {
					return actViewImage.getIntentLauncher(actViewImage.this);
				}

				@Override
				public boolean isPreferred() {
					try {
						return actViewImage.getTtsController(actViewImage.this).isSpeaking();
					} catch (Exception ignored) {
						return false;
					}
				}

				@Override
				public void saveAll() {
					try {
						TtsManager.setActivated(MyApp.controller.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.controller.isBtResumeDisabled());
					} catch (Exception ignored) {}
				}

				@Override
				public void onDismissed(VoiceSettingsDialog dialog) {}

				@Override
				public void onShown() {
					actViewImage.mediaSessionEnabled = true;
					MediaSessionHelper.registerSession(actViewImage.this, actViewImage.getViewerConfig(actViewImage.this), MyApp.controller.isBtUsed(), actViewImage.getListener(actViewImage.this));
					// Setting started to false lets the phone call monitor register again with the
					// new media session.
					PhoneCallMonitor.enabled = false;
				}

				@Override
				public boolean onAutoPlayChanged(VoiceSettingsDialog dialog, boolean changed) {
					try {
						actViewImage.saveTtsOptions(actViewImage.this);
					} catch (Exception ignored) {}
					return super.onAutoPlayChanged(dialog, changed);
				}

				@Override
				public void onLanguageSet(String language) {
					try {
						// An empty stored locale is replaced with the default and saved before the
						// engine is reinitialised with it.
						if (MyApp.controller.getTtsLocale().isEmpty()) {
							AppController controller = MyApp.controller;
							controller.setTtsLocale(controller.getDefaultTtsLocale());
							MyApp.controller.saveSettings(actViewImage.this.getBaseContext());
						}
						// Reinitialisation happens only when a TTS manager exists and the
						// controller is ready; otherwise the new language is only stored.
						if (TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)) != null && actViewImage.getTtsController(actViewImage.this).isReady()) {
							try {
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this))
										.setLanguageTag(actViewImage.this.getBaseContext(), MyApp.controller.getTtsLocale(), false);
							} catch (Exception ignored) {}
							try {
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)).setSpeechRate(MyApp.controller.getTtsSpeed());
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)).setPitch(MyApp.controller.getTtsPitch());
							} catch (Exception ignored) {}
							actViewImage.getTtsController(actViewImage.this).applySettings();
							// Speech restarts after a 200 ms delay, giving the reinitialised
							// engine time before it is asked to speak.
							actViewImage.this.sendCommandDelayed(AppMessage.TTS_SPEAK_START, 200);
						}
					} catch (Exception ignored) {}
				}

				@Override
				public boolean onToggle(VoiceSettingsDialog dialog, boolean shown) {
					try {
						// While the panel is open playback is paused and the panel refreshed;
						// closing it brings back the TTS controls.
						if (shown) {
							actViewImage.pauseTtsPlayback(actViewImage.this);
							actViewImage.updateTtsPanel(actViewImage.this);
						} else {
							actViewImage.this.showTtsControls();
						}
					} catch (Exception ignored) {}
					return super.onToggle(dialog, shown);
				}

				@Override
				public boolean onSpeedChanged(int value) {
					try {
						actViewImage.getTtsController(actViewImage.this).setSpeed(value);
					} catch (Exception ignored) {}
					return false;
				}

				@Override
				public void onClose() {
					actViewImage.mediaSessionEnabled = false;
				}

				@Override
				public boolean onPitchChanged(int value) {
					try {
						actViewImage.getTtsController(actViewImage.this).setPitch(value);
					} catch (Exception ignored) {}
					return false;
				}

				@Override
				public void onEnabledChanged(VoiceSettingsDialog dialog, boolean changed) {
					try {
						actViewImage.onTtsDialogClosed(actViewImage.this);
						Runnable runnable = () -> restartIfChanged(changed);
						// A different TTS engine was picked in the dialog
						if (!previousEngine.isEmpty() && !TtsManager.defaultEngine.isEmpty() && !previousEngine.equalsIgnoreCase(TtsManager.defaultEngine)) {
							// The restart is deferred until the user confirms the engine change;
							// otherwise it runs at once.
							MyApp.controller.confirmEngineChange(actViewImage.this, runnable);
						} else {
							runnable.run();
						}
					} catch (Exception ignored) {}
				}

				@Override
				public boolean onEngineChanged(String color) {
					try {
						actViewImage.getViewer(actViewImage.this).setTTS_TextColor(color);
						actViewImage.getViewer(actViewImage.this).redraw();
					} catch (Exception ignored) {}
					return super.onEngineChanged(color);
				}

				@Override
				public void onStyleChanged(app.settings3.QualityLevel option) {
					super.onStyleChanged(option);
					TtsManager.setMode(option);
				}
			}).show();
		} catch (Exception ignored) {}
	}

	public void btnQuickMenu_TTS_PauseClick(View view) {
		pauseTts();
	}

	public void btnShortcutClick(View view) {
		try {
			if (getCurrentViewer() != null) {
				if (Build.VERSION.SDK_INT >= 26) {
					BookEntry book = BookEntry.parse(getCurrentPath());
					if (book == null) {
						return;
					}
					MyApp.controller.requestPinShortcut(this, ShortcutBuilder.create(this, book.getPath()));
				} else {
					MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.ERROR, 2131821634);
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * direction true takes the footer of the current webtoon item as the folder, false takes its
	 * subtitle; outside webtoon mode the viewer handles the move.
	 */
	public void openAdjacentFile(boolean direction) {
		try {
			if (webtoonMode) {
				if (webtoonAdapter == null) {
					return;
				}
				final boolean confirmOpen = MyApp.controller.isConfirmOpen();
				String down = webtoonAdapter.getCurrentSubtitle();

				String folderPath = direction ? webtoonAdapter.getCurrentFooter() : down;
				String path = "";
				BookEntry book = findAdjacentFile(folderPath, direction);
				if (book != null) {
					path = book.toString();
				}

				// A file found locally is opened at once, through a selection prompt when
				// confirm-open is on; otherwise the cache is cleared and the controller searches
				// for the target.
				if (!path.isEmpty()) {
					if (confirmOpen) {
						postCommandWithArgs(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, path);
					} else {
						postCommandWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, path);
					}
				} else {
					try {
						webtoonAdapter.adapter.resetSizes();
						webtoonAdapter.adapter.notifyDataSetChanged();
					} catch (Exception ignored) {
					}
					MyApp.controller.openTarget(actViewImage.this, direction, folderPath, MyApp.controller.isShuffleView(), new FileOps.ResultListener() {
						@Override
						public void onResult(String value) {
							try {
								if (!value.isEmpty()) {
									if (confirmOpen) {
										actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, new String[]{value});
									} else {
										actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, new String[]{value});
									}
								} else {
									// An empty result shows a failure message; direction false
									// reports no next file and true reports no previous file.
									if (!direction) {
										MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.SYSTEM, R.string.FILE_OPEN_NEXTFILE_FAIL, false);
									} else {
										MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.SYSTEM, R.string.FILE_OPEN_PREFILE_FAIL, false);
									}
								}
							} catch (Exception ignored) {
							}
						}
					});
				}
			} else {
				if (getCurrentViewer() == null) {
					return;
				}
				getCurrentViewer().openAdjacentFile(direction);
			}
		} catch(Exception ignored) {}
	}

	public void navigateAdjacentFile(boolean direction) {
		try {
			// With FileNext set to NONE, moving to an adjacent file is switched off entirely.
			if (MyApp.controller.getFileNext() == FileNext.NONE) {
				return;
			}
			openAdjacentFile(direction);
		} catch(Exception ignored) {}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// direction is reset on every key-down; backKeyPressed records whether the key is
		// KEYCODE_BACK (4).
		if (event.getAction() == 0) {
			direction = KeyAction.NONE;
		}
		if (event.getAction() == 0) {
			backKeyPressed = event.getKeyCode() == 4;
			direction = KeyAction.NONE;
		}
		return super.dispatchKeyEvent(event);
	}

	public void openRelatedFile(boolean forward) {
		try {
			// The webtoon cache is cleared first; when no webtoon adapter exists the exception is
			// swallowed and the related file is still looked up.
			webtoonAdapter.adapter.resetSizes();
			webtoonAdapter.adapter.notifyDataSetChanged();
		} catch (Exception ignored) {}
		try {
			String path = getCurrentPath();
			AppController controller = MyApp.controller;
			controller.openRelatedTarget(this, forward, path, controller.isShuffleView(), new FileOps.ResultListener() {
				@Override
				public void onResult(String value) {
					try {
						// An empty result means no related file, and nothing is opened.
						if (!value.isEmpty()) {
							actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START,
									new String[]{value});
						}
					} catch (Exception ignored) {}
				}
			});
		} catch (Exception ignored) {}
	}

	public void applyDisplayOptions() {
		try {
			int margin = MyApp.controller.getMarginWidth();
			int right = MyApp.controller.getMarginWidth();
			int top = MyApp.controller.getMarginTop();
			int bottom = MyApp.controller.getBottomMargin();
			// right is already read from the margin width, so both horizontal paddings are always
			// equal whether or not this flag is set.
			if (MyApp.controller.isMarginWidthSame()) right = margin;
			ViewUtils.applyPadding(bottomBar, margin, top, right, bottom);

			// In webtoon mode any pending update is flushed so the list picks up the new padding.
			if (webtoonMode) {
				webtoonAdapter.flushPendingUpdate();
			}
		} catch (Exception ignored) {
		}
	}

	public void addBookmark(boolean direct) {
		try {
			TabRefreshState.saveDocument(this, getCurrentPath(), getCurrentPage(), getPageCount(), "", new MemoDialog.Listener() {
				@Override
				public void onConfirm(MemoDialog dialog, String name) {
					actViewImage.refreshBookmarks(actViewImage.this, true);
					TabRefreshState.requestBookmarkReload();
				}
			}, direct);
		} catch (Exception ignored) {}
	}

	/**
	 * True only while a timer exists and the scroll is not paused; a paused scroll with a live
	 * timer counts as not scrolling.
	 */
	public boolean isAutoScrolling() {
		return !autoScrollPaused && autoScrollTimer != null;
	}

	public boolean showLongPressMenu(View view) {
		try {
			new QuickOptionsDialog(this).show();
		} catch (Exception ignored) {}
		return true;
	}

	/**
	 * Without a webtoon view no size is known, so every tap maps to PageAction.NONE.
	 */
	protected PageAction getTouchAction(ColorMode region, TapType type, MotionEvent event) {
		return webtoonView != null ? MyApp.controller.handleTouch(region, type, webtoonView.getWidth(), webtoonView.getHeight(), event) : PageAction.NONE;
	}

	/**
	 * The touch zones split the view into fifths: for a 1000 px high view, top is y < 400 and
	 * bottom is y > 600, leaving 400–600 as a middle band. Left and right use the same split on
	 * the width.
	 */
	protected boolean isTouchInBottomArea(MotionEvent event) {
		return webtoonView != null && event.getY() > webtoonView.getHeight() * 3f / 5f;
	}

	protected boolean isTouchInLeftArea(MotionEvent event) {
		return webtoonView != null && event.getX() < webtoonView.getWidth() * 2f / 5f;
	}

	protected boolean isTouchInRightArea(MotionEvent event) {
		return webtoonView != null && event.getX() > webtoonView.getWidth() * 3f / 5f;
	}

	/**
	 * Starting goes through setAutoScrolling(false); the same entry point also serves to restart
	 * with new interval or speed values.
	 */
	public void startAutoScroll() {
		setAutoScrolling(false);
	}

	protected boolean isTouchInTopArea(MotionEvent event) {
		return webtoonView != null && event.getY() < webtoonView.getHeight() * 2f / 5f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// The cache manager gets the result first, then the sync manager; only a result
			// neither handles reaches the default handling.
			if (FileOps.getCacheManager().onActivityResult(this, requestCode, resultCode, intent)) {
				return;
			}
			try {
				if (SyncManager.onActivityResult(this, requestCode, resultCode, intent)) {
					return;
				}
			} catch (Exception ignored) {}
			super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception ignored) {}
	}

	public void onBookmarkDel(View view) {
		bookmarkManager.showDeleteDialog(this);
	}

	public void onBookmark_AddClick(View view) {
		addBookmark(MyApp.controller.isBookmarkAddDirect());
	}

	public void onBookmark_ListClick(View view) {
		try {
			new BookmarkDialog(actViewImage.this, getCurrentPath(), new ListDialogBaseView.ItemCallback() {
				@Override
				public void onCancel() {
					actViewImage.applyPageName(actViewImage.this, actViewImage.getBookPath(actViewImage.this));
				}

				@Override
				public boolean onOpen(String value) {
					try {
						// skipNext is cleared before the selection is checked, so an empty or
						// failed selection leaves it false. It is set to true only just before the
						// bookmarked file opens.
						SyncManager.skipNext = false;
						actViewImage.applyPageName(actViewImage.this, actViewImage.getBookPath(actViewImage.this));
						if(value.isEmpty()) return false;
						String bookPath = MyApp.controller.resolveFilePath(actViewImage.this.getBaseContext(), value);
						String pending = actViewImage.getBookPath(actViewImage.this);
						// The current path is stored as pending before the bookmarked file opens,
						// so it is still known after the switch.
						actViewImage.setPendingPath(actViewImage.this, pending);
						SyncManager.skipNext = true;
						FileTaskManager cacheManager = FileOps.getCacheManager();
						cacheManager.openFile(actViewImage.this, actViewImage.getHandler(actViewImage.this), new FileTaskManager.TaskListener() {
						}, bookPath, FileKind.AUTO, true);
						return true;
					} catch (Exception ignored) {}
					return false;
				}
			}).show();
		} catch (Exception ignored) {}
	}

	public void onChange_TwoPageCur(View view) {
		try {
			// Split mode only applies to the page viewer, never to webtoon mode.
			if(webtoonMode || this.getCurrentViewer() == null) return;
			this.getCurrentViewer().setUserSplitMode(!this.getCurrentViewer().isUserSplitMode());
			String text = ViewUtils.getStringResource(actViewImage.this, R.string.Main_LINE_V_MODE_CHAR);
			if(getCurrentViewer().isUserSplitMode()) text += " \u21d2 ON";
			else text += " \u21d2 OFF";
			MessageDispatcher.showLevelTextFlagged(actViewImage.this, LogLevel.SYSTEM, text, false);
			this.getCurrentViewer().redraw();
		} catch(Exception ignored) {}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// A finishing activity, or one the controller says to skip, ignores the change, so nothing
		// is rebuilt for a closing screen.
		if (isFinishing()) {
			return;
		}
		if (MyApp.controller.shouldIgnoreConfigChange(this)) {
			return;
		}
		try {
			applyTheme();
			MyApp.controller.applyScreenSettings(this);
			DisplayHelper.update(this);
			MyApp.controller.applyLocale(this);
			updateLayout();
			updateToolbars();
			try {
				WebtoonViewController controller = webtoonAdapter;
				if (controller != null) {
					controller.refreshLayout();
				}
			} catch (Exception ignored) {}
			if (getCurrentViewer() != null) {
				updateStatusBar();
				int previousOrientation = lastOrientation;
				int orientation = configuration.orientation;
				// Orientation-dependent work runs only when the orientation really changed; other
				// configuration changes refresh only the layout and bars.
				if (previousOrientation != orientation) {
					lastOrientation = orientation;
					saveOrientationState();
					getCurrentViewer().onScreenSizeChanged(configuration.screenWidthDp, configuration.screenHeightDp);
					String path = getCurrentPath();
					BookEntry book = BookEntry.parse(path);
					PageViewMode mode = getFileViewMode(path);
					// Two-page display counts only for archive files; any other book type is
					// treated as single page here.
					boolean twoPageShown = book != null && FileType.isArchive(FileType.typeOf(book.getPath())) && getCurrentViewer().isTwoPageShown();
					// Reopen the file so the page layout follows the new orientation
					if (mode == PageViewMode.AUTO_TWO_PAGE) {
						// skipNextReopen suppresses exactly one reopen and is then cleared, so the
						// next rotation reopens the file again.
						if (!skipNextReopen) {
							if (!path.isEmpty()) {
								reopenFile(path, false);
							}
						} else {
							skipNextReopen = false;
						}
					} else if (mode.isWebToon()) {
						if (webtoonMode && webtoonAdapter != null) {
							// A live webtoon list is refreshed after 500 ms instead of being
							// reopened; without an adapter the viewer reloads its images in both
							// directions.
							postCommandDelayed(AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
						} else {
							getCurrentViewer().reloadImages(true);
							getCurrentViewer().reloadImages(false);
						}
					} else if (mode == PageViewMode.AUTO && MyApp.controller.getPageColumns() > 1) {
						// In AUTO with more than one column, the skip flag is honoured only when
						// two pages are not shown; with two pages shown the file is always
						// reopened.
						if (skipNextReopen && !twoPageShown) {
							skipNextReopen = false;
						} else if (!path.isEmpty()) {
							reopenFile(path, false);
						}
					} else if (skipNextReopen && !twoPageShown) {
						skipNextReopen = false;
					} else if (!path.isEmpty()) {
						reopenFile(path, false);
					}
				}
			}
		} catch (Exception ignored) {}
	}
	private final int startMode;
	protected int scrollPosition;
	protected int scrollOffset;
	private Timer clockTimer;
	// テーマ変更を onResume 後に通知する
	private boolean themeChanged;
	private Timer refreshTimer;

	/**
	 * Sets up shared controller state, the layout, the panels and the viewer, then opens a file.
	 * The file comes from the saved state when there is one, otherwise from the launch intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Counts live viewer instances. onDestroy decrements this count and clamps it at zero.
		activeCount++;
		ActivityTracker.onBegin(this);
		lastCheckTime = 0L;
		TtsManager.initialized = false;

		try {
			MyApp.controller.startedFlag = true;
			actMain.active = true;
		} catch (Exception e) {
		}
		try {
			AppController.initApp(this);
			MyApp.controller.initActivity(this);
			MyApp.controller.loadSettings(this);
			FileOps.setViewMode(ViewMode.IMAGE, this);
		} catch (Exception e) {

		}
		// The keep-awake flag is the inverse of whether the main activity is active.
		setKeepAwake(!ActivityTracker.isMainViewing());
		MyApp.controller.applyKeepScreenOn(this);
		setContentView(R.layout.activity_view_image);
		if (cpuWakeLock == null) cpuWakeLock = MyApp.controller.getWakeLock(this);
		contentLayout = findViewById(R.id.content_layout);
		bottomBar = findViewById(R.id.bottom_bar);
		try {
			contentLayout.setKeepScreenOn(true);
			contentLayout.setSystemUiVisibility(128);
		} catch (Exception e) {

		}
		MyApp.controller.updateScreen(this, contentLayout, true);
		ContextHolder.setCurrent(this);
		MyApp.controller.onResumeHook(this);
		// Marked initialized only after the layout and the controller hooks are in place.
		initialized = true;
		MyApp.controller.onFullscreenChanged(this, false);
		MyApp.controller.updateBatteryView(this, null);
		applyTheme();
		FileSetup.init(this);
		FontHelper.applyFont(this);
		ThumbnailUtil.clearCache();
		MyApp.controller.getDialogHelper(this);
		initPreviewPanel();
		hideControls();

		initRootHandler();
		initBottomBar();
		initViewer();
		initTopBar();
		setupToolbar();
		initStatusBar();

		onViewOptionCloseClick(null);
		applyViewerSettings();

		SyncManager.resetLastSync();
		applyViewerTheme();

		// オプションのキャッシュをリフレッシュ
		MyApp.controller.refreshSettings();
		MyApp.controller.clearTempState();
		PreviewCache.init();
		PagePreloader.cancelAll();
		ttsController.savedPage = -1;

		initGestureArea();

		initOptions();
		initCallbacks();
		// The default result is cancelled, so an early close reports no success to the caller.
		setResult(RESULT_CANCELED);

		// If the controller is not ready, a close-with-error message is posted after 100 and no
		// file is opened.
		if (!MyApp.controller.isReady()) {
			postMessageWithArgs(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
			return;
		}
		// 保存された状態から最後のファイルとページを復帰する
		currentPage = -1;
		String lastFile = "";
		if (savedInstanceState != null) {
			try {
				lastFile = savedInstanceState.getString("LAST_FILE", "");
				currentPage = savedInstanceState.getInt("LAST_SPLIT_PAGE", -1);
				// The backup text replaces the saved file only under this exact condition. When
				// the backup parses, its getRotation value becomes the restored page.
				if (lastFile != null && lastFile.isEmpty()
						&& MyApp.controller.pickNewer(getBaseContext(), lastFile) != null) {
					String backupFile = MyApp.controller.getBackupText(this);
					if (!backupFile.isEmpty()) {
						try {
							BookEntry book2 = BookEntry.parse(backupFile);
							if (book2 != null) currentPage = book2.getRotation();
						} catch (Exception e) {
						}
						lastFile = backupFile;
					}
				}
			} catch (Exception e) {

			}
		} else {
			// A fresh start, with no saved state, discards the temporary TTS preferences from an
			// earlier session.
			MyApp.controller.clearTempTtsPrefs(this);
		}
		// Shared by both paths below: the file from saved state is passed straight to onLoaded,
		// while an intent file goes through openIntentResolved first.
		FileOps.LoadCallback loader2 = new FileOps.LoadCallback() {
			@Override
			public void onError() {
				sendTouchMessage(AppMessage.WM_VIEW_CLOSE_ERROR, new String[0]);
			}

			@Override
			public void onLoaded(String resultFile, boolean isFolder) {
				try {
					// A resolved name that does not parse is ignored silently. Any exception is
					// turned into onError, which closes the viewer with an error.
					BookEntry book = BookEntry.parse(resultFile);
					if (book != null) {
						ReaderView.defaultFileType = FileType.typeOfViewable(book.toString());
						MyApp.controller.refreshFromContext(getBaseContext());
						MyApp.controller.refreshSettings();
						MyApp.controller.postSimpleMessage(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
						postMessageWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{resultFile});
					}
				} catch (Exception e) {
					onError();
				}
			}
		};
		// An empty or null saved name falls back to resolving the launch intent.
		if (lastFile == null || lastFile.isEmpty())
		FileOps.openIntentResolved(this, getHandlerSafe(), loader2);
		else loader2.onLoaded(lastFile, false);
	}

	/**
	 * Runs teardown in a fixed order: history and position are saved first, then timers, views,
	 * caches, TTS, receivers and pools are released. Each failing step is swallowed so that
	 * FileOps.clearViewMode and super.onDestroy in the finally block always run.
	 */
	@Override
	public void onDestroy() {
		try {
			// Guards the shared instance counter so it never goes below zero, even if onDestroy
			// runs without a matching onCreate increment.
			if (--activeCount < 0) {
				activeCount = 0;
			}
			ActivityTracker.onBegin(this);
			MyApp.controller.startedFlag = true;
			actMain.active = true;
			try {
				BookEntry bookEntry = BookEntry.parse(getCurrentFileName());
				if (bookEntry != null) {
					// Close marking and the history save happen only when the controller agrees.
					// The last position is saved for every parsed entry.
					if (MyApp.controller.shouldMarkClosed(getApplicationContext(), bookEntry)) {
						markFileClosed(bookEntry.toString());
						MyApp.controller.getHistory().save();
					}
					saveLastPosition(bookEntry, bookEntry.getPosition());
				}
				MyApp.controller.getHistory().detach(this);
				MyApp.controller.resetState();
				MyApp.controller.clearColorMode(bitmapLoader2);
				// Session-wide cleanup runs only when the activity is really finishing, not when
				// it is being recreated (for example on rotation).
				if (isFinishing()) {
					SessionCleaner.cleanUp();
				}
				cancelTimers();
				releaseViews();
				clearImageCache();
				CacheDirs.reset();
				CacheDirs.delete(CacheDirs.get(this));
				ttsController.shutdown();
				TtsManager.shutdown();
				MyApp.controller.clearTempTtsPrefs(getBaseContext());
				MyApp.controller.clearTempFiles(getBaseContext());
				MediaSessionHelper.releaseSessions(settings);
				closeDialogs();
				unregisterReceivers();
				ttsController.clear();
				FileOps.getCacheManager().cancelTasks();
				PagePreloader.cancelAll();
				IntentLauncher position = authInfo;
				if (position != null) {
					position.unregister();
				}
				// Records the current file name before the active view closes the file, while the
				// name can still be read.
				MyApp.controller.saveLastFile(getCurrentFileName());
				if (getActiveView() != null) {
					getActiveView().closeFile();
				}
			} catch (Exception e) {
			}
			try {
				menuController.destroy();
			} catch (Exception e) {
			}
			// Copied to a local so the null check and stopScroll use the same reference.
			WebtoonViewController controller = webtoonAdapter;
			if (controller != null) {
				controller.pager.stopScroll();
				webtoonAdapter.pager.clearItems();
				webtoonAdapter.pager.release();
			}
		} catch (Exception e) {
		} finally {
			FileOps.clearViewMode(ViewMode.IMAGE);
			super.onDestroy();
		}
	}

	public void onFileConvert(View view) {
		try {
			if (getActiveView()==null) return;
			getActiveView().convertFile(getCurrentFileName());
		} catch (Exception e){}
	}

	public void onFileExport(View view) {
		try {
			if (getActiveView()==null) return;
			String exportPath = getActiveView().exportPath;
			if (exportPath.isEmpty()) exportPath = getActiveView().fallbackPath;
			if (exportPath.isEmpty()) exportPath = getActiveView().lastPath;
			if (exportPath.isEmpty()) exportPath = getCurrentFileName();
			BookEntry bookEntry = BookEntry.parse(exportPath);
			exportPath = StoragePaths.resolveAbsolute(this, (bookEntry != null)?bookEntry.getFirstSegment():exportPath);
			ViewUtils.showShareDialog(this,MyApp.controller.getStringRes(this, R.string.title_export_archive), MyApp.controller.getStringRes(this, R.string.warn_export_archive), exportPath);
		} catch (Exception e){}
	}

	public void onFileListClick(View view) {
		showPageJumpDialog(false);
	}

	public void onFileMenu_Close(View view) {
		setPreviewVisible(false);
	}

	public void onFileMenu_DeleteOpenNext(View view) {
		if (this.webtoonMode) return;
		if (getActiveView() == null) return;
		try {
			MyApp.controller.confirmDeleteFile(this,getHandlerSafe(),getActiveView().getFileName());
		} catch (Exception e){}
	}

	public void onFileMenu_ReadDone(View view) {
		if (this.webtoonMode) return;
		if (getActiveView() == null) return;
		try {
			MyApp.controller.confirmRemoveFile(this,getHandlerSafe(),getActiveView().getFileName());
		} catch (Exception e){}
	}

	public void onFolderListClick(View view) {
		showPageJumpDialog(true);
	}

	/**
	 * ACTION_HOVER_ENTER (9) and ACTION_HOVER_EXIT (10) clear a pending back press and reload the
	 * right mouse button mapping into direction.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (event.getAction() == 10 || event.getAction() == 9) {
			if (backKeyPressed) {
				backKeyPressed = false;
				direction = MyApp.controller.loadRightMouseButton();
			}
		}
		return super.onGenericMotionEvent(event);
	}

	public void onGoLinkNext(View view) {
		applyViewerSettings();
		animator2.goForward(this);
	}

	public void onGoLinkPrev(View view) {
		applyViewerSettings();
		animator2.goBack(this);
	}

	public void onHideLinkMenu(View view) {
		applyViewerSettings();
		animator2.resetHistory(this);
	}

	public void onHistory_ListClick(View v) {
		try {
			new HistoryDialog(this, new ListDialogBaseView.ItemCallback() {

				@Override
				public void onCancel() {
				}

				@Override
				public boolean onOpen(String text) {
					try {
						if (text.isEmpty()) return false;
						FileTaskManager manager = FileOps.getCacheManager();
						manager.openFile(actViewImage.this, getHandlerSafe(), new FileTaskManager.TaskListener() {
						}, text, FileKind.AUTO, true);
						return true;
					} catch (Exception e){
						return false;
					}
				}
			}).show();
		} catch (Exception e){

		}
	}

	/**
	 * Sets isDialogShown, so onKeyUp handles only keys whose down event arrived here. Volume keys
	 * are consumed whenever an action is mapped to them, even if allowAction blocks that action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			isDialogShown = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && (getActiveView() != null)) {
				getActiveView().getKeyAction(keyCode, event);
			}
			if (MediaSessionHelper.handleKeyEvent(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				ReaderAction volRightAction = MyApp.controller.getImageVolumeUpKey();
				if (volRightAction != ReaderAction.NONE) {
					try {
						if (getActiveView() != null) {
							// Copies the held state of the media session onto the view before the
							// volume action runs.
							getActiveView().keyHeld = MediaSessionHelper.started;
						}
					} catch (Exception e){}
					if (MediaSessionHelper.allowAction(true)) {
						handleVolumeKey(volRightAction, MediaAction.VOLUME_UP, true);
					}
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				ReaderAction volLeftAction = MyApp.controller.getImageVolumeDownKey();
				if (volLeftAction != ReaderAction.NONE) {
					try {
						if (getActiveView() != null) {
							getActiveView().keyHeld = MediaSessionHelper.started;
						}
					} catch (Exception e){}
					if (MediaSessionHelper.allowAction(true)) {
						handleVolumeKey(volLeftAction, MediaAction.VOLUME_DOWN, true);
					}
					return true;
				}
			}
		} catch (Exception e) {
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always clears the held-key and turbo-scroll state first, so a release never leaves repeat
	 * scrolling running.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		MediaSessionHelper.started = false;
		if (getActiveView() != null) {
			getActiveView().keyHeld = false;
			getActiveView().resetTurboScroll();
		}
		// A key-up with no matching key-down in this activity goes straight to the default
		// handling.
		if (!isDialogShown) {
			return super.onKeyUp(keyCode, event);
		}
		isDialogShown = false;

		try {

			if (event.getAction() == KeyEvent.ACTION_UP && (getActiveView() != null)) {
				PageAction act = getActiveView().getKeyAction(keyCode, event);
				// A page action mapped by the view takes priority over the back-key and meta-key
				// handling below.
				if (act != PageAction.NONE) {
					switch (act) {
						case PAGE_PREV:
							refreshView(false);
							break;
						case PAGE_NEXT:
							refreshView(true);
							break;
						case VIEW_OPTION:
							sendTouchMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
							break;
						case AUTO_SCROLL:
							sendTouchMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
							break;
						case VIEW_CLOSE:
							sendTouchMessage(AppMessage.WM_VIEW_CLOSE);
							break;
						default:
							break;
					}
					return true;
				}
			}

			// Back with a pending press and no mapped direction runs the configured back action.
			// With a mapped direction and no pending press, that direction is dispatched instead.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (backKeyPressed || direction == KeyAction.NONE) {
					if (backKeyPressed && direction == KeyAction.NONE) {
						ListIndexMapper act = MyApp.controller.getKeyBack2();
						// Jump-to-last turns into close when the current page is already the last
						// one, for example page index 9 of 10 pages.
						if (act == ListIndexMapper.PAGE_LAST && getCurrentPage() + 1 >= getPageMaxCount()) {
							act = ListIndexMapper.CLOSE;
						}
						else if (act == ListIndexMapper.PAGE_LAST_FIRST){
							final int current = getCurrentPage();
							final int max = getPageMaxCount();
							// Last-then-first closes unless the viewer is on the first page, index
							// 0, with more than one page.
							if (current+1 > 1 || current + 1 >= max) {
								act = ListIndexMapper.CLOSE;
							}
						}

						if (act == ListIndexMapper.PAGE_LAST || act == ListIndexMapper.PAGE_LAST_FIRST) {
							// Jumps to the real last page index, which may differ from
							// getPageMaxCount.
							setCurrentPage(getRealPageMaxCount() - 1);
							return true;
						}

						else {
							// Before the viewer finishes, it first tries to go back to a previous
							// item.
							if (tryNavigatePrevious(true))return true;
							finishViewer();
						}
						return true;
					}
				} else {
					KeyAction keyAct = direction;
					handleKeyAction(keyAct);
					return true;
				}
			}
			if (handleKeyWithMeta(keyCode, event)) {
				return true;
			}

		} catch (Exception e) {
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onMenu_ImageAutoScroll(View view) {
		toggleAutoScrollButton();
		if (!isAutoScrolling()) {
			startAutoScroll();
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		try {
			refreshMultiWindow();
		} catch (Exception e){}
	}

	public void onMyBannerClick(View view) {
		dismissMyBanner();
		MyApp.controller.onBannerClicked(this);
	}

	/**
	 * A new intent replaces the stored one, so later getIntent calls see it. If
	 * handleNewIntentFile takes the file, the intent resolver is skipped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			setIntent(intent);
			MyApp.controller.postSimpleMessage(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
			if (handleNewIntentFile(intent)) return;

			FileOps.openIntentResolved(this, getHandlerSafe(), new FileOps.LoadCallback() {
				@Override
				public void onError() {
				}

				@Override
				public void onLoaded(String resultFile, boolean isFolder) {
					try {
						BookEntry book=BookEntry.parse(resultFile);
						if (book!=null) {
							ReaderView.defaultFileType = FileType.typeOfViewable(book.toString());
							// Moves the current file name to the old slot before the new file is
							// opened.
							getActiveView().moveFileNameToOld();
							postMessageWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{resultFile});
						}
					} catch (Exception e){}
				}
			});
		} catch (Exception e) {
		}
	}

	public void onNoActionClick(View view) {
		ViewUtils.showNoActionDialog(this);
		dismissMyBanner();
	}

	public void onOptionLinkMenu(View view) {

		try {

				BaseDialog2 optionDialog = new OptionDialog(this, null);

				optionDialog.setDismissAction(dialog -> onOptionsDialogDismiss(view, dialog));

				optionDialog.show();

		} catch (Exception e) {
			//処理なし
		}

	}

	public void onPagePreviewClick(View view) {
		//プレビュー有効化（無効化）
		try {
			if (getActiveView()==null) return;
			// Preview is forced off in popup mode and in webtoon mode with an adapter, and the
			// user is told it is not available.
			if (MyApp.controller.isPopupMode(this) || (webtoonMode && webtoonAdapter != null)){
				MyApp.controller.setPageMovePreview(false);
				MyApp.controller.refreshPreviewState(this);
				applyTint((ImageView) findViewById(R.id.img_preview_enable), false);
				MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, R.string.home_no_preview);
				dismissMyBanner();
				return;
			}
			final String STATE_ON = "ON";
			final String STATE_OFF = "OFF";
			final String SEPARATOR = " ";
			MyApp.controller.setPageMovePreview2(!MyApp.controller.isPageMovePreview());
			MyApp.controller.refreshPreviewState(this);

			applyTint((ImageView) findViewById(R.id.img_preview_enable), MyApp.controller.isPageMovePreview());
			String messageText = MyApp.controller.getStringRes(this, R.string.home_preview_view) + SEPARATOR;
			messageText += MyApp.controller.isPageMovePreview() ? STATE_ON : STATE_OFF;
			MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.NORMAL, messageText, false);
			// When preview turns on, the current page is shown at once and the banner stays
			// visible.
			if (MyApp.controller.isPageMovePreview()) {
				setPageIndex(getCurrentPage());
				getActiveView().showPageInfo();
				return;
			}
			dismissMyBanner();
		} catch (Exception e) {
			//処理なし
		}
	}

	/**
	 * Saves the reading state and pauses the view and background work. super.onPause always runs,
	 * because it sits in the finally block.
	 */
	@Override
	public void onPause() {
		try {
			MyApp.controller.updateActivityState(this);
			// When the guard refuses, nothing is saved or paused.
			if (!activityGuard.isAvailable()) {
				return;
			}
			saveReadingState();
			try {
				// The ad controller is paused only when the activity is not finishing. onDestroy
				// destroys it in that case.
				if (!isFinishing()) {
					menuController.pauseBanners(this);
				}
			} catch (Exception e) {
			}
			try {
				if (!webtoonMode && getActiveView() != null) {
					getActiveView().pauseView();
				}
				stopAutoScroll();
			} catch (Exception e) {
			}
			if (MyApp.controller.isSyncPending()) {
				MyApp.controller.saveSyncState(this);
			}
			pauseBackgroundTasks();
		} catch (Exception e) {
		} finally {
			super.onPause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Cloud setup runs only when the first permission for this request code was granted.
			// An empty result, as after a cancelled dialog, is ignored.
			if (requestCode == 30003) {
				if (grantResults.length == 0) {
					return;
				}
				if (grantResults[0] != 0) {
					return;
				}
				StorageType gdrive = StorageType.GDRIVE;
				if (FileOps.getCacheManager().getCurrentStorage().getProtocol() == gdrive) {
					FileOps.reloadConfig(getBaseContext());
					FileOps.getCacheManager().refreshGoogleAccount(this);
					RemoteProfile profile = new RemoteProfile();
					profile.setProtocol(gdrive);
					FileOps.getCacheManager().connect(this, profile);
					// Sign-in and attach are repeated in a separate try, so a failure there still
					// leaves the remote set.
					try {
						FileOps.getCacheManager().refreshGoogleAccount(this);
					} catch (Exception e) {
					}
					FileOps.getCacheManager().connect(this, profile);
				} else {
					StorageType onedrive = StorageType.ONEDRIVE;
					if (FileOps.getCacheManager().getCurrentStorage().getProtocol() == onedrive) {
						// OneDrive login is attempted only when that storage reports it is
						// available. Otherwise an error message is shown.
						if (!OneDriveStorage.isApiLevelO()) {
							MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, 2131821634);
							return;
						}
						FileOps.reloadConfig(getBaseContext());
						RemoteProfile profile = new RemoteProfile();
						profile.setProtocol(onedrive);
						FileOps.getCacheManager().connect(this, profile);
						FileOps.getCacheManager().getOneDriveStorage().startInteractiveLogin(this);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			StoragePaths.ensureInitialized(this);
			MyApp.controller.setRestarted(true);
			MyApp.controller.updateScreen(this, contentLayout, false);
			SyncManager.resetLastSync();
			applyViewerTheme();
			MyApp.controller.applyOrientation(this);
			MyApp.controller.reloadFonts(getApplicationContext());
			MyApp.controller.restoreScreen(this, contentLayout, wakeLock, bitmapLoader2, true, true);
			if (getActiveView() != null) {
				getActiveView().resumeView();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
		}
	}

	/**
	 * Re-registers this activity as current before the guard check, so that happens even when the
	 * rest of the resume is skipped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onBegin(this);
		ContextHolder.setCurrent(this);
		DisplayHelper.apply(this);
		try {
			MyApp.controller.updateActivityState(this);
			if (!activityGuard.isAvailable()) {
				return;
			}
			MyApp.controller.registerReceivers(this);
			PreviewCache.init();
			MyApp.controller.applyScreenSettings(this, contentLayout, wakeLock);
			try {
				setKeepAwake(false);
				MyApp.controller.refreshBanners(this);
				FileOps.getCacheManager().onResume(this);
				SyncManager.resetLastSync();
				SyncManager.syncNow(this);
			} catch (Exception e) {
			}
			try {
				menuController.resumeBanners(this, false);
				applyTheme();
			} catch (Exception e) {
			}
			applyViewerTheme();
			applyViewerSettings();
		} catch (Exception e) {
		} finally {
			// 保留中のテーマ変更を通知
			if (this.themeChanged) {
				this.themeChanged = false;
				postMessageWithArgs(AppMessage.WM_OPTION_CHANGE_THEME, 200);
			}
		}
	}
    // when true, menus and option panels are closed whenever the activity stops
    public static boolean closeOnStop = true;
    private LinearLayout infoLayout;
    private final boolean tabletMode;
    private final int screenCount;
    private final ColorMode displayOptions;
    private final boolean hasKeyboard;
    private final boolean tvMode;
    private final AdManager adManager;
    private final ScrollInputHelper touchHelper2;
    private final List fileList;
    private final BackgroundTask preloader;
    protected int scrollPos;
    protected int autoScrollStep;
    protected int autoScrollCount;
    protected int scrollLimit;
    protected volatile int autoScrollPeriod;
    protected volatile int autoScrollDelay;
    ReaderMenuPanel readerMenu;
    private PowerManager.WakeLock screenWakeLock;
    private TEzViewImage viewImage;
    private Handler uiHandler;
    private long lastClickTime;
    private int savedPage;
    private FileListPageView.PageCallback hbBookmark;
    private int orientation;
    private boolean autoScrollTickRunning;
    private boolean pendingReload;

    public abstract static class TtsEvents {}

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        String path;
        try {
            // The base state is saved first, so a failure below never skips it.
            super.onSaveInstanceState(bundle);
            path = getCurrentFile();
            // A null or empty path ends here, so neither the bundle nor the app controller gets a
            // last-file entry.
            if (path == null) {
                return;
            }
            if (path.isEmpty()) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        try {
            // Each of the three save steps has its own try block, so a failure writing the bundle
            // still lets the controller record the last file.
            bundle.putString("LAST_FILE", path);
            if (getViewImage() != null) {
                bundle.putInt("LAST_SPLIT_PAGE", getViewImage().getSplitPage());
                getViewImage().savePosition();
            }
        } catch (Exception ignored) {}
        try {
            MyApp.appController.saveLastFile(this, path);
        } catch (Exception ignored) {}
    }

    public void onScreenRotateClick(View view) {
        try {
            if (getViewImage() == null) {
                return;
            }
            ViewUtils.showOrientationMenu(view, MyApp.appController.getScreenOrientation(this), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int position) {
                    try {
                        MyApp.appController.setScreenOrientation2(position);
                        MyApp.appController.save(actViewImage.this.getApplicationContext());
                        AppController controller = MyApp.appController;
                        actViewImage image = actViewImage.this;
                        controller.applyScreenOrientation(image, actViewImage.viewImageOf(image).getViewType());
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStart() {
        // The counter is checked before and after this activity counts itself, so an
        // empty-to-nonempty change means no other counted activity was started.
        try {
            boolean wasIdle = PendingTaskCounter.isIdle();
            super.onStart();
            PendingTaskCounter.increment();
            boolean isIdle = PendingTaskCounter.isIdle();
            updateOnStart();
            // coming back from the background asks for the fingerprint again
            if (wasIdle && !isIdle && MyApp.appController.isFingerprintLockEnabled()) {
                MyApp.appController.fingerprintVerified = false;
                sendMessage(AppMessage.WM_AUTH_FINGER_REQ);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStop() {
        try {
            PendingTaskCounter.decrement();
            MyApp.appController.setViewerVisible(false);
            releaseOnStop();
            // From API 30 the system bars are restored on stop unless the activity is finishing.
            if (Build.VERSION.SDK_INT >= 30 && MyApp.appController.isHideSystemBars() && !isFinishing()) {
                MyApp.appController.setSystemBars(this, contentLayout, false);
            }
            // The webtoon scroll offset is kept in a static field so the next adapter can restore
            // the position.
            if (webtoonMode) {
                try {
                    RecyclerView recyclerView = webtoonView;
                    if (recyclerView != null) {
                        scrollOffset = recyclerView.computeVerticalScrollOffset();
                    }
                } catch (Exception ignored) {}
            }
            try {
                WebtoonViewController adapter = webtoonAdapter;
                // The player is paused, released and cleared in that order; any failure is ignored
                // so the stop continues.
                if (adapter != null) {
                    adapter.player.pause();
                    webtoonAdapter.player.release();
                    webtoonAdapter.player.clear();
                }
            } catch (Exception ignored) {}
            if (closeOnStop) {
                BaseDialog.dismissAll();
                hideMenus();
                onViewOptionCloseClick(null);
            }
            MyApp.appController.onActivityStop(this);
        } catch (Exception ignored) {} finally {
            super.onStop();
        }
    }

    public void onTouchSettingClick(View view) {
        try {
            new InfoDialog(this, false, new GeneralSettingsPanel.SettingsListener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.optionCallbackOf(actViewImage.this).getActivity();
                }

                @Override
                public void onChanged() {
                    try {
                        if (actViewImage.optionCallbackOf(actViewImage.this) != null) {
                            actViewImage.optionCallbackOf(actViewImage.this).refresh();
                        }
                    } catch (Exception ignored) {}
                }
            }).show();
        } catch (Exception ignored) {}
    }

    /**
     * Two-page options do not apply in webtoon mode, so the menu is not shown there.
     */
    public void onTwoPage_CurClick(View view) {
        try {
            if (webtoonMode) {
                return;
            }
            if (getViewImage() == null) {
                return;
            }
            ButtonLayoutHelper.showSelectDialog(view, 2130903140, -1, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int position) {
                    try {
                        TwoPageMenu selected = TwoPageMenu.fromIndex(position);
                        // Any selection other than the two named entries changes the current
                        // two-page setting.
                        switch (selected) {
                            case CHANGE_VIEW_DIRECT:
                                actViewImage.changeViewDirection(actViewImage.this, view);
                                break;
                            case CHANGE_PAGE_ORDER:
                                actViewImage.changePageOrder(actViewImage.this, view);
                                break;
                            default:
                                actViewImage.this.onChange_TwoPageCur(view);
                                break;
                        }
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MyApp.appController.resetIdleTimer();
        // refresh the keep-screen-on state at most every five seconds
        if (MyApp.appController.lastKeepScreenTime == 0L || System.currentTimeMillis() - MyApp.appController.lastKeepScreenTime > 5000L) {
            MyApp.appController.keepScreenOn(this, contentLayout, wakeLock);
            MyApp.appController.lastKeepScreenTime = System.currentTimeMillis();
        }
    }

    public void onViewMenuClick(View view) {
        try {
            // A blocked menu leaves any open menus as they are; the hide step runs only after this
            // check.
            if (getViewImage() != null && getViewImage().isMenuBlocked()) {
                return;
            }
            hideMenus();
            if (getViewImage() == null) {
                return;
            }
            LinearLayout layout = getMenuLayout();
            ViewUtils.resetLayout(layout);
            if (layout != null) {
                showLayout(layout, true);
                updateMenuState(true);
            }
        } catch (Exception e) {
            // On failure the menu layout is reset so it is not left half shown.
            ViewUtils.resetLayout(getMenuLayout());
        }
    }

    public void onViewMenuCloseClick(View view) {
        closeViewMenu(false, false);
    }

    public void onViewOptionClick(View view) {
        if (getViewImage() != null) {
            new ThemeTabDialog(this, true, new ThemeTabDialog.Action() {
                @Override
                public void run() {
                    actViewImage.this.btnOptionClick(null);
                }
            }, getOptionsListener(), getRotateListener(), getEffectCallback(), getCutListener(), getProgressListener(), getMenuCallback()).show();
        }
    }

    public void onViewOptionCloseClick(View view) {
        closeViewOption();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFinishing()) {
            return;
        }
        if (!activityGuard.isAvailable()) {
            return;
        }
        try {
            MyApp.appController.applyWindowSettings(this, contentLayout, wakeLock, displayOptions, true, true);
            MyApp.appController.applyBrightness(this);
            try {
                if (getViewImage() != null) {
                    getViewImage().getTextInfo();
                }
            } catch (Exception ignored) {}
            // Book state is refreshed only when focus is gained, not when it is lost.
            if (hasFocus) {
                refreshBookState();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Starts a fixed-delay timer whose ticks post page or line scroll messages; any running scroll
     * is stopped first.
     */
    public void startAutoScroll(boolean userAction) {
        try {
            // Stopping first cancels and clears the old timer, so a new Timer is always created
            // below and two timers never post at once.
            stopAutoScroll();
            MediaSessionHelper.registerSession(this, settings, MyApp.appController.getMediaKeyMode(), getMediaCallback());
            PhoneCallMonitor.enabled = false;
            if (autoScrollTimer == null) {
                autoScrollTimer = new Timer();
            }
            // The type comes from the settings, but formats without line scrolling are forced to
            // page scrolling.
            AutoScrollType type = MyApp.appController.getAutoScrollType2();
            // files that cannot scroll by line always scroll by page
            if (!getSplitMode(getCurrentFile()).isWebToon()) {
                AutoScrollType pageType = AutoScrollType.PAGE;
                if (type != pageType) {
                    type = pageType;
                }
            }
            // NONE ends the start here with no task scheduled.
            if (type == AutoScrollType.NONE) {
                return;
            }
            prepareAutoScroll(type, userAction);
            // The period has a floor of 10 ms; Timer.schedule needs a positive period, and a very
            // small one would flood the message queue.
            if (autoScrollPeriod < 10) {
                autoScrollPeriod = 10;
            }
            autoScrollPaused = false;
            autoScrollStep = MyApp.appController.getAutoScrollStep();
            autoScrollCount = 0;
            autoScrollPaused = false;
            autoScrollTickRunning = false;
            AutoScrollType scrollType = type;
            // The task runs on the timer's own thread and only posts messages; the view work
            // happens wherever those messages are handled.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // skip this tick while the previous one is still running
                    if (actViewImage.isAutoScrollTickRunning(actViewImage.this)) {
                        return;
                    }
                    try {
                        actViewImage.setAutoScrollTickRunning(actViewImage.this, true);
                        MyApp.appController.resetIdleTimer();
                        switch (scrollType) {
                            case PAGE:
                                actViewImage.dispatchMessage(actViewImage.this, AppMessage.AUTO_SCROLL_PAGE, new String[0]);
                                break;
                            case BLIND_LINE:
                            case LINE:
                            case PIXEL:
                                actViewImage.dispatchMessage(actViewImage.this, AppMessage.AUTO_SCROLL_LINE, new String[0]);
                                break;
                            default:
                                break;
                        }
                    } finally {
                        actViewImage.setAutoScrollTickRunning(actViewImage.this, false);
                    }
                }
            };
            if (getViewImage() != null) {
                getViewImage().autoScrollType = MyApp.appController.getAutoScrollType2();
            }
            sendMessage(AppMessage.WM_AUTO_SCROLL_START);
            updateAutoScrollButton();
            // Scheduling comes last, after the start message and the button update, so the first
            // tick always sees the running state.
            autoScrollTimer.schedule(task, autoScrollDelay, autoScrollPeriod);
        } catch (Exception ignored) {}
    }

    public void stopAutoScroll() {
        cancelAutoScroll(true);
    }

    /**
     * Sets the stopped flag before cancelling the timer, so code that checks it sees the stop even
     * if a tick is in progress.
     */
    public void cancelAutoScroll(boolean userAction) {
        try {
            autoScrollPaused = true;
            Timer timer = autoScrollTimer;
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // creates a new one.
            if (timer != null) {
                try {
                    timer.cancel();
                } catch (Exception ignored) {}
                autoScrollTimer = null;
            }
            if (getViewImage() != null) {
                getViewImage().autoScrollType = AutoScrollType.NONE;
            }
            sendMessage(AppMessage.WM_AUTO_SCROLL_STOP);
        } catch (Exception ignored) {}
    }

    /**
     * Setting the wallpaper is only offered from API 26; older versions get an error toast.
     */
    public void setWallpaper(View view) {
        try {
            if (getViewImage() != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    String path = getViewImage().wallpaperPath;
                    // Path fallback order: wallpaper path, image path, original path, then the
                    // current file; the first non-empty one is used.
                    if (path.isEmpty()) {
                        path = getViewImage().imagePath;
                    }
                    if (path.isEmpty()) {
                        path = getViewImage().originalPath;
                    }
                    if (path.isEmpty()) {
                        path = getCurrentFile();
                    }
                    // A path that parses as a book entry is replaced by that entry's path before
                    // it is turned into a URI.
                    BookEntry entry = BookEntry.parse(path);
                    ViewUtils.startWallpaperChooser(this, android.net.Uri.fromFile(new java.io.File(entry != null ? entry.getPath() : path)));
                } else {
                    MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.ERROR, 2131821634);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Decides whether a touch opens the view options. With checkOnly it only reports the decision
     * and sends no message.
     */
    public boolean onViewOptionTouch(View view, MotionEvent event, InputSource source, MouseButton button, TapType tapType, boolean checkOnly) {
        if (view == null) {
            return false;
        }
        try {
            // Only the left mouse button, or a plain touch reported as left, can trigger the
            // options.
            if (button != MouseButton.LEFT) {
                return false;
            }
            TriggerType trigger = MyApp.appController.getViewOptionTrigger();
            // With the button trigger, touches never open the options.
            if (trigger == TriggerType.BUTTON) {
                return false;
            }
            // The long-press and touch triggers each accept only their own tap type.
            if (trigger == TriggerType.LONG_PRESS && tapType != TapType.LONG_PRESS) {
                return false;
            }
            if (trigger == TriggerType.TOUCH && tapType != TapType.SINGLE_TAP) {
                return false;
            }
            // touches on the screen edges are left to the page controls
            if (EdgeDetector.isLeftEdge(event, view.getWidth())) {
                return false;
            }
            if (EdgeDetector.isRightEdge(event, view.getWidth())) {
                return false;
            }
            if (EdgeDetector.isTopEdge(event, view.getHeight())) {
                return false;
            }
            if (EdgeDetector.isBottomEdge(event, view.getHeight())) {
                return false;
            }
            // Every rejection comes before this point, so checkOnly returns true exactly when a
            // real call would send the message.
            if (checkOnly) {
                return true;
            }
            sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void updateControls() {}

    public void updateList() {}

    public void setShuffle(boolean shuffle) {
        if (getViewImage() == null) {
            return;
        }
        // The toast follows the controller's shuffle setting after the change, not the argument
        // passed in.
        try {
            getViewImage().setShuffle(shuffle);
            if (MyApp.appController.isShuffle()) {
                MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821673, false);
            } else {
                MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821672, false);
            }
        } catch (Exception ignored) {}
    }

    public void onTtsNext() {
        try {
            ttsController.next(getBaseContext());
        } catch (Exception ignored) {}
    }

    public void onTtsPrev() {
        try {
            ttsController.prev(getBaseContext());
        } catch (Exception ignored) {}
    }

    public void onTitleListClick(View view) {}

    /**
     * Reads the current file aloud one sentence at a time and holds a wake lock while speaking.
     */
    public class TtsController {
        private final int bufferSize;
        public boolean enabled;
        public int sentenceIndex;
        public int savedIndex;
        public long lastTime;
        private TtsCallback ttsCallback;
        private TtsEngine engine;
        private boolean prepared;
        private boolean speaking;
        private boolean paused;
        private PowerManager.WakeLock wakeLock;
        private final TextCache pageTextCache;
        private boolean finished;
        private String lastText;
        private int lastPage;
        protected final List sentences;
        private final int defaultDelay;
        private int delay;
        private final ColorMode displayOptions;
        private final TtsEvents listener;

        public TtsController(ColorMode displayOptions, TtsEvents listener) {
            bufferSize = 200;
            enabled = false;
            sentenceIndex = -1;
            savedIndex = -1;
            lastTime = 0L;
            ttsCallback = null;
            engine = null;
            prepared = false;
            speaking = false;
            paused = false;
            wakeLock = null;
            pageTextCache = new TextCache();
            finished = false;
            lastText = "";
            lastPage = -1;
            sentences = new ArrayList<>();
            defaultDelay = 10;
            delay = 10;
            this.displayOptions = displayOptions;
            this.listener = listener;
            savedIndex = -1;
            enabled = false;
        }

        /**
         * The two trailing conversion flags are always false here.
         */
        private void convertText(TextBuilder text, boolean readSpec, boolean readHanja, boolean phonetic) {
            TextNormalizer.create().normalize(text, readSpec, readHanja, phonetic, false, false);
        }

        /**
         * Returns an empty string when the current path cannot be resolved to a storage file.
         */
        private String getCurrentFilePath() {
            BookEntry file = BookEntry.parse(actViewImage.currentFileOf(actViewImage.this));
            if (file == null) {
                return "";
            }
            return StoragePaths.resolveAbsolute(actViewImage.this.getBaseContext(), file.getFirstSegment());
        }

        /**
         * Advances only while a later page exists; on the last page, count minus one, it returns
         * false and the page is unchanged.
         */
        private boolean moveToNextPage(Context context) {
            if (actViewImage.ttsPageOf(actViewImage.this) < actViewImage.pageCountOf(actViewImage.this) - 1) {
                actViewImage image = actViewImage.this;
                actViewImage.setTtsPage(image, actViewImage.ttsPageOf(image) + 1);
                return true;
            }
            return false;
        }

        static TtsEngine getEngine(TtsController controller) {
            return controller.engine;
        }

        static void setPaused(TtsController controller, boolean paused) {
            controller.paused = paused;
        }

        static void setSpeaking(TtsController controller, boolean speaking) {
            controller.speaking = speaking;
        }

        static void resetWakeLock(TtsController controller) {
            controller.clearWakeLock();
        }

        /**
         * With no lock yet, one is created and held with no timeout. Otherwise it is released and
         * held again with a 7200000 ms timeout, which is two hours.
         */
        private void acquireWakeLock(Context context) {
            try {
                if (wakeLock == null) {
                    createWakeLock(context);
                    return;
                }
                releaseWakeLock();
                wakeLock.acquire(7200000L);
            } catch (Exception ignored) {}
        }

        /**
         * The field is cleared even if releasing throws, so a new lock is created next time.
         */
        private void clearWakeLock() {
            if (wakeLock == null) {
                return;
            }
            try {
                releaseWakeLock();
                wakeLock = null;
            } catch (Exception e) {
                wakeLock = null;
            }
        }

        /**
         * An existing lock is returned as success without being acquired again.
         */
        private boolean createWakeLock(Context context) {
            if (wakeLock != null) {
                return true;
            }
            try {
                PowerManager.WakeLock lock = ((PowerManager) context.getSystemService("power"))
                        .newWakeLock(805306369, ttsService.class.getName());
                // The lock is stored before the null check, so a null result leaves the field
                // null.
                wakeLock = lock;
                if (lock == null) {
                    return false;
                }
                lock.acquire();
                return true;
            } catch (Exception e) {
                wakeLock = null;
                return false;
            }
        }

        private void releaseWakeLock() {
            PowerManager.WakeLock lock = wakeLock;
            if (lock == null) {
                return;
            }
            try {
                // Releasing a lock that is not held throws, so it is checked first.
                if (lock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {}
        }

        /**
         * Returns the converted text of the sentence at the index, or an empty string. A stopped
         * reader sets finished and returns at once.
         */
        private String readSentence(int index) {
            boolean stopped = actViewImage.isTtsStopped(actViewImage.this);
            boolean readSpec = true;
            if (stopped) {
                finished = true;
                return "";
            }
            try {
                int page = actViewImage.ttsPageOf(actViewImage.this);
                loadPageText(page + 1);
                boolean pageChanged = isPageChanged(page);
                boolean readHanja = false;
                // When the page has changed, reading restarts at the first sentence whatever index
                // was passed.
                if (pageChanged) {
                    index = 0;
                }
                setSentenceIndex(index);
                // An empty sentence list returns without setting finished, unlike an index that is
                // out of range.
                if (sentences.isEmpty()) {
                    return "";
                }
                if (index >= 0 && index < sentences.size()) {
                    TextBuilder text = new TextBuilder((String) sentences.get(index));
                    boolean phonetic;
                    try {
                        TtsEngine currentEngine = engine;
                        if (currentEngine != null) {
                            phonetic = currentEngine.needsPhonetic();
                        } else {
                            phonetic = false;
                        }
                    } catch (Exception e) {
                        phonetic = false;
                    }
                    HanjaMode mode = MyApp.appController.getTtsReadMode();
                    // SPEC reads spec only, HANJA reads hanja only, SPEC_HANJA reads both, and any
                    // other mode reads neither.
                    if (mode != HanjaMode.SPEC) {
                        if (mode == HanjaMode.HANJA) {
                            readSpec = false;
                            readHanja = true;
                        } else if (mode != HanjaMode.SPEC_HANJA) {
                            readSpec = false;
                        } else {
                            readHanja = true;
                        }
                    }
                    convertText(text, readSpec, readHanja, phonetic);
                    return text.asString();
                }
                finished = true;
            } catch (Exception ignored) {}
            return "";
        }

        /**
         * The page argument is not used; the text always comes from the current TTS page.
         */
        private String loadPageText(int page) {
            if (actViewImage.isTtsStopped(actViewImage.this)) {
                return "";
            }
            try {
                int current = actViewImage.ttsPageOf(actViewImage.this);
                int count = actViewImage.pageCountOf(actViewImage.this);
                // A page at or past the page count yields an empty string and nothing is cached.
                if (current >= count) {
                    return "";
                }
                String text = pageTextCache.get("page_" + current);
                if (text.isEmpty()) {
                    String path = getCurrentFilePath();
                    String extracted = BitmapDecoder.readTextPage(actViewImage.this.getBaseContext(), path, current, count).trim();
                    // an empty page is cached as "." so it is not extracted again
                    text = extracted.isEmpty() ? "." : extracted;
                    pageTextCache.put("page_" + current, text);
                }
                return text;
            } catch (Exception e) {
                return "";
            }
        }

        public boolean isBusy() {
            return false;
        }

        public void pause() {}

        public void speak(Context context, String text, boolean immediate) {}

        public void seek(Context context, int index) {}

        public boolean initEngine(Activity activity) {
            try {
                // Marks the engine not ready before it is set up again; without an engine the
                // result is false.
                if (engine != null && isReady()) {
                    TtsEngine currentEngine = engine;
                    currentEngine.ready = false;
                    return currentEngine.init(activity);
                }
            } catch (Exception ignored) {}
            return false;
        }

        /**
         * Enabling is overridden to false when TTS is unavailable or the current file has no text
         * support.
         */
        public void setEnabled(boolean enabled) {
            if (!MyApp.appController.isTtsAvailable(actViewImage.this)) {
                enabled = false;
            }
            if (!FileType.isReadableFile(actViewImage.currentFileOf(actViewImage.this))) {
                enabled = false;
            }
            this.enabled = enabled;
            // Disabling also clears the engine's static active flag.
            if (!enabled) {
                TtsEngine.active = false;
            }
        }

        public void setPitch(int pitch) {
            try {
                if (engine != null && isReady()) {
                    engine.setPitch(pitch);
                }
            } catch (Exception ignored) {}
        }

        public void setRate(int rate) {
            try {
                if (engine != null && isReady()) {
                    engine.setRate(rate);
                }
            } catch (Exception ignored) {}
        }

        public void setSentenceIndex(int index) {
            sentenceIndex = index;
        }

        public void applyVoice() {
            try {
                TtsEngine currentEngine = engine;
                if (currentEngine != null) {
                    currentEngine.setVoice(MyApp.appController.getTtsVoice());
                }
            } catch (Exception ignored) {}
        }

        /**
         * Saves the position and state first, then speaks only if the engine exists and is ready.
         */
        public void start(String text) {
            try {
                MyApp.appController.prepareTts(actViewImage.this.getBaseContext());
                if (!isReady()) {
                    return;
                }
                // The sentence index is copied before it is persisted, so a resume starts from
                // this sentence.
                savedIndex = sentenceIndex;
                MyApp.appController.saveTtsOldPos(actViewImage.this.getBaseContext(), actViewImage.currentFileOf(actViewImage.this), savedIndex);
                saveState(actViewImage.this.getBaseContext());
                if (!MediaSessionHelper.hasActiveSession()) {
                    actViewImage.refreshSession(actViewImage.this);
                }
                AppController controller = MyApp.appController;
                actViewImage image = actViewImage.this;
                controller.holdScreen(image, actViewImage.getScreenLayout(image), actViewImage.getScreenWakeLock(actViewImage.this), true);
                MyApp.appController.resetIdleTimer();
                if (engine != null && isReady()) {
                    // The lock is released before it is taken again, so a restart renews the
                    // two-hour timeout instead of stacking holds.
                    releaseWakeLock();
                    acquireWakeLock(actViewImage.this.getBaseContext());
                    try {
                        // Pitch and rate are applied before speaking; a failure there still lets
                        // speech start.
                        setPitch(MyApp.appController.getTtsPitch());
                        setRate(MyApp.appController.getTtsRate());
                    } catch (Exception ignored) {}
                    engine.setActive(true);
                    engine.speak(text);
                }
            } catch (Exception ignored) {}
        }
        public                      int      pageIndex;
        public                      int      storedPage;
        public                      long     elapsedTime;
        private                     TtsCallback callback;
        private                     boolean  reloadRequested;
        private                     boolean  busy;
        private                     boolean  repeatPending;
        private                     boolean  pageChanged;
        private                     int      lastIndex;
        private                     int      chunkSize;

        // ── Lifecycle ────────────────────────────────────────────────────────

        public void stopSpeech() {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                // Stopping is skipped while the engine is missing or uninitialized, but the
                // speaking UI is refreshed in every case.
                if (engine != null && isEngineReady()) {
                    engine.stop(ContextHolder.asAppContext(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public boolean isReading() {
            boolean result = false;
            try {
                if (engine != null && isEngineReady()) {
                    result = engine.isSpeaking();
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        public void restartWithSettings(Context context, boolean reload) {
            try {
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                // The position is reset before the engine restarts so the start command reads from
                // a cleared index.
                resetPosition(false);
                // An empty language setting is replaced with the default before the list is loaded
                // and applied to the engine.
                if (MyApp.settings.getTtsLanguage().isEmpty()) {
                    AppController appSettings = MyApp.settings;
                    appSettings.setTtsLanguage(appSettings.getDefaultLanguage());
                }
                MyApp.settings.loadList(actViewImage.this.getBaseContext());
                if (engine != null && isEngineReady()) {
                    engine.stop(ContextHolder.asAppContext(actViewImage.this.getBaseContext()));
                    try {
                        engine.setLanguage(ContextHolder.asAppContext(actViewImage.this.getBaseContext()),
                                MyApp.settings.getTtsLanguage(), false);
                    } catch (Exception ignored) {
                    }
                    try {
                        engine.setPitch(MyApp.settings.getTtsPitch());
                        engine.setSpeechRate(MyApp.settings.getTtsSpeed());
                    } catch (Exception ignored) {
                    }
                    applyTtsSettings();
                    // Speech start is delayed by 200 ms, and only when the engine was ready to be
                    // reconfigured.
                    actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_START, 200);
                }
            } catch (Exception ignored) {
            }
        }

        public void onStartPlayback() {
        }

        /**
         * Restores defaults: chunk size 10, no cached text, and -1 for every position meaning "not
         * chosen".
         */
        public void resetState() {
            chunkSize = 10;
            pageChanged = false;
            lastText = "";
            lastIndex = -1;
            pageIndex = -1;
            storedPage = -1;
            sentences.clear();
        }

        public void setPlaying(boolean playing) {
            try {
                if (engine != null && isEngineReady()) {
                    engine.setPlaying(playing);
                }
            } catch (Exception ignored) {
            }
        }

        public boolean prepareText(int index) {
            String previous = lastText;
            String current = getCurrentFileName();
            // Same non-empty file and same index means the sentences are already built, so nothing
            // is reread.
            if (!previous.isEmpty() && current.equals(previous) && index == lastIndex) {
                return false;
            }
            // The text cache is only cleared when the file changes; moving to another index in the
            // same file keeps it.
            if (previous.isEmpty() || !current.equals(previous)) {
                pageTextCache.clear();
            }
            sentences.clear();
            resetState();
            lastText = current;
            lastIndex = index;
            String text = readPageText(index);
            TextBuilder buffer = new TextBuilder(text);
            // Without a line feed in the first 4 KB, lines are split on carriage returns
            char separator = buffer.indexOfCharRange(0, 4096, '\n', false) < 0 ? '\r' : '\n';
            buffer.normalize();
            // The reflow width is stored in chunkSize, replacing the default of 10 set by
            // resetState just above.
            TextWrapper.reflow(buffer, chunkSize = TextWrapper.averageLineLength(buffer, 10, false));
            List lines = ViewUtils.splitLines(buffer.asString(), separator);
            sentences.addAll(lines);
            return true;
        }

        // ── Playback state ───────────────────────────────────────────────────

        public void stopSpeaking(Context context) {
            // Unlike resetContinue, this also shuts the engine down, builds a fresh one and then
            // releases its resources.
            try {
                repeatPending = false;
                if (isReady()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821688, false);
                }
                stopSpeech();
                // releaseEngine sets engine to null, so ensureEngine on the next line builds a new
                // TtsManager when TTS is still allowed.
                releaseEngine();
                ensureEngine(context);
                resetPosition(true);
                setStarted(false);
                pageIndex = -1;
                elapsedTime = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
                pageIndex = -1;
                clearPlaybackState(context);
                releaseResources();
                if (!actViewImage.this.isAutoScrolling()) {
                    actViewImage.refreshPageLayout(actViewImage.this);
                    actViewImage.setRunning(actViewImage.this, false);
                }
                actViewImage.refreshSession(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void speakNext(Context context) {
            try {
                MyApp.settings.refreshIfExpired(context);
                if (!isReady()) {
                    actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                if (!isEngineReady()) {
                    actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                    return;
                }
                boolean continuous;
                try {
                    TtsEngine manager = engine;
                    if (manager != null) {
                        continuous = manager.isContinuous();
                    } else {
                        continuous = false;
                    }
                } catch (Exception ignored) {
                    continuous = false;
                }
                // A position chosen in the viewer replaces the current one
                if (actViewImage.hasPendingPosition(actViewImage.this)) {
                    actViewImage.setPendingPosition(actViewImage.this, false);
                    pageIndex = actViewImage.getPendingPosition(actViewImage.this);
                }
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                // pageIndex is reassigned to getCurrentPage() inside the call, which returns
                // pageIndex itself, so the text is always read for the index fixed by the two
                // checks above.
                String text = getPageText(pageIndex = getCurrentPage(), continuous);
                // The page-changed flag is consumed here, so a second call in the same pass sees
                // false; if advancing fails, speech stops instead of rereading the old page.
                if (consumePageChanged()) {
                    if (!moveToNextPage(context)) {
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_STOP);
                        return;
                    }
                    resetState();
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                    text = getPageText(pageIndex = getCurrentPage(), continuous);
                }
                savePosition(context, pageIndex);
                try {
                    TtsManager.setAudioStream(MyApp.settings.getTtsAudioStream());
                } catch (Exception ignored) {
                }
                try {
                    TtsEngine.setSentencePause(MyApp.settings.getTtsSentencePause());
                } catch (Exception ignored) {
                }
                speak(text);
                try {
                    // After speaking, the saved position already points one past the spoken index,
                    // so a later resume starts on the following entry rather than repeating it.
                    savePosition(context, pageIndex = getNextPage());
                    TtsManager.setAudioStream(MyApp.settings.getTtsAudioStream());
                    TtsEngine.setSentencePause(MyApp.settings.getTtsSentencePause());
                } catch (Exception ignored) {
                }
                actViewImage.refreshControls(actViewImage.this);
            } catch (Exception ignored) {
            } finally {
                actViewImage.postMessage(actViewImage.this, AppMessage.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                AppController appSettings = MyApp.settings;
                actViewImage image = actViewImage.this;
                appSettings.updateWakeLock(image, actViewImage.getControlLayer(image),
                        actViewImage.getWakeLock(actViewImage.this), true);
                MyApp.settings.flushState();
            }
        }

        public void pauseSpeaking(Context context) {
            try {
                if (isReading()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821685, false);
                }
                try {
                    if (!StoragePaths.isInitialized()) {
                        StoragePaths.ensureInitialized(context);
                    }
                    TtsEngine manager = engine;
                    if (manager != null) {
                        manager.stop(ContextHolder.asAppContext(context));
                    }
                } catch (Exception ignored) {
                }
                setPlaying(false);
                TtsManager.setState(TtsState.PAUSE);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void resumeSpeaking(Context context) {
            try {
                MyApp.settings.refreshIfExpired(context);
                if (!isReady()) {
                    stopSpeech();
                    TtsManager.setState(TtsState.ENABLED);
                    actViewImage.setPlaybackState(actViewImage.this, false);
                } else {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821686, false);
                    TtsManager.setState(TtsState.PLAY);
                    actViewImage.setPlaybackState(actViewImage.this, true);
                    try {
                        if (actViewImage.shouldRestart(actViewImage.this)) {
                            onStartPlayback();
                        }
                    } catch (Exception ignored) {
                    }
                    // A stored page of 0 is treated like "none" and refetched from settings with
                    // -1 as the fallback, so a saved first page is looked up again each resume.
                    if (storedPage <= 0) {
                        storedPage = MyApp.settings.getTtsPosition(actViewImage.this.getBaseContext(),
                                actViewImage.getFileName(actViewImage.this), -1L);
                    }
                    // A still-negative position after the lookup falls back to loadPosition for
                    // the current file.
                    if ((pageIndex = storedPage) < 0) {
                        loadPosition(context, actViewImage.getFileName(actViewImage.this), false);
                    }
                    setPlaying(true);
                    updateNotification(actViewImage.this);
                    actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, 200);
                }
            } catch (Exception ignored) {
            }
        }

        public void startSpeaking(Context context) {
            startSpeaking(context, 0);
        }

        /**
         * Same reset as stopSpeaking but keeps the existing engine, so speech can start again
         * without reinitializing.
         */
        public void resetContinue(Context context) {
            try {
                repeatPending = false;
                if (isReady()) {
                    MessageDispatcher.showToast(context, LogLevel.NORMAL, 2131821688, false);
                }
                stopSpeech();
                resetPosition(true);
                setStarted(false);
                pageIndex = -1;
                elapsedTime = 0L;
                TtsManager.setState(TtsState.ENABLED);
                actViewImage.setPlaybackState(actViewImage.this, false);
                actViewImage.refreshControls(actViewImage.this);
                pageIndex = -1;
                clearPlaybackState(context);
                if (!actViewImage.this.isAutoScrolling()) {
                    actViewImage.refreshPageLayout(actViewImage.this);
                    actViewImage.setRunning(actViewImage.this, false);
                }
                actViewImage.refreshSession(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void startSpeaking(Context context, int delay) {
            try {
                // The engine is created or given a callback before the readiness check, so a first
                // call may return early while initialization is still in progress.
                try {
                    TtsEngine manager = engine;
                    if (manager == null) {
                        ensureEngine(context);
                    } else if (manager.getCallback() == null) {
                        engine.setCallback(createCallback(context));
                    }
                } catch (Exception ignored) {
                }
                MyApp.settings.refreshIfExpired(context);
                if (!isEngineReady()) {
                    return;
                }
                // When TTS is not available for this file a toast is shown, but playback state is
                // still switched to PLAY below.
                if (!isReady()) {
                    MessageDispatcher.showToast(actViewImage.this.getBaseContext(), LogLevel.NORMAL,
                            2131821687, false);
                }
                TtsManager.setState(TtsState.PLAY);
                setStarted(true);
                actViewImage.setPlaybackState(actViewImage.this, true);
                actViewImage.refreshSession(actViewImage.this);
                resetPosition(false);
                loadPosition(context, actViewImage.getFileName(actViewImage.this), false);
                updateNotification(actViewImage.this);
                startTimer();
                actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, delay);
            } catch (Exception ignored) {
            } finally {
                AppController appSettings = MyApp.settings;
                actViewImage image = actViewImage.this;
                appSettings.updateWakeLock(image, actViewImage.getControlLayer(image),
                        actViewImage.getWakeLock(actViewImage.this), true);
            }
        }

        // ── Queries ───────────────────────────────────────────────────────────

        public boolean isReady() {
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                enabled = false;
            }
            if (!FileType.isReadableFile(actViewImage.getFileName(actViewImage.this))) {
                enabled = false;
            }
            return enabled;
        }

        public void releaseEngine() {
            try {
                clearPlaybackState(actViewImage.this.getBaseContext());
                TtsEngine manager = engine;
                if (manager != null) {
                    manager.shutdown(ContextHolder.asAppContext(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                engine = null;
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void clearCallback() {
            callback = null;
        }

        public void releaseResources() {
            ActivityTracker.isImageViewing();
            try {
                clearPlaybackState(actViewImage.this.getBaseContext());
                TtsEngine manager = engine;
                if (manager != null) {
                    manager.release(ContextHolder.asAppContext(actViewImage.this.getBaseContext()));
                    onEngineChanged();
                }
                actViewImage.updateSpeakingUi(actViewImage.this);
            } catch (Exception ignored) {
            }
        }

        public void clearPlaybackState(Context context) {
            try {
                // The clock page index is cleared first so it resets even when the storage or
                // preference calls fail.
                actViewImage.getClockState(actViewImage.this).pageIndex = -1;
                if (!StoragePaths.isInitialized()) {
                    StoragePaths.ensureInitialized(actViewImage.this.getBaseContext());
                }
                MyApp.settings.clearTempTtsPrefs(context);
                MyApp.settings.clearOldTtsPosition(actViewImage.this.getBaseContext());
            } catch (Exception ignored) {
            }
        }

        public String getPageText(int index, boolean continuous) {
            return getSentenceText(index);
        }

        /**
         * Returns null outside image viewing; otherwise the callback is built once and reused
         * until clearCallback drops it.
         */
        public TtsCallback createCallback(Context context) {
            if (!ActivityTracker.isImageViewing()) {
                return null;
            }
            if (callback == null) {
                callback = new TtsCallback() {

                    private void notifyCompleted() {
                        if (actViewImage.getViewer(actViewImage.this) != null) {
                            try {
                                actViewImage.getViewer(actViewImage.this).onRefresh(false);
                                actViewImage.getViewer(actViewImage.this).onAutoScrollStop();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    @Override
                    public void onDone(String utteranceId, int result) {
                        try {
                            super.onDone(utteranceId, result);
                            if (ActivityTracker.isImageViewing()) {
                                TtsController.this.ensureEngine(context);
                                // A negative result is treated as no delay before the next chunk
                                // is requested.
                                int delay = result < 0 ? 0 : result;
                                actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, delay);
                                return;
                            }
                        } catch (Exception ignored) {
                            actViewImage.this.dispatchCommand(AppMessage.TTS_SPEAK_DONE, 100);
                            return;
                        } finally {
                            AppController appSettings = MyApp.settings;
                            actViewImage image = actViewImage.this;
                            appSettings.scheduleScreenDim(image, actViewImage.getControlLayer(image),
                                    actViewImage.getWakeLock(actViewImage.this));
                        }
                    }

                    @Override
                    public void onError() {
                        super.onError();
                        // Errors reset the active and busy flags and clear saved playback state
                        // before the viewing check, so cleanup happens even after the viewer is
                        // gone.
                        TtsController.setActive(TtsController.this, false);
                        TtsController.setBusy(TtsController.this, false);
                        actViewImage.onTtsStopped(actViewImage.this);
                        TtsController.finishUtterance(TtsController.this);
                        TtsController controller = TtsController.this;
                        controller.clearPlaybackState(controller.getOwner().getBaseContext());
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        // This extra error message is sent only for the -90 code, ahead of the
                        // general error command.
                        if (IntHolder.getValue() == -90) {
                            actViewImage.this.dispatchCommand(AppMessage.MSG_ERROR_MSG, 100);
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_ERROR);
                    }

                    @Override
                    public void onStart(boolean check) {
                        try {
                            super.onStart(check);
                            TtsController.setActive(TtsController.this, false);
                            TtsController.setBusy(TtsController.this, false);
                            TtsController controller = TtsController.this;
                            controller.clearPlaybackState(controller.getOwner().getBaseContext());
                            TtsManager.setMode(MyApp.settings.getTtsTextType());
                            if (!ActivityTracker.isImageViewing()) {
                                return;
                            }
                            actViewImage.finishSetup(actViewImage.this);
                            if (actViewImage.getViewer(actViewImage.this) != null) {
                                // Viewer refresh and auto-scroll stop are posted to the UI thread
                                // because this callback may arrive from the speech engine's
                                // thread.
                                ThreadUtils.runOnUi(actViewImage.this, () -> notifyCompleted());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_PAUSE);
                    }

                    @Override
                    public void onResume() {
                        super.onResume();
                        // The engine is ensured before the viewing check, so a resume may recreate
                        // it even when no command is sent.
                        TtsController.this.ensureEngine(context);
                        if (!ActivityTracker.isImageViewing()) {
                            return;
                        }
                        actViewImage.this.sendCommand(AppMessage.TTS_SPEAK_RESUME);
                    }
                };
            }
            return callback;
        }

        public int getCurrentPage() {
            return pageIndex;
        }

        public int getNextPage() {
            return pageIndex + 1;
        }

        // Returns the page-changed flag once and clears it
        public boolean consumePageChanged() {
            if (pageChanged) {
                pageChanged = false;
                return true;
            }
            return false;
        }

        /**
         * Does nothing outside image viewing, without a viewer, without TTS, or without an
         * existing engine; the reload flag is still recorded in the last case.
         */
        public void reloadEngine(Context context, boolean reload) {
            if (!ActivityTracker.isImageViewing()) {
                return;
            }
            if (actViewImage.getViewer(actViewImage.this) == null) {
                return;
            }
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                return;
            }
            try {
                reloadRequested = reload;
                if (engine == null) {
                    return;
                }
                // The media session is released before being registered again so only one
                // registration for this activity stays active.
                MediaSessionHelper.releaseSessions(actViewImage.getMediaSession(actViewImage.this));
                actViewImage image = actViewImage.this;
                MediaSessionHelper.registerSession(image, actViewImage.getMediaSession(image),
                        MyApp.settings.getMediaButtonMode(), actViewImage.getSessionCallback(actViewImage.this));
                try {
                    PhoneCallMonitor.enabled = false;
                    actViewImage.resetCallState(actViewImage.this);
                } catch (Exception ignored) {
                }
                actViewImage.prepareViewer(actViewImage.this);
                engine.restart(ContextHolder.asAppContext(context));
                applyTtsSettings();
                restartWithSettings(context, reload);
            } catch (Exception ignored) {
            }
        }

        public void ensureEngine(Context context) {
            if (!MyApp.settings.isTtsAvailable(actViewImage.this)) {
                return;
            }
            if (!ActivityTracker.isImageViewing()) {
                return;
            }
            try {
                TtsEngine manager = engine;
                // A failed construction leaves engine null, which isEngineReady reports as not
                // ready.
                if (manager == null) {
                    engine = new TtsEngine(actViewImage.this.getApplicationContext(), true, createCallback(context));
                } else if (manager.getCallback() == null) {
                    engine.setCallback(createCallback(context));
                }
                applyTtsSettings();
            } catch (Exception ignored) {
                engine = null;
            }
        }

        /**
         * The flag argument is not used; both call forms clear the index and the page-changed flag
         * the same way.
         */
        public void resetPosition(boolean flag) {
            pageIndex = -1;
            pageChanged = false;
        }

        public boolean isEngineReady() {
            TtsEngine manager = engine;
            return manager != null && manager.isInitialized();
        }

        public boolean isSpeakingNow() {
            boolean result = false;
            try {
                if (engine != null && isReady() && isEngineReady() && isReading()) {
                    result = engine.isSpeakingNow();
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        final actViewImage getOwner() {
            return actViewImage.this;
        }

        // ── Names the viewer calls the reader by ─────────────────────────────

        private boolean started;
        /** The sentence to go back to when reading is restored; -1 for none. */
        public int savedPage = -1;

        public boolean isSpeaking() {
            return isReading();
        }

        /** Reading aloud is possible: allowed in the settings, and the open file has text. */
        public boolean isAvailable() {
            return MyApp.settings.isTtsAvailable(actViewImage.this)
                    && FileType.isReadableFile(actViewImage.getFileName(actViewImage.this));
        }

        public boolean isActive() {
            return started || isReading();
        }

        public void save(Context context) {
            if (pageIndex >= 0) {
                savePosition(context, pageIndex);
            }
        }

        public void restartSpeaking(Context context, boolean reload) {
            restartWithSettings(context, reload);
        }

        public void start(Context context, boolean autoRead) {
            setEnabled(true);
            ensureEngine(context);
            startSpeaking(context);
        }

        public void startPlayback(Context context) {
            startSpeaking(context);
        }

        static void setPlaying(TtsController controller, boolean playing) {
            controller.setPlaying(playing);
        }

        static void setStarted(TtsController controller, boolean on) {
            controller.setStarted(on);
        }

        private void setStarted(boolean on) {
            started = on;
        }

        public void restorePosition() {
            if (savedPage >= 0) {
                pageIndex = savedPage;
                savedPage = -1;
            }
        }

        static TtsEngine getTtsManager(TtsController controller) {
            return controller.engine;
        }

        public void applySettings() {
            applyTtsSettings();
        }

        public void setSpeed(int speed) {
            setRate(speed);
        }

        public void shutdown() {
            releaseEngine();
        }

        public void clear() {
            resetState();
            pageTextCache.clear();
        }

        /** Skips to the next sentence: the one after the sentence being read. */
        public void next(Context context) {
            stopSpeech();
            speakNext(context);
        }

        /** Goes back to the sentence before the one being read. */
        public void prev(Context context) {
            stopSpeech();
            pageIndex = Math.max(0, pageIndex - 2);
            speakNext(context);
        }

        /** True when the page differs from the one read last; the page becomes the last one. */
        private boolean isPageChanged(int page) {
            boolean changed = page != lastPage;
            lastPage = page;
            return changed;
        }

        private void onEngineChanged() {
            actViewImage.updateSpeakingUi(actViewImage.this);
        }

        private void applyTtsSettings() {
            setPitch(MyApp.settings.getTtsPitch());
            setRate(MyApp.settings.getTtsSpeed());
            applyVoice();
        }

        private String readPageText(int index) {
            return loadPageText(index);
        }

        /** Remembers the sentence being read, for this file, so reading resumes there. */
        private void savePosition(Context context, int index) {
            storedPage = index;
            MyApp.settings.saveTtsOldPos(context, actViewImage.getFileName(actViewImage.this), index);
        }

        private void loadPosition(Context context, String fileName, boolean clear) {
            int position = MyApp.settings.getSavedTtsOldPosition(context, fileName, -1L);
            if (position >= 0) {
                pageIndex = position;
                storedPage = position;
            }
        }

        private void speak(String text) {
            if (engine == null) {
                return;
            }
            engine.setActive(true);
            engine.speak(text);
        }

        private void updateNotification(actViewImage image) {
            actViewImage.refreshSession(image);
            actViewImage.updateSpeakingUi(image);
        }

        private void startTimer() {
            actViewImage.this.startClockTimer();
        }

        private String getSentenceText(int index) {
            return readSentence(index);
        }

        static void setActive(TtsController controller, boolean on) {
            controller.speaking = on;
        }

        static void setBusy(TtsController controller, boolean on) {
            controller.busy = on;
        }

        static void finishUtterance(TtsController controller) {
            controller.finished = true;
        }

        /** Keeps the reader's settings (position, speed) now. */
        private void saveState(Context context) {
            MyApp.settings.saveSettings(context);
        }
    }
    protected       int               lastPageIndex;
    protected volatile int       scrollTicks;
    private PowerManager.WakeLock ttsWakeLock;
    private WebtoonViewController webtoonController;
    private String fileName;
    private int savePos;
    private int pageOffset;
    private RotationPanel.RotationListener rotationListener;
    private ReaderMenuPanel menuPanel;
    private boolean webtoonActive;
    private ImageView overlayImage;

    // ---------------------------------------------------------------------------------------
    // Members the pieces above call under names that no piece wrote: each is either a name for
    // a member above (the same job) or written here from its callers.
    // ---------------------------------------------------------------------------------------

    /** The image view of the layout; every piece reaches it through one of these names. */
    private TEzViewImage getImageView() {
        if (imageView == null) imageView = findViewById(R.id.image_view);
        return imageView;
    }
    private TEzViewImage getViewImage() { return getImageView(); }
    private TEzViewImage getActiveView() { return getImageView(); }
    private TEzViewImage getPageView() { return getImageView(); }
    private TEzViewImage getCurrentViewer() { return getImageView(); }
    private TEzViewImage getViewerImage() { return getImageView(); }
    private TEzViewImage getListener() { return getImageView(); }
    private TEzViewImage getTextView() { return getImageView(); }
    static TEzViewImage imageViewOf(actViewImage image) { return image.getImageView(); }
    static TEzViewImage viewImageOf(actViewImage image) { return image.getImageView(); }
    static TEzViewImage getPageViewFor(actViewImage image) { return image.getImageView(); }
    static ActionListener getPageLoader(actViewImage image) { return image.dialogHelper2; }
    static TtsController getTtsController(actViewImage image) { return image.ttsController; }
    static TtsController getClockState(actViewImage image) { return image.ttsController; }

    // Messages to this viewer's handler (sendMessage / sendMessageDelayed above).
    private void postMessage(AppMessage message) { sendMessage(message); }
    private void sendCommand(AppMessage message) { sendMessage(message); }
    private void sendAppMessage(AppMessage message) { sendMessage(message); }
    private void sendAppMessage(AppMessage message, String[] args) { sendMessage(message, args); }
    private void sendTouchMessage(AppMessage message) { sendMessage(message); }
    private void sendTouchMessage(AppMessage message, String[] args) { sendMessage(message, args); }
    private void postViewMessage(AppMessage message) { sendMessage(message); }
    private void dispatchViewMessage(AppMessage message) { sendMessage(message); }
    private void requestPendingAction(AppMessage message) { sendMessage(message); }
    private void requestPendingAction(AppMessage message, String arg) { sendMessage(message, arg); }
    private void postCommandWithArgs(AppMessage message, String arg) { sendMessage(message, arg); }
    private void postMessageWithArgs(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    private void postMessageWithArgs(AppMessage message, int delay, String[] args) { sendMessageDelayed(message, delay, args); }
    private void postAppMessageDelayed(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    private void postCommandDelayed(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    private void postViewMessageDelayed(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    private void requestPendingActionDelayed(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    static void callPostMessage(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void postMessage(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void postAction(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void sendMessageTo(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void dispatchCommand(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void dispatchCommandWithArgs(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void dispatchMessage(actViewImage image, AppMessage message, String[] args) { image.sendMessage(message, args); }
    static void dispatchRequest(actViewImage image, AppMessage message) { image.sendMessage(message); }
    static Handler getHandler(actViewImage image) { return image.getHandlerSafe(); }

    /** The handler of this viewer, which the image view reports to. */
    private void createRootHandler() {
        initRootHandler();
        rootHandler = handler;
    }
    static void initRootHandlerFor(actViewImage image) { image.initRootHandler(); }

    // Pages and files.
    private String getFileName() { return getImageView() != null ? getImageView().getFileName() : ""; }
    static String getFileName(actViewImage image) { return image.getFileName(); }
    static String getFileName2(actViewImage image) { return image.getFileName(); }
    private String getCurrentPath() { return currentFileOf(this); }
    private String getCurrentFile() { return currentFileOf(this); }
    static String getCurrentFilePath(actViewImage image) { return currentFileOf(image); }
    static String getBookPath(actViewImage image) { return currentFileOf(image); }
    private int getCurrentPage() { return getCurrentPageIndex(); }
    static int getCurrentPage2(actViewImage image) { return image.getCurrentPageIndex(); }
    static int ttsPageOf(actViewImage image) { return image.getCurrentPageIndex(); }
    private int getPageCount() { return getPageMaxCount(); }
    static int getPageCount(actViewImage image) { return image.getPageMaxCount(); }
    private int getDisplayIndex() { return getPageRealIndex(); }
    private int getDisplayCount() { return getRealPageMaxCount(); }
    private void goToPage(int page) { scrollToToonPage(page, false, false); }
    private void setCurrentPage(int page) { goToPage(page); }
    private void seekToPage(int page) { selectPage(page); }
    static void seekPosition(actViewImage image, int page) { image.goToPage(page); }
    static void updatePageIndex(actViewImage image, int page) { image.currentPosition = page; image.refreshPageDisplay(); }
    private void setToonPage(int page) { scrollToToonPage(page, false, false); }

    /** Moves to the page in webtoon (vertical strip) mode, or shows it in the page view. */
    private void scrollToToonPage(int page, boolean smooth, boolean notify) {
        if (webtoonMode && webtoonAdapter != null) {
            webtoonAdapter.scrollToPosition(page, smooth);
            if (notify) refreshPageDisplay();
        } else {
            getViewImage().showPage(page, false);
        }
    }

    /** One page forward or back; at the end of the book the next/previous file opens. */
    private void movePage(boolean next) {
        if (webtoonMode && webtoonAdapter != null) {
            webtoonAdapter.scrollPage(next);
            return;
        }
        if (getImageView() != null) getImageView().navigatePage(next);
    }
    private void onNextClick(View view) { movePage(true); }
    private void onPrevClick(View view) { movePage(false); }
    /** The tool panel's crop button: automatic margin cutting on or off. */
    static void onNextClick(actViewImage image, View view) { image.toggleOption(view); }
    /** The tool panel's effect button: the view options, where the filters are. */
    static void onPrevClick(actViewImage image, View view) { image.onViewOptionClick(view); }
    static boolean scrollByWheel(actViewImage image, boolean up) { image.movePage(!up); return true; }

    /** An arrow key pages forward in the reading direction: right for left-to-right, left otherwise. */
    private boolean isNextKey(boolean right) {
        return MyApp.app.getViewDirect() == ViewDirection.RIGHT_LEFT ? !right : right;
    }

    /** Back returns first to the file a link came from (the link history); false when there is none. */
    private boolean tryNavigatePrevious(boolean moveFile) {
        if (!animator2.canGoBack()) return false;
        animator2.goBack(this);
        return true;
    }

    /** A book asked for as a webtoon opens as one; otherwise in the mode stored for the file. */
    private PageViewMode getFileViewMode(String file) {
        BookEntry entry = BookEntry.parse(file);
        return entry != null && entry.isToonMode() ? PageViewMode.WEB_TOON : getSplitMode(file);
    }

    private void openFileAt(String file, boolean option) { openFile(file, option); }
    private void openFileFrom(String file, boolean option) { openFile(file, option); }
    /** The threaded open: the page view loads the file off the handler's turn. */
    private void openFileDirect(String file, FileKind kind) { sendMessage(AppMessage.WM_FILE_OPEN_REQ_THREAD, file); }
    /** An image file or archive opens here in the view mode kept for it (pages or webtoon). */
    private void openImageFile(String file, FileKind kind) { openFileAt(file, getFileViewMode(file), false); }
    private void openExternal(String file) { openPath(file); }
    static void openFileAs(actViewImage image, String file, FileKind kind) { image.openFile(file, kind); }
    static void callOpenFile(actViewImage image, BookEntry entry, int page) {
        if (entry != null) image.openEntryPage(entry, page);
    }
    static void openSavedItem(actViewImage image, int page) { image.selectPage(page); }
    /** Opens the file again, at the page its entry holds, in the view mode kept for it. */
    private void loadFile(String file, boolean reload, boolean keepPosition, int page) { openFileAt(file, getFileViewMode(file), keepPosition); }
    private void loadFile(PageViewMode mode, String file, BookEntry entry, String path, FileType type, boolean list) {
        openFile(mode, file, entry, path, type, list);
    }
    /** The view moved (a page turned, the webtoon list scrolled): its position and page info follow. */
    private void loadCurrentFile(boolean redraw) { onPageChanged(redraw); }
    private void reloadPages() { reloadViewer(true); }
    private void reloadTwoPage(String file, boolean keepPosition) { reopenFile(file, keepPosition); }
    /** The open the page view handed over on the main thread (ReaderView.openFileInternal keeps it in PendingOpen). */
    private void openImageView() {
        String path = app.reader.options.PendingOpen.text;
        int page = app.reader.options.PendingOpen.position, flag = app.reader.options.PendingOpen.count;
        app.reader.options.PendingOpen.reset();
        if (getImageView() != null && path != null && !path.isEmpty()) getImageView().openFileChecked(path, page, flag);
    }
    private void prepareFileOpen() { stopAutoScroll(); }

    /** A new VIEW intent with a file opens that file here. */
    private boolean handleNewIntentFile(Intent intent) {
        String path = intent != null ? StoragePaths.getIntentPath(this) : "";
        if (path == null || path.isEmpty()) return false;
        openFile(path, false);
        return true;
    }

    // Layout parts: the bottom bar is the toolbar; it holds the footer, the page seek row and the
    // buttons. The page info sits apart, at the top.
    private LinearLayout getControlsLayout() { return bottomBar; }
    private LinearLayout getInfoLayout() {
        if (infoLayout == null) infoLayout = findViewById(R.id.image_info_layout);
        return infoLayout;
    }
    private ViewGroup getBottomLayout() { return bottomBar; }
    private ViewGroup getSeekLayout() {
        if (seekLayout == null) seekLayout = findViewById(R.id.image_seek_layout);
        return seekLayout;
    }
    private LinearLayout getMenuLayout() { return findViewById(R.id.view_menu); }
    /** The strip of page thumbnails (the page list panel). */
    private ViewGroup getMainContainer() { return findViewById(R.id.page_list_panel); }
    static ViewGroup getScreenLayout(actViewImage image) { return image.contentLayout; }
    static ViewGroup barLayoutOf(actViewImage image) { return image.getFooterLayout(); }
    static PowerManager.WakeLock getScreenWakeLock(actViewImage image) { return image.cpuWakeLock; }
    private ViewGroup getAutoScrollMenu() { return findViewById(R.id.auto_scroll_menu); }
    private ViewGroup getTtsMenu() { return findViewById(R.id.tts_menu); }
    private View getTtsTimerButton() { return findViewById(R.id.tts_timer_button); }

    private boolean isSeekVisible() { return ViewUtils.isVisible(getSeekLayout()); }
    private boolean isSecondaryVisible() { return ViewUtils.isVisible(getSecondaryContainer()); }

    private void showControls(boolean show) {
        if (show) showControlsSafely();
        else hideControlsNow();
    }
    private void hideControls() { hideControlsNow(); }
    private void hideMenus() { clearOverlays(false, false); }
    private void hideMenus(boolean keepSeek, boolean animate) { clearOverlays(keepSeek, animate); }
    private void hideMenuPanels() { clearOverlays(false, false); }
    private void closeMenus(boolean keepSeek, boolean animate) { clearOverlays(keepSeek, animate); }
    private void closeViewMenu(boolean keepSeek, boolean animate) {
        ViewUtils.setVisible(getMenuLayout(), false);
        updateQuickMenuVisibility(false);
    }
    private void closeViewOption() { ViewUtils.setVisible(findViewById(R.id.view_option), false); }
    private void hideOverlay() { clearOverlays(false, false); }
    private void toggleSideMenu(boolean show, boolean animate) {
        if (show) showQuickMenu();
        else clearOverlays(false, animate);
    }
    private void showMenu() { showQuickMenu(); }
    private void showViewOptions() { showTouchViewOption(null); }
    private void showAutoViewOption() { showTouchViewOption(null); }
    private void openLongClickMenu(View view) { showLongPressMenu(view); }
    private boolean onLongClickMenu(View view) { return showLongPressMenu(view); }
    private void onMenuButtonClick(View view) { onMenuClick(view); }
    private boolean onMenuButtonLongClick(View view) { return showLongPressMenu(view); }
    private void onFileMenuClick(View view) { showFileMenu(); }
    static void onOtherMenuItem(actViewImage image) { image.showMoreMenu(null); }
    private void showLayout(LinearLayout layout, boolean show) { ViewUtils.setVisible(layout, show); }
    private void updateFooterVisibility(boolean show) { ViewUtils.setVisible(getFooterLayout(), show); }
    private void updateBottomBar(boolean show) { ViewUtils.setVisible(bottomBar, show); }
    private void refreshBottomBar() { updateMenuButtons(); }
    private void setupBottomBar() { setupBars(); }
    private void initBottomBar() { bindControls(false); }
    private void initTopBar() { setupNavigation(); }
    private void initStatusBar() { updateStatusBar(); }
    private void updateStatusBar() { MyApp.controller.updateScreen(this, contentLayout, false); }
    private void updateTitleBar(boolean show) { updateMenuButtons(); }
    private void updateIcons() { updateMenuIcons(); }
    private void updateToolbars() { updateMenuButtons(); }
    private void updateBars() { updateMenuButtons(); }
    private void updateState() { updateMenuButtons(); }
    private void updateMenuState(boolean show) { updateQuickMenuVisibility(show); }
    private void updatePageLayout() { updateLayout(); }
    private void resetPageLayout() { updateLayout(); }
    private void layoutPages() { updateLayout(); }
    private void applyLayout(boolean enabled) { updateLayout(); }
    private void applyViewUpdate() { refreshPageDisplay(); }
    private void refreshState() { refreshPageDisplay(); }
    private void refreshPageInfo() { refreshPageDisplay(); }
    private void refreshStatus() { refreshPageDisplay(); }
    private void refreshToolbarState() { updateMenuButtons(); }
    private void refreshBookState() { refreshPageDisplay(); }
    private void refreshToggleButtons() { updateMenuIcons(); }
    private void refreshControls() { bindControls(isControlsVisible()); }
    static void refreshControls(actViewImage image) { image.refreshControls(); }
    static void refreshDisplay(actViewImage image, boolean redraw) { image.refreshView(redraw); }
    static void refreshPages(actViewImage image) { image.refreshPageDisplay(); }
    static void callUpdateFileInfo(actViewImage image) { image.refreshPageDisplay(); }
    static void callUpdateLayout(actViewImage image) { image.updateLayout(); }
    static void callUpdateMenu(actViewImage image) { image.updateMenuButtons(); }
    static void callUpdateViews(actViewImage image) { image.onViewUpdate(); }
    static void callSetTitle(actViewImage image, String path) {
        BookEntry entry = BookEntry.parse(path);
        image.setTitle(entry != null ? entry.getLastName() : path);
    }
    static void callSetLoaded(actViewImage image, boolean loaded) { image.isLoadCompleted = loaded; }
    private void updatePageLabel(int number) { refreshPageDisplay(); }
    private void updateMarker(boolean show) { updateFavoriteIcon(); }
    /** The quick menu's more button: the more menu (export, wallpaper, book information, …). */
    private void addViewIfMissing(View view) { showMoreMenu(view); }

    // Colours of the bars around the page.
    private int topColor;
    private int bottomColor;
    static void callSetTopColor(actViewImage image, int color) { image.topColor = color; }
    static void callSetBottomColor(actViewImage image, int color) { image.bottomColor = color; }
    /** The page's edge colours go to the top and bottom bars. */
    static void callApplyColors(actViewImage image) {
        if (image.getToolbarContainer() != null) image.getToolbarContainer().setBackgroundColor(image.topColor);
        if (image.getFooterLayout() != null) image.getFooterLayout().setBackgroundColor(image.bottomColor);
    }
    static void callSetStatusBarColor(actViewImage image, int color, boolean light) {
        if (image.getWindow() != null) image.getWindow().setStatusBarColor(color);
    }

    // Auto scroll (automatic page turning).
    private boolean isAutoPlaying() { return isAutoScrolling(); }
    private void startAutoPlay() { startAutoScroll(); }
    private void stopAutoPlay() { stopAutoScroll(); }
    private void stopAutoPlayTimer() { stopAutoScroll(); }
    private void stopAutoScrollFromTouch() { stopAutoScroll(); }
    private void pauseAutoScroll() { stopAutoScroll(); }
    private void toggleAutoPlay(View view) {
        if (isAutoScrolling()) stopAutoScroll();
        else startAutoScroll(true);
    }
    private void toggleAutoScrollButton() { toggleAutoPlay(null); }
    /** Records the auto-scroll state the view reports (its start and stop messages). */
    private void setAutoScrolling(boolean on) { autoScrollPaused = !on; }
    private void prepareAutoScroll(AutoScrollType type, boolean userAction) { setScrollMode(type, userAction); }
    private void onAutoScrollEnd() { stopAutoScroll(); updateAutoScrollState(); }
    private void updateAutoScrollState() { updateQuickMenuVisibility(isControlsVisible()); }
    private void updateAutoScrollButton() { updateAutoScrollState(); }
    static boolean isAutoScrollTickRunning(actViewImage image) { return image.autoScrollTickRunning; }
    static void setAutoScrollTickRunning(actViewImage image, boolean running) { image.autoScrollTickRunning = running; }
    static void setAutoScrollActive(actViewImage image, boolean active) { image.autoScrollPaused = !active; }
    static void setAutoScrollMenuState(actViewImage image, boolean on) { ViewUtils.setViewEnabled(image.getAutoScrollMenu(), on); }
    static void setRunning(actViewImage image, boolean running) { image.isWorking = running; }

    // Read aloud (text of PDF pages).
    private void startTts() { startSpeaking(false); }
    private void startTtsPlayback() { startSpeaking(false); }
    private void stopTts() { stopTtsAndScroll(); }
    private void pauseTts() { if (ttsController.isSpeaking()) toggleTtsPause(); }
    static void pauseTtsPlayback(actViewImage image) { image.pauseTts(); }
    private void toggleTts(boolean start) {
        if (start) startSpeaking(false);
        else toggleSpeak();
    }
    static boolean isTtsStopped(actViewImage image) { return !image.ttsController.isSpeaking(); }
    static void restartTts(actViewImage image, boolean fromStart) {
        image.stopTtsAndScroll();
        image.startSpeaking(fromStart);
    }
    private void btnControl_TTS_PlayCurClick(View view) { startSpeaking(false); }
    private void onTtsSpeakStart() { updateTtsQuickMenu(); }
    private void onTtsSpeakStop() { updateTtsQuickMenu(); }
    private void onTtsSpeakClose() { stopTtsAndScroll(); updateTtsQuickMenu(); }
    private void onTtsSpeakDone() { updateTtsQuickMenu(); }
    private void onTtsSpeakError() { stopTtsAndScroll(); updateTtsQuickMenu(); }
    private void onTtsSpeakPause() { updateTtsQuickMenu(); }
    private void onTtsSpeakResume() { updateTtsQuickMenu(); }
    static void onTtsStopped(actViewImage image) { image.updateTtsQuickMenu(); }
    static void onTtsDialogClosed(actViewImage image) { image.updateTtsQuickMenu(); }
    private void hideTtsMenu() { ViewUtils.setVisible(getTtsMenu(), false); }
    private void initTtsMenu() { updateTtsQuickMenu(); }
    private void updateTtsControls() { updateTtsQuickMenu(); }
    private void resetTtsIcon() { updateTtsQuickMenu(); }
    static void updateSpeakingUi(actViewImage image) { image.updateTtsQuickMenu(); }
    static void updateTtsPanel(actViewImage image) { image.updateTtsQuickMenu(); }
    static void refreshTtsStateFor(actViewImage image) { image.updateTtsQuickMenu(); }
    static void cancelClock(actViewImage image) { image.stopClockTimer(); }

    // Lifecycle steps.
    /** Both views a book can show in: the page view and the webtoon strip. */
    private void initViewer() {
        initImageView();
        initWebtoonViewer();
    }
    private void prepareViews() { initViews(); }
    private void initCallbacks() { ensureNavigator(); }
    private void initOptions() { loadPreferences(); }
    private void initGestureArea() { initLayout(); }
    private void initPreviewPanel() { setPreviewVisible(false); }
    private void hidePagePreview() { setPreviewVisible(false); }
    private void applyViewerSettings() { reloadSettings(); }
    private void applyViewerTheme() { applyDisplayOptions(); }
    private void applyTheme() { ThemeHelper.applyTheme(this, ThemeHelper.getThemeStore(this).getTheme(this)); }
    private void requestExit() { requestAppExit(); }
    private void exitApp() { requestAppExit(); }
    private void closeViewer() { tryClose(); }
    private void finishViewer() { finish(); }
    private void closeView() {
        closeViewMenu(false, false);
        closeViewOption();
    }
    private void exitViewer(ExitAction reason, String message) {
        exitReason = reason;
        if (message != null && !message.isEmpty()) MessageDispatcher.showLevelText(getApplicationContext(), LogLevel.SYSTEM, message);
        finish();
    }
    private void moveToBackground() { moveTaskToBack(true); }
    private void setKeepAwake(boolean on) {
        if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    private boolean handleKeyWithMeta(int keyCode, KeyEvent event) { return handleShortcutKey(keyCode, event); }
    private boolean isLocked() { return isScrollLocked(this); }
    static boolean forwardMotionEvent(actViewImage image, MotionEvent event) { return image.handleTouchZone(event); }
    private boolean handleTouch(MotionEvent event) { return handleTouchZone(event); }
    static PageAction handleTouch(actViewImage image, TapType tap, MotionEvent event) { return image.getTapAction(tap, event); }

    /** Alt with an arrow: the move panel's step moves a zoomed page. */
    private MovePanel.Listener getMoveListener() {
        return new MovePanel.Listener() {
            @Override
            public void onMove(float dx, float dy) {
                if (getImageView() != null) getImageView().moveTo(dx, dy);
            }
        };
    }

    /** Shift with Left or Right: the level panel's listener, as the view options hand it to that panel. */
    private SettingsPanel2.Listener getAdjustListener() { return getProgressListener(); }

    /** The direction panel saves the direction, then the view options' listener turns the view. */
    private OptionsPanel.Listener getDirectionListener() {
        return getOptionsListener();
    }

    private void toggleViewDirection(View view) {
        ViewDirection direction = MyApp.app.getViewDirect();
        DirectionPanel.setViewDirection(this, direction == ViewDirection.LEFT_RIGHT ? ViewDirection.RIGHT_LEFT : ViewDirection.LEFT_RIGHT, getDirectionListener());
    }
    static void changeViewDirection(actViewImage image, View view) { image.toggleViewDirection(view); }

    // Media keys and sessions.
    static ViewMode getViewerConfig(actViewImage image) { return accessViewMode(image); }
    static ViewMode getMediaSession(actViewImage image) { return accessViewMode(image); }
    static MediaSessionHelper.MediaKeyHandler getListener(actViewImage image) { return accessKeyListener(image); }
    static MediaSessionHelper.MediaKeyHandler getSessionCallback(actViewImage image) { return accessKeyListener(image); }
    private MediaSessionHelper.MediaKeyHandler getMediaCallback() { return getKeyListener(); }
    static void refreshSession(actViewImage image) { MediaSessionHelper.registerSession(image, accessViewMode(image), image.mediaSessionEnabled, image.getKeyListener()); }
    /** The sleep timer dialog's steps show the timer's state on its button. */
    static void resumeSession(actViewImage image) { image.updateFavoriteIcon(); }

    /** A media or volume key: page keys turn the page, the rest go to the reader action. */
    static void handleMediaAction(actViewImage image, ReaderAction action, MediaAction key, boolean longPress) {
        image.handleVolumeKey(action, key, longPress);
    }
    private void handleVolumeKey(ReaderAction action, MediaAction key, boolean longPress) {
        applyScrollAction(action, key, longPress);
    }
    /** Runs a reader action from a key, a sensor or a menu. */
    private void applyScrollAction(ReaderAction action, MediaAction key, boolean longPress) {
        if (action == null) return;
        switch (action) {
            case PAGE_NEXT:
                movePage(true);
                break;
            case PAGE_PREV:
                movePage(false);
                break;
            case FILE_NEXT:
                navigateAdjacentFile(true);
                break;
            case FILE_PREV:
                navigateAdjacentFile(false);
                break;
            case SPEED_FAST:
                if (getImageView() != null) getImageView().speedUpAutoScroll();
                break;
            case SPEED_SLOW:
                if (getImageView() != null) getImageView().slowDownAutoScroll();
                break;
            case AUTO_SCROLL:
                toggleAutoPlay(null);
                break;
            case TTS:
                toggleSpeak();
                break;
            default:
                break;
        }
    }
    static void applySensorAction(actViewImage image, ReaderAction action, boolean down, boolean positive) {
        if (down) image.applyScrollAction(action, positive ? MediaAction.NEXT : MediaAction.PREV, false);
    }
    private void applyPageAction(IndexConverter action, boolean first, boolean second) { applyReaderAction(action, first, second); }
    private void checkPlayback() { resumeTtsIfNeeded(); }

    // Positions waiting for a file to open.
    private boolean pendingPositionSet;
    private int pendingPosition = -1;
    private String pendingPath = "";
    static boolean hasPendingPosition(actViewImage image) { return image.pendingPositionSet; }
    static void setPendingPosition(actViewImage image, boolean set) { image.pendingPositionSet = set; }
    static int getPendingPosition(actViewImage image) { return image.pendingPosition; }
    static void setPendingPath(actViewImage image, String path) { image.pendingPath = path; }

    // Seeking and previews.
    static void seekToProgress(actViewImage image, int progress, boolean fromStart, boolean notify) {
        int count = image.getPageMaxCount();
        if (count <= 0) return;
        image.goToPage(Math.min(count - 1, Math.max(0, progress)));
    }
    static void endSeek(actViewImage image) { image.setPreviewVisible(false); }
    private void showPagePreview(int page) { setPreviewVisible(true); }
    private void resetSeekState() { setPreviewVisible(false); }
    private void updateFileListPosition(int page) { scrollEffectManagerTo(page); }

    // State kept across closing and restarts.
    private void saveState(boolean close) { onSaveInstanceState(new Bundle()); }
    private void saveReadingState() { saveState(false); }
    private void saveOrientationState() { lastOrientation = getResources().getConfiguration().orientation; }
    private void saveLastPosition(BookEntry entry, int position) {
        if (entry != null) MyApp.controller.saveLastFile(this, entry.toString());
    }
    private void markFileClosed(String file) { FileOps.clearViewMode(ViewMode.IMAGE); }
    static void saveTtsOptions(actViewImage image) { MyApp.appController.saveSettings(image); }
    static void setPlaybackState(actViewImage image, boolean playing) { image.setSpeakingFlag(playing); }
    private void setSpeakingFlag(boolean playing) { TtsManager.setState(playing ? TtsState.PLAY : TtsState.ENABLED); }
    static boolean shouldRestart(actViewImage image) { return image.ttsController.isReady(); }
    private void resetTtsPosition() { ttsController.savedPage = -1; }
    static void resetCallState(actViewImage image) { image.notifier = PhoneCallMonitor.stopListening(image, image.notifier); }
    static void resetCropState(actViewImage image) { if (image.getImageView() != null) image.getImageView().resetCut(); }
    /** The sleep timer (the timer dialog's minutes, TTS.AutoStop): stopped, or started to end that many minutes from now. */
    static void resetLevel(actViewImage image) { image.stopClockTimer(); }
    static void applyLevel(actViewImage image) {
        image.ttsController.elapsedTime = System.currentTimeMillis() + MyApp.config.getSleepTimerMinutes() * 60_000L;
        image.startClockTimer();
        image.updateFavoriteIcon();
    }
    private void resetSplit() { if (getImageView() != null) getImageView().resetSplitMode(); }
    static void finishSetup(actViewImage image) { image.isLoadCompleted = true; }
    static void prepareViewer(actViewImage image) { image.reloadViewer(false); }
    private void prepareNavigation() { ensureNavigator(); }
    private void updateOnStart() { refreshPageDisplay(); }
    private void refreshMultiWindow() { updateLayout(); }
    static void refreshBookmarks(actViewImage image, boolean redraw) { image.updateFavoriteIcon(); }
    private void syncPageViewer() { refreshPageDisplay(); }
    static boolean syncNow(actViewImage image) {
        SyncManager.syncNow(image);
        return true;
    }
    private void getSyncResult() { showSyncStatus(); }
    static void changePageOrder(actViewImage image, View view) {
        MyApp.app.setFirstPageRight(!MyApp.app.isFirstPageRight());
        image.reloadViewer(true);
    }

    /** The screen brightness of the brightness setting (0: the system's). */
    /** Full brightness while toggled on, else the saved brightness (a swipe's or the menu's; the system's when automatic). */
    private void updateBrightness() {
        if (brightnessLevel <= 0) {
            MyApp.settings.applyScreenBrightness(this);
            return;
        }
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.min(1F, brightnessLevel / 100F);
        getWindow().setAttributes(lp);
    }
    private void applyBrightness() { updateBrightness(); }

    // Clean up.
    private void cancelAnimation() { if (getImageView() != null) getImageView().cancelTransition(); }
    private void stopAnimations() { cancelAnimation(); }
    private void cancelTimers() {
        stopAutoScroll();
        stopClockTimer();
    }
    private void clearImageCache() { ThumbnailUtil.clearCache(); }
    private void closeDialogs() { BaseDialog.dismissAll(); }
    private void dismissMyBanner() { ViewUtils.setVisible(findViewById(R.id.my_banner), false); }
    private void pauseBackgroundTasks() { PagePreloader.cancelAll(); }
    private void releaseOnStop() { releaseWakeLock(); }
    private void releaseViews() {
        if (getImageView() != null) getImageView().stopAndRelease();
    }
    private void stopMotionSensor() {
        if (motionSensor != null) motionSensor.stop();
    }
    private void unregisterReceivers() {
        try {
            if (receiver != null) unregisterReceiver(receiver);
        } catch (Exception ignored) {}
    }
    /** Nothing to receive until a broadcast is registered. */
    private BroadcastReceiver createReceiver() { return null; }
    private void deleteCurrentFile() {
        String file = getCurrentFileName();
        if (file != null && !file.isEmpty()) app.catalog.SafFileUtils.deleteFile(this, file);
        navigateAdjacentFile(true);
    }

    // Buttons.
    private void onToggleClick(View view) { toggleViewMode(true); }
    private void onLayoutClick(View view) { showTouchViewOption(view); }
    private void onModeClick(View view) { toggleViewMode(true); }
    /** Turns the page a quarter to the right. */
    private void onRotationClick(View view) {
        if (getImageView() == null) return;
        getImageView().setViewRotateAngle(getImageView().getOption().rotation + 90);
    }
    /** The tool panel's animation button: animated GIFs play or stand still. */
    static void onModeClick(actViewImage image, View view) {
        MyApp.settings.getFileStore2().putBoolean("ImageView", "View.AniGif", !MyApp.settings.isAniGif());
        image.getOptionsListener().onOptionFourChanged();
    }
    /** The tool panel's margin button: the view options, where the margin cuts are. */
    static void onRotationClick(actViewImage image, View view) { image.onViewOptionClick(view); }
    static void onRotateClick(actViewImage image, View view) { image.onRotationClick(view); }
    private void openFile(String file) { openFile(file, false); }
    private void reopenFile() { reopenFile(getCurrentFileName(), true); }
    static void onSplitClick(actViewImage image, View view) { image.toggleViewMode(true); }
    static void showBookInfo(actViewImage image, View anchor) { clickFileDetail(image, anchor); }
    private void showTimerMenu(View view) { showLevelDialog(view); }
    /** The book's contents: its TOC and spine, or with zipMode the archive's folders; a picked entry opens. */
    private void showPageJumpDialog(boolean zipMode) {
        if (getActiveView() == null) return;
        new BookContentsDialog(this, zipMode, getActiveView(), new BookContentsDialog.ContentsCallback() {
            @Override public boolean onItemClick(BookContentsDialog dialog, String data) { openFile(data, false); return true; }
            @Override public boolean onItemLongClick(BookContentsDialog dialog, String data) { openFile(data, false); return true; }
            @Override public void onLoadStart() { sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY); }
            @Override public void onLoadEnd() { sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE); }
        }).show();
    }
    private void showActionDialog(ExitAction action, String file) {
        exitReason = action;
        openFile(file, false);
    }
    static void openZipWithPassword(actViewImage image, String zipFile) { image.openFile(zipFile, false); }
    private void onWebtoonPageEnd(boolean next) { navigateAdjacentFile(next); }

    /** The next of the split modes (page layouts) of the setting's list, saved for the file. */
    private void toggleViewMode(boolean save) {
        int next = getSplitModeSafe().getValue() + 1;
        setViewMode(next < ViewUtils.getStringList(this, 2130903080).size() ? next : 0, save);
    }
    private PageViewMode getViewModeOf(String file) { return getSplitMode(file); }
    private void setViewMode(int index, boolean save) {
        PageViewMode mode = PageViewMode.fromValue(index);
        changeSplitMode(getSplitModeSafe(), mode);
    }

    static void beginSeek(actViewImage image, String file) { image.setPreviewVisible(true); }
    static PageViewMode getPageViewMode(actViewImage image, String file) { return image.getSplitMode(file); }
    private void saveReadPosition(BookEntry entry, int page) { saveLastPosition(entry, page); }
    private void setPageIndex(int page) { selectPage(page); }
    static void setQuickMenuClosed(actViewImage image, boolean closed) { image.isMenuShowed = !closed; }
    static void setTtsMenuState(actViewImage image, boolean enabled) { ViewUtils.setViewEnabled(image.getTtsMenu(), enabled); }
    static void setTtsPage(actViewImage image, int page) { image.goToPage(page); }

    /** Auto-crop on or off, as the view options' auto-crop switch turns it (SettingsPanel5): behind the basic licence. */
    private void toggleOption(View view) {
        if (!FeatureAccessChecker.requireBasicAccess(this)) return;
        MyApp.controller.setAutoCropUse(MyApp.config.getAutoCropType() == QualityLevel.NONE);
        getEffectCallback().onQualityChanged(MyApp.config.getAutoCropType());
    }

    /** Turns the page by the given degrees (negative: to the left). */
    private void rotatePage(int degrees) {
        if (getImageView() == null) return;
        getImageView().setViewRotateAngle((getImageView().getOption().rotation + 360 + degrees) % 360);
    }

    /** The page number and count in the page info line. */
    private void updatePageInfo(boolean redraw, LinearLayout layout, int index, int count, int number, int total) {
        if (layout == null) return;
        TextView text = layout.findViewById(R.id.ddd_page);
        if (text != null) text.setText(String.format(Locale.getDefault(), "%d / %d", number, total));
    }

    /** Auto scroll at the end of a book: the viewer itself moves to the next file. */
    private actViewImage getFileNavigator() { return this; }

    /** Opens the next file unless the book repeats; false leaves the caller to start over. */
    private boolean moveNext(int repeat, boolean reserved) {
        if (repeat != 0) return false;
        navigateAdjacentFile(true);
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Page actions, panel callbacks and list helpers that the pieces call under these names.

    /**
     * Runs the page action a tap, a long press or a corner touch was mapped to. Returns false for
     * NONE, so the touch goes on to the view's own handling.
     */
    boolean onTouchAction(MotionEvent event, PageAction action, boolean corner) {
        if (action == null || action == PageAction.NONE) return false;
        switch (action) {
            case PAGE_PREV: refreshView(false); break;
            case PAGE_NEXT: refreshView(true); break;
            case VIEW_OPTION: sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO); break;
            case OPTION: sendMessage(AppMessage.WM_TOUCH_OPTION); break;
            case ROTATE_LEFT: sendMessage(AppMessage.WM_TOUCH_ROTATE_LEFT); break;
            case ROTATE_RIGHT: sendMessage(AppMessage.WM_TOUCH_ROTATE_RIGHT); break;
            case AUTO_SCROLL: sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL); break;
            case VIEW_CLOSE: sendMessage(AppMessage.WM_VIEW_CLOSE); break;
            case FILE_DELETE: sendMessage(AppMessage.WM_TOUCH_FILE_DELETE); break;
            case APP_EXIT: sendMessage(AppMessage.WM_TOUCH_APP_EXIT); break;
            case GOTO_HOMESCREEN: sendMessage(AppMessage.WM_TOUCH_GOTO_HOMESCREEN); break;
            case FILE_PREV: navigateAdjacentFile(false); break;
            case FILE_NEXT: navigateAdjacentFile(true); break;
            case FOLDER_PREV: openAdjacentFolder(false); break;
            case FOLDER_NEXT: openAdjacentFolder(true); break;
            case FOLDER_LIST: onFolderListClick(null); break;
            case BOOKMARK: onBookmark_ListClick(null); break;
            case BOOKMARK_ADD: addBookmark(false); break;
            case BOOKMARK_ADD_DIRECT: addBookmark(true); break;
            case HISTORY: onHistory_ListClick(null); break;
            case TTS_PLAY_PAUSE: toggleTtsPause(); break;
            case TTS_PLAY_STOP: stopTtsAndScroll(); break;
            case TTS_PLAY_CUR: startSpeaking(false); break;
            case TWO_PAGE_NOW: onChange_TwoPageCur(null); break;
            case CHANGE_VIEW_DIRECT: toggleViewDirection(null); break;
            case CHANGE_PAGE_ORDER: changePageOrder(this, null); break;
            case SHUFFLE_ON_OFF: setShuffle(!MyApp.settings.isShuffleView()); break;
            default: return false;
        }
        return true;
    }

    private void onFileLoaded() {
        isLoadCompleted = true;
        refreshPageDisplay();
        updateMenuButtons();
    }

    private void updateProgress() { updateProgress(getCurrentPageIndex()); }
    private boolean onGestureTouch(View view, MotionEvent e, InputSource source, MouseButton button, TapType tap, boolean isUp) {
        return onViewOptionTouch(view, e, source, button, tap, isUp);
    }
    private PageAction getTouchAction(TapType tap, MotionEvent event) { return getTapAction(tap, event); }
    private void dismissDialogs() {
        BaseDialog.dismissAll();
        BaseDialog2.dismissAll();
    }
    private void prepareLayout() { updateLayout(); }
    private void dispatchCommand(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    private void sendCommandDelayed(AppMessage message, int delay) { sendMessageDelayed(message, delay); }
    /** Text goes to the text viewer; anything else is loaded by the page view (WM_FILE_OPEN_REQ). */
    private void openFile(String path, FileKind kind) {
        prepareFileOpen();
        if (kind == FileKind.TEXT) MyApp.config.openFile(this, path, kind);
        else sendMessage(AppMessage.WM_FILE_OPEN_REQ, path);
    }
    private void openFileAt(String path, PageViewMode mode, boolean keepPosition) {
        // a text or a book (FB2, EPUB, ...) is handed to the text viewer, as openFileWithMode does
        FileType type = FileType.typeOfName(path);
        if (type == FileType.TEXT || type == FileType.EPUB) openFileWithMode(path, mode, keepPosition);
        else openFile(mode, path, BookEntry.parse(path), path, FileType.typeOfViewable(path), keepPosition);
    }

    /**
     * Opens the folder next to (or before) the current book's folder, by name. At either end the
     * first/last-file message is shown instead.
     */
    private void openAdjacentFolder(boolean next) {
        try {
            BookEntry entry = BookEntry.parse(getCurrentFileName());
            if (entry == null) return;
            java.io.File book = new java.io.File(StoragePaths.resolveAbsolute(this, entry.getFirstSegment()));
            java.io.File folder = book.isDirectory() ? book : book.getParentFile();
            java.io.File parent = folder == null ? null : folder.getParentFile();
            java.io.File[] dirs = parent == null ? null : parent.listFiles(java.io.File::isDirectory);
            int index = -1;
            if (dirs != null) {
                java.util.Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i].equals(folder)) index = i;
                }
            }
            int target = index + (next ? 1 : -1);
            if (index < 0 || target < 0 || target >= dirs.length) {
                sendMessage(next ? AppMessage.MSG_FILE_PREV_NEXT_ERROR_LAST : AppMessage.MSG_FILE_PREV_NEXT_ERROR_FIRST);
                return;
            }
            requestImageOpen(dirs[target].getAbsolutePath(), next, false, 0);
        } catch (Exception ignored) {
        }
    }

    static void refreshSeekBar(actViewImage image) { image.updateProgress(); }
    /** Webtoon mode: the page list, not the single-page view, shows the book. */
    static boolean isTransitioning(actViewImage image) { return image.webtoonMode; }
    static boolean isBlocked(actViewImage image) { return image.webtoonMode; }
    static WebtoonViewController getAdapter(actViewImage image) { return image.webtoonAdapter; }
    static void toggleTts(actViewImage image) { image.toggleTts(!image.ttsController.isReady()); }
    static void finishTts(actViewImage image) { image.stopTtsAndScroll(); }
    static void toggleAutoScroll(actViewImage image) { image.toggleAutoPlay(null); }
    static void onSyncClick(actViewImage image, View view) { syncNow(image); }
    /** Full brightness, or back to the saved one. */
    static void toggleScreenBright(actViewImage image) {
        image.brightnessLevel = image.brightnessLevel > 0 ? 0 : 100;
        image.updateBrightness();
    }
    /** The number of pages of the open book (the thumbnail panel's count). */
    static int getCurrentPage(actViewImage image) { return image.getPageCount(); }
    /** The file of a page, counted from the end when reverse. */
    private String getPageText(int index, boolean realPage) {
        if (getViewImage() == null) return "";
        return getViewImage().getPageNameInfo(index, realPage);
    }
    static void setColumnCount(actViewImage image, int index) { image.getViewImage().showPage(index, false); }
    /** Shows the file again after a setting changed how it is drawn. */
    static void updateFileState(actViewImage image, String fileName, boolean redraw) {
        if (image.webtoonMode) {
            if (image.webtoonAdapter != null) image.webtoonAdapter.refresh();
        } else if (redraw && image.getViewImage() != null) {
            image.getViewImage().redraw();
        }
        image.refreshPageDisplay();
    }
    static void reopenPath(actViewImage image, String path, boolean keepPosition) { image.reopenFile(path, keepPosition); }
    /** Drops a page position that was waiting to be applied. */
    private void clearRequest() {
        pendingPositionSet = false;
        pendingPosition = -1;
    }
    static PageViewMode getSplitMode(actViewImage image) { return image.getSplitMode(image.getFileName()); }
    static void applySplitMode(actViewImage image, PageViewMode oldMode, PageViewMode newMode) { image.changeSplitMode(oldMode, newMode); }
    static void refreshViewDirection(actViewImage image) {
        if (image.getViewImage() != null) image.getViewImage().redraw();
        image.updateLayout();
        image.refreshPageDisplay();
    }
    static void postAppMessage(actViewImage image, AppMessage message, int delay, String[] args) { image.sendMessageDelayed(message, delay, args); }
    /** The touch settings dialog is hosted by the viewer itself. */
    static actViewImage optionCallbackOf(actViewImage image) { return image; }
    public AppCompatActivity getActivity() { return this; }
    /** Applies changed touch settings to the open page. */
    public void refresh() { updateFileState(this, getFileName(), true); }

    private boolean isViewerAvailable() { return getViewImage() != null || webtoonMode; }

    /** Asks before closing the book; OK closes the viewer. */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_confirm_view_exit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> closeViewer())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // Panel callbacks' helpers.
    static void setBusyState(actViewImage image, boolean busy) { setBusy(image, busy); }
    static ViewGroup getFooterContainer(actViewImage image) { return image.getFooterLayout(); }
    static ButtonPanel getAutoScrollDialog(actViewImage image) { return image.dialog; }
    static void refreshPageState(actViewImage image) { image.refreshPageDisplay(); }
    /** The page is drawn again with the effect settings as they now stand; the menu follows. */
    static void setEffectEnabled(actViewImage image, boolean enabled) {
        if (image.getViewImage() != null) {
            image.getViewImage().resetCache();
            image.getViewImage().redraw();
        }
        if (image.dialogHelper != null) image.dialogHelper.refresh();
    }
    static void resetEffects(actViewImage image) { setEffectEnabled(image, false); }

    static void updateAutoScroll(actViewImage image, boolean noQuickMenu) { image.updateAutoScrollIcon(image.isAutoScrolling()); }
    private void showTtsControls() { updateTtsQuickMenu(); }
}
