/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX is not served from Maven
 * Central). Lays the items out in one row or column from an anchor item (the first one shown and
 * its offset), binding only the items that fit; scrolling moves the anchor.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    public static final int INVALID_OFFSET = Integer.MIN_VALUE;

    int orientation;
    boolean reverseLayout;
    /** The first item shown and how far its start lies before the list's start (0 or less). */
    int anchorPosition = 0;
    int anchorOffset = 0;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int pendingOffset = INVALID_OFFSET;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        this.reverseLayout = reverseLayout;
    }

    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, VERTICAL, false);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return orientation == VERTICAL
                ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    // ---------------------------------------------------------------- geometry along the main axis

    int startEdge() {
        return orientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    int endEdge() {
        return orientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    int crossStart() {
        return orientation == VERTICAL ? getPaddingLeft() : getPaddingTop();
    }

    int crossEnd() {
        return orientation == VERTICAL ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();
    }

    int mainSize(View child) {
        return orientation == VERTICAL ? getDecoratedMeasuredHeight(child) : getDecoratedMeasuredWidth(child);
    }

    int crossSize(View child) {
        return orientation == VERTICAL ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
    }

    int childStart(View child) {
        return orientation == VERTICAL ? getDecoratedTop(child) : getDecoratedLeft(child);
    }

    int childEnd(View child) {
        return orientation == VERTICAL ? getDecoratedBottom(child) : getDecoratedRight(child);
    }

    /** How many positions one line holds, and the first position of the line holding a position. */
    int lineSpan() {
        return 1;
    }

    int lineStart(int position) {
        return position;
    }

    /** Binds and measures the items of the line starting at the position; returns its views. */
    List<View> measureLine(RecyclerView.Recycler recycler, int first, int count) {
        List<View> views = new ArrayList<>();
        int cross = Math.max(0, crossEnd() - crossStart());
        int n = Math.min(lineSpan(), count - first);
        for (int i = 0; i < n; i++) {
            View v = recycler.getViewForPosition(first + i);
            if (n > 1 || lineSpan() > 1) {
                int cell = cross / lineSpan();
                measureCell(v, cell);
            } else {
                measureChildWithMargins(v, 0, 0);
            }
            views.add(v);
        }
        return views;
    }

    private void measureCell(View v, int cell) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        recyclerView.getDecorInsets(v, lp.decorInsets);
        int crossUsed = (orientation == VERTICAL ? lp.leftMargin + lp.rightMargin + lp.decorInsets.left + lp.decorInsets.right
                : lp.topMargin + lp.bottomMargin + lp.decorInsets.top + lp.decorInsets.bottom);
        int crossSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, cell - crossUsed), View.MeasureSpec.EXACTLY);
        int mainDim = orientation == VERTICAL ? lp.height : lp.width;
        int mainSpec = mainDim >= 0 ? View.MeasureSpec.makeMeasureSpec(mainDim, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (orientation == VERTICAL) {
            v.measure(crossSpec, mainSpec);
        } else {
            v.measure(mainSpec, crossSpec);
        }
    }

    int lineMainSize(List<View> line) {
        int size = 0;
        for (View v : line) size = Math.max(size, mainSize(v));
        return size;
    }

    void placeLine(List<View> line, int start) {
        int size = lineMainSize(line);
        int cross = crossStart();
        int cell = lineSpan() > 1 ? (crossEnd() - crossStart()) / lineSpan() : 0;
        for (View v : line) {
            addView(v);
            int extent = cell > 0 ? cell : crossSize(v);
            if (orientation == VERTICAL) {
                layoutDecoratedWithMargins(v, cross, start, cross + extent, start + size);
            } else {
                layoutDecoratedWithMargins(v, start, cross, start + size, cross + extent);
            }
            cross += extent;
        }
    }

    // ---------------------------------------------------------------- layout

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        removeAndRecycleAllViews(recycler);
        int count = state.getItemCount();
        if (count <= 0) {
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchorPosition = Math.max(0, Math.min(pendingPosition, count - 1));
            anchorOffset = pendingOffset == INVALID_OFFSET ? 0 : pendingOffset;
            pendingPosition = RecyclerView.NO_POSITION;
            pendingOffset = INVALID_OFFSET;
        }
        anchorPosition = lineStart(Math.max(0, Math.min(anchorPosition, count - 1)));
        fill(recycler, count);
        alignEnd(recycler, count);
    }

    /**
     * A list scrolled past its end is pulled back so the last item ends at the list's end (or the
     * first starts at its start when all fit). Returns the pixels it moved back.
     */
    private int alignEnd(RecyclerView.Recycler recycler, int count) {
        int gap = endEdge() - lastChildEnd();
        if (gap <= 0 || (anchorPosition == 0 && anchorOffset >= 0) || findViewByPosition(count - 1) == null) {
            return 0;
        }
        int oldPos = anchorPosition, oldOffset = anchorOffset;
        int pos = lineStart(count - 1);
        int cursor = endEdge();
        anchorPosition = 0;
        anchorOffset = 0;
        while (pos >= 0) {
            int size = measureAndRecycle(recycler, pos, count);
            cursor -= size;
            if (cursor <= startEdge()) {
                anchorPosition = pos;
                anchorOffset = cursor - startEdge();
                break;
            }
            pos -= lineSpan();
        }
        removeAndRecycleAllViews(recycler);
        fill(recycler, count);
        return oldPos == anchorPosition ? anchorOffset - oldOffset : gap;
    }

    private void fill(RecyclerView.Recycler recycler, int count) {
        int cursor = startEdge() + anchorOffset;
        int limit = endEdge();
        int pos = anchorPosition;
        while (pos < count && (cursor < limit || pos == anchorPosition)) {
            List<View> line = measureLine(recycler, pos, count);
            if (line.isEmpty()) break;
            placeLine(line, cursor);
            cursor += lineMainSize(line);
            pos += line.size();
        }
    }

    private int lastChildEnd() {
        int end = startEdge();
        for (int i = 0; i < getChildCount(); i++) end = Math.max(end, childEnd(getChildAt(i)));
        return end;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        RecyclerView rv = recyclerView;
        int mainSpec = orientation == VERTICAL ? heightSpec : widthSpec;
        int crossSpec = orientation == VERTICAL ? widthSpec : heightSpec;
        if (View.MeasureSpec.getMode(mainSpec) == View.MeasureSpec.EXACTLY && View.MeasureSpec.getMode(crossSpec) == View.MeasureSpec.EXACTLY
                || rv.getAdapter() == null) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        // An unbounded side wraps the items (a row's height, a column's width): they are measured
        // (not kept) to find the size.
        int crossSize = View.MeasureSpec.getMode(crossSpec) == View.MeasureSpec.UNSPECIFIED ? 0 : View.MeasureSpec.getSize(crossSpec);
        int maxMain = View.MeasureSpec.getMode(mainSpec) != View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.getSize(mainSpec) : Integer.MAX_VALUE;
        int count = rv.getAdapter().getItemCount();
        int total = orientation == VERTICAL ? rv.getPaddingTop() + rv.getPaddingBottom() : rv.getPaddingLeft() + rv.getPaddingRight();
        int crossMax = 0;
        for (int pos = 0; pos < count && total < maxMain; pos += lineSpan()) {
            int lineSize = 0;
            for (int i = pos; i < Math.min(count, pos + lineSpan()); i++) {
                View v = recycler.getViewForPosition(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                int cross = crossSize > 0 ? crossSize / lineSpan() : 0;
                int crossDim = orientation == VERTICAL ? lp.width : lp.height;
                int cs = crossDim >= 0 ? View.MeasureSpec.makeMeasureSpec(crossDim, View.MeasureSpec.EXACTLY)
                        : cross > 0 ? View.MeasureSpec.makeMeasureSpec(cross, crossDim == ViewGroup.LayoutParams.MATCH_PARENT
                        ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int mainDim = orientation == VERTICAL ? lp.height : lp.width;
                int ms = mainDim >= 0 ? View.MeasureSpec.makeMeasureSpec(mainDim, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                if (orientation == VERTICAL) v.measure(cs, ms); else v.measure(ms, cs);
                int m = orientation == VERTICAL ? v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin : v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                int c = orientation == VERTICAL ? v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin : v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                lineSize = Math.max(lineSize, m);
                crossMax = Math.max(crossMax, c * lineSpan());
                recycler.recycleView(v);
            }
            total += lineSize;
        }
        int main = Math.min(total, maxMain);
        if (orientation == VERTICAL) {
            rv.setMeasured(chooseSize(widthSpec, crossMax + rv.getPaddingLeft() + rv.getPaddingRight(), 0),
                    chooseSize(heightSpec, main, 0));
        } else {
            rv.setMeasured(chooseSize(widthSpec, main, 0),
                    chooseSize(heightSpec, crossMax + rv.getPaddingTop() + rv.getPaddingBottom(), 0));
        }
    }

    // ---------------------------------------------------------------- scrolling

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    /** Moves the anchor by delta pixels within the content's bounds; returns the pixels moved. */
    int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = getItemCount();
        if (count == 0 || delta == 0 || recyclerView == null) {
            return 0;
        }
        int consumed = delta;
        int offset = anchorOffset - delta;
        int pos = anchorPosition;
        // Backwards: bring earlier lines in while the anchor's start lies inside the list.
        while (offset > 0) {
            if (pos <= 0) {
                consumed -= offset;
                offset = 0;
                break;
            }
            int prev = lineStart(pos - 1);
            offset -= measureAndRecycle(recycler, prev, count);
            pos = prev;
        }
        // Forwards: drop lines that end before the list's start.
        while (offset < 0 && pos + lineSpan() < count) {
            int size = measureAndRecycle(recycler, pos, count);
            if (offset + size > 0) {
                break;
            }
            offset += size;
            pos += lineSpan();
        }
        anchorPosition = pos;
        anchorOffset = offset;
        removeAndRecycleAllViews(recycler);
        fill(recycler, count);
        int back = alignEnd(recycler, count);
        if (delta > 0) {
            consumed = Math.max(0, consumed - Math.max(0, back));
        }
        return consumed;
    }

    private int measureAndRecycle(RecyclerView.Recycler recycler, int first, int count) {
        View shown = findViewByPosition(first);
        if (shown != null) {
            return mainSize(shown);
        }
        List<View> line = measureLine(recycler, first, count);
        int size = lineMainSize(line);
        for (View v : line) recycler.recycleView(v);
        return size;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        pendingOffset = INVALID_OFFSET;
        requestLayout();
        layoutNowIfPossible();
    }

    /** A list that is already laid out shows the new position before the call returns. */
    void layoutNowIfPossible() {
        RecyclerView rv = recyclerView;
        if (rv != null && rv.getAdapter() != null && rv.getWidth() > 0 && rv.getHeight() > 0 && !rv.isComputingLayout()) {
            rv.state.itemCount = rv.getAdapter().getItemCount();
            onLayoutChildren(rv.recycler, rv.state);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    // ---------------------------------------------------------------- queries

    public int findFirstVisibleItemPosition() {
        return findEdge(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findEdge(true, true);
    }

    public int findLastVisibleItemPosition() {
        return findEdge(false, false);
    }

    private int findEdge(boolean first, boolean complete) {
        int result = RecyclerView.NO_POSITION;
        int start = startEdge(), end = endEdge();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int s = childStart(child), e = childEnd(child);
            boolean visible = complete ? (s >= start && e <= end) : (e > start && s < end);
            if (!visible) continue;
            int pos = getPosition(child);
            if (result == RecyclerView.NO_POSITION || (first ? pos < result : pos > result)) {
                result = pos;
            }
        }
        return result;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return computeOffset();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return computeOffset();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return endEdge() - startEdge();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return endEdge() - startEdge();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return computeRange();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return computeRange();
    }

    private int averageLineSize() {
        if (getChildCount() == 0) return 0;
        int sum = 0;
        for (int i = 0; i < getChildCount(); i++) sum += mainSize(getChildAt(i));
        return Math.max(1, sum / getChildCount());
    }

    private int computeOffset() {
        return anchorPosition / Math.max(1, lineSpan()) * averageLineSize() - anchorOffset;
    }

    private int computeRange() {
        int lines = (getItemCount() + lineSpan() - 1) / Math.max(1, lineSpan());
        return lines * averageLineSize();
    }
}
