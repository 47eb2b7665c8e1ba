/*
 * Drives a vertically scrolling list of files on top of a WebtoonRecyclerView and its
 * FileListAdapter. The constructor attaches the adapter, installs a gesture listener and a scroll
 * listener, then resets state and applies the layout orientation. Gesture handlers record the tool
 * type, mouse button, down point and the largest pointer count of the current gesture, and pass
 * taps, long presses and two-finger vertical swipes to the ViewerCallback. The scroll listener
 * reports visible-range changes and arrivals at either end. The remaining methods page-scroll with
 * a configurable overlap, refresh or clear the adapter, and read titles and positions from it.
 */
package com.alvario.easyview.recyclerview;

import app.reader.options.TapType;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewOption;

import java.util.List;

import app.remote.ErrorLogger;
import app.remote.InputSource;
import app.remote.MouseButton;
import app.remote.ScrollAxis;
import app.remote.ScrollInputHelper;

public class WebtoonViewController {
    /**
     * Lets the anonymous listeners below hand the controller to callbacks without writing
     * WebtoonViewController.this.
     */
    protected final WebtoonViewController viewer = this;
    public static int totalCount;
    /**
     * Set in onDown for each gesture and handed to callback.onTap along with mouseButton.
     */
    public InputSource toolType;
    public MouseButton mouseButton;
    /**
     * Written on every down; its y is compared with the up position to decide the direction of a
     * two-finger swipe.
     */
    protected final PointF downPoint = new PointF(0.0f, 0.0f);
    /**
     * Set on ACTION_UP and passed with downPoint to scrollHelper.updateFromPoints, which must
     * happen before isSwipeDirection is asked.
     */
    protected final PointF upPoint = new PointF(-1.0f, -1.0f);
    protected final WebtoonRecyclerView recyclerView;
    public final FileListAdapter adapter;

    protected final ScrollInputHelper scrollHelper;
    protected LinearLayoutManager layoutManager;

    protected ViewerCallback callback = null;

    protected TouchState touchState = TouchState.NONE;

    /**
     * Phase of the current gesture, written by each gesture handler as its event arrives.
     */
    protected enum TouchState {
        NONE,
        DOWN,
        SHOW_PRESS,
        LONG_PRESS,
        SINGLE_TAB_CONFIRMED,
        SINGLE_TAB_UP,
        DOUBLE_TAB,
        SCROLL,
        FLING
    }

    private int orientation = LinearLayoutManager.VERTICAL;

    /**
     * While above zero, flushPendingUpdate only sets pendingRefresh instead of notifying the
     * adapter; resetState and refresh put it back to 0.
     */
    private int pendingCount = 0;
    private boolean pendingRefresh = false;
    /**
     * Last visible range reported; starting at -1 makes the first onScrolled always report, since
     * no real position is -1.
     */
    private int lastFirstPosition = -1;
    private int lastLastPosition = -1;
    /**
     * Largest number of pointers seen in the current gesture: reset to 0 on down and only ever
     * raised, so a value of 2 marks a two-finger gesture even after one finger lifts.
     */
    private int pointerCount = 0;
    private boolean interactionEnabled = false;
    /**
     * Set when a down lands while the list is settling; the tap and touch handlers then return
     * true without acting until the next onDown clears it.
     */
    private boolean suppressed = false;

    /**
     * Boolean results mean the event was handled; onTap is always asked before the more specific
     * onSingleTap or onLongPress.
     */
    public abstract static class ViewerCallback {
        public abstract boolean onTap(MotionEvent e, InputSource toolType, MouseButton button, TapType tapType, boolean allowParent);
        public abstract boolean onSingleTap(WebtoonViewController viewer, MotionEvent e);
        public abstract boolean onLongPress(WebtoonViewController viewer, MotionEvent e);
        public abstract void onTouch(WebtoonViewController viewer, MotionEvent e);
        public abstract boolean onVisibleRangeChanged(WebtoonViewController viewer);
        public abstract boolean onScrollEdge(WebtoonViewController viewer, boolean isLast);
        public abstract boolean onMoveToIndex(WebtoonViewController viewer, int index);
        public abstract androidx.appcompat.app.AppCompatActivity getActivity();
    }

    public WebtoonViewController(Context context, final WebtoonRecyclerView recyclerView, final FileListAdapter adapter, final ViewerCallback viewerCallback) {
        scrollHelper = new ScrollInputHelper(context);
        layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);

        this.callback = viewerCallback;

        this.adapter = adapter;
        // The adapter gets its back-reference to the recycler view before being attached to it.
        this.adapter.recyclerView = recyclerView;

        this.recyclerView = recyclerView;
        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setAdapter(adapter);

        try {
            // Without animators, changes from notifyDataSetChanged show at once; failures here are
            // ignored.
            this.recyclerView.setAnimation(null);
            this.recyclerView.setItemAnimator(null);
        } catch (Exception ignore) {
        }

        try {
            this.recyclerView.setOnListener(new WebtoonRecyclerView.GestureListener() {

                @Override
                public boolean onLongPress(MotionEvent e) {
                    touchState = TouchState.LONG_PRESS;

                    // The generic onTap with LONG_PRESS is asked first; only if it declines does
                    // onLongPress run, and only then the default handling.
                    if (callback != null && callback.onTap(e, toolType, mouseButton, TapType.LONG_PRESS, false))
                        return true;
                    if (callback != null && callback.onLongPress(viewer, e))
                        return true;

                    return super.onLongPress(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (suppressed) {
                        return true;
                    }

                    // When consumeTouch returns true the tap is treated as handled and no swipe or
                    // callback runs.
                    if (recyclerView.consumeTouch()) {
                        return true;
                    }

                    touchState = TouchState.SINGLE_TAB_UP;

                    {
                        // With exactly two pointers the tap is always swallowed; the move to a
                        // neighbour happens only on ACTION_UP of a vertical swipe. Example: down y
                        // 500, up y 300, first visible 4 gives 500 - 300 = 200, so isNext and
                        // index 5 is requested if 5 is below the item count.
                        if (getPointerCountNow() == 2) {
                            // two-finger vertical swipe moves to the neighbouring item
                            if (pointerCount == 2) {
                                if (e.getAction() == MotionEvent.ACTION_UP) {
                                    if (scrollHelper.isSwipeDirection(ScrollAxis.VERT)) {
                                        // Next when the first pointer ended at or above where the
                                        // gesture began, that is the fingers moved up.
                                        boolean isNext = (downPoint.y - e.getY(0) < 0) ? false : true;
                                        int cur = viewer.getFirstVisibleItem();
                                        int total = viewer.getItemCount();
                                        if (isNext) {
                                            cur += 1;
                                        } else {
                                            cur -= 1;
                                        }
                                        // Out-of-range targets are dropped: swiping back on item 0
                                        // yields -1 and swiping on at the last item yields the
                                        // item count.
                                        if (0 <= cur && cur < total) {
                                            if (callback != null)
                                                callback.onMoveToIndex(viewer, cur);
                                        }
                                    }
                                }
                            }

                            return true;
                        }
                    }

                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    touchState = TouchState.SINGLE_TAB_CONFIRMED;

                    if (suppressed) {
                        return true;
                    }

                    // The first consumeTouch result is discarded; the second, after onTap
                    // declines, decides whether onSingleTap is reached.
                    recyclerView.consumeTouch();
                    if (callback != null && callback.onTap(e, toolType, mouseButton, TapType.SINGLE_TAP, false)) {
                        return true;
                    }

                    if (recyclerView.consumeTouch()) {
                        return true;
                    }

                    {
                        if (callback != null && callback.onSingleTap(viewer, e)) {
                            return true;
                        }

                        return super.onSingleTapConfirmed(e);
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Reports the scroll as handled only once two or more pointers have been seen
                    // in this gesture.
                    updatePointerCount(e2);

                    touchState = TouchState.SCROLL;

                    return getPointerCountNow() >= 2;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    touchState = TouchState.DOWN;
                    // Per-gesture values reset here so nothing carries over from the previous
                    // touch.
                    pointerCount = 0;
                    downPoint.set(e.getX(), e.getY());

                    toolType = InputSource.NONE;
                    mouseButton = MouseButton.LEFT;

                    try {
                        suppressed = false;
                        // A touch while a fling is still settling stops the list and marks the
                        // whole gesture suppressed, with mouseButton NONE rather than the LEFT
                        // default.
                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                            suppressed = true;
                            pointerCount = 0;
                            toolType = InputSource.NONE;
                            mouseButton = MouseButton.NONE;

                            ErrorLogger.flush();
                            recyclerView.cancelPendingInputEvents();

                            recyclerView.stopScroll();
                            return true;
                        }
                    } catch (Exception ignored) {
                    }

                    // skip if fling
                    if (suppressed) {
                        return true;
                    }

                    // Only the first pointer's tool is examined; tool types other than these three
                    // leave toolType at NONE.
                    int type = e.getToolType(0);
                    int buttonState = e.getButtonState();

                    if (type == MotionEvent.TOOL_TYPE_FINGER) {
                        toolType = InputSource.FINGER;
                    } else if (type == MotionEvent.TOOL_TYPE_MOUSE) {
                        toolType = InputSource.MOUSE;
                    } else if (type == MotionEvent.TOOL_TYPE_STYLUS) {
                        toolType = InputSource.STYLUS;
                    }

                    // Button state is read only for non-finger tools; primary wins over secondary
                    // and middle when several are pressed, and no button at all counts as LEFT.
                    if (toolType != InputSource.FINGER) {
                        if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) {
                            mouseButton = MouseButton.LEFT;
                        } else if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0)
                        {
                            mouseButton = MouseButton.RIGHT;
                        } else if ((buttonState & MotionEvent.BUTTON_TERTIARY) != 0)
                        {
                            mouseButton = MouseButton.MIDDLE;
                        } else
                            mouseButton = MouseButton.LEFT;
                    }

                    return super.onDown(e);
                }

                @Override
                public boolean onTouchEvent(MotionEvent e) {
                    if (e == null) return false;

                    if (suppressed) {
                        return true;
                    }

                    // Every raw event not suppressed reaches callback.onTouch before the action is
                    // examined.
                    if (callback != null)
                        callback.onTouch(viewer, e);

                    switch (e.getActionMasked()) {
                        // Repeats the per-gesture reset from onDown for events that arrive through
                        // this path.
                        case MotionEvent.ACTION_DOWN:
                            pointerCount = 0;
                            downPoint.set(e.getX(), e.getY());
                            touchState = TouchState.DOWN;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Keeps the pointer count at the most fingers seen during the move.
                            updatePointerCount(e);
                            break;
                        case MotionEvent.ACTION_UP: {
                            upPoint.set(e.getX(), e.getY());
                            scrollHelper.updateFromPoints(upPoint, downPoint);

                            // two-finger vertical swipe moves to the neighbouring item
                            if (pointerCount == 2 && e.getAction() == MotionEvent.ACTION_UP) {
                                try {
                                    if (recyclerView.consumeTouch()) {
                                        return true;
                                    }
                                } catch (Exception ignored) {
                                }

                                if (scrollHelper.isSwipeDirection(ScrollAxis.VERT)) {
                                    boolean isNext = (downPoint.y - e.getY(0) < 0) ? false : true;
                                    int cur = viewer.getFirstVisibleItem();
                                    int total = viewer.getItemCount();
                                    if (isNext) {
                                        cur += 1;
                                    } else {
                                        cur -= 1;
                                    }
                                    if (0 <= cur && cur < total) {
                                        if (callback != null) {
                                            if (callback.onMoveToIndex(viewer, cur))
                                                return true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    return super.onTouchEvent(e);
                }
            });

            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                final int baseValue = 0;
                // Set by every onScrolled and consumed by the next idle state.
                private boolean scrolledSinceIdle = false;


                @Override
                public void onScrollStateChanged(RecyclerView recyclerView2, int newState) {
                    // A missing or disabled list produces no state reports.
                    if (recyclerView2 == null || recyclerView2.isEnabled() == false) return;

                    super.onScrollStateChanged(recyclerView2, newState);

                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }

                    // a settle after real scrolling is not reported, only one without movement
                    if (scrolledSinceIdle) {
                        scrolledSinceIdle = false;
                        return;
                    }

                    // Only the first or last item counts as an edge. Example: 10 items, position 0
                    // reports isLast false, 9 reports isLast true, 5 returns; with one item,
                    // position 0 reports isLast true.
                    int pos = viewer.getFirstVisibleItem();
                    if (pos > 0 && pos < viewer.getItemCount() - 1) {
                        return;
                    }

                    boolean isLast = pos == viewer.getItemCount() - 1;

                    if (callback != null) {
                        callback.onScrollEdge(viewer, isLast);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView2, int dx, int dy) {
                    if (recyclerView2 == null || recyclerView2.isEnabled() == false) return;

                    scrolledSinceIdle = true;
                    super.onScrolled(recyclerView2, dx, dy);

                    // Stay 0 if reading the positions fails.
                    int firstVisibleItemPosition = 0;
                    int lastVisibleItemPosition = 0;

                    try {
                        firstVisibleItemPosition = viewer.getFirstVisibleIndex();
                        lastVisibleItemPosition = viewer.getLastVisibleIndex();
                    } catch (Exception ignore) {
                    }

                    // onVisibleRangeChanged fires only when either end of the range moved, not on
                    // every pixel scrolled.
                    if (lastFirstPosition != firstVisibleItemPosition || lastLastPosition != lastVisibleItemPosition) {
                        lastFirstPosition = firstVisibleItemPosition;
                        lastLastPosition = lastVisibleItemPosition;

                        if (callback != null)
                        {
                            callback.onVisibleRangeChanged(viewer);
                        }
                    }
                }
            });

        } catch (Exception ignore) {
        }

        // Reset runs before the orientation is applied, so the range trackers are at -1 when the
        // first scroll arrives.
        resetState();

        applyOrientation(orientation);
    }

    private void updatePointerCount(MotionEvent e) {
        if (pointerCount < e.getPointerCount()) {
            pointerCount = e.getPointerCount();
        }
    }

    private int getPointerCountNow() {
        return pointerCount;
    }

    /**
     * Clears the pending count and the reported range so the next scroll reports again, then
     * resets the recycler view and the adapter's sizes; any failure is swallowed.
     */
    public void resetState() {
        try {
            pendingCount = 0;
            lastFirstPosition = -1;
            lastLastPosition = -1;

            if (recyclerView != null) {
                recyclerView.reset();
            }

            if (getAdapter() != null)
                getAdapter().resetSizes();
        } catch (Exception ignore) {
        }
    }

    public void setItems(List items, boolean insert) {
        if (adapter == null) return;

        try {
            // Scrolling is stopped before the adapter's items are replaced, so no fling continues
            // over the new list.
            stopScrolling();

            adapter.setItems(items, insert);
        } catch (Exception ignore) {
        }
    }

    public void setTitleText(String text) {
        if (adapter == null) return;

        adapter.onFolderChanged(text);
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    /**
     * Remembers the first visible position, reuses the list's current manager or makes a new one,
     * sets the orientation and scrolls back. Example: first visible 7 before the call gives
     * scrollToPosition(7) after it. The manager built in the constructor is replaced here.
     */
    public void applyOrientation(int orientation) {
        if (recyclerView == null) return;

        int scrolledPosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            scrolledPosition = layoutManager.findFirstVisibleItemPosition();
        }

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
        }

        this.orientation = orientation;
        layoutManager.setOrientation(orientation);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrolledPosition);
    }

    /**
     * Positions outside 0 to count - 1 are ignored; with 10 items, 10 does nothing. The instant
     * jump comes first, then the smooth scroller aligns the item's top with the list's top.
     */
    public void scrollToPosition(int position, boolean smooth) {
        try {
            if (adapter == null) return;

            if (position < 0 || position >= getItemCount()) return;

            getRecyclerView().scrollToPosition(position);
            if (smooth) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getRecyclerView().getLayoutManager();
                if (layoutManager != null) {
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getRecyclerView().getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
                    smoothScroller.setTargetPosition(position);
                    layoutManager.startSmoothScroll(smoothScroller);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void stopScrolling() {
        if (recyclerView == null) return;

        try {
            recyclerView.stopScroll();
            recyclerView.stopNestedScroll();
        } catch (Exception ignore) {
        }
    }

    /**
     * Page distance is the height minus the overlap setting. Example with height 1000: 10 percent
     * gives 1000 * 90 / 100 = 900, 50 pixels gives 950. A negative overlap counts as 0 and a
     * result below 0, such as 150 percent, is clamped to 0.
     */
    public int computeScrollDistance(float height) {
        int overlay = MyApp.settings.getScrollOverlap();
        if (overlay < 0) overlay = 0;

        int realHeight;

        if (MyApp.settings.getScrollOverlapUnit() == ViewOption.ScaleUnit.PERCENT) {
            realHeight = (int) (height * (100 - overlay) / 100.0f);
        } else {
            realHeight = (int) (height - overlay);
        }

        if (realHeight < 0) realHeight = 0;

        return realHeight;
    }

    public void refresh() {
        // Clearing the pending count first means the adapter is notified at once rather than
        // deferred.
        pendingCount = 0;
        if (adapter == null) return;

        stopScrolling();
        adapter.notifyDataSetChanged();
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public String getCurrentTitle() {
        if (adapter == null) return "";

        return adapter.getCurrentPath();
    }

    public String getCurrentSubtitle() {
        if (adapter == null) return "";

        return adapter.getFirstPath();
    }

    public String getCurrentFooter() {
        if (adapter == null) return "";

        return adapter.getLastPath();
    }

    public WebtoonRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getFirstVisibleItem() {
        if (adapter == null) return 0;
        return adapter.getFirstVisiblePosition();
    }

    public int getItemCount() {
        if (adapter == null) return 0;
        return adapter.getCount();
    }

    /**
     * Same source as getFirstVisibleItem, but returns 0 instead of throwing when the adapter
     * fails.
     */
    public int getFirstVisibleIndex() {
        try {
            if (adapter == null) return 0;
            return adapter.getFirstVisiblePosition();
        } catch (Exception ignore) {
        }
        return 0;
    }

    public int getLastVisibleIndex() {
        try {
            if (adapter == null) return 0;
            return adapter.getLastVisiblePosition();
        } catch (Exception ignore) {
        }
        return 0;
    }

    public TEzViewImage getCurrentImageView() {
        if (adapter == null) return null;

        return adapter.getCurrentImage();
    }

    /**
     * Returns false only with no list or when it cannot move further that way; a failure during
     * scrolling still returns true. Example: height 1000, 10 percent overlap, up gives scrollBy(0,
     * -900).
     */
    public boolean scrollPage(boolean down) {
        try {
            WebtoonRecyclerView recyclerView = getRecyclerView();
            if (recyclerView == null) return false;

            int distance = computeScrollDistance(recyclerView.getHeight());
            int dx = 0;
            int dy = distance;

            int direction = 0;
            if (!down) {
                direction = -1;
                dy = -dy;
            } else {
                direction = 1;
            }

            if (!recyclerView.canScrollVertically(direction))
                return false;

            recyclerView.scrollBy(dx, dy);
        } catch (Exception ignore) {
        }

        return true;
    }

    public void flushPendingUpdate() {
        if (adapter == null) return;

        try {
            // While updates are pending the refresh is only flagged; otherwise the adapter is
            // notified now.
            if (pendingCount > 0)
                pendingRefresh = true;
            else
                adapter.notifyDataSetChanged();
        } catch (Exception ignore) {
        }
    }

    public void setFooterText(String text) {
        if (adapter == null) return;
        adapter.onFolderChanged(text);
    }

    // ---------------------------------------------------------------------------------------
    // Members the image viewer calls on the webtoon list.

    /** What the viewer keeps about the list: the file last shown and the pages it came from. */
    public static class State {
        /**
         * lastFile is emptied by clear and pageSource by release; neither is read elsewhere in
         * this class.
         */
        public String lastFile = "";
        public List pageSource = null;
    }

    private final State state = new State();

    /** The list's scrolling part and its animation player are this controller itself. */
    public final WebtoonViewController pager = this;
    public final WebtoonViewController player = this;

    public State getState() {
        return state;
    }

    /**
     * Returns the same State object as getState.
     */
    public State getPageState() {
        return state;
    }

    public String getCurrentFile() {
        return adapter == null ? "" : adapter.getCurrentPath();
    }

    /**
     * Both names return the adapter's current path, or an empty string without an adapter.
     */
    public String getCurrentFileName() {
        return getCurrentFile();
    }

    public int getCurrentPosition() {
        return adapter == null ? 0 : adapter.getCurrentIndex();
    }

    /**
     * true means forward, as for the down argument of scrollPage.
     */
    public boolean movePage(boolean next) {
        return scrollPage(next);
    }

    public void stopScroll() {
        stopScrolling();
    }

    public void pause() {
        stopScrolling();
    }

    public void clearItems() {
        if (adapter == null) return;
        // Notifying right after clearing makes the list drop its shown rows.
        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        // Forgets the last file before clearing the list.
        state.lastFile = "";
        clearItems();
    }

    public void reset() {
        resetState();
    }

    /** Stops the list and forgets its pages and sizes. */
    public void release() {
        // Scrolling stops before the reset so no fling acts on cleared sizes.
        stopScrolling();
        resetState();
        state.pageSource = null;
    }

    /** Lays the list out again after the screen changed (rotation, size). */
    public void refreshLayout() {
        // Reapplying the stored orientation keeps the first visible item in place; the flush then
        // redraws unless updates are pending.
        applyOrientation(orientation);
        flushPendingUpdate();
    }

    public void reload() {
        // Same as refresh: stops scrolling and notifies the adapter.
        refresh();
    }
}
