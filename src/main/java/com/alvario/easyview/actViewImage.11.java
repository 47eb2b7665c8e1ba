package com.alvario.easyview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.DialogManager;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.dialog.TouchSettingDialog;
import com.alvario.easyview.dialog.ViewOptionDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewState;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.WebtoonAdapter;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.service.ttsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.catalog.BookEntry;
import catalog.FileTypes;
import app.settings3.AppMessage;
import consts.DisplayOptions;
import app.settings3.LogLevel;
import app.settings3.TriggerType;
import consts.TwoPageMenu;
import decode.TextDecoder;
import loader.BitmapLoader;
import app.reader.options.AutoScrollType;
import app.reader.options.TapType;
import options.TtsReadMode;
import app.reader.options.ViewMode;
import app.settings.FileListPageView;
import settings.MenuPanel;
import settings.OptionBar;
import app.settings.ReaderMenuPanel;
import settings.SettingsPanel;
import speech.TextConverter;
import startup.StartupTracker;
import storage.StorageFile;
import storage.StorageUtil;
import app.download.BackgroundTask;
import text.SpeechText;
import text.TextCache;
import app.tts.TtsCallback;
import tts.TtsEngine;
import app.remote.EdgeDetector;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollInputHelper;
import ui.SystemUtil;
import app.remote.ViewUtils;
import ui.WeakHandler;
import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.BookmarkManager;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PendingTaskCounter;
import app.viewer.PhoneCallMonitor;
import viewer.ToastUtil;

public class actViewImage extends AppCompatActivity {
    // when true, menus and option panels are closed whenever the activity stops
    public static boolean closeOnStop = true;
    private LinearLayout infoLayout;
    protected final WeakHandler handler = new WeakHandler(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean tabletMode;
    private final int screenCount;
    private final ViewMode viewMode;
    private final DisplayOptions displayOptions;
    private final boolean hasKeyboard;
    private final boolean tvMode;
    private final List pageList;
    private final AdManager adManager;
    private final ScrollInputHelper touchHelper;
    private final ScrollInputHelper touchHelper2;
    private final ViewerCore viewer;
    private final OneShotFlags activityGuard;
    private final List fileList;
    private final BackgroundTask loader;
    private final BackgroundTask preloader;
    private final NavHistory navHistory;
    private final BookmarkManager bookmarkManager;
    protected WebtoonRecyclerView webtoonView;
    protected int scrollPos;
    protected int autoScrollStep;
    protected int autoScrollCount;
    protected int scrollLimit;
    protected volatile boolean autoScrollPaused;
    protected volatile int autoScrollPeriod;
    protected volatile int autoScrollDelay;
    ReaderMenuPanel readerMenu;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private ViewGroup contentLayout;
    private ViewGroup rootLayout;
    private boolean webtoonMode;
    private int currentIndex;
    private TEzViewImage viewImage;
    private WebtoonAdapter webtoonAdapter;
    private Handler uiHandler;
    private long lastClickTime;
    private int savedPage;
    private boolean initialized;
    private Timer autoScrollTimer;
    private BitmapLoader bitmapLoader;
    private OptionBar.Callback hbOption;
    private MenuPanel.Listener menuListener;
    private FileListPageView.PageCallback hbBookmark;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private boolean autoRotate;
    private int orientation;
    private boolean autoScrollTickRunning;
    private final TtsController ttsController;
    private boolean autoFit;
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
            MyApp.appController.saveLastFile(getApplicationContext(), path, false, false, true);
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
                        MyApp.appController.setScreenOrientation(position);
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
            boolean wasIdle = PendingTaskCounter.isEmpty();
            super.onStart();
            PendingTaskCounter.increment();
            boolean isIdle = PendingTaskCounter.isEmpty();
            updateOnStart();
            StartupTracker.onStart(getApplicationContext());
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
                        WebtoonAdapter.scrollOffset = recyclerView.computeVerticalScrollOffset();
                    }
                } catch (Exception ignored) {}
            }
            try {
                WebtoonAdapter adapter = webtoonAdapter;
                // The player is paused, released and cleared in that order; any failure is ignored
                // so the stop continues.
                if (adapter != null) {
                    adapter.player.pause();
                    webtoonAdapter.player.release();
                    webtoonAdapter.player.clear();
                }
            } catch (Exception ignored) {}
            if (closeOnStop) {
                DialogManager.closeAll();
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
            BaseDialog.fromViewer = true;
            new TouchSettingDialog(this, false, new SettingsPanel.Host() {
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
            ButtonLayoutHelper.showMenu(view, 2130903140, -1, new ViewUtils.SelectionCallback() {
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
            new ViewOptionDialog(this, true, new OptionDialog.Listener() {
                @Override
                public void onOptionClick() {
                    actViewImage.this.btnOptionClick(null);
                }
            }, getOptionCallback(), getDisplayCallback(), getPageCallback(), getZoomCallback(), getMenuCallback(), getTextCallback()).show();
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
        if (!activityGuard.isSet()) {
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
            MediaSessionHelper.register(this, viewMode, MyApp.appController.getMediaKeyMode(), getMediaCallback());
            PhoneCallMonitor.interrupted = false;
            if (autoScrollTimer == null) {
                autoScrollTimer = new Timer();
            }
            // The type comes from the settings, but formats without line scrolling are forced to
            // page scrolling.
            AutoScrollType type = MyApp.appController.getAutoScrollType();
            // files that cannot scroll by line always scroll by page
            if (!getFileFormat(getCurrentFile()).supportsLineScroll()) {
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
            ViewState.autoScrollStopped = false;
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
                getViewImage().autoScrollType = MyApp.appController.getAutoScrollType();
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
            ViewState.autoScrollStopped = true;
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
                    ViewUtils.startWallpaperChooser(this, SystemUtil.toUri(this, entry != null ? entry.getPath() : path));
                } else {
                    ToastUtil.show(getBaseContext(), LogLevel.ERROR, 2131821634);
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
                ToastUtil.showMessage(getApplicationContext(), LogLevel.SYSTEM, 2131821673, false);
            } else {
                ToastUtil.showMessage(getApplicationContext(), LogLevel.SYSTEM, 2131821672, false);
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
        private final DisplayOptions displayOptions;
        private final TtsEvents listener;

        public TtsController(DisplayOptions displayOptions, TtsEvents listener) {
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
        private void convertText(SpeechText text, boolean readSpec, boolean readHanja, boolean phonetic) {
            TextConverter.getInstance().convert(text, readSpec, readHanja, phonetic, false, false);
        }

        /**
         * Returns an empty string when the current path cannot be resolved to a storage file.
         */
        private String getCurrentFilePath() {
            StorageFile file = StorageUtil.find(actViewImage.this.getBaseContext(), FileOps.getInstance().getCurrentPath(actViewImage.this.getBaseContext()));
            if (file == null) {
                return "";
            }
            return StorageUtil.getPath(actViewImage.this.getBaseContext(), file);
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
                    SpeechText text = new SpeechText((String) sentences.get(index));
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
                    TtsReadMode mode = MyApp.appController.getTtsReadMode();
                    // SPEC reads spec only, HANJA reads hanja only, SPEC_HANJA reads both, and any
                    // other mode reads neither.
                    if (mode != TtsReadMode.SPEC) {
                        if (mode == TtsReadMode.HANJA) {
                            readSpec = false;
                            readHanja = true;
                        } else if (mode != TtsReadMode.SPEC_HANJA) {
                            readSpec = false;
                        } else {
                            readHanja = true;
                        }
                    }
                    convertText(text, readSpec, readHanja, phonetic);
                    return text.getText();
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
                    String extracted = TextDecoder.extractPage(actViewImage.this.getBaseContext(), path, current, count).trim();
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
            if (!FileTypes.isTextSupported(actViewImage.currentFileOf(actViewImage.this))) {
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
                MyApp.appController.saveTtsPosition(actViewImage.this.getBaseContext(), actViewImage.currentFileOf(actViewImage.this), savedIndex);
                saveState(actViewImage.this.getBaseContext());
                if (!SystemUtil.isMediaReady()) {
                    SystemUtil.initMedia(actViewImage.this.getBaseContext());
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
    }
}
