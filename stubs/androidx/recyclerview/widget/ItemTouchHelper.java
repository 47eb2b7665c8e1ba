/*
 * Stand-in for androidx.recyclerview.widget.ItemTouchHelper (AndroidX is not served from Maven
 * Central). Drag to reorder: a drag starts on long press (when the callback allows it) or through
 * startDrag; while the finger moves over another item the callback's onMove is asked to swap them.
 * A horizontal fling-less swipe past half the item's width reports onSwiped.
 */
package androidx.recyclerview.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback callback;
    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;
    private RecyclerView.ViewHolder selected;
    private int actionState = ACTION_STATE_IDLE;
    private float downX, downY;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView rv) {
        if (recyclerView == rv) {
            return;
        }
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(this);
            recyclerView.removeOnItemTouchListener(this);
        }
        recyclerView = rv;
        if (rv != null) {
            rv.addItemDecoration(this);
            rv.addOnItemTouchListener(this);
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (!callback.isLongPressDragEnabled()) return;
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
                    if (holder != null && (callback.getMovementFlags(recyclerView, holder) & 0xff0000) != 0) {
                        select(holder, ACTION_STATE_DRAG);
                    }
                }
            });
        }
    }

    private void select(RecyclerView.ViewHolder holder, int state) {
        if (selected != null && selected != holder) {
            callback.clearView(recyclerView, selected);
        }
        selected = holder;
        actionState = holder == null ? ACTION_STATE_IDLE : state;
        callback.onSelectedChanged(holder, actionState);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(e);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            if (selected == null && callback.isItemViewSwipeEnabled()) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : rv.getChildViewHolder(child);
                if (holder != null && (callback.getMovementFlags(rv, holder) & 0xff00) != 0) {
                    selected = holder;
                    actionState = ACTION_STATE_IDLE;
                }
            }
        }
        return actionState != ACTION_STATE_IDLE || (selected != null && e.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(e.getX() - downX) > Math.abs(e.getY() - downY) && Math.abs(e.getX() - downX) > 16);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(e);
        }
        if (selected == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (actionState == ACTION_STATE_IDLE) {
                    select(selected, ACTION_STATE_SWIPE);
                }
                if (actionState == ACTION_STATE_DRAG) {
                    View over = rv.findChildViewUnder(e.getX(), e.getY());
                    RecyclerView.ViewHolder target = over == null ? null : rv.getChildViewHolder(over);
                    if (target != null && target != selected && callback.canDropOver(rv, selected, target)
                            && callback.onMove(rv, selected, target)) {
                        callback.onMoved(rv, selected, selected.getAdapterPosition(), target, target.getAdapterPosition(), 0, 0);
                    }
                } else {
                    selected.itemView.setTranslationX(e.getX() - downX);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                RecyclerView.ViewHolder holder = selected;
                boolean swiped = actionState == ACTION_STATE_SWIPE && e.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(e.getX() - downX) > holder.itemView.getWidth() * callback.getSwipeThreshold(holder);
                holder.itemView.setTranslationX(0);
                select(null, ACTION_STATE_IDLE);
                callback.clearView(rv, holder);
                if (swiped) {
                    callback.onSwiped(holder, e.getX() > downX ? RIGHT : LEFT);
                }
                break;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return makeFlag(ACTION_STATE_IDLE, swipeFlags | dragFlags)
                    | makeFlag(ACTION_STATE_SWIPE, swipeFlags) | makeFlag(ACTION_STATE_DRAG, dragFlags);
        }

        public static int makeFlag(int actionState, int directions) {
            return directions << (actionState * 8);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return true;
        }

        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                            RecyclerView.ViewHolder target, int toPos, int x, int y) {
        }

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int dragDirs, swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(dragDirs, swipeDirs);
        }
    }
}
