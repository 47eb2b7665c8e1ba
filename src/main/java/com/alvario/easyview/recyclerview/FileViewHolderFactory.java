/*
 * Binds list rows of a given view type through list.BaseItemDelegate and builds ItemViewHolder,
 * which caches the many optional views of a file row and runs per-row background work. That work
 * goes through three BackgroundTask queues, and a main-looper Handler routes results back to the
 * views. A worker calls sendMessage with the row's adapter position, and handleMessage updates the
 * date or size text only if the holder still shows that position. bindDetail resets a recycled
 * holder by cancelling its loads and clearing its FileCache before new work is posted.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.list.ItemViewHelper;
import app.download.BackgroundTask;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FileCache;

import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.ArrayList;

public class FileViewHolderFactory extends list.BaseItemDelegate {
    private final int viewType;

    public FileViewHolderFactory(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, app.listitem.ListItemHolder item) {
        // The cast happens outside bindDetail's try, so a holder not made by createViewHolder
        // throws ClassCastException to the caller.
        bindDetail((ItemViewHolder) holder, position, item);
    }

    /**
     * Sets the check icon, hides the icon, then cancels pending loads and clears the file cache.
     * An exception at any step silently skips the steps after it, so a failure in the icon step
     * also skips the reset.
     */
    public void bindDetail(ItemViewHolder holder, int position, app.listitem.ListItemHolder item) {
        try {
            if (holder.iconOf(holder) != null) {
                // The check state is drawn on the view iconOf returns, which is iconView, and
                // only when that view exists.
                ItemViewHelper.setCheckIcon(holder.iconOf(holder), item.isChecked());
            }
            // Hidden for every item, checked or not, after the check state has been applied.
            ViewUtils.hideView(holder.iconOf(holder));
            // Only the load queue is cancelled here; prefetch and icon tasks posted for the
            // previous item keep running.
            holder.cancelLoads();
            // Cleared so the next loadFile on this recycled holder starts without the previous
            // item's cached file state.
            holder.getFileOperator().clear();
        } catch (Exception ignored) {
        }
    }

    @Override
    public ItemViewHolder createViewHolder(View view) {
        // Every holder made here is an ItemViewHolder, which the cast in bindViewHolder relies on.
        return new ItemViewHolder(view);
    }

    /**
     * Holds one row's views and background state for as long as RecyclerView reuses it. These
     * fields survive recycling, so bind code has to reset whatever it depends on.
     */
    public static class ItemViewHolder extends list.BaseItemDelegate.BaseViewHolder {
        public String displayPath;
        /**
         * Both start at -999, a value that differs from every valid adapter position and from -1.
         */
        public int lastPosition = -999;
        public int lastOffset = -999;

        public int selectedIndex;
        public String sourcePath;
        public String targetPath;

        /**
         * Each queue is cancelled before it takes a new task, so a later request on a queue
         * replaces the earlier one for this row. The three queues do not affect each other.
         */
        protected final BackgroundTask loadQueue;
        protected final BackgroundTask prefetchQueue;
        protected final BackgroundTask iconQueue;
        /**
         * Filled by loadFileAt and cleared both at construction and by bindDetail.
         */
        protected final FileCache fileOperator;
        private final View rootView;
        /**
         * Bound to the main looper, so handleMessage changes views on the UI thread even when
         * sendMessage is called from a background task.
         */
        protected final Handler uiHandler;

        private final ImageView iconView;
        private final ViewGroup contentContainer;
        private final TextView dateText;
        private final TextView countText;
        private final EzSimpleTextView summaryText;
        private final EzSimpleTextView extraText;
        private final EzSimpleTextView titleText;
        private final EzSimpleTextView pathText;
        private final TextView typeText;
        private final ImageView badgeView;
        private final ImageView overlayView;
        private final ImageView thumbnailView;
        private final ProgressBar progressBar;
        private final TextView sizeText;
        private final TextView ageText;
        private final View leftButtonArea;
        private final View rightButtonArea;
        private final View detailArea;
        private final View infoArea;
        private final View titleArea;
        private final View sizeArea;
        private final View actionArea;
        private final View checkArea;
        private final ViewGroup menuContainer;

        private final AppCompatCheckedTextView checkedLabel;
        private final ImageButton firstButton;
        private final ImageButton secondButton;
        private final ImageButton thirdButton;
        private final ImageButton fourthButton;

        /**
         * Creates the queues and the cache, then the handler, then looks up every view. Each
         * lookup has its own try, so a view absent from this layout, or of another type, leaves
         * only that field null instead of failing the whole row.
         */
        public ItemViewHolder(View view) {
            super(view);
            {
                loadQueue = new BackgroundTask();
                prefetchQueue = new BackgroundTask();
                iconQueue = new BackgroundTask();
                fileOperator = new FileCache();
            }
            {
                this.rootView = view;
                displayPath = "";
                sourcePath = "";
                targetPath = "";
                selectedIndex = -1;
                lastPosition = -999;
                lastOffset = -999;
            }
            {
                // this::onMessage acts as the Handler.Callback, so every message reaches onMessage
                // first. A false return lets Handler's own handleMessage run as well.
                this.uiHandler = new Handler(Looper.getMainLooper(), this::onMessage);
            }
            {
                fileOperator.clear();
            }
            {
                // Looking up into a local and assigning afterwards lets each final field be
                // assigned exactly once, whether or not the lookup throws.
                ViewGroup layout = null;
                try {
                    layout = view.findViewById(R.id.layout2);
                } catch (Exception e) {
                }
                contentContainer = layout;

                View boxArea = null;
                try {
                    boxArea = view.findViewById(R.id.boxArea);
                } catch (Exception e) {
                }
                checkArea = boxArea;

                View panel = null;
                try {
                    panel = view.findViewById(R.id.panel2);
                } catch (Exception e) {
                }
                actionArea = panel;

                View leftArea1 = null;
                try {
                    leftArea1 = view.findViewById(R.id.leftArea1);
                } catch (Exception e) {
                }
                detailArea = leftArea1;

                View leftArea2 = null;
                try {
                    leftArea2 = view.findViewById(R.id.leftArea2);
                } catch (Exception e) {
                }
                infoArea = leftArea2;

                ImageView tmb = null;
                try {
                    tmb = view.findViewById(R.id.tmb);
                    if (tmb != null) {
                        // Configured only when the layout has a thumbnail view.
                        ViewUtils.initImageView(tmb, 0);
                    }
                } catch (Exception e) {
                }
                thumbnailView = tmb;

                ImageView smallIcon = null;
                try {
                    smallIcon = view.findViewById(R.id.smallIcon);
                } catch (Exception e) {
                }
                badgeView = smallIcon;

                ImageView icon = null;
                try {
                    icon = view.findViewById(R.id.icon);
                } catch (Exception e) {
                }
                iconView = icon;

                ImageView checkMark = null;
                try {
                    checkMark = view.findViewById(R.id.checkMark);
                } catch (Exception e) {
                }
                overlayView = checkMark;

                EzSimpleTextView title = null;
                try {
                    title = view.findViewById(R.id.title);
                } catch (Exception e) {
                }
                titleText = title;

                View area1 = null;
                try {
                    area1 = view.findViewById(R.id.area1);
                } catch (Exception e) {
                }
                titleArea = area1;

                View area2 = null;
                try {
                    area2 = view.findViewById(R.id.area2);
                } catch (Exception e) {
                }
                sizeArea = area2;

                EzSimpleTextView path = null;
                try {
                    path = view.findViewById(R.id.path);
                } catch (Exception e) {
                }
                pathText = path;

                TextView date = null;
                try {
                    date = view.findViewById(R.id.date);
                } catch (Exception e) {
                }
                dateText = date;

                TextView count = null;
                try {
                    count = view.findViewById(R.id.count);
                } catch (Exception e) {
                }
                countText = count;

                EzSimpleTextView summary = null;
                try {
                    summary = view.findViewById(R.id.summary);
                } catch (Exception e) {
                }
                summaryText = summary;

                EzSimpleTextView hanja = null;
                try {
                    hanja = view.findViewById(R.id.hanja);
                } catch (Exception e) {
                }
                extraText = hanja;

                TextView extra = null;
                try {
                    extra = view.findViewById(R.id.extra);
                } catch (Exception e) {
                }
                typeText = extra;

                ProgressBar progress = null;
                try {
                    progress = view.findViewById(R.id.progress);
                } catch (Exception e) {
                }
                progressBar = progress;

                TextView size = null;
                try {
                    size = view.findViewById(R.id.size);
                } catch (Exception e) {
                }
                sizeText = size;

                TextView age = null;
                try {
                    age = view.findViewById(R.id.age);
                } catch (Exception e) {
                }
                ageText = age;

                View leftMore = null;
                try {
                    leftMore = view.findViewById(R.id.leftMore);
                } catch (Exception e) {
                }
                leftButtonArea = leftMore;

                View rightMore = null;
                try {
                    rightMore = view.findViewById(R.id.rightMore);
                } catch (Exception e) {
                }
                rightButtonArea = rightMore;

                ViewGroup menu = null;
                try {
                    menu = view.findViewById(R.id.layout3);
                } catch (Exception e) {
                }
                menuContainer = menu;

                AppCompatCheckedTextView checkbox = null;
                try {
                    checkbox = view.findViewById(R.id.checkbox);
                } catch (Exception e) {
                }
                checkedLabel = checkbox;

                ImageButton btn1 = null;
                try {
                    btn1 = view.findViewById(R.id.btn1);
                } catch (Exception e) {
                }
                firstButton = btn1;

                ImageButton btn2 = null;
                try {
                    btn2 = view.findViewById(R.id.btn2);
                } catch (Exception e) {
                }
                secondButton = btn2;

                ImageButton btn3 = null;
                try {
                    btn3 = view.findViewById(R.id.btn3);
                } catch (Exception e) {
                }
                thirdButton = btn3;

                ImageButton btn4 = null;
                try {
                    btn4 = view.findViewById(R.id.btn4);
                } catch (Exception e) {
                }
                fourthButton = btn4;

                // Cancels the load and prefetch queues; the icon queue is left alone.
                resetTasks();
            }
        }

        /**
         * Static accessor called through an instance in bindDetail. It returns null for layouts
         * without an icon view.
         */
        static ImageView iconOf(ItemViewHolder holder) {
            return holder.iconView;
        }

        /**
         * Expects the bundle's list to hold the adapter position as a decimal string followed by
         * the text, the shape sendMessage builds. Example:
         * sendMessage(CODE_LIST_UPDATE_FOLDER_INFO_SIMPLE, 4, "12 items") gives ["4", "12 items"].
         * If the holder now sits at position 7, the message is dropped and false returned; at
         * position 4, the size text shows "12 items" and the date text is hidden.
         */
        private boolean handleMessage(Message msg) {
            try {
                Bundle message = msg.getData();
                if (message == null) {
                    return false;
                }
                // If fromValue returns null, the switch below throws NullPointerException, and the
                // outer catch turns that into false.
                AppMessage code = AppMessage.fromValue(msg.what);
                ArrayList<String> lst = message.getStringArrayList("list");

                if (lst == null || lst.size() < 2) {
                    return false;
                }

                long msgIndex;
                String info;
                try {
                    // A non-numeric first entry returns false rather than throwing.
                    msgIndex = Long.parseLong(lst.get(0));
                    info = lst.get(1);
                } catch (Exception ignored) {
                    return false;
                }

                // ignore updates meant for an item this holder no longer shows
                if (msgIndex != getAdapterPosition()) {
                    return false;
                }

                switch (code) {
                    case CODE_LIST_UPDATE_FOLDER_INFO_DETAIL:
                        // Empty text leaves the row unchanged, yet the message still counts as
                        // handled because the break leads to return true.
                        if (!info.isEmpty()) {
                            ViewUtils.showView(getDetailArea());
                            ViewUtils.showView(getDateText());
                            ViewUtils.hideView(getSizeText());
                            // The detail form shows the date text at 0.8 scale with the size text
                            // hidden; the simple form below swaps the two.
                            ViewUtils.setTextScale(getDateText(), 0.8f);
                            ViewUtils.setText(getDateText(), info);
                        }
                        break;

                    case CODE_LIST_UPDATE_FOLDER_INFO_SIMPLE:
                        if (!info.isEmpty()) {
                            ViewUtils.showView(getDetailArea());
                            ViewUtils.hideView(getDateText());
                            ViewUtils.showView(getSizeText());
                            ViewUtils.setText(getSizeText(), info);
                        }
                        break;

                    default:
                        return false;
                }

                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Handles a copy of the incoming Message, so handleMessage never changes the one the
         * Looper delivered. Any exception yields false, which passes the message on to Handler's
         * own handleMessage.
         */
        private boolean onMessage(Message msg) {
            try {
                Message msg2 = new Message();
                msg2.copyFrom(msg);

                return handleMessage(msg2);
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Packs the index and description as strings for uiHandler through
         * ViewUtils.sendListMessage. handleMessage parses the index back and drops the message
         * unless it equals the holder's adapter position at delivery time.
         */
        public void sendMessage(AppMessage msgCode, long index, String description) {
            try {
                ArrayList<String> list = new ArrayList<>();
                list.add(String.valueOf(index));
                list.add(description);
                ViewUtils.sendListMessage(this.uiHandler, msgCode.getValue(), list);
            } catch (Exception ignored) {
            }
        }

        /**
         * Null tasks are ignored. Otherwise the load queue is cancelled before the new task is
         * executed, so a later load request replaces an earlier one.
         */
        public void postLoad(Runnable task) {
            if (task == null) {
                return;
            }
            try {
                cancelLoads();
                loadQueue.execute(task);
            } catch (Exception ignored) {
            }
        }

        /**
         * Exceptions from cancelNow are dropped, so callers such as bindDetail and resetTasks
         * carry on.
         */
        public void cancelLoads() {
            try {
                loadQueue.cancelNow();
            } catch (Exception ignored) {
            }
        }

        public void resetTasks() {
            cancelLoads();
            cancelPrefetch();
        }

        /**
         * Same cancel-then-execute order as postLoad, applied to the prefetch queue only.
         */
        public void postPrefetch(Runnable task) {
            if (task == null) {
                return;
            }
            try {
                cancelPrefetch();
                prefetchQueue.execute(task);
            } catch (Exception ignored) {
            }
        }

        public void cancelPrefetch() {
            try {
                prefetchQueue.cancelNow();
            } catch (Exception ignored) {
            }
        }

        @Override
        public ImageView getIconView() {
            return iconView;
        }

        @Override
        public ViewGroup getContainer() {
            return contentContainer;
        }

        /**
         * Same pattern on the icon queue, which neither resetTasks nor bindDetail cancels.
         */
        public void postIconLoad(Runnable task) {
            if (task == null) {
                return;
            }
            try {
                cancelIconLoads();
                iconQueue.execute(task);
            } catch (Exception ignored) {
            }
        }

        public void cancelIconLoads() {
            try {
                iconQueue.cancelNow();
            } catch (Exception ignored) {
            }
        }

        /**
         * Opens from offset 0; the result is whatever FileCache.open reports.
         */
        public boolean loadFile(Context ctx, String path) {
            return loadFileAt(ctx, path, 0L);
        }

        public boolean loadFileAt(Context ctx, String path, long offset) {
            return fileOperator.open(ctx, path, offset);
        }

        public View getRootView() {
            return rootView;
        }

        public AppCompatCheckedTextView getCheckBox() {
            return checkedLabel;
        }

        public ImageButton getThirdButton() {
            return thirdButton;
        }

        public TextView getCountText() {
            return countText;
        }

        public TextView getTypeText() {
            return typeText;
        }

        public ImageView getThumbnail() {
            return thumbnailView;
        }

        public View getLeftButtonArea() {
            return leftButtonArea;
        }

        public View getRightButtonArea() {
            return rightButtonArea;
        }

        public FileCache getFileOperator() {
            return fileOperator;
        }

        public EzSimpleTextView getSummaryText() {
            return summaryText;
        }

        public EzSimpleTextView getTitleText() {
            return titleText;
        }

        public View getTitleArea() {
            return titleArea;
        }

        public View getSizeArea() {
            return sizeArea;
        }

        public EzSimpleTextView getPathText() {
            return pathText;
        }

        public TextView getAgeText() {
            return ageText;
        }

        public TextView getDateText() {
            return dateText;
        }

        public TextView getSizeText() {
            return sizeText;
        }

        public ImageView getBadgeView() {
            return badgeView;
        }

        public ImageButton getSecondButton() {
            return secondButton;
        }

        public ImageButton getFirstButton() {
            return firstButton;
        }

        /**
         * Returns loadQueue's getLastTouched value rather than a count kept by this holder.
         */
        public long getLoadCount() {
            return loadQueue.getLastTouched();
        }

        public View getCheckArea() {
            return checkArea;
        }

        public ViewGroup getMenuContainer() {
            return menuContainer;
        }

        public View getInfoArea() {
            return infoArea;
        }

        public View getDetailArea() {
            return detailArea;
        }

        public View getActionArea() {
            return actionArea;
        }

        public ImageView getOverlayView() {
            return overlayView;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public ImageButton getFourthButton() {
            return fourthButton;
        }

        public EzSimpleTextView getExtraText() {
            return extraText;
        }

        /** The arrow that expands or collapses a folder row of a tree list; null when the row has none. */
        public ImageView getThumbnailView() {
            // Looked up on every call instead of being cached in the constructor. Unlike
            // getThumbnail, it does not return the tmb view.
            return itemView.findViewById(R.id.btn_expand);
        }
    }
}
