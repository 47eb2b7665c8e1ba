package com.alvario.easyview;

import viewer.ContentType;
import viewer.EzViewListener;
import viewer.GestureType;
import viewer.LayoutMode;
import viewer.TapKind;
import viewer.TouchAction;
import app.reader.options.ViewDirection;

import extras.ExtraController;
import extras.ExtraPanel;

import panels.AdjustPanel;
import panels.BarColors;
import panels.DirectionPanel;
import panels.EffectPanel;
import panels.MovePanel;
import panels.OptionPanel;
import panels.SeekPanel;
import panels.ToolPanel;
import panels.ViewPanel;
import files.FileCheck;
import files.FileItem;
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
import com.alvario.easyview.dialog.DialogState;
import com.alvario.easyview.dialog.ViewerDialog;
import com.alvario.easyview.ezview.PageInfo;
import com.alvario.easyview.ezview.PageRef;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonAdapter;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import tasks.TaskQueue;
import tasks.UiThread;

import imaging.ImageOptions;

import tools.ColorText;
import app.remote.ColorUtils;
import tools.ScreenBar;
import tools.TapPosition;
import tools.TapSide;
import tools.Utils;
import tools.ViewHandler;
import core.AppCore;
import core.BarController;
import core.ReaderMenu;
import core.ReaderSession;
import core.ScrollTracker;
import core.ViewerCache;
import core.ViewerStats;

import app.settings3.AppMessage;
import types.ExitAction;
import codes.ViewerType;

public class actViewImage extends AppCompatActivity {
    public static int lastPage;
    public static long lastOpenTime;
    public static boolean firstStart = true;
    public static int requestedPage = -1;
    private LinearLayout toolbarLayout;
    protected final ViewHandler messageHandler = new ViewHandler(this);
    protected final PointF touchStart = new PointF(0.0F, 0.0F);
    protected final PointF touchLast = new PointF(-1.0F, -1.0F);
    private final boolean debugMode;
    private final int clickDelay;
    private final ContentType contentType;
    private final ViewerType viewerType;
    private final boolean pagingEnabled;
    private final boolean zoomEnabled;
    private final List pageFiles;
    private final BarController barController;
    private final ScreenBar topBar;
    private final ScreenBar bottomBar;
    private final PageInfo pageInfo;
    private final ScrollTracker scrollTracker;
    private final List history;
    private final TaskQueue loadQueue;
    private final TaskQueue saveQueue;
    private final ViewerCache cache;
    private final ViewerStats stats;
    protected WebtoonRecyclerView webtoonView;
    protected int autoHideDelay;
    protected int offsetX;
    protected int offsetY;
    protected int scrollStep;
    protected volatile boolean busy;
    protected volatile int pendingPage;
    protected volatile int pendingCount;
    ToolPanel toolPanel;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenLock;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private boolean pageStateDirty;
    private int lastOrientation;
    private TEzViewImage imageView;
    private WebtoonAdapter webtoonAdapter;
    private Handler rootHandler;
    private long lastKeyTime;
    private ExitAction exitReason;
    private String titleText;
    private int pageNumber;
    private int pageTotal;
    private int selectedIndex;
    private boolean paused;
    private boolean firstLoad;
    private EzViewListener viewListener;
    private Timer autoTimer;
    private final BroadcastReceiver receiver;
    private ExtraController extraController;
    private ExtraPanel extraPanel;
    private DirectionPanel.Listener directionListener;
    private MovePanel.Listener moveListener;
    private EffectPanel.Listener effectListener;
    private ViewPanel.Listener viewPanelListener;
    private AdjustPanel.Listener adjustListener;
    private OptionPanel.Listener optionListener;
    private ViewGroup seekLayout;
    private SeekPanel seekPanel;
    private SeekPanel.Callback seekCallback;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private boolean menuShown;
    private LayoutMode layoutMode;
    private int columnCount;
    private TEzViewImage secondImageView;
    private ReaderMenu.Callback menuCallback;
    private int zoomLevel;
    private ViewerDialog viewerDialog;
    private String searchText;
    private ImageView coverImage;
    private boolean coverShown;
    private final ReaderState readerState;
    private ReaderSession session;
    private final boolean fullScreen;
    private boolean restarting;
    private boolean stopping;
    private Timer hideTimer;
    private boolean closing;
    private int lastKeyCode;

    public actViewImage() {
        debugMode = false;
        clickDelay = 200;
        contentType = ContentType.IMAGE;
        viewerType = ViewerType.IMAGE;
        pagingEnabled = true;
        zoomEnabled = true;
        pageFiles = new ArrayList<>();
        barController = new BarController(this);
        topBar = new ScreenBar(this);
        bottomBar = new ScreenBar(this);
        pageInfo = new PageInfo();
        scrollTracker = new ScrollTracker();
        history = new ArrayList<>();
        loadQueue = new TaskQueue();
        saveQueue = new TaskQueue();
        cache = new ViewerCache();
        stats = new ViewerStats();
        webtoonView = null;
        autoHideDelay = 60000;
        offsetX = 0;
        offsetY = 0;
        scrollStep = 40;
        busy = false;
        pendingPage = 0;
        pendingCount = 0;
        toolPanel = null;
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
        viewListener = null;
        autoTimer = null;
        receiver = createReceiver();
        extraController = null;
        extraPanel = null;
        directionListener = null;
        moveListener = null;
        effectListener = null;
        viewPanelListener = null;
        adjustListener = null;
        optionListener = null;
        seekLayout = null;
        seekPanel = null;
        seekCallback = null;
        leftPanel = null;
        rightPanel = null;
        menuShown = false;
        layoutMode = LayoutMode.NONE;
        columnCount = 1;
        secondImageView = null;
        menuCallback = null;
        zoomLevel = 1;
        viewerDialog = null;
        searchText = "";
        coverImage = null;
        coverShown = false;
        readerState = new ReaderState(viewerType, createSpeaker(this));
        session = null;
        fullScreen = false;
        restarting = false;
        stopping = false;
        hideTimer = null;
        closing = false;
        lastKeyCode = -1;
    }

    static boolean callHandleTouch(actViewImage image, MotionEvent event) {
        return image.handleTouch(event);
    }

    static void callApplyLayout(actViewImage image, boolean enabled) {
        image.applyLayout(enabled);
    }

    private void resetStateTime() {
        readerState.startTime = 0L;
        refreshState();
    }

    private void requestAppExit() {
        if (MyApp.app.getMainHandler() != null) {
            Utils.sendMessage(MyApp.app.getMainHandler(), AppMessage.WM_APP_EXIT.code());
        } else {
            MyApp.app.exitApp(this);
        }
    }

    private void setupBars() {
        try {
            barController.attach(this);
            barController.setContainer(toolbarLayout);
            Utils.setVisible(findViewById(2131297208), false);
            Utils.setVisible(findViewById(2131297189), false);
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
            if (readerState.isSpeaking()) {
                postMessage(AppMessage.TTS_SPEAK_CLOSE);
            }
            getImageView().stopPlayback();
            if (isAutoPlaying()) {
                stopAutoPlayTimer();
            }
        } catch (Exception e) {}
    }

    private boolean handleShortcutKey(int keyCode, KeyEvent event) {
        boolean dialogShown = DialogState.isShowing();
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
                int nextMode = getViewModeOf(getFileName()).index() + 1;
                setViewMode(nextMode < Utils.getStringList(this, 2130903080).size() ? nextMode : firstMode, true);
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
                getImageView().setOnListener(new EzViewListener() {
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
                                        ? ColorText.toHex(-1, 255, false) : ColorText.toHex(-16777216, 255, false));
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
                    public void onViewReleased() {}

                    @Override
                    public boolean onAction(MotionEvent event, TouchAction action) {
                        return actViewImage.this.onTouchAction(event, action, false);
                    }

                    @Override
                    public void onReady() {
                        actViewImage.callSetLoaded(actViewImage.this, true);
                    }

                    @Override
                    public void onBackgroundChanged(int topColor, int bottomColor, boolean gradient, boolean horizontal) {
                        try {
                            applyBackground(topColor, bottomColor, gradient, horizontal);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onBackgroundDrawable(int topColor, int bottomColor, boolean gradient, boolean horizontal, Drawable drawable) {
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
                    public AppCompatActivity getActivity() {
                        return actViewImage.this;
                    }

                    @Override
                    public boolean onOpenFile(String path, int page) {
                        actViewImage.callOpenFile(actViewImage.this, FileItem.parse(path), page);
                        return true;
                    }

                    @Override
                    public boolean onSingleTouch(MotionEvent event, TouchAction action) {
                        // Only single-pointer events are handled here, so multi-touch events fall
                        // back to the view's own handling.
                        if (event.getPointerCount() != 1) {
                            return false;
                        }
                        boolean handled = actViewImage.this.onTouchAction(event, action, false);
                        TouchAction noAction = TouchAction.NONE;
                        return handled;
                    }

                    @Override
                    public void onFileOpened(String path) {
                        MyApp.app.saveLastFile(actViewImage.this, path);
                        MyApp.app.currentFile = path;
                        actViewImage.readerStateOf(actViewImage.this).save(actViewImage.this.getBaseContext());
                        // lastFile starts as "", so the first file opened always enters this
                        // block. After that, the seek panel is refreshed only when the new file's
                        // container path differs from the previous one, or when either path fails
                        // to parse.
                        if (lastFile.isEmpty() || !Utils.sameText(lastFile, path, true)) {
                            FileItem previous = FileItem.parse(lastFile);
                            FileItem current = FileItem.parse(path);
                            if (previous == null || current == null || !Utils.sameText(previous.getContainerPath(), current.getContainerPath(), true)) {
                                try {
                                    // lastFile is updated only when the container changes, so
                                    // later comparisons are made against the first file opened in
                                    // the current container.
                                    lastFile = path;
                                    try {
                                        if (actViewImage.seekPanelOf(actViewImage.this) != null) {
                                            actViewImage.seekPanelOf(actViewImage.this).update(actViewImage.seekValueOf(actViewImage.this));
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
                    public void onFileLoading(String path) {
                        // The file is recorded as the last file already while loading, so it is
                        // still saved if loading is interrupted. The view refresh is posted to the
                        // UI thread because this callback may arrive on another thread.
                        MyApp.app.saveLastFile(actViewImage.this, path);
                        UiThread.run(actViewImage.this, () -> refreshAfterLoad());
                    }

                    @Override
                    public Bitmap getThumbnail(PageRef page, int index) {
                        String name = actViewImage.imageViewOf(actViewImage.this).getPageName(index);
                        // Returns null when the page has no name, when the name does not parse, or
                        // when the file does not exist on disk. Otherwise the whole image is
                        // decoded from that path.
                        if (name != null && !name.isEmpty()) {
                            FileItem item = FileItem.parse(name);
                            if (item == null) {
                                return null;
                            }
                            String path = item.getPath();
                            if (path != null && !path.isEmpty() && FileCheck.exists(FileCheck.normalize(path))) {
                                return BitmapFactory.decodeFile(path);
                            }
                        }
                        return null;
                    }

                    @Override
                    public boolean onTouch(MotionEvent event, TapPosition position, TapSide side, TapKind kind, boolean fromGesture) {
                        actViewImage image = actViewImage.this;
                        return image.onViewTouch(actViewImage.imageViewOf(image), event, position, side, kind, fromGesture);
                    }

                    @Override
                    public boolean onGesture(MotionEvent event, GestureType gesture) {
                        try {
                            // A NONE gesture is reported as unhandled. Any other gesture is mapped
                            // to a touch action according to the current view type.
                            if (gesture == GestureType.NONE) {
                                return false;
                            }
                            TouchAction action = MyApp.app.getGestureAction(actViewImage.imageViewOf(actViewImage.this).getViewType(), gesture);
                            return actViewImage.this.onTouchAction(event, action, true);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onUpdate() {
                        super.onUpdate();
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
                getImageView().setSplitMode(MyApp.app.getSplitMode());
                getImageView().setAutoScrollType(MyApp.app.getAutoScrollType());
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
            AppCore current = MyApp.app;
            current.setScreenWidth(current.screenSize.x);
            AppCore settings = MyApp.app;
            settings.setScreenHeight(settings.screenSize.y);
            if (MyApp.app.hasTitleBar()) {
                View view = MyApp.app.getTitleBar(this);
                if (view != null) {
                    AppCore config = MyApp.app;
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
            FileItem item = FileItem.parse(getFileName());
            if (item != null) {
                // The page and page count are written back into the file name only when the page
                // state is marked dirty, so the stored name carries the current position.
                if (pageStateDirty && getImageView() != null) {
                    item.setPage(getCurrentPage());
                    item.setPageCount(getPageCount());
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
}
