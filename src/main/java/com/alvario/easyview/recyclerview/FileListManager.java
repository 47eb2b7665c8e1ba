package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;

import app.browse.list.ItemViewHelper;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SortField;
import hangul.HangulComposer;
import app.settings3.AppMessage;
import settings.CacheSource;
import app.settings3.TabMenu;
import app.prefs.CacheEntry;
import app.prefs.KeyValueStore;
import app.prefs.LockedSortedCache;
import app.prefs.PairList;
import app.download.ThreadUtils;
import list.BaseItemDelegate;
import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;
import app.remote.ScrollInputHelper;
import app.remote.SortKeyUtils;
import app.remote.StoragePaths;
import util.TouchEvents;
import app.remote.ViewUtils;
import app.viewer.PendingValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * Controls one file list shown in a RecyclerView. It holds the item tree, the layout (vertical,
 * horizontal or grid), the filters, the checked state, pending scroll targets and the path caches.
 * Work that must run on the main thread is posted to a Handler on the main looper.
 */
public class FileListManager {
    public enum NameMode { FILE, FILE_ALL, ALL }

    public static int maxColumns = 6;
    public static class ItemRequest extends CacheEntry {
        public CacheSource callback = null;
        public BookEntry file = null;
        public ItemRequest(CacheSource cb, BookEntry file) {super(); this.callback = cb; this.file = file; }
        public ItemRequest(BookEntry item) { super(); this.callback = null; this.file = item; }
    }

    private int itemSpan;
    public final List items = new ArrayList();
    public final List filterResults = new ArrayList();
    protected int totalCount = 0;
    protected final PointF downPoint = new PointF(-1, -1);
    protected final PointF movePoint = new PointF(-1, -1);
    private final FileListManager owner = this;
    public String label = "";
    public boolean touching = false;
    public FavFilter viewMode = FavFilter.NONE;
    public boolean gridMode = false;
    public float lastX = -1f;
    public String searchText = "";
    public String currentPath = "";
    public String previousPath = "";
    public int focusIndex = -1;
    public boolean wasScrolled = false;
    public boolean filterShown = false;
    public boolean gridReset = false;
    public boolean gridLayoutReset = false;
    public long lastAnimTime = 0L;
    public SortField sortType = SortField.NAME;
    public boolean autoScroll = false;
    public String nameFilter = "";
    public String typeFilter = "";
    public boolean dataLoaded = false;
    public boolean includeSubfolders = false;

    public int firstVisiblePos = -1;
    public boolean needsRefresh = false;
    protected ListItemCallbacks adapter = null;
    protected RecyclerView.LayoutManager layoutManager = null;
    protected int gridItemWidth = 0;

    protected enum TouchState { NONE, DRAG, ZOOM, ZOOM_END, FLING, ANIMATE_ZOOM }

    private ScaleGestureDetector scaleDetector = null;
    private LayoutMode layoutType = LayoutMode.VERT;
    private ListItemCallbacks.SelectionListener adapterListener = null;
    private boolean reloading = false;
    private boolean treeMode = false;
    private boolean animateEnabled = true;
    private boolean expandSubfolders = false;
    private boolean locked = false;
    private int columnSetting = -1;
    private String sortKey = "";
    private boolean filterActive = false;
    private boolean touchEnabled = true;
    private int selectedPosition = -1;
    private boolean focusable = true;
    private int pendingCount = 0;
    private int busyCounter = 0;
    private FileListManager.TouchState touchState = TouchState.NONE;
    private boolean dragEnabled = false;
    private ItemTouchHelper touchHelper = null;
    private boolean searchChanged = false;
    private boolean enabled = true;
    private boolean fileNameOnly = false;
    private final LockedSortedCache itemCache = new LockedSortedCache();
    private final LockedSortedCache thumbnailCache = new LockedSortedCache();

    private Handler handler = null;
    private int pendingIndex = -1;
    private boolean hasPendingScroll = false;
    private boolean pendingScrollByIndex = false;
    private final List pendingPaths = new ArrayList();
    private List pendingItems = null;
    private boolean pendingClear = false;
    private boolean pendingOption = false;
    private boolean zoomEnabled = true;
    protected final RecyclerView recyclerView;
    protected final ScrollInputHelper thumbnailLoader;

    /**
     * The order of these steps matters. The handler must exist before setItemsNow, because loading
     * goes through the UI thread. The listener must be set before attachAdapter, because the
     * adapter's listener forwards to it. The adapter must be built before setAdapter,
     * setDragEnabled and setLayoutType, since each of these returns early or does nothing while
     * the adapter is null.
     */
    public FileListManager(int spanCount, List list, RecyclerView recycler, List items, ListItemCallbacks.SelectionListener listener) {
        super();
        setColumnSetting(spanCount);
        recyclerView = recycler;
        // The list starts with a vertical linear layout (orientation 1, not reversed).
        // setLayoutType at the end replaces it with the layout that was asked for.
        recycler.setLayoutManager(new Wrapper_LinearLayoutManager(recycler.getContext(), 1, false));
        thumbnailLoader = new ScrollInputHelper(recycler.getContext());
        getHandler();
        setItemsNow(list, false);
        setAdapterListener(listener);
        computeItemSpan(items);
        attachAdapter(items, false);
        setupGestures();
        resetAnimation(false, 0);
        try { recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int state) {
                    // State 1 is the dragging scroll state. Focus is dropped here so a focused
                    // child cannot pull the list back to itself while the user is dragging.
                    if (state == 1) {
                        try {
                            View v = rv.findFocus();
                            if (v != null) { if (v.hasFocus()) v.clearFocus(); }
                        } catch (Exception ee){ }
                    }
                    super.onScrollStateChanged(rv, state);
                }
            }); } catch (Exception e){ }
        recyclerView.setAdapter(adapter);
        setDragEnabled(dragEnabled);
        setLayoutType(layoutType);
    }

    /**
     * Same as the main constructor with a column setting of 0. A setting of 0 also turns on
     * fileNameOnly matching.
     */
    public FileListManager(List items, RecyclerView recycler, List list, ListItemCallbacks.SelectionListener listener) {
        this(0, items, recycler, list, listener);
    }

    /**
     * The span is taken from the first holder in the list; an empty or null list gives 0.
     */
    private void computeItemSpan(List list) {
        int span=0;
        if(list!=null) span=(list.isEmpty() ? span : ((BaseItemDelegate)list.get(0)).getViewType());
        itemSpan=span;
    }

    private void setupGestures() {
        try {
            scaleDetector = new ScaleGestureDetector(recyclerView.getContext(), new ScaleListener());
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent event) {
                    try {
                        scaleDetector.onTouchEvent(event);
                        if (adapterListener!=null)
                            adapterListener.setTouchIdle(getTouchState()==TouchState.NONE);
                        if (!isTouchEnabled()) return;
                        // This listener only handles gestures with two or more fingers.
                        // Single-finger touches are left to the RecyclerView's normal scrolling.
                        if (event.getPointerCount()<=1) return;
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                setTouchState(TouchState.NONE);
                                touching=false;
                                downPoint.set(event.getX(), event.getY());
                                movePoint.set(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_UP:
                            // A second finger going down ends any earlier state, so the tap test
                            // below starts fresh.
                            case MotionEvent.ACTION_POINTER_DOWN:
                                setTouchState(TouchState.NONE);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                movePoint.set(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                                setTouchState(TouchState.NONE);
                                movePoint.set(event.getX(), event.getY());
                                // A lift while 2 or 3 pointers are down counts as a tap when the
                                // finger moved no more than the touch slop on one axis. Because
                                // the test is an OR, a move that stays small on only one axis
                                // still counts.
                                if (event.getPointerCount()==2 || event.getPointerCount()==3) {
                                    thumbnailLoader.updateFromPoints(movePoint, downPoint);
                                    int dx = (int) Math.abs(downPoint.x - movePoint.x);
                                    int dy = (int) Math.abs(downPoint.y - movePoint.y);
                                    int slop = ScrollInputHelper.verticalSlop;
                                    if (dx<=slop || dy<=slop) {
                                        downPoint.x = movePoint.x;
                                        downPoint.y = movePoint.y;
                                        // a multi-finger tap on the lower half moves forward, on the upper half back
                                        boolean lowerHalf = movePoint.y > recyclerView.getHeight() / 2.0F;
                                        if (event.getPointerCount()==2) {
                                            if (!lowerHalf) scrollUp(false);
                                            else scrollDown(false);
                                        } else if (!lowerHalf) scrollTo(0);
                                        else scrollTo(owner.getCount());
                                    }
                                }
                                break;
                        }
                        if (adapterListener!=null)
                            adapterListener.setTouchIdle(getTouchState()==TouchState.NONE);
                    } catch (Exception e){ }
                }

                // This method returns true only for multi-finger events. That takes the gesture
                // away from the children so onTouchEvent above receives it; single-finger events
                // go on as usual.
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                    try {
                        wasScrolled=false;
                        lastX=event.getX();
                        if (event.getAction()==MotionEvent.ACTION_DOWN) {
                            TouchEvents.onTouchDown();
                            // Input events still queued from the last gesture are dropped so they
                            // cannot act after the new touch begins.
                            owner.getRecyclerView().cancelPendingInputEvents();
                        }
                        if (event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_UP) {
                            try { if (adapterListener!=null) adapterListener.onTouchAction(); } catch (Exception ee){ }
                        }
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                setTouchState(TouchState.NONE);
                                touching=false;
                                downPoint.set(event.getX(), event.getY());
                                movePoint.set(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                if (event.getPointerCount()>=2) return true;
                                setTouchState(TouchState.NONE);
                                break;
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_POINTER_DOWN:
                                if (event.getPointerCount()>=2) return true;
                                break;
                        }
                        if (adapterListener!=null)
                            adapterListener.setTouchIdle(getTouchState()==TouchState.NONE);
                    } catch (Exception e){ }
                    return false;
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallow) { }
            });
        } catch (Exception e){ }
    }

    /**
     * The handler is created once, on the main looper, so every message it handles runs on the UI
     * thread whatever thread posted it.
     */
    public Handler getHandler() {
        try { if (handler==null) { final FileListManager controller=this;
                handler = new Handler(Looper.getMainLooper(), (m) -> controller.handleMessage(m)); } } catch (Exception ee){ }
        return handler;
    }

    /**
     * The message is copied before it is read. The data string comes from the "file" key and stays
     * "" when the message carries no bundle.
     */
    private boolean handleMessage(Message msg) {
        try {
            Message copy = new Message();
            copy.copyFrom(msg);
            String data = "";
            try { if (copy.getData()!=null) data=copy.getData().getString("file"); } catch (Exception ee){ }
            AppMessage message= AppMessage.fromValue(copy.what);
            switch(message) {
                // The pending list is taken and cleared before it is loaded, so the same list is
                // never loaded twice if another message arrives.
                case CODE_FILELIST_SETDATA: {
                    try { if (pendingItems!=null) {
                          List list=pendingItems;
                          pendingItems=null;
                          loadItemsNow(list, pendingClear, pendingOption);
                      } pendingItems=null; } catch(Exception ex) { }
                } return true;
                case CODE_FILELIST_SCROLL_POSITION: {
                    boolean smooth;
                    // The sender encodes "smooth" as "1"; any other value scrolls without
                    // animation.
                    try { smooth=data.equals("1"); } catch (Exception ee){ smooth=false; }
                    applyPendingScroll(smooth);
                } return true;
                case CODE_FILELIST_UPDATE: {
                    try {
                        if (getAdapter()!=null) getAdapter().notifyDataSetChanged();
                        postScrollPosition(true);
                    } catch (Exception ee){ }
                } return true;
                case CODE_FILELIST_UPDATE_ITEM: {
                    try {
                        // The path is matched with the current fileNameOnly mode. A negative index
                        // means no match and is ignored.
                        int v = indexOfPathDefault(data);
                        if (v>=0) scrollToPosition(v);
                    } catch (Exception e){ }
                } return true;
                case CODE_FILELIST_UPDATE_ITEM_INDEX: {
                    try {
                        int val = Integer.parseInt(data);
                        if (val>=0) scrollToPosition(val);
                    } catch (Exception e){ }
                } return true;
                case CODE_LIST_REQ_UPDATE_ITEM: {
                    try { updateItemByPath(data); } catch (Exception e){ }
                } return true;
                case CODE_LIST_REQ_UPDATE_ITEM_ADD: {
                    try {
                        BookEntry file = BookEntry.fromString(data);
                        // A path that cannot be parsed stops here. Otherwise the entry at the
                        // matching position is replaced in place and then redrawn.
                        if (file==null) return true;
                        int spos = indexOfPathDefault(data);
                        if (spos>=0) {
                            replaceItem(spos, file);
                            scrollToPosition(spos);
                        }
                    } catch (Exception e){ }
                } return true;
                default: return false;
            }
        } catch (Exception e){ }
        return false;
    }

    public RecyclerView getRecyclerView() { return recyclerView; }

    /**
     * Only the first extra argument is sent; any others are dropped. msgId is passed through to
     * ViewUtils.sendMessage.
     */
    public void sendMessage(AppMessage message, int msgId, String... args) {
        List values = new ArrayList(Arrays.asList(args));
        String data = "";
        if (!values.isEmpty()) data = (String) values.get(0);
        ViewUtils.sendMessage(getHandler(), message.getValue(), msgId, "file", data);
    }

    public void postMessage(AppMessage message, String... args) {
        sendMessage(message, 0, args);
    }

    public void postScrollPosition(boolean smooth) { postMessage(AppMessage.CODE_FILELIST_SCROLL_POSITION, (smooth ? "1" : "0")); }

    /**
     * Both arguments are unused. Item animations are always turned off.
     */
    private void resetAnimation(boolean force, long interval) { try { recyclerView.setAnimation(null);
            recyclerView.setItemAnimator(null); } catch (Exception e){ } }

    /**
     * totalCount is reset before the early return as well, so the count is zero even when no
     * adapter exists. The adapter list, the tree and the filter results are all emptied together
     * so none of them keeps stale holders.
     */
    public void clearItems(boolean refresh) {
        totalCount= 0;
        cancelScroll();
        if (adapter==null) return;
        try { PendingValueHolder.initBase(getRecyclerView().getContext()); } catch (Exception e){ }
        clearItemCache();
        adapter.getItems().clear();
        items.clear();
        filterResults.clear();
        totalCount= 0;
        needsRefresh=true;
        if (refresh) { commitItems(); } }

    public void updateView() { refreshData(false); }

    /**
     * This does nothing once an adapter exists; resetItems clears the field first so a new adapter
     * can be built. The span of existing items is updated from the new list before the adapter
     * takes the item list.
     */
    public void attachAdapter(List adapterList, boolean setAdapter) {
        if (adapter!=null) return;
        try {
            computeItemSpan(adapterList);
            Iterator it=items.iterator();
            while(it.hasNext()) { FontListItemData data=((FontListItemData)((ListItemHolder)it.next()).getData());
                data.viewType =itemSpan; }
            it=filterResults.iterator();
            while(it.hasNext()) { FontListItemData data=((FontListItemData)((ListItemHolder)it.next()).getData());
                data.viewType =itemSpan; }

            adapter = new ListItemCallbacks(items, adapterList);
            adapter.setSelectionListener(createAdapterListener());
            if (setAdapter && recyclerView!=null) { recyclerView.setAdapter(adapter);
                setDragEnabled(dragEnabled); } } catch (Exception e){ }
    }

    /**
     * A new grid manager is built only when forced, when the current manager is not a grid
     * wrapper, or when the layout was not already GRID. If no span is given, one is computed from
     * the saved item width.
     */
    private void setGridLayout(int spanCount, int orientation, boolean force) {
        Wrapper_GridLayoutManager gl = null;
        try { gl = (Wrapper_GridLayoutManager) recyclerView.getLayoutManager(); } catch (Exception e){ }
        try {
            if (force || gl==null || layoutType != LayoutMode.GRID) {
                // For example, a span count of -1 or 0 makes computeColumns choose the column
                // count.
                int span = (spanCount <= 0 ? computeColumns(recyclerView.getContext(), 0) : spanCount);
                gl = new Wrapper_GridLayoutManager(recyclerView.getContext(), span); }
            gl.setOrientation(orientation);
            recyclerView.setLayoutManager(gl);
            layoutManager = gl;
            if (!recyclerView.hasFixedSize()) recyclerView.setHasFixedSize(true);
        } catch (Exception e){ }
    }

    /**
     * This mirrors setGridLayout. A new linear manager is needed when leaving grid mode, because
     * the grid manager cannot be reused here.
     */
    private void setLinearLayout(int orientation, boolean force) {
        Wrapper_LinearLayoutManager gl = null;
        try { gl = (Wrapper_LinearLayoutManager) recyclerView.getLayoutManager(); } catch (Exception e){ }
        try {
            if (force || gl==null || layoutType == LayoutMode.GRID) {
                gl = new Wrapper_LinearLayoutManager(recyclerView.getContext()); }
            gl.setOrientation(orientation);
            recyclerView.setLayoutManager(gl);
            layoutManager = gl;
            if (recyclerView.hasFixedSize()) recyclerView.setHasFixedSize(false);
        } catch (Exception e){}
    }

    public void clearAndRefresh() {
        clearItems(true);
    }

    public void setLayoutType(LayoutMode type) {
        applyLayout(type, false);
    }

    public LayoutMode getLayoutType() { return layoutType; }

    /**
     * The first visible position is read before the manager is swapped and restored after, so the
     * user keeps their place. The grid read is only tried when the linear read gives 0.
     */
    public void applyLayout(LayoutMode type, boolean gridReset) {
        if (recyclerView==null) return;
        try {
            cancelScroll();
            int firstPos = 0;
            if (recyclerView.getLayoutManager()!=null) {
                try {
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (llm!=null)
                        firstPos = llm.findFirstVisibleItemPosition();
                } catch (Exception e){ firstPos = 0; }
                if (firstPos==0) {
                    try {
                        GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
                        if (glm!=null)
                            firstPos = glm.findFirstVisibleItemPosition();
                    } catch (Exception ee){ } } }
            // Any type other than VERT or HORZ is shown as a grid, vertical, with the column count
            // computed automatically. VERT and HORZ become a 2-column grid when gridMode (split
            // view) is on.
            if (type!=LayoutMode.VERT && type!=LayoutMode.HORZ) setGridLayout(-1, 1, gridReset);
            else { int orientation = (type==LayoutMode.HORZ ? 0 : 1);
                if (gridMode) setGridLayout(2, orientation, gridReset);
                else { setLinearLayout(orientation, gridReset); } }
            layoutType=type;
            clearItemCache();
            // Off the main thread the state is changed here, but nothing is drawn or scrolled.
            if (!isReady()) return;
            resetAnimation(false, 0);
            onLayoutChanged();
            recyclerView.scrollToPosition(firstPos);
        } catch (Exception e){ }
    }

    public void onLayoutChanged() {}

    public void onAttach() { }

    /**
     * The layout is rebuilt only when the split decision changes, so calling this on every size
     * change costs little.
     */
    public void updateGridMode() {
        boolean mode = isSplitLayout();
        if (mode==gridMode) return;
        gridMode=mode;
        applyLayout(getLayoutType(), true);
    }

    /**
     * Split only applies outside grid layout. HORZ is split only on a wide screen, where the
     * aspect ratio check uses 1.2; SPLIT is always split.
     */
    public boolean isSplitLayout() {
        View view = getRecyclerView();
        boolean split = false;
        if (view==null) return false;
        if (getLayoutType()!=LayoutMode.GRID && getViewMode()!=FavFilter.NONE) {
            if (getViewMode()==FavFilter.HORZ) return ViewUtils.isWideAspect(view.getContext(), 1.2F);
            if (getViewMode()==FavFilter.SPLIT) split = true;
        }
        return split;
    }

    /**
     * This resets the shared static maxColumns each time: 6 in portrait and 12 in landscape.
     */
    private int getMaxColumns(Context context) {
        maxColumns = 6;
        if (ViewUtils.isLandscape(context)) maxColumns = maxColumns * 2;
        return maxColumns;
    }

    /**
     * Columns are computed in two passes. The first pass uses the short side in landscape. The
     * second pass fits the width from that first pass across screen.x. For example, with
     * screen.x=1080, width 360 and portrait, cols = (1080+180)/360 = 3, the item width is 360, and
     * 3 columns are returned. The result falls back to 3 when there is no screen size or when
     * anything throws.
     */
    public int computeColumns(Context context, int widthPx) {
        int spanCount = 3;
        try {
            boolean isLandscape = ViewUtils.isLandscape(context);
            gridItemWidth = MyApp.instance.getGridItemWidth(TabMenu.fromValue(getColumnSetting()));
            int bw = (widthPx<=0 ? gridItemWidth : widthPx);
            Point screenSize = ViewUtils.getScreenSize(context);
            if (screenSize != null) {
                if (bw<=0) bw=gridItemWidth;
                int size = screenSize.x;
                if (isLandscape) size=screenSize.y;
                maxColumns=getMaxColumns(context);
                int cols = (bw > 0 ? roundDiv(size, bw) : 3);
                if (cols<1) cols=1;
                if (cols > maxColumns) cols=maxColumns;
                gridItemWidth=divideSafe(size, cols);
                // The width never goes below 10 px, which keeps the second division at a sensible
                // size.
                if (gridItemWidth <= 10) gridItemWidth = 10;

                int colsFit = roundDiv(screenSize.x, gridItemWidth);
                if (colsFit<1) colsFit=1;
                if (colsFit>maxColumns) colsFit=maxColumns;
                gridItemWidth=divideSafe(screenSize.x, colsFit);
                spanCount=colsFit; }
        } catch (Exception e){ }
        return spanCount;
    }

    // rounded integer division; a non-positive divisor counts as 10
    private int roundDiv(int value, int divisor) {
        if (divisor <= 0) divisor = 10;
        return (value + divisor / 2) / divisor;
    }

    /**
     * A non-positive divisor is treated as 1, so the division never throws.
     */
    private int divideSafe(int value, int divisor) {
        return value / (divisor <= 0 ? 1 : divisor);
    }

    /**
     * Returns -1 when the layout is not a grid, after rechecking split mode; otherwise it returns
     * the new span count.
     */
    public int applyLayoutSize(Context context) {
        if (recyclerView==null) return -1;
        if (getLayoutType()!=LayoutMode.GRID) { updateGridMode(); return -1; }
        try { return computeSpanCount(context, gridItemWidth); } catch (Exception e) { return -1; }
    }

    /**
     * The span is clamped to the range 1 to maxColumns. The item width that results is saved per
     * column setting so the next computeColumns gives the same span. When the span is unchanged,
     * nothing is saved and nothing is redrawn.
     */
    public void applySpanCount(Context context, int spanCount) {
        try {
            gridReset=false;
            gridLayoutReset=false;
            int maxCount=getMaxColumns(context);
            maxColumns=maxCount;
            if (spanCount<1) spanCount=1;
            if (spanCount>maxColumns) spanCount=maxCount;
            GridLayoutManager gm = getGridLayoutManager();
            if (gm==null) return;
            if (gm.getSpanCount()==spanCount) return;
            Point size = ViewUtils.getScreenSize(context);
            if (size!=null) { gridItemWidth=divideSafe(size.x, spanCount);
                MyApp.instance.setGridItemWidth(TabMenu.fromValue(getColumnSetting()), gridItemWidth);
                MyApp.instance.save(context); }
            gm.setSpanCount(spanCount);
            updateView();
        } catch (Exception e){ }
    }

    public int lastVisiblePos() {
        return getLastVisibleIndex();
    }

    /**
     * Returns 0 when no position is known, such as an empty list or one with no layout yet.
     */
    public int getLastVisibleIndex() {
        int pos = findLastVisiblePosition();
        if (pos<0) return 0; return pos;
    }

    public void setItems(List items) {
        if (adapter==null) return;
        loadItems(items, true, true);
    }

    /**
     * Throws away the adapter so attachAdapter builds a new one from src and sets it on the view.
     */
    public void resetItems(List src) {
        adapter=null;
        attachAdapter(src, true);
    }

    public void setItemsNow(List fileList, boolean refresh) {
        loadItemsNow(fileList, refresh, true);
    }

    public void setItemsAsync(List fileList, boolean refresh) {
        loadItems(fileList, refresh, true);
    }

    public void addFiles(List fileList, boolean clear) {
        if (fileList==null) return;
        try {
            if (clear)
                clearAndRefresh();
            Iterator it = fileList.iterator();
            while(it.hasNext()) {
                // Entries come as BookEntry or in their text form (an archive's listing).
                Object next = it.next();
                BookEntry file = next instanceof BookEntry ? (BookEntry) next : BookEntry.parse(String.valueOf(next));
                addFileTree(file);
            }
            commitItems();
        } catch (Exception e){ }
    }

    /**
     * The list is copied first so later changes by the caller do not affect the load. The caches
     * are cleared before the items change, because their keys depend on the old items.
     */
    public void loadItemsNow(List fileList, boolean clear, boolean setDefault) {
        if (fileList==null) return;
        try {
            final List files = new ArrayList(fileList);
            cancelScroll();
            clearItemCache();
            clearThumbnailCache();
            final FileListManager controller=this;
            ThreadUtils.runOnUi(getActivity(), () -> controller.applyItems(clear, files)); } catch (Exception e){ }
    }

    /**
     * On the main thread the load runs at once. Otherwise only the newest list is kept and a
     * SETDATA message applies it on the UI thread; a later call replaces the list that was queued.
     */
    public void loadItems(List items, boolean clear, boolean setDefault) {
        pendingItems=null;
        if (items==null) return;
        if (ThreadUtils.isMainThread(false)) { loadItemsNow(items, clear, setDefault); return; }
        pendingItems=new ArrayList(items);
        pendingClear=clear;
        pendingOption=setDefault;
        postMessage(AppMessage.CODE_FILELIST_SETDATA); }

    /**
     * Code that touches views checks this and does nothing off the main thread.
     */
    private boolean isReady() { return (ThreadUtils.isOnMainThread()); }

    private void applyItems(boolean clear, List files) {
        try {
            if (clear) clearItems(false);
            Iterator it = files.iterator();
            while(it.hasNext()) {
                // Entries come as BookEntry or in their text form (a picker's listing).
                Object next = it.next();
                BookEntry file = next instanceof BookEntry ? (BookEntry) next : BookEntry.parse(String.valueOf(next));
                try { updateFile(file); } catch (Exception e){ } } commitItems(); } catch (Exception e){ }
    }

    /**
     * Builds tree nodes for each segment of the file's path. The first path part is skipped, and
     * parts that contain "/" are split further. For example, parts [root, "a/b", "c.zip"] give the
     * keys "a", "a/b" and "a/b/c.zip". Existing nodes are reused. Image keys get no node. New
     * nodes are depth 0 at the top and depth 1 under a parent.
     */
    public void addFileTree(BookEntry file) {
        if (adapter==null) return;
        if (file==null) return;
        try {
            List path = new ArrayList(file.getPathParts());
            if (path.isEmpty()) return;
            path.remove(0);
            List paths = new ArrayList();
            Iterator it = path.iterator();
            while(it.hasNext()) {
                String item = (String) it.next();
                if (!item.contains("/")) { paths.add(item);
                    continue; }
                String[] split = item.split("/");
                if (split!=null) paths.addAll(Arrays.asList(split)); }
            String key = (String) paths.get(0);
            ListItemHolder base = null;
            for(int i = 0; i < paths.size(); i++) {
                if(i>0)
                    key=key+"/"+(String)paths.get(i);
                ListItemHolder existing = findItemByPath(key);
                if (existing!=null) { base=existing;
                    continue; }
                if (FileType.typeOfViewable(key) != FileType.IMAGE) {
                    ListItemHolder next;
                    if (base==null) {
                        FontListItemData item = new FontListItemData(file, itemSpan);
                        item.depth=0;
                        next = new ListItemHolder(item);
                        next.key = key;
                        items.add(next);
                    } else {
                        FontListItemData item = new FontListItemData(file, itemSpan);
                        item.depth=1;
                        next = new ListItemHolder(item);
                        next.key=key;
                        base.addChild(next); }
                    needsRefresh=true;
                    totalCount++;
                    base=next;
                }
            } }catch (Exception e){ }
    }

    /**
     * In tree mode a path already at the top level is refused. indexOfItem returns 999999 for a
     * path it cannot parse, so that case is refused too. With expandSubfolders on, one child node
     * is added that shares the same data object, which ends up with depth 1.
     */
    public boolean addItem(BookEntry file, String path) {
        try {
            if (recyclerView==null) return false;
            if (adapter==null) return false;
            if (file==null) return false;
            if (isTreeMode()) {
                if (indexOfItem(path)>=0) return false;
                FontListItemData data = new FontListItemData(file, itemSpan);
                data.depth=0;
                ListItemHolder item = new ListItemHolder(data);
                items.add(item);
                totalCount++;
                if (isExpandSubfolders()) {
                    data.depth=1;
                    item.addChild(new ListItemHolder(data));
                    totalCount++;
                }
                needsRefresh=true;
            } else {
                FontListItemData data = new FontListItemData(file, itemSpan);
                data.depth=0;
                ListItemHolder item = new ListItemHolder(data);
                items.add(item);
                needsRefresh=true;
                totalCount++;
            }
            return true;
        } catch (Exception e){ return false; } }

    /**
     * The tree is pushed to the adapter before the redraw is requested.
     */
    public void commitItems() {
        try {
            if (adapter!=null) adapter.setItems(items);
            updateView();
        } catch (Exception e){ } }

    public int getFirstVisibleIndex() {
        int pos = getFirstVisiblePosition();
        return (pos<0) ? 0 : pos; }

    public void scrollToPath(String path) {
        if (adapter==null) return;
        if (path==null||path.isEmpty()) return;
        try {
            scrollToPosition(findFileIndex(path, true));
        } catch (Exception e){ } }

    /**
     * Despite the name, this only redraws the item at that position; it does not move the list.
     */
    public void scrollToPosition(int position) {
        if (adapter==null) return;
        if (!isReady()) return;
        try {
            if (position>=0 && position<adapter.getItemCount()) {
                refreshItemAt(position); } } catch (Exception e){ } }

    public void notifyAdapter() { try { if (adapter!=null) adapter.collapseAll(); } catch (Exception e){ } }

    public void notifyAdapterChanged() { try { if (adapter!=null) adapter.setItems(items); } catch (Exception e){ } }

    public void expandAll() { try { if (adapter!=null) adapter.expandAll(); } catch (Exception e){ } }

    public void updateItem(ListItemHolder item) { try { if (adapter!=null) adapter.updateItem(item); } catch (Exception e){ } }

    public void setExpandAll(boolean expand) {
        try {
            if (recyclerView==null) return;
            if (adapter==null) return;
            if (expand) { adapter.expandAll();
            } else { adapter.collapseAll(); } } catch (Exception e){ }
    }

    public void refreshItemAt(int position) {
        if (adapter==null) return;
        if (!isReady()) return;
        try {
            if (position>=0&&position<adapter.getItemCount()) { adapter.notifyItemChanged(position);
                needsRefresh=false; } } catch (Exception e){ } }

    /**
     * Only a range that fits inside the adapter is redrawn by range. Any other range makes the
     * whole view redraw.
     */
    public void refreshRange(int start, int count) {
        if (adapter==null) return;
        if (!isReady()) return;
        try { needsRefresh=false;
            if (start>=0 && count>=0 && start+count<=adapter.getItemCount()) { adapter.notifyItemRangeChanged(start, count);
            } else { getRecyclerView().postInvalidate(); } needsRefresh=false; } catch (Exception e){ } }

    /**
     * A pending refresh comes before everything else. When force is false, the method returns
     * without redrawing whether or not the list is busy. When forced, 5 rows on each side of the
     * visible ones are redrawn too, clamped to the adapter's bounds.
     */
    public void preloadVisible(boolean force) {
        if (getRecyclerView()==null) return;
        try { PendingValueHolder.initBase(getRecyclerView().getContext()); } catch (Exception e){ }
        if (needsRefresh) { needsRefresh=false;
            refreshData(true);
            return; }
        if (!force&&busyCounter>0) return;
        if (!force) return;
        try {
            int first = getFirstVisible();
            int last = lastVisiblePos();
            first-=5;
            last+=5;
            if (first<0) first=0;
            if (adapter!=null && last>=adapter.getItemCount()) last=(adapter.getItemCount()-1); int count = last - first + 1;
            refreshRange(first, count); } catch (Exception e){ } }

    /**
     * Moves back by one page, less one row, so the top row stays on screen. For example, with rows
     * 10 to 20 visible the offset is 9 and the target is row 1. The smooth argument is ignored.
     */
    public boolean scrollUp(boolean smooth) {
        if (recyclerView==null) return false;
        if (adapter==null) return false;
        if (adapter.getItemCount()<=0) return false;
        int pos = getFirstVisible();
        int lastPos = lastVisiblePos();
        int offset = lastPos - pos-1;
        if (pos<0||lastPos<0) return false;
        int prevPos = pos - offset;
        if (prevPos<0) prevPos=0;
        try { setScrollTarget(prevPos, false);
            return true;
        } catch (Exception e){ return false; } }

    /**
     * The target is the last visible row plus the page offset. Targets past the end are clamped
     * later by scrollToIndex.
     */
    public boolean scrollDown(boolean smooth) {
        if (recyclerView==null) return false;
        if (adapter==null) return false;
        if (adapter.getItemCount()<=0) return false;
        int first = getFirstVisible();
        int last = lastVisiblePos();
        int offset = last - first-1;
        int nextPos = lastVisiblePos() + offset;
        if (nextPos<=0) return false;
        try { setScrollTarget(nextPos, false);
            return true;
        } catch (Exception e){ return false; } }

    public void setScrollTarget(int position, boolean pendingScroll) {
        setPendingIndex(position);
        postScrollPosition(pendingScroll); }

    public void scrollTo(int position) { setScrollTarget(position, false); }

    public int getCount() { return getItemCount(); }

    public int getItemCount() { return getItems().size(); }

    /**
     * The scroll is skipped while the adapter count differs from the item count. An index that is
     * already visible only updates the selection. Smooth scrolling uses a scroller whose stop step
     * checks the target and starts another smooth scroll if the target is still off screen.
     */
    public void scrollToIndex(int index, boolean smooth) {
        try {
            if (recyclerView==null) return;
            if (getItemCount()!=adapter.getItemCount()) return;
            int size = adapter.getItemCount();
            if (size==0) return;
            if (index<0) return;
            if (index>=size) index=size-1;
            if (index<0) index=0;
            setSelectedPosition(index);
            if(!isReady()) return;
            try {
                cancelScroll();
                int start = getFirstVisible();
                int end = lastVisiblePos();
                if (index>=0&&index==start) return;
                if (index>=0&&index>=start&&index<=end) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!smooth||lm==null) {
                    if (lm!=null) lm.scrollToPosition(index);
                    else recyclerView.scrollToPosition(index); } else {
                    lm.scrollToPosition(index);
                    final int pos=index;
                    final LinearLayoutManager lmv=lm;
                    SafeLinearLayoutManager lg = new SafeLinearLayoutManager(getRecyclerView().getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() { return -1; }
                        @Override
                        protected void onStop() { super.onStop();
                            if (pos<FileListManager.this.getFirstVisible() || pos>FileListManager.this.lastVisiblePos()) {
                                lmv.smoothScrollToPosition(FileListManager.this.recyclerView, new RecyclerView.State(), pos); } } }; lg.setTargetPosition(index);
                    lm.startSmoothScroll(lg); } } catch (Exception e) { recyclerView.scrollToPosition(index); } } catch (Exception e){ } }

    public void cancelScroll() {
        if (recyclerView==null) return;
        try {
            recyclerView.stopScroll();
            recyclerView.stopNestedScroll();
            recyclerView.clearAnimation(); } catch (Exception e){ } }

    public void selectPath(String path) {
        focusPath(path, true);
    }

    /**
     * Sets selectedPosition in this order. First it tries an exact FILE_ALL match. With byPrefix,
     * it then tries the last item whose path is a prefix of the target. After that it takes the
     * last item that sorts before the key, or not after it with byPrefix. Last, it compares full
     * path keys. Each later step runs only if selectedPosition is still negative.
     */
    public void focusPath(String path, boolean byPrefix) {
        try {
            if (path==null||path.isEmpty()) return;
            BookEntry file = BookEntry.fromString(path);
            if (file==null) return;
            List list = getItems();
            int index = indexOfFilePath(list, path, NameMode.FILE_ALL);
            if (index>=0) { selectedPosition=index; return; }
            if (byPrefix) {
                String joined = file.joinPath("/", false, true);
                for(int i = 0; i < list.size(); i++) {
                    BookEntry entry = ((FontListItemData)((ListItemHolder)list.get(i)).getData()).file;
                    if (entry!=null && joined.startsWith(entry.joinPath("/", false, true)))
                        selectedPosition=i; } }
            if (selectedPosition>=0) return;
            String key = SortKeyUtils.makeLowerSortKeyExt(file.joinPath("/", false, true), file.isFile());
            for(int i = 0; i < list.size(); i++) {
                BookEntry entry = ((FontListItemData)((ListItemHolder)list.get(i)).getData()).file;
                if (entry!=null) {
                    int compare = key.compareToIgnoreCase(SortKeyUtils.makeLowerSortKeyExt(entry.joinPath("/", false, true), entry.isFile()));
                    if (byPrefix) {
                        if (compare<0) break;
                        selectedPosition=i;
                    } else {
                        if (compare<=0) break;
                        selectedPosition=i; } } }
            if (selectedPosition>=0) return;
            String fullKey = SortKeyUtils.makeLowerSortKeyExt(ViewUtils.join(file.getPathParts(), "/"), file.isFile());
            for(int i = 0; i < list.size(); i++) {
                BookEntry entry = ((FontListItemData)((ListItemHolder)list.get(i)).getData()).file;
                if (entry!=null) {
                    if (fullKey.compareToIgnoreCase(SortKeyUtils.makeLowerSortKeyExt(ViewUtils.join(entry.getPathParts(), "/"), entry.isFile()))<0)
                        return;
                    selectedPosition=i; } }
        } catch (Exception e){ } }

    public GridLayoutManager getGridLayoutManager() {
        try {
            GridLayoutManager gm = (GridLayoutManager) recyclerView.getLayoutManager();
            return gm;
        } catch (Exception e){ } return null;
    }

    public int getSpanCount() {
        int count = 3;
        try {
            GridLayoutManager gm = getGridLayoutManager();
            if (gm==null) return 3;
            count=gm.getSpanCount();
        } catch (Exception e){ } return count;
    }

    public Context getViewContext() {
        try {
            if (getRecyclerView()!=null)
                return getRecyclerView().getContext();
            return getActivity();
        } catch (Exception e){ }
        return getActivity();
    }

    public AppCompatActivity getActivity() {
        try {
            if (adapterListener!=null) return adapterListener.getActivity();
        } catch (Exception e){ }
        return null;
    }

    public void toggleAllChecked() {
        try {
            if (adapter==null) return;
            toggleCheckedRecursive(adapter.getItems());
        } catch (Exception e){ } finally { updateView(); }
    }

    public void setAllChecked(boolean check) {
        try {
            if (adapter==null) return;
            setCheckedRecursive(adapter.getItems(), check);
        } catch (Exception e){ } finally { updateView(); }
    }

    public void reloadOnce() {
        if (!reloading) { reloading=true;
            clearAllChecked();
        } else { clearAllChecked(); } }

    public void toggleReloading() {
        try {
            if (reloading) { reloading=false;
                clearAllChecked();
            } else { clearAllChecked(); } }
        catch (Exception e){ } }

    public void clearAllChecked() {
        setAllChecked(false); }

    public void zoomIn(Context context) {
        try {
            if (getLayoutType()==LayoutMode.GRID)
                applySpanCount(context, getSpanCount() - 1);
            else {
                if (adapterListener!=null) adapterListener.onZoomIn(); } }
        catch (Exception e){ } }

    public void zoomOut(Context context) {
        try {
            if (getLayoutType()==LayoutMode.GRID)
                applySpanCount(context, getSpanCount() + 1);
            else {
                if (adapterListener!=null) adapterListener.onZoomOut(); } }
        catch (Exception e){ } }

    public String getPathAt(int position) {
        if (adapter==null) return "";
        if (position<0) return "";
        try { ListItemHolder item = getItemAt(position);
            if (item==null) return "";
            FontListItemData data = ((FontListItemData)item.getData());
            return data.file.toString(); }
        catch (Exception e){ } return ""; }

    public void scheduleScrollToCurrent(boolean smooth) {
        List pathList = ItemViewHelper.buildItemList(getViewContext(), this);
        scheduleScrollTo(smooth, pathList); }

    public void scheduleScrollToPaths(boolean force, String... paths) {
        scheduleScrollTo(force, Arrays.asList(paths)); }

    /**
     * With force, the current first visible row is saved as the target and the paths are ignored.
     * Otherwise each path is moved to the end of the pending list, so a path added twice is kept
     * once and in its newest place.
     */
    public void scheduleScrollTo(boolean force, List paths) {
        try {
            if (force) { int first = getFirstVisible();
                pendingIndex = first;
                hasPendingScroll = (first>=0);
                pendingScrollByIndex = hasPendingScroll;
                setFocusIndex(first);
                return; } if (paths==null||paths.isEmpty()) return;
            pendingScrollByIndex = false;
            hasPendingScroll = true;
            Iterator it = paths.iterator();
            while(it.hasNext()) {
                String path = (String) it.next();
                if (path!=null&&!path.isEmpty()) {
                    pendingPaths.remove(path);
                    pendingPaths.add(path); } } } catch (Exception e){ } }

    /**
     * Pending paths are tried in order until one is found; a normalized key equal to the one
     * before it is skipped. The pending list is cleared even when nothing matched. A target of -1
     * then does nothing, because scrollToIndex returns on a negative index.
     */
    public void applyPendingScroll(boolean smooth) {
        try {
            if (!hasPendingScroll) return;
            hasPendingScroll = false;
            if (pendingScrollByIndex) { pendingScrollByIndex = false;
                if (pendingIndex<0) return;
                scrollToIndex(pendingIndex, smooth);
                pendingIndex=-1;
                return; }
            int targetIndex = -1;
            String lastKey = "";
            Iterator it = pendingPaths.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                if (targetIndex>=0) break;
                BookEntry file = BookEntry.fromString(path);
                if (file==null) continue;
                String key = StoragePaths.stripRootAlias(getViewContext(), file.getFilePath());
                key=ViewUtils.normalizePath(key);
                if (lastKey.equals(key))
                    continue;
                targetIndex = findFileIndex(key, false);
                lastKey=key; }
            pendingIndex = targetIndex;
            pendingPaths.clear();
            scrollToIndex(pendingIndex, smooth); } catch (Exception e){ } }

    protected void setTouchState(FileListManager.TouchState state) { touchState = state; }

    protected FileListManager.TouchState getTouchState() { return touchState; }

    /**
     * Turning the filter off clears the filtered flag on every node; the list is pushed to the
     * adapter again only when results existed.
     */
    public void setFilterActive(boolean active) {
        filterActive=active;
        if (!active) {
            if (!filterResults.isEmpty()) {
                filterResults.clear();
                commitItems(); }
            setGroupFlagRecursive(adapter.getItems(), false); } }

    public boolean isFilterActive() { return filterActive; }

    public void setViewMode(FavFilter mode) { viewMode=mode; }

    public FavFilter getViewMode() { return viewMode; }

    public void setIncludeSubfolders(boolean include) { includeSubfolders=include; }

    public boolean isIncludeSubfolders() { return includeSubfolders; }

    public void setTreeMode(boolean tree) { treeMode=tree; }

    public boolean isTreeMode() { return treeMode; }

    public void setExpandSubfolders(boolean expand) { expandSubfolders=expand; }

    public boolean isExpandSubfolders() { return expandSubfolders; }

    public void setLocked(boolean lock) { locked=lock; }

    public boolean isLocked() { return locked; }

    /**
     * A setting of 0 also switches path matching to file-name-only mode.
     */
    public void setColumnSetting(int setting) { columnSetting=setting; fileNameOnly = (setting == 0); }

    public int getColumnSetting() { return columnSetting; }

    public void setSortKey(String key) { sortKey=key; }

    public void setEnabled(boolean enable) { enabled=enable; }

    public boolean isEnabled() { return enabled; }

    public boolean isGridMode() { return gridMode; }

    public void setAnimateEnabled(boolean enable) { animateEnabled=enable; }

    public boolean isZoomEnabled() { return zoomEnabled; }

    public void setTouchEnabled(boolean enable) { touchEnabled=enable; }

    public boolean isTouchEnabled() { return touchEnabled; }

    /**
     * The touch helper is built once and then attached or detached, so turning drag off and on
     * again reuses the same helper.
     */
    public void setDragEnabled(boolean enable) {
        dragEnabled=enable;
        if (adapter==null) return;
        try {
            if (touchHelper==null && isDragEnabled()) {
                ItemDragCallback callback = new ItemDragCallback(adapter);
                touchHelper = new ItemTouchHelper(callback); }
            if (isDragEnabled()) {
                if (touchHelper!=null) touchHelper.attachToRecyclerView(getRecyclerView());
            } else {
                if (touchHelper!=null) touchHelper.attachToRecyclerView(null); }
        } catch (Exception e){ } }

    public boolean isDragEnabled() { return dragEnabled; }

    public void setAdapterListener(ListItemCallbacks.SelectionListener listener) {
        try { adapterListener=listener; } catch (Exception e){ } }

    public ListItemCallbacks.SelectionListener createAdapterListener() {
        final FileListManager controller=this;
        return new ListItemCallbacks.SelectionListener() {
            @Override
            public AppCompatActivity getActivity() {
                try { AppCompatActivity activity = null;
                    if (controller.getAdapterListener()!=null)
                        activity=controller.getAdapterListener().getActivity();
                    if (activity!=null) return activity;
                } catch (Exception e){ } return super.getActivity(); }

            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
                boolean visible = false;
                if (holder==null) {
                    if (holder!=null) ViewUtils.setVisible(holder.itemView, visible); return; }
                try {
                    int index = holder.getAdapterPosition();
                    if (index<0||index>=controller.adapter.getItemCount()) return;
                    View selectView=null;
                    View expandView=null;
                    try {
                        if(holder instanceof BaseItemDelegate.BaseViewHolder) {
                            BaseItemDelegate.BaseViewHolder itemHolder=(BaseItemDelegate.BaseViewHolder)holder;
                            selectView=itemHolder.getSelectionView();
                            expandView=itemHolder.getExpandView(); } } catch (Exception ee){ }
                    try {
                        if (controller.owner.isFocusable() && selectView!=null)
                            selectView.setSelected(index==controller.owner.getSelectedPosition());
                    } catch (Exception ee){ }
                    try { if (controller.owner.isTreeMode())
                        ViewUtils.setVisible(expandView, !item.isLeaf());
                    else {
                        ViewUtils.setGone(expandView); } } catch (Exception ee){ }
                    visible=true;
                    try {
                        if (controller.getAdapterListener()!=null)
                            controller.getAdapterListener().onBind(holder, index, item); } catch (Exception ee){ }
                } catch (Exception e){ }
                finally { ViewUtils.setVisible(holder.itemView, visible); } }

            @Override
            public void onExpandChanged(boolean active, RecyclerView.ViewHolder holder) {
                try {
                    // Holders whose position is past the item list are ignored, which guards
                    // against events on rows that are out of date.
                    if (holder.getAdapterPosition()>=controller.adapter.getItemCount()) return;
                    if (controller.getAdapterListener()!=null)
                        controller.getAdapterListener().onExpandChanged(active, holder); } catch (Exception e){ } }

            @Override
            public boolean onItemClick(View anchor, ListItemHolder item, RecyclerView.ViewHolder holder) {
                try {
                    if (holder.getAdapterPosition()>=controller.adapter.getItemCount()) return false;
                    if (controller.getAdapterListener()!=null) return controller.getAdapterListener().onItemClick(anchor, item, holder); } catch (Exception e){ }
                return false; }

            @Override
            public boolean onItemLongClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
                try {
                    if (holder.getAdapterPosition()>=controller.adapter.getItemCount()) return false;
                    if (controller.getAdapterListener()!=null) return controller.getAdapterListener().onItemLongClick(view, item, holder); } catch (Exception e){ }
                return false; }
        };
    }

    /**
     * Matching ignores case, and both sides are formatted with the same mode. Returns -1 for null
     * input or when nothing matches.
     */
    public static int indexOfFile(List items, BookEntry file, FileListManager.NameMode mode) {
        if (items==null) return -1;
        if (file==null) return -1;
        try {
            String path = formatPath(file, mode);
            for(int i = 0; i < items.size(); i++)
                if (isItemNameEqual((ListItemHolder)items.get(i), path, mode))
                    return i;
        } catch (Exception e){ } return -1;
    }

    public static int indexOfFilePath(List items, String path, FileListManager.NameMode mode) {
        if (items==null) return -1;
        if (path==null||path.isEmpty()) return -1;
        try { BookEntry file = BookEntry.fromString(path);
            return indexOfFile(items, file, mode); } catch (Exception e){ return -1; } }

    public static int indexOfItemIn(List items, ListItemHolder item, FileListManager.NameMode mode) {
        if (items==null) return -1;
        if (item==null) return -1;
        try {
            return indexOfFile(items, getFileOf(item), mode); } catch (Exception e) { return -1; } }

    public static int indexOfEntry(List files, BookEntry target, FileListManager.NameMode mode) {
        if (target==null) return -1;
        try { String path = formatPath(target, mode);
            for(int i = 0; i < files.size(); i++)
                if (isFileNameEqual((BookEntry)files.get(i), path, mode))
                    return i; }
        catch (Exception e){ }
        return -1; }

    public int findFileIndex(String path, boolean fileNameOnly) {
        if (path==null||path.isEmpty()) return -1;
        if (BookEntry.fromString(path)==null) return -1;
        try { return indexOfFilePath(getItems(), path, (fileNameOnly ? FileListManager.NameMode.FILE : FileListManager.NameMode.FILE_ALL)); }
        catch (Exception e){ return -1; }
    }

    public int getIndexOfPath(String path) {
        return findFileIndex(path, true);
    }

    public int indexOfPathDefault(String path) {
        return findFileIndex(path, fileNameOnly);
    }

    /**
     * The holder is written back in place. Positions out of range are ignored.
     */
    private void setItemAt(int position, ListItemHolder item) {
        try {
            if (adapter==null) return;
            List items = adapter.getItems();
            if (items.isEmpty()) return;
            if (position<0||position>=items.size()) return;
            items.set(position, item); } catch (Exception e){ } }

    public void replaceItem(int position, BookEntry file) {
        if (adapter==null) return;
        if (file==null) return;
        if (position<0) return;
        try {
            ListItemHolder item = getItemAt(position);
            if (item==null) return;
            FontListItemData data = ((FontListItemData)item.getData());
            item.setData(new FontListItemData(file, data.getViewType()));
            setItemAt(position, item); } catch (Exception e){ } }

    public static boolean isFileNameEqual(BookEntry file, String path, FileListManager.NameMode mode) {
        String f1 = formatPath(file, mode);
        return f1.equalsIgnoreCase(path); }

    public static boolean isItemNameEqual(ListItemHolder item, String path, FileListManager.NameMode mode) {
        String f1 = formatItemPath(item, mode);
        return f1.equalsIgnoreCase(path); }

    private ListItemHolder getItemAt(int position) {
        try {
            if (adapter==null) return null;
            List items = adapter.getItems();
            if (items.isEmpty()) return null;
            if (position>=0&&position<items.size())
                return (ListItemHolder)items.get(position);
        } catch (Exception e){ } return null; }

    public static String formatItemPath(ListItemHolder item, FileListManager.NameMode mode) {
        try {
            BookEntry file = getFileOf(item);
            return formatPath(file, mode);
        } catch (Exception e){ } return ""; }

    public static BookEntry getFileOf(ListItemHolder item) {
        try {
            BookEntry file = ((FontListItemData)item.getData()).file;
            return file;
        } catch (Exception e){ } return null; }

    /**
     * FILE uses the file path, ALL uses toString, and every other mode uses the path parts joined
     * with "/".
     */
    public static String formatPath(BookEntry file, FileListManager.NameMode mode) {
        if (file==null) return "";
        try {
            if (mode== NameMode.FILE) return file.getFilePath();
            if (mode== NameMode.ALL)
                return file.toString(); else return ViewUtils.join(file.getPathParts(), "/"); } catch (Exception e){ } return ""; }

    public boolean hasChildren(int itemPos) {
        if (itemPos<0) return false;
        try {
            List items = adapter.getItems();
            if (items!=null && !items.isEmpty() && itemPos<items.size()) {
                ListItemHolder item = (ListItemHolder)items.get(itemPos);
                if (item.isLeaf()) return false;
                return (!item.getChildren().isEmpty());
            }
        } catch (Exception e){ } return false; }

    public List getItems() {
        try { if (adapter!=null) return adapter.getItems();
        } catch (Exception e){ } return new ArrayList(); }

    public List getFiles() {
        List files = new ArrayList();
        try {
            if (adapter==null) return files;
            Iterator it = adapter.getItems().iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                try { files.add(((FontListItemData)item.getData()).file); } catch (Exception ee){ } }
        } catch (Exception e){ } return files; }

    public void refreshCurrent() { postScrollPosition(false); }

    /**
     * A request needs a path and at least a callback or a file. Otherwise the entry stored under
     * the raw path is removed. Note that puts use the derived key while this removal uses the raw
     * path.
     */
    public boolean cacheRequest(String path, CacheSource callback, BookEntry file) {
        try {
            getHandler();
            if (path!=null&&!path.isEmpty()&&(callback!=null||file!=null)) {
                String pathKey = getPathKey(path);
                if (pathKey==null||pathKey.isEmpty()) return false;
                Lock lock = itemCache.lock();
                try { FileListManager.ItemRequest req = new FileListManager.ItemRequest(callback, file);
                    itemCache.put(pathKey, req); }
                finally { itemCache.unlock(lock); }
                return true; }
            itemCache.remove(path);
        } catch (Exception e){ } return false; }

    public FileListManager.ItemRequest getRequest(String path) {
        try {
            if (path==null||path.isEmpty()) return null;
            getHandler();
            String pathKey = getPathKey(path);
            if (pathKey==null||pathKey.isEmpty()) return null;
            Lock lock = itemCache.lock();
            try { FileListManager.ItemRequest req = (FileListManager.ItemRequest) itemCache.get(pathKey);
                return req; } finally { itemCache.unlock(lock); } }
        catch (Exception e){ } return null; }

    public void clearItemCache() {
        try { Lock lock = itemCache.lock();
            try { itemCache.clear(); }
            catch (Exception ee){ }
            finally { itemCache.unlock(lock); } } catch (Exception e){ } }

    public void clearThumbnailCache() {
        try { Lock lock = thumbnailCache.lock();
            try { thumbnailCache.clear(); }
            catch (Exception ee){ }
            finally { thumbnailCache.unlock(lock); } } catch (Exception e){ } }

    private String getPathKey(String path) {
        if (path==null||path.isEmpty()) return null;
        try { BookEntry file = BookEntry.fromString(path);
            return getDisplayPath(file); } catch (Exception e){ return null; } }

    public boolean isReloading() { return reloading; }

    /**
     * Unlike removeItem, this also tells the adapter about the removed row. It only runs on the
     * main thread.
     */
    public void removeItemAt(int position) {
        if (adapter==null) return;
        if (!isReady()) return;
        try {
            if (position>=0&&position<adapter.getItemCount()) { adapter.getItems().remove(position);
                adapter.notifyItemRemoved(position); } } catch (Exception e){ } }

    public boolean removeItem(int position) {
        if(recyclerView==null) return false;
        ListItemCallbacks adp=adapter;
        if (adp==null) return false;
        List items = adp.getItems();
        if (position>=0&&position<items.size()) {
            try {
                items.remove(position);
                return true; } catch(Exception ee){ return false; } }
        return false; }

    /**
     * Removes every top-level entry whose path matches ignoring case, after the root alias is
     * stripped. The loop runs backwards so removals do not shift indexes still to be visited.
     */
    public boolean removeFile(String path, boolean refresh) {
        try {
            if (recyclerView==null) return false;
            if (adapter==null) return false;
            if (path!=null&&!path.isEmpty()) {
                BookEntry file = BookEntry.fromString(path);
                if (file==null) return false;
                String target = StoragePaths.stripRootAlias(recyclerView.getContext(), file.getFilePath()).toLowerCase();
                if (items.isEmpty()) return false;
                for(int i = items.size() - 1; i >= 0; i--) {
                    FontListItemData data = (FontListItemData)((ListItemHolder)items.get(i)).getData();
                    if (StoragePaths.stripRootAlias(recyclerView.getContext(), data.file.getFilePath()).toLowerCase().equals(target))
                        items.remove(i); }
                if (refresh) commitItems();
                return true; }
        } catch (Exception e){ } return false; }

    /**
     * The old current path becomes the previous one only when both are set and differ.
     */
    public void setCurrentPath(Context context, String filePath) {
        try {
            BookEntry file = BookEntry.fromString(filePath);
            if (file==null) return;
            String current = StoragePaths.stripRootAlias(context, file.getFilePath());
            if (!currentPath.isEmpty()&&!previousPath.isEmpty() && !previousPath.equalsIgnoreCase(currentPath)) {
                setPreviousPath(context, currentPath); }
            currentPath = current;
        } catch (Exception e){ } }

    /**
     * A value equal to the current path or to the previous one is ignored.
     */
    public void setPreviousPath(Context context, String filePath) {
        try {
            BookEntry file = BookEntry.fromString(filePath);
            if (file==null) return;
            String prev = StoragePaths.stripRootAlias(context, file.getFilePath());
            if (!currentPath.isEmpty()&&currentPath.equalsIgnoreCase(prev)) return;
            if (!previousPath.isEmpty()&&previousPath.equalsIgnoreCase(prev)) return;
            previousPath = prev;
        } catch (Exception e){ } }

    public void refreshIfNeeded(boolean forceRefresh) {
        if (getRecyclerView()==null) return;
        if (!isReady()) return;
        try { PendingValueHolder.initBase(getRecyclerView().getContext()); } catch (Exception e){ }
        if (needsRefresh) { needsRefresh=false;
            refreshData(true);
            return; }
        if (!forceRefresh&&busyCounter>0) return;
        try { getRecyclerView().invalidate();
            postScrollPosition(true); } catch (Exception e){ } }

    public void updateFile(BookEntry file) {
        if (adapter==null) return;
        try { String path = getFileKey(file);
            addOrUpdateItem(file, path); } catch (Exception e){ } }

    public void refreshFile(BookEntry file) {
        if (adapter==null) return;
        try { String path = getFileKey(file);
            addOrUpdateItem(file, path); } catch (Exception e){ } }

    public void refreshUi() { refreshIfNeeded(false); }

    public void requestRefresh() { refreshUi(); }

    public void incrementBusy() { busyCounter++; }

    /**
     * The counter never goes below zero. When the list stops being busy, a refresh that was held
     * back runs now.
     */
    public void decrementBusy() {
        if (--busyCounter<0) { busyCounter=0;
            if (!needsRefresh) return; }
        if (needsRefresh) { updateView();
        } else { refreshUi(); }
    }

    private String getFileKey(BookEntry file) {
        return file.toString();
    }

    public boolean verifyPath(String targetPath, boolean strict) {
        return StoragePaths.isSamePath(getRecyclerView().getContext(), getCurrentPath(), targetPath, strict);
    }

    /**
     * While the list is busy and no refresh is forced, the refresh is only marked as needed. With
     * any filter set, applyFilter runs instead of a full update.
     */
    public void refreshData(boolean forceRefresh) {
        if (adapter==null) return;
        if (!isReady()) return;
        try { if (needsRefresh) forceRefresh = true; } catch (Exception e){ return; }
        try { PendingValueHolder.initBase(getRecyclerView().getContext()); } catch (Exception e){ }
        try {
            if (nameFilter.isEmpty()&&typeFilter.isEmpty()) {
                if (!forceRefresh&&busyCounter>0) { needsRefresh=true;
                } else {
                    gridReset=false;
                    gridLayoutReset=false;
                    needsRefresh=false;
                    postMessage(AppMessage.CODE_FILELIST_UPDATE); }
            } else {
                applyFilter(true); }
        } catch (Exception e){ } }

    /**
     * In tree mode, a path that is already at the top level gets the new file added as its child.
     */
    public void addOrUpdateItem(BookEntry file, String path) {
        try {
            if (recyclerView==null) return;
            if (adapter==null) return;
            if (file==null) return;
            if (isTreeMode()) {
                if (addItem(file, path)) return;
                int parentIndex = indexOfItem(path);
                if (parentIndex<0)
                    return;
                ListItemHolder parent = (ListItemHolder)items.get(parentIndex);
                FontListItemData item = new FontListItemData(file, itemSpan);
                item.depth=1;
                parent.addChild(new ListItemHolder(item));
                needsRefresh=true;
                totalCount++;
            } else { addItem(file, path); }
        } catch (Exception e){ } }

    // 999999 marks an unreadable path, -1 a path that is not in the list
    public int indexOfItem(String path) {
        try {
            BookEntry file = BookEntry.fromString(path);
            if (file==null) return 999999;
            String filePath = file.getFilePath();
            for(int i = items.size() - 1; i >= 0; i--) {
                BookEntry entry = BookEntry.fromString(((FontListItemData)((ListItemHolder)items.get(i)).getData()).name);
                if (entry!=null && entry.getFilePath().equals(filePath)) return i; }
        } catch (Exception e){ } return -1; }

    public ListItemHolder findItemByPath(String path) {
        try { return findItemByPathIn(items, path); } catch (Exception e){ return null; } }

    /**
     * Depth-first search that compares node paths exactly, including case.
     */
    public ListItemHolder findItemByPathIn(List list, String path) {
        try {
            if (list!=null && !list.isEmpty()) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ListItemHolder item = (ListItemHolder) it.next();
                    if (item.key.equals(path)) return item;
                    if (!item.isLeaf() && !item.getChildren().isEmpty()) {
                        ListItemHolder found = findItemByPathIn(item.getChildren(), path);
                        if (found!=null) return found; } } }
        } catch (Exception e){ } return null; }

    /**
     * Tries three matches in turn. First an exact relative path, ignoring case. Then a prefix in
     * either direction, where the first hit wins because bestLen stays below relLen. Last, a match
     * on the parent folder for files.
     */
    public int indexOfPath(String path) {
        try {
            BookEntry file = BookEntry.fromString(path);
            if (file==null) return -1;
            List files = getFiles();
            if (files==null||files.isEmpty()) return -1;
            String rel = file.joinPath("/", false, false);
            for(int i = 0; i < files.size(); i++)
                if (((BookEntry)files.get(i)).joinPath("/", false, false).equalsIgnoreCase(rel))
                    return i;

            rel = file.joinPath("/", false, false);
            int bestPos = -1;
            int bestLen = 0;
            int relLen = rel.length();
            for(int i = 0; i < files.size(); i++) {
                String s = ((BookEntry)files.get(i)).joinPath("/", false, false);
                if (s.startsWith(rel) && bestLen < relLen) {
                    bestPos = i;
                    bestLen = s.length(); }
                if (rel.startsWith(s) && bestLen < relLen) {
                    bestPos = i;
                    bestLen = s.length(); } }
            if (bestPos>=0) return bestPos;
            String target = file.joinPath("/", false, false);
            if (file.isFile()) target=ViewUtils.normalizePath(ViewUtils.getParentPath(target));
            for(int i = 0; i < files.size(); i++) {
                BookEntry item = (BookEntry)files.get(i);
                String key = item.joinPath("/", false, false);
                if (item.isFile()) key=ViewUtils.normalizePath(ViewUtils.getParentPath(key));
                if (key.equalsIgnoreCase(target)) return i; }
        } catch (Exception e){ } return -1; }

    public void addPendingPaths(List list) { scheduleScrollTo(false, list); }

    public boolean hasPendingScroll() { return hasPendingScroll; }

    /**
     * A negative index clears the pending scroll.
     */
    public void setPendingIndex(int index) {
        pendingIndex = index;
        pendingScrollByIndex = (index>=0);
        hasPendingScroll = pendingScrollByIndex; }

    public void saveFirstVisible() {
        try { firstVisiblePos = getFirstVisiblePosition();
        } catch (Exception e){ } }

    public int getSavedFirstVisible() { return firstVisiblePos; }

    public int getFirstVisiblePosition() {
        RecyclerView rv = recyclerView;
        if (rv==null) return -1;
        try { LinearLayoutManager llm = (LinearLayoutManager)rv.getLayoutManager();
            if (llm==null) return -1;
            return llm.findFirstVisibleItemPosition();
        } catch (Exception e){ } return -1; }

    public int findLastVisiblePosition() {
        RecyclerView rv = recyclerView;
        if (rv==null) return -1;
        try { LinearLayoutManager llm = (LinearLayoutManager)rv.getLayoutManager();
            if (llm==null) return -1;
            int pos = llm.findLastVisibleItemPosition();
            if (pos<0)
                return llm.findFirstVisibleItemPosition();
            return pos;
        } catch (Exception e){ } return -1; }

    /**
     * A title is stored only when the file has none yet and the given title is not empty. The
     * file's own title is set too, under the cache lock.
     */
    public boolean cacheTitle(BookEntry file, String title) {
        try {
            getHandler();
            if (file==null) return false;
            if (!file.getTitle().isEmpty()) return false;
            if (title==null||title.isEmpty()) return false;
            String pathKey = getDisplayPath(file);
            if (pathKey==null||pathKey.isEmpty()) return false;
            Lock lock = thumbnailCache.lock();
            try { file.setTitle(title);
                FileListManager.ItemRequest req = new FileListManager.ItemRequest(file);
                return thumbnailCache.put(pathKey, req); }
            finally { thumbnailCache.unlock(lock); }
        } catch (Exception e){ } return false; }

    public String getDisplayName(BookEntry file) {
        try {
            getHandler();
            if (file==null) return "";
            String displayName = file.getTitle();
            if (!displayName.isEmpty()) return displayName;
            String pathKey = getDisplayPath(file);
            if (pathKey==null||pathKey.isEmpty()) return "";
            Lock lock = thumbnailCache.lock();
            try {
                FileListManager.ItemRequest req = (FileListManager.ItemRequest) thumbnailCache.get(pathKey);
                if (req!=null&&req.file!=null) return req.file.getTitle();
            } finally { thumbnailCache.unlock(lock); } } catch (Exception e){ } return ""; }

    private String getDisplayPath(BookEntry file) {
        if (file==null) return null;
        return getFilePath(file, fileNameOnly);
    }

    /**
     * In file-name-only mode a path ending in the root name gives "", which callers treat as no
     * key.
     */
    private String getFilePath(BookEntry file, boolean fileNameOnly) {
        if (file==null) return null;
        try { String path = formatPath(file, (fileNameOnly ? NameMode.FILE : NameMode.FILE_ALL));
            if (fileNameOnly&& ViewUtils.endsWithIgnoreCase(path, AppPaths.getRootName()))
                path="";
            return path; } catch (Exception e){ } return null; }

    public void updateItemByPath(String path) {
        try { BookEntry file = BookEntry.fromString(path);
            if (file==null) return;
            path = formatPath(file, NameMode.FILE_ALL);
            if (path==null||path.isEmpty()) return;
            postMessage(AppMessage.CODE_FILELIST_UPDATE_ITEM, path); } catch (Exception e){ } }

    public String getCurrentPath() { return currentPath; }

    public String getPreviousPath() { return previousPath; }

    public int getFocusIndex() { return focusIndex; }

    public void setFocusIndex(int index) { focusIndex=index; }

    /**
     * The flag is set whenever the old text was empty, even when the query is the same.
     */
    public void setSearchText(String query) {
        searchChanged=(searchText==null||searchText.isEmpty()||!searchText.equalsIgnoreCase(query));
        searchText=query; }

    public List filterByName(List items, String name) {
        List result = new ArrayList();
        try {
            Iterator it = items.iterator();
            while(it.hasNext()) {
                BookEntry file = (BookEntry) it.next();
                if (file.getFilePath().equalsIgnoreCase(name))
                    result.add(file); } sortFiles(result, false);
        } catch (Exception e){ }
        return result;
    }

    /**
     * Sorts by a sort key, then the order number padded with zeros to 20 digits, then the full
     * path. For example, order 7 becomes "00000000000000000007", so it sorts before 10. The path
     * at the end keeps keys unique.
     */
    public void sortFiles(List list, boolean descending) {
        if (!isEnabled()) return;
        try {
            List items = new ArrayList(list);
            list.clear();
            KeyValueStore temp = new KeyValueStore();
            Iterator it = items.iterator();
            while(it.hasNext()) {
                BookEntry next = (BookEntry) it.next();
                String joined = next.joinPath("\t", false, false);
                String path = next.toString();
                String key = SortKeyUtils.makeLowerSortKeyExt(joined, true);
                key=(key+"//#//"+String.format(Locale.getDefault(), "%020d", Integer.valueOf(next.getOrder())));
                key=key+"_/#/_"+path;
                temp.putString(key, path); }
            if (descending) {
                for(int i = temp.size()-1; i >= 0; i--) {
                    BookEntry next = BookEntry.fromString(temp.getValueAt(i));
                    if (next!=null) list.add(next);
                } } else {
                for(int i = 0; i < temp.size(); i++) {
                    BookEntry next = BookEntry.fromString(temp.getValueAt(i));
                    if (next!=null) list.add(next);
                } }
        } catch (Exception e){ } }

    /**
     * NAME sorts by file name, ascending. Any other field is sorted by ViewUtils and marked
     * descending. After that, entries are grouped by unique name key.
     */
    public void sortItems(List list) {
        if (list==null) return;
        if (!isEnabled()) return;
        try {
            boolean descending = (sortType != SortField.NAME);
            List sortedItems = new ArrayList();
            if (sortType != SortField.NAME) {
                sortedItems = new ArrayList(list);
                list.clear();
                ViewUtils.sortRange(sortedItems, 0, sortedItems.size() - 1, sortType, true, descending, ViewUtils.SortTarget.FILE);
            } else {
                KeyValueStore temp = new KeyValueStore();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    BookEntry next = (BookEntry) it.next();
                    String path = next.getFilePath();
                    String value = next.toString();
                    String displayName = ViewUtils.getFileName(path);
                    String key = SortKeyUtils.makeLowerSortKeyExt(displayName, true);
                    key = (key + "_/#/_" + value);
                    temp.putString(key, value);
                }
                if (descending) {
                    for (int i = temp.size() - 1; i >= 0; i--) {
                        BookEntry entry = BookEntry.fromString(temp.getValueAt(i));
                        if (entry != null) sortedItems.add(entry);
                    }
                } else {
                    for (int j = 0; j < temp.size(); j++) {
                        BookEntry entry2 = BookEntry.fromString(temp.getValueAt(j));
                        if (entry2 != null) sortedItems.add(entry2);
                    }
                }
                list.clear();
            }
            PairList nameMap = new PairList(true);
            Iterator i2 = sortedItems.iterator();
            while (i2.hasNext()) {
                BookEntry entry3 = (BookEntry) i2.next();
                String path2 = entry3.getFilePath();
                String displayName2 = ViewUtils.getFileName(path2);
                String key2 = SortKeyUtils.makeLowerSortKeyExt(displayName2, true);
                key2 = (key2 + "_/#/_" + path2);
                int pos = nameMap.indexOfKey(key2);
                if (pos < 0) nameMap.addPair(key2, path2);
            }
            for (int i3 = 0; i3 < nameMap.size(); i3++) {
                List files = filterByName(sortedItems, nameMap.getValue(i3));
                list.addAll(files);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * The filter is always reset first. With both filters empty, only a refresh runs, and only
     * when forced.
     */
    public void applyFilter(boolean forceRefresh) {
        boolean filtered = false;
        try {
            setFilterActive(false);
            if (nameFilter.isEmpty()&& this.typeFilter.isEmpty())
                return;
            setFilterActive(true);
            filterResults.clear();
            String nameFilter = this.nameFilter.toLowerCase();
            String typeFilter = this.typeFilter.toLowerCase();
            boolean hasName = !nameFilter.isEmpty();
            boolean hasType = !typeFilter.isEmpty();
            if (!hasName&&!hasType) return;
            if (isTreeMode()) applyTreeFilter(adapter.getItems(), nameFilter, typeFilter);
            else applyNameFilter(adapter.getItems(), nameFilter, typeFilter);
            filtered = true;
        } catch (Exception e){
        } finally { if (!filtered && forceRefresh) refreshUi(); }
        if (!filtered) return;
        try { adapter.setItems(new ArrayList(filterResults)); } catch (Exception e){ } }

    private void applyNameFilter(List items, String nameFilter, String typeFilter) {
        if (items==null) return;
        try {
            boolean hasName = !nameFilter.isEmpty();
            boolean hasType = !typeFilter.isEmpty();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                if (item==null) continue;
                BookEntry file = ((FontListItemData)item.getData()).file;
                if (file==null) continue;
                if (!hasName && !hasType) {
                    if (filterResults.contains(item)) continue;
                } else {
                    // Folders always pass the type check. Folders also pass the name check unless
                    // a name filter is set while subfolders are included.
                    boolean typeMatch = !hasType || file.isFolder();
                    String fullName = HangulComposer.composeText(file.getName(true)).toLowerCase();
                    if (!typeMatch && !ViewUtils.hasExtension(fullName, typeFilter)) continue;
                    boolean nameMatch = file.isFolder() && (!hasName || !isIncludeSubfolders());
                    if (!nameMatch) nameMatch = fullName.contains(nameFilter);
                    if (!nameMatch || filterResults.contains(item)) continue;
                }
                filterResults.add(item);
            }
        } catch (Exception e){ }
    }

    /**
     * Same rules as the flat filter, but it goes down only into nodes that match.
     */
    private void applyTreeFilter(List items, String nameFilter, String typeFilter) {
        if (items==null) return;
        try {
            boolean hasName = !nameFilter.isEmpty();
            boolean hasType = !typeFilter.isEmpty();
            Iterator it = items.iterator();
            while(it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                if (item==null) continue;
                BookEntry file = ((FontListItemData)item.getData()).file;
                if (file==null) continue;
                boolean nameMatch = (hasName || hasType) ? false : true;
                boolean typeMatch = (hasType && !file.isFolder()) ? false : true;
                String fullName = HangulComposer.composeText(file.getName(true)).toLowerCase();
                if (!typeMatch) { if (hasType && !ViewUtils.hasExtension(fullName, typeFilter)) continue;
                    typeMatch = true; }
                if (!nameMatch) {
                    if (file.isFolder()&&(!hasName||!isIncludeSubfolders()))
                        nameMatch=true;
                    if (!nameMatch&&fullName.contains(nameFilter))
                        nameMatch=true; }
                if (nameMatch&&typeMatch) { if (!filterResults.contains(item)) filterResults.add(item);
                    if (item.isLeaf()) continue;
                    applyTreeFilter(item.getChildren(), nameFilter, typeFilter); } }
        } catch (Exception e){ } }

    public int computeSpanCount(Context context, int widthPx) {
        try {
            int spanCount = computeColumns(context, widthPx);
            applySpanCount(context, spanCount);
            return spanCount;
        } catch (Exception e){ } return 3; }

    public boolean hasNameFilter() { return !getNameFilter().isEmpty(); }

    public boolean hasTypeFilter() { return !getTypeFilter().isEmpty(); }

    public String getNameFilter() { return nameFilter; }

    /** The name the list is filtered by (the sort options' name field). */
    public String getCurrentName() { return getNameFilter(); }

    public String getTypeFilter() { return typeFilter; }

    public boolean isFocusable() { return focusable; }

    public int getItemWidth() { return gridItemWidth; }

    /**
     * Checks an item and the rows after it that share its FILE path. For a leaf, the parent is
     * checked when all of its children are checked. With recursive, the visible checkboxes are
     * updated too.
     */
    public boolean setItemCheckedRecursive(int position, boolean checked, boolean recursive) {
        try {
            if (adapter==null) return false;
            if (position<0) return false;
            ListItemHolder item = getItemAt(position);
            if (item==null) return false;
            item.checked = checked;
            if (recursive)
                setItemCheckedView(position, checked);
            if (!item.isLeaf() && item.getChildren()!=null) {
                NameMode mode = NameMode.FILE;
                List items = getItems();
                String path = formatItemPath(item, mode);
                for(int i = position + 1; i < items.size(); i++) {
                    ListItemHolder item2 = (ListItemHolder)items.get(i);
                    if (!isItemNameEqual(item2, path, mode)) break;
                    item2.checked=checked;
                    if (recursive)
                        setItemCheckedView(i, checked); } }
            if (item.isLeaf()) {
                ListItemHolder parent = item.getParent();
                if (parent!=null&&!parent.isLeaf()&&parent.getChildren()!=null) {
                    int index = indexOfItemIn(getItems(), parent, NameMode.ALL);
                    if (index>=0) {
                        List children = parent.getChildren();
                        int count = children.size();
                        if (count>0) {
                            int checkedCount = 0;
                            Iterator it = children.iterator();
                            while(it.hasNext()) {
                                if (((ListItemHolder)it.next()).checked)
                                    checkedCount++; }
                            boolean allChecked = (checkedCount==count);
                            parent.checked=allChecked;
                            if (recursive)
                                setItemCheckedView(index, allChecked); } } } }
            return true;
        } catch (Exception e){ } return false; }

    public boolean setItemChecked(int position, boolean check) {
        return setItemCheckedRecursive(position, check, false);
    }

    private void setItemCheckedView(int position, boolean checked) {
        if (adapter==null) return;
        if (position<0) return;
        try {
            RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(position);
            if (holder==null)
                return;
            BaseItemDelegate.BaseViewHolder vh = (BaseItemDelegate.BaseViewHolder) holder;
            vh.getCheckBox().setChecked(checked);
        } catch (Exception e){ } }

    public boolean isItemChecked(int position) {
        try {
            if (adapter==null) return false;
            if (position<0) return false;
            ListItemHolder item = getItemAt(position);
            if (item==null) return false;
            return item.checked;
        } catch (Exception e){ } return false; }

    public List getCheckedItems() {
        List files = new ArrayList();
        try {
            if (adapter==null) return files;
            collectCheckedFiles(files, adapter.getItems());
        } catch (Exception e){ } return files; }

    /**
     * Each file is collected once, even when it appears in more than one node.
     */
    private boolean collectCheckedFiles(List all, List items) {
        try {
            if (adapter==null) return false;
            if (all==null) return false;
            if (items==null) return false;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                try {
                    FontListItemData data = (FontListItemData)item.getData();
                    boolean included = (item.checked&&!all.contains(data.file));
                    if (included) all.add(data.file);
                    if (!item.isLeaf())
                        collectCheckedFiles(all, item.getChildren()); } catch(Exception ee){} } return true; }
        catch (Exception e){ } return false; }

    private boolean setCheckedRecursive(List items, boolean checked) {
        try {
            if (adapter==null) return false;
            if (items==null) return false;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                try { item.checked = checked;
                    if (!item.isLeaf())
                        setCheckedRecursive(item.getChildren(), checked);
                } catch(Exception ee){ } } } catch (Exception e){ } return true; }

    private boolean setGroupFlagRecursive(List items, boolean active) {
        try {
            if (adapter==null) return false;
            if (items==null) return false;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                try { item.filtered = active;
                    if (!item.isLeaf())
                        setGroupFlagRecursive(item.getChildren(), active);
                } catch(Exception ee){ } } } catch (Exception e){ } return true; }

    private void toggleCheckedRecursive(List items) {
        try {
            if (adapter==null) return;
            if (items==null) return;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ListItemHolder item = (ListItemHolder) it.next();
                try { item.checked = !item.checked;
                    if (!item.isLeaf())
                        toggleCheckedRecursive(item.getChildren()); }
                catch(Exception ee){ } } } catch (Exception e){ } }

    public void setSelectedPosition(int position) { selectedPosition=position; }

    public int getSelectedPosition() { return selectedPosition; }

    public int getTotalCount() { return totalCount; }

    public ListItemCallbacks.SelectionListener getAdapterListener() { return adapterListener; }

    public ListItemCallbacks getAdapter() { return adapter; }

    public int getFirstVisible() {
        return getFirstVisibleIndex();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float baseScale = 1.0F;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isZoomEnabled()) return false;
            if (getTouchState()!=TouchState.ZOOM) return false;
            // baseScale is never changed, so a change of more than 5% from 1 in one step switches
            // the zoom once. Setting ZOOM_END stops more steps in the same gesture.
            float delta = detector.getScaleFactor() - baseScale;
            if (Math.abs(delta) > 0.05F) {
                scheduleScrollToCurrent(true);
                setTouchState(TouchState.ZOOM_END);
                if (delta < 0.0F) zoomOut(getRecyclerView().getContext());
                else zoomIn(getRecyclerView().getContext());
                ViewUtils.sendEmptyMessage(MyApp.instance.getMainHandler(), AppMessage.WM_FILELIST_UPDATE.getValue());
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!isZoomEnabled()) return false;
            setTouchState(TouchState.ZOOM);
            baseScale = 1.0F;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            setTouchState(TouchState.ZOOM_END);
        }
    }

    /** Opens or closes a folder row of the tree list. */
    public void toggleExpand(ListItemHolder item) { try { if (adapter!=null) adapter.toggleExpanded(item); } catch (Exception e){ } }
}
