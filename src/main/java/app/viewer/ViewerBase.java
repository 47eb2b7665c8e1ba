package app.viewer;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.recyclerview.LayoutMode;
import java.util.ArrayList;
import java.util.List;

import app.prefs.KeyValueStore;
import app.remote.SettingsStore;

import app.book.Book;
import app.cache.Cache;
import app.settings3.ColorMode;
import app.settings3.FontSize;
import app.settings3.Source;
import app.settings3.TabMenu;

abstract class ViewerBase implements Viewer {

    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        public HandlerEntry(ColorMode target, Handler handler) {
            this.target = target;
            this.handler = handler;
        }
    }

    // Set while the application root is being created
    public static boolean initialized;
    public final String packageName;
    public final String lastFileKey;
    public final String lastSplitPageKey;
    protected final ViewerOptions options;
    protected final SettingsStore settingsStore;
    private final PageTracker pageTracker;
    private final ScrollTracker scrollTracker;
    private final ZoomTracker zoomTracker;
    private final DisplayState displayState;
    private final FileState fileState;
    private final EventState eventState;
    private final boolean debugMode;
    private final KeyValueStore prefs;
    private final List items;
    private final List extraItems;
    private final ViewController activeUi;
    private final ViewController inactiveUi;
    private final Cache primaryCache;
    private final Cache secondaryCache;
    private final ViewerSupport support;
    public long lastClickTime;
    public TabMenu currentTab;
    protected int itemSize;
    protected int gridWidth;
    protected int gridHeight;
    protected boolean fullScreen;
    protected boolean showToolbar;
    protected Source transferSource;
    protected boolean autoRotate;
    protected boolean paused;
    protected boolean backupSd;
    private final List historyItems;
    protected int historyIndex;
    protected long lastActiveTime;
    protected boolean initDone;
    protected long lastEventTime;
    private Book currentBook;
    private String currentPath;
    private long openTime;
    private long loadTime;
    private long renderTime;
    private long saveTime;
    private long syncTime;
    public long startTime;
    protected long elapsedTime;
    private boolean loading;
    private boolean loaded;
    private boolean visible;
    private boolean scrolling;
    private boolean zooming;
    private boolean dragging;
    private boolean flinging;
    private boolean canScroll;
    private boolean closing;
    private boolean closed;

    ViewerBase() {
        packageName = "com.alvario.easyview";
        lastFileKey = "LAST_FILE";
        lastSplitPageKey = "LAST_SPLIT_PAGE";
        options = new ViewerOptions();
        settingsStore = new SettingsStore();
        pageTracker = new PageTracker();
        scrollTracker = new ScrollTracker();
        zoomTracker = new ZoomTracker();
        displayState = new DisplayState();
        fileState = new FileState();
        eventState = new EventState();
        debugMode = false;
        prefs = new KeyValueStore();
        items = new ArrayList<>();
        extraItems = new ArrayList<>();
        activeUi = new ViewController();
        inactiveUi = new ViewController();
        primaryCache = new Cache();
        secondaryCache = new Cache();
        support = new ViewerSupport();
        lastClickTime = 0L;
        currentTab = TabMenu.MENU_TAB_FILE;
        itemSize = 100;
        gridWidth = 200;
        gridHeight = 200;
        fullScreen = false;
        showToolbar = true;
        transferSource = Source.UPLOAD;
        autoRotate = true;
        paused = false;
        backupSd = false;
        historyItems = new ArrayList<>();
        historyIndex = 0;
        lastActiveTime = 0L;
        // initDone starts true here, unlike the other state flags, which start false.
        initDone = true;
        lastEventTime = 0L;
        currentBook = null;
        currentPath = "";
        openTime = 0L;
        loadTime = 0L;
        renderTime = 0L;
        saveTime = 0L;
        syncTime = 0L;
        startTime = 0L;
        elapsedTime = 0L;
        loading = false;
        loaded = false;
        visible = true;
        scrolling = false;
        zooming = false;
        dragging = false;
        flinging = false;
        canScroll = true;
        closing = false;
        closed = false;
    }

    /**
     * An empty s2 returns s1 unchanged, so "a" with "" gives "a" and "a" with "b" gives "a.b"; a
     * null s2 throws.
     */
    public static String appendSuffix(String s1, String s2) {
        return s2.isEmpty() ? s1 : s1 + "." + s2;
    }

    private void saveFileListType(String s, LayoutMode viewMode) {
        // The suffix s is appended directly with no separator, so each distinct s keeps its own
        // stored layout under the "App" group.
        String key = "File.List.Type" + s;
        prefs.putString("App", key, viewMode.name());
    }

    private void saveGridSize(String s, int position) {
        String key = "File.Grid.Size" + s;
        // Values of 10 or less are stored as 0
        int v = position <= 10 ? 0 : position;
        prefs.putInt("App", key, v);
    }

    private void saveIconSize(String s, FontSize textSize) {
        String key = "File.Icon.Size" + s;
        // The enum name is stored, so renaming a FontSize constant breaks reading values saved
        // earlier.
        prefs.putString("App", key, textSize.name());
    }

    /**
     * Returns 0 when the host is null, the id is not found, or lookup throws, so callers cannot
     * tell a missing view from one with zero height.
     */
    private int getViewHeight(View hostActivity, int resId) {
        if (hostActivity == null) {
            return 0;
        } else {
            try {
                View view = hostActivity.findViewById(resId);
                // getHeight is 0 until the view has been laid out, so calling this before layout
                // also yields 0.
                int v = view == null ? 0 : view.getHeight();
                return v;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public static void initApp(Context c) {
        // Only the first call with no root creates one; later calls do nothing, and any exception
        // is swallowed, leaving appRoot null so a later call can try again.
        try {
            // The flag is raised only around construction of the root, so code run from the
            // AppRoot constructor can tell it is inside first-time setup; if that constructor
            // throws, the flag stays true because the reset line is skipped.
            if (MyApp.appRoot == null) {
                initialized = true;
                // The application context is passed rather than c itself, so the long-lived root
                // does not hold on to an activity or other short-lived context.
                MyApp.appRoot = new AppRoot(c.getApplicationContext());
                initialized = false;
            }
        } catch (Exception e) {
        }
    }
}
