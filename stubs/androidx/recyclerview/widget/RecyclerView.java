/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX is not served from Maven
 * Central). A ViewGroup that gets its item views from the adapter's view holders and lets its
 * layout manager place them: only the items in the visible window are created and bound, and
 * scrolling moves that window. Holders that leave the window go to a pool by view type.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    /** How many still-bound holders the recycler keeps for their positions. */
    static final int MAX_CACHED = 40;

    private Adapter adapter;
    private LayoutManager layout;
    private ItemAnimator itemAnimator;
    private boolean hasFixedSize;
    final Recycler recycler = new Recycler();
    final State state = new State();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean layingOut;
    /** Counts the adapter's changes; a holder bound under an older count must be bound again. */
    private int dataVersion;
    private float lastTouchX, lastTouchY;
    private final int touchSlop;
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            state.structureChanged = true;
            dataVersion++;
            recycler.dropCached();
            requestLayout();
            invalidate();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    // ---------------------------------------------------------------- adapter and layout manager

    public void setAdapter(Adapter adapter) {
        if (this.adapter == adapter) {
            return;
        }
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        if (layout != null) {
            layout.removeAndRecycleAllViews(recycler);
        } else {
            removeAllViews();
        }
        recycler.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
        }
        observer.onChanged();
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout == layoutManager) {
            return;
        }
        if (layout != null) {
            layout.removeAndRecycleAllViews(recycler);
            layout.setRecyclerView(null);
        }
        layout = layoutManager;
        if (layoutManager != null) {
            if (layoutManager.recyclerView != null) {
                throw new IllegalArgumentException("LayoutManager is already attached to a RecyclerView");
            }
            layoutManager.setRecyclerView(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    public void setItemAnimator(ItemAnimator animator) {
        this.itemAnimator = animator;
    }

    public boolean isComputingLayout() {
        return layingOut;
    }

    // ---------------------------------------------------------------- decorations and listeners

    public void addItemDecoration(ItemDecoration decor) {
        addItemDecoration(decor, -1);
    }

    public void addItemDecoration(ItemDecoration decor, int index) {
        if (index < 0) {
            decorations.add(decor);
        } else {
            decorations.add(index, decor);
        }
        requestLayout();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        decorations.remove(decor);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener) {
            activeTouchListener = null;
        }
    }

    // ---------------------------------------------------------------- scrolling

    public int getScrollState() {
        return scrollState;
    }

    void setScrollState(int newState) {
        if (scrollState == newState) {
            return;
        }
        scrollState = newState;
        if (layout != null) {
            layout.onScrollStateChanged(newState);
        }
        onScrollStateChanged(newState);
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScrollStateChanged(this, newState);
        }
    }

    public void onScrollStateChanged(int state) {
    }

    public void onScrolled(int dx, int dy) {
    }

    void dispatchOnScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScrolled(this, dx, dy);
        }
    }

    public void scrollToPosition(int position) {
        if (layout != null) {
            layout.scrollToPosition(position);
        }
    }

    /** Moves to the position at once; the window arrives where an animated scroll would end. */
    public void smoothScrollToPosition(int position) {
        if (layout != null) {
            layout.smoothScrollToPosition(this, state, position);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    public void stopScroll() {
        setScrollState(SCROLL_STATE_IDLE);
        if (layout != null) {
            layout.stopSmoothScroller();
        }
    }

    boolean scrollByInternal(int x, int y) {
        if (layout == null || adapter == null) {
            return false;
        }
        int consumedX = 0, consumedY = 0;
        boolean outer = layingOut;
        layingOut = true;
        try {
            if (x != 0 && layout.canScrollHorizontally()) {
                consumedX = layout.scrollHorizontallyBy(x, recycler, state);
            }
            if (y != 0 && layout.canScrollVertically()) {
                consumedY = layout.scrollVerticallyBy(y, recycler, state);
            }
        } finally {
            layingOut = outer;
            if (!outer) recycler.finishPass();
        }
        if (consumedX != 0 || consumedY != 0) {
            dispatchOnScrolled(consumedX, consumedY);
            invalidate();
        }
        return consumedX != 0 || consumedY != 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return layout != null && layout.canScrollVertically() ? layout.computeVerticalScrollOffset(state) : 0;
    }

    @Override
    public int computeVerticalScrollExtent() {
        return layout != null && layout.canScrollVertically() ? layout.computeVerticalScrollExtent(state) : 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return layout != null && layout.canScrollVertically() ? layout.computeVerticalScrollRange(state) : 0;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return layout != null && layout.canScrollHorizontally() ? layout.computeHorizontalScrollOffset(state) : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return layout != null && layout.canScrollHorizontally() ? layout.computeHorizontalScrollExtent(state) : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return layout != null && layout.canScrollHorizontally() ? layout.computeHorizontalScrollRange(state) : 0;
    }

    // ---------------------------------------------------------------- children and holders

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder != null && holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        if (child == null) {
            return null;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (x >= child.getLeft() + child.getTranslationX() && x <= child.getRight() + child.getTranslationX()
                    && y >= child.getTop() + child.getTranslationY() && y <= child.getBottom() + child.getTranslationY()) {
                return child;
            }
        }
        return null;
    }

    void getDecorInsets(View child, Rect out) {
        out.setEmpty();
        Rect tmp = new Rect();
        for (ItemDecoration decor : decorations) {
            tmp.setEmpty();
            decor.getItemOffsets(tmp, child, this, state);
            out.left += tmp.left;
            out.top += tmp.top;
            out.right += tmp.right;
            out.bottom += tmp.bottom;
        }
    }

    // ---------------------------------------------------------------- measure, layout, draw

    void setMeasured(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layout == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        layout.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null || adapter == null) {
            return;
        }
        layingOut = true;
        try {
            state.itemCount = adapter.getItemCount();
            layout.onLayoutChildren(recycler, state);
            state.structureChanged = false;
        } finally {
            layingOut = false;
            recycler.finishPass();
        }
        layout.onLayoutCompleted(state);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : decorations) {
            decor.onDraw(c, this, state);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration decor : decorations) {
            decor.onDrawOver(c, this, state);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeTouchListener = null;
        }
        for (OnItemTouchListener l : new ArrayList<>(touchListeners)) {
            if (l.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                activeTouchListener = l;
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchX = e.getX();
            lastTouchY = e.getY();
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && layout != null) {
            float dx = lastTouchX - e.getX(), dy = lastTouchY - e.getY();
            if ((layout.canScrollVertically() && Math.abs(dy) > touchSlop)
                    || (layout.canScrollHorizontally() && Math.abs(dx) > touchSlop)) {
                setScrollState(SCROLL_STATE_DRAGGING);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                activeTouchListener = null;
            }
            return true;
        }
        if (layout == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = layout.canScrollHorizontally() ? (int) (lastTouchX - e.getX()) : 0;
                int dy = layout.canScrollVertically() ? (int) (lastTouchY - e.getY()) : 0;
                if (scrollState != SCROLL_STATE_DRAGGING && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    lastTouchX = e.getX();
                    lastTouchY = e.getY();
                    scrollByInternal(dx, dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                return true;
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener l : touchListeners) {
            l.onRequestDisallowInterceptTouchEvent(disallow);
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    // ================================================================ nested types

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public int getViewLayoutPosition() {
            return holder == null ? NO_POSITION : holder.getLayoutPosition();
        }
    }

    /** Holds one item view and the position it was last bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType = INVALID_TYPE;
        long itemId = NO_ID;
        RecyclerView owner;
        private boolean recyclable = true;
        /** The adapter change count when the holder was bound (-1: never bound). */
        int boundVersion = -1;
        /** Taken off the list during a layout pass, to be put back without binding. */
        boolean detached;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }

        @Deprecated
        public final int getPosition() {
            return position;
        }

        public final boolean isRecyclable() {
            return recyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + position + ", type=" + itemViewType + "}";
        }
    }

    /** Supplies the item count, the view holders and their binding; tells its lists of changes. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.itemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.position = position;
            if (hasStableIds) {
                holder.itemId = getItemId(position);
            }
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        public void onViewRecycled(VH holder) {
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemRangeChanged(int start, int count) {
            notifyItemRangeChanged(start, count, null);
        }

        public final void notifyItemRangeChanged(int start, int count, Object payload) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeChanged(start, count, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int start, int count) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeInserted(start, count);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeRemoved(start, count);
        }

        public final void notifyItemMoved(int from, int to) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeMoved(from, to, 1);
        }
    }

    /** Told of adapter changes; every change lays the list out again. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int start, int count) {
            onChanged();
        }

        public void onItemRangeChanged(int start, int count, Object payload) {
            onItemRangeChanged(start, count);
        }

        public void onItemRangeInserted(int start, int count) {
            onChanged();
        }

        public void onItemRangeRemoved(int start, int count) {
            onChanged();
        }

        public void onItemRangeMoved(int from, int to, int count) {
            onChanged();
        }
    }

    /** Spare view holders by view type. */
    public static class RecycledViewPool {
        private final SparseArray<ArrayList<ViewHolder>> scrap = new SparseArray<>();
        private final SparseArray<Integer> max = new SparseArray<>();

        public ViewHolder getRecycledView(int viewType) {
            ArrayList<ViewHolder> list = scrap.get(viewType);
            return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
        }

        public void putRecycledView(ViewHolder holder) {
            ArrayList<ViewHolder> list = scrap.get(holder.itemViewType);
            if (list == null) {
                list = new ArrayList<>();
                scrap.put(holder.itemViewType, list);
            }
            if (list.size() < max.get(holder.itemViewType, 5)) {
                holder.position = NO_POSITION;
                list.add(holder);
            }
        }

        public void clear() {
            scrap.clear();
        }
    }

    /** Hands out bound item views for positions and takes back the ones no longer shown. */
    public final class Recycler {
        RecycledViewPool pool = new RecycledViewPool();
        /**
         * As in the library's view cache: holders whose binding is still current, reused for their
         * own position without binding again (a new layout pass does not rebind its items).
         */
        final ArrayList<ViewHolder> cached = new ArrayList<>();

        void clear() {
            dropCached();
            pool.clear();
        }

        /** The adapter changed: the cached bindings are stale and their holders go to the pool. */
        void dropCached() {
            finishPass();
            for (ViewHolder h : new ArrayList<>(cached)) {
                recycleHolder(h);
            }
            cached.clear();
        }

        /** Cached views that the pass did not place again leave the list. */
        void finishPass() {
            for (ViewHolder h : cached) {
                if (h.detached) {
                    h.detached = false;
                    removeDetachedView(h.itemView, false);
                    if (adapter != null) {
                        adapter.onViewDetachedFromWindow(h);
                    }
                }
            }
        }

        private void recycleHolder(ViewHolder holder) {
            if (adapter != null) {
                adapter.onViewRecycled(holder);
            }
            if (holder.isRecyclable()) {
                pool.putRecycledView(holder);
            }
        }

        public View getViewForPosition(int position) {
            if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
                throw new IndexOutOfBoundsException("Invalid item position " + position
                        + ", item count " + (adapter == null ? 0 : adapter.getItemCount()));
            }
            int type = adapter.getItemViewType(position);
            for (int i = 0; i < cached.size(); i++) {
                ViewHolder h = cached.get(i);
                if (h.position == position && h.itemViewType == type && h.boundVersion == dataVersion) {
                    cached.remove(i);
                    return h.itemView;
                }
            }
            ViewHolder holder = pool.getRecycledView(type);
            if (holder == null) {
                holder = adapter.createViewHolder(RecyclerView.this, type);
            }
            holder.owner = RecyclerView.this;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LayoutParams rvLp;
            if (lp instanceof LayoutParams) {
                rvLp = (LayoutParams) lp;
            } else {
                rvLp = lp == null ? (LayoutParams) generateDefaultLayoutParams()
                        : (LayoutParams) generateLayoutParams(lp);
                holder.itemView.setLayoutParams(rvLp);
            }
            rvLp.holder = holder;
            adapter.bindViewHolder(holder, position);
            holder.boundVersion = dataVersion;
            return holder.itemView;
        }

        public void recycleView(View view) {
            ViewHolder holder = getChildViewHolder(view);
            if (holder == null) {
                return;
            }
            boolean current = holder.boundVersion == dataVersion && holder.isRecyclable();
            if (view.getParent() == RecyclerView.this) {
                if (current && layingOut) {
                    detachViewFromParent(view);
                    holder.detached = true;
                    cached.add(holder);
                    return;
                }
                removeViewInLayout(view);
                if (adapter != null) {
                    adapter.onViewDetachedFromWindow(holder);
                }
            }
            if (current && !holder.detached) {
                cached.add(holder);
                if (cached.size() > MAX_CACHED) {
                    ViewHolder oldest = cached.remove(0);
                    if (oldest.detached) {
                        oldest.detached = false;
                        removeDetachedView(oldest.itemView, false);
                    }
                    recycleHolder(oldest);
                }
                return;
            }
            recycleHolder(holder);
        }
    }

    /** What a layout pass knows about the list. */
    public static class State {
        int itemCount;
        boolean structureChanged;
        int targetPosition = NO_POSITION;

        public int getItemCount() {
            return itemCount;
        }
    }

    /** Places the item views of a RecyclerView and scrolls them. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        SmoothScroller smoothScroller;

        void setRecyclerView(RecyclerView rv) {
            recyclerView = rv;
        }

        public abstract LayoutParams generateDefaultLayoutParams();

        public void onLayoutChildren(Recycler recycler, State state) {
        }

        public void onLayoutCompleted(State state) {
        }

        /** Measures the list; an unbounded side takes the size of the items that fit. */
        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            RecyclerView rv = recyclerView;
            rv.setMeasuredDimension(getDefaultSize(rv.getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(rv.getSuggestedMinimumHeight(), heightSpec));
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public void scrollToPosition(int position) {
        }

        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            scrollToPosition(position);
        }

        /** Runs the scroller: the list moves to its target at once and the scroller is stopped. */
        public void startSmoothScroller(SmoothScroller scroller) {
            if (smoothScroller != null && smoothScroller != scroller) {
                smoothScroller.stop();
            }
            smoothScroller = scroller;
            scroller.start(recyclerView, this);
        }

        public void startSmoothScroll(SmoothScroller scroller) {
            startSmoothScroller(scroller);
        }

        void stopSmoothScroller() {
            if (smoothScroller != null) {
                smoothScroller.stop();
            }
        }

        public void onScrollStateChanged(int state) {
        }

        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        public int computeVerticalScrollOffset(State state) {
            return 0;
        }

        public int computeVerticalScrollExtent(State state) {
            return 0;
        }

        public int computeVerticalScrollRange(State state) {
            return 0;
        }

        public int computeHorizontalScrollOffset(State state) {
            return 0;
        }

        public int computeHorizontalScrollExtent(State state) {
            return 0;
        }

        public int computeHorizontalScrollRange(State state) {
            return 0;
        }

        public void requestLayout() {
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }

        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return recyclerView == null ? null : recyclerView.getChildAt(index);
        }

        public int getItemCount() {
            Adapter a = recyclerView == null ? null : recyclerView.getAdapter();
            return a == null ? 0 : a.getItemCount();
        }

        public int getPosition(View view) {
            return ((LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        }

        public View findViewByPosition(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewHolder holder = recyclerView.getChildViewHolder(child);
                if (holder != null && holder.position == position) {
                    return child;
                }
            }
            return null;
        }

        public void addView(View child) {
            addView(child, -1);
        }

        public void addView(View child, int index) {
            ViewHolder cachedHolder = recyclerView.getChildViewHolder(child);
            if (cachedHolder != null && cachedHolder.detached) {
                cachedHolder.detached = false;
                recyclerView.attachViewToParent(child, index, child.getLayoutParams());
                return;
            }
            if (child.getParent() == null) {
                recyclerView.addViewInLayout(child, index, child.getLayoutParams(), true);
                ViewHolder holder = recyclerView.getChildViewHolder(child);
                if (holder != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().onViewAttachedToWindow(holder);
                }
            }
        }

        public void removeAndRecycleAllViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                recycler.recycleView(getChildAt(i));
            }
        }

        public int getWidth() {
            return recyclerView == null ? 0 : recyclerView.getWidth();
        }

        public int getHeight() {
            return recyclerView == null ? 0 : recyclerView.getHeight();
        }

        public int getPaddingLeft() {
            return recyclerView == null ? 0 : recyclerView.getPaddingLeft();
        }

        public int getPaddingTop() {
            return recyclerView == null ? 0 : recyclerView.getPaddingTop();
        }

        public int getPaddingRight() {
            return recyclerView == null ? 0 : recyclerView.getPaddingRight();
        }

        public int getPaddingBottom() {
            return recyclerView == null ? 0 : recyclerView.getPaddingBottom();
        }

        /** Measures the child in the space the list gives it, less the decorations' offsets. */
        public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            recyclerView.getDecorInsets(child, lp.decorInsets);
            widthUsed += lp.decorInsets.left + lp.decorInsets.right;
            heightUsed += lp.decorInsets.top + lp.decorInsets.bottom;
            int w = getChildMeasureSpec(getWidth(), getPaddingLeft() + getPaddingRight() + lp.leftMargin
                    + lp.rightMargin + widthUsed, lp.width, canScrollHorizontally());
            int h = getChildMeasureSpec(getHeight(), getPaddingTop() + getPaddingBottom() + lp.topMargin
                    + lp.bottomMargin + heightUsed, lp.height, canScrollVertically());
            child.measure(w, h);
        }

        public static int getChildMeasureSpec(int parentSize, int padding, int childDimension, boolean canScroll) {
            int size = Math.max(0, parentSize - padding);
            if (childDimension >= 0) {
                return View.MeasureSpec.makeMeasureSpec(childDimension, View.MeasureSpec.EXACTLY);
            }
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && size > 0) {
                return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            }
            if (canScroll) {
                return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            }
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
        }

        public int getDecoratedMeasuredWidth(View child) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            return child.getMeasuredWidth() + lp.decorInsets.left + lp.decorInsets.right + lp.leftMargin + lp.rightMargin;
        }

        public int getDecoratedMeasuredHeight(View child) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            return child.getMeasuredHeight() + lp.decorInsets.top + lp.decorInsets.bottom + lp.topMargin + lp.bottomMargin;
        }

        /** Places the child in the box, which includes its decorations and margins. */
        public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect d = lp.decorInsets;
            child.layout(left + d.left + lp.leftMargin, top + d.top + lp.topMargin,
                    right - d.right - lp.rightMargin, bottom - d.bottom - lp.bottomMargin);
        }

        public int getDecoratedLeft(View child) {
            return child.getLeft() - ((LayoutParams) child.getLayoutParams()).decorInsets.left;
        }

        public int getDecoratedTop(View child) {
            return child.getTop() - ((LayoutParams) child.getLayoutParams()).decorInsets.top;
        }

        public int getDecoratedRight(View child) {
            return child.getRight() + ((LayoutParams) child.getLayoutParams()).decorInsets.right;
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom() + ((LayoutParams) child.getLayoutParams()).decorInsets.bottom;
        }

        public static int chooseSize(int spec, int desired, int min) {
            int mode = View.MeasureSpec.getMode(spec), size = View.MeasureSpec.getSize(spec);
            if (mode == View.MeasureSpec.EXACTLY) return size;
            if (mode == View.MeasureSpec.AT_MOST) return Math.min(size, Math.max(desired, min));
            return Math.max(desired, min);
        }
    }

    /** Adds offsets around item views and may draw under or over them. */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public static class SimpleOnItemTouchListener implements OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /** Change animations are not run: changes show at once. */
    public abstract static class ItemAnimator {
    }

    /** Moves a list to a target position; the move is made in one step when the scroller starts. */
    public abstract static class SmoothScroller {
        private int targetPosition = NO_POSITION;
        private RecyclerView recyclerView;
        private LayoutManager layoutManager;
        private boolean running;

        public void setTargetPosition(int position) {
            targetPosition = position;
        }

        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        public int getChildPosition(View view) {
            return recyclerView.getChildLayoutPosition(view);
        }

        void start(RecyclerView rv, LayoutManager lm) {
            recyclerView = rv;
            layoutManager = lm;
            if (targetPosition == NO_POSITION) {
                throw new IllegalArgumentException("Invalid target position");
            }
            running = true;
            rv.state.targetPosition = targetPosition;
            onStart();
            int offset = rv.computeVerticalScrollOffset() + rv.computeHorizontalScrollOffset();
            lm.scrollToPosition(targetPosition);
            // As on a device, a list that does not move never leaves the idle state.
            if (offset != rv.computeVerticalScrollOffset() + rv.computeHorizontalScrollOffset()) {
                rv.setScrollState(SCROLL_STATE_SETTLING);
            }
            stop();
        }

        protected final void stop() {
            if (!running) {
                return;
            }
            running = false;
            if (recyclerView != null) {
                recyclerView.state.targetPosition = NO_POSITION;
                recyclerView.setScrollState(SCROLL_STATE_IDLE);
            }
            if (layoutManager != null && layoutManager.smoothScroller == this) {
                layoutManager.smoothScroller = null;
            }
            onStop();
        }

        protected abstract void onStart();

        protected abstract void onStop();
    }
}
