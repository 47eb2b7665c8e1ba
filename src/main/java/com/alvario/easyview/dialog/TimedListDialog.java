/*
 * Lists titles found in the current text in a RecyclerView and reports the picked title and its
 * offset to an ItemSelectCallback. When the dialog is shown, loading starts on a BackgroundTask
 * thread. loadItems reads a single on-disk cache, or extracts titles and writes them back. It then
 * picks the last title at or before the threshold offset and hands the list to applyItems on the
 * UI thread. The cache is valid only while it is under two hours old and its header matches both
 * the book key and the current title-rule signature. Progress messages open after 500 ms and close
 * once loading ends or fails. Confirming an edit in TextEditDialog clears the cache and reloads.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.prefs.TextBuilder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.text.TextFilter;
import app.text.TitleExtractor;
import app.text.TitleItem;
import app.theme.ThemeStyle;
import app.viewer.MessageDispatcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class TimedListDialog extends BaseDialog {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    // Instance fields
    private ItemAdapter adapter = null;
    /**
     * A true return from onItemSelected dismisses the dialog.
     */
    private final ItemSelectCallback
            callback;

    /**
     * Passed to TitleExtractor as its include-all flag.
     */
    private final boolean includeAll;
    /**
     * Text offset used to choose which title starts out selected.
     */
    private final int threshold;

    private RecyclerView recyclerView = null;

    /**
     * Runs loadItems off the UI thread; it is cancelled when the dialog is dismissed.
     */
    private final BackgroundTask asyncExecutor;
    private final long cacheExpiryMillis;

    /**
     * Set from builder.size() and used as the total when formatting each title's percentage.
     */
    private int currentLevel = 0;
    /**
     * Passed to the layout manager as its orientation value. The starting value 1 is
     * LinearLayoutManager's vertical orientation.
     */
    private int spanCount = 1;
    /**
     * Index of the highlighted and scrolled-to title; -1 means none.
     */
    private int selectedIndex = -1;

    /**
     * Book identity written as the cache's first line and compared on read.
     */
    private String savedKey = "";

    protected LinearLayoutManager layoutManager;

    // Constructor
    public TimedListDialog(AppCompatActivity activity,
                           boolean extractAll,
                           String key,
                           TextBuilder builder,
                           int threshold,
                           ItemSelectCallback callback) {

        super(activity, R.layout.timed_list_view,
                R.style.BackgroundColor,
                THEME, true);

        // 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
        this.cacheExpiryMillis = 2 * 60 * 60 * 1000;

        this.callback = callback;
        this.includeAll = extractAll;
        this.threshold = threshold;

        this.asyncExecutor = new BackgroundTask();

        this.currentLevel = builder.size();
        this.selectedIndex = -1;

        this.savedKey = key;
        // Keeps the raw key unless it parses as a BookEntry, in which case the storage-root prefix
        // is stripped from its first segment.
        try {
            BookEntry entry = BookEntry.parse(key);
            if (entry != null) {
                this.savedKey = StoragePaths.stripRootPrefix(activity,
                        entry.getFirstSegment());
            }
        } catch (Exception ignored) {
        }

        setupViews(activity, builder);
    }

    /**
     * Static wrappers used by TimedListDialogConfirmListener to reach the private cache and load
     * methods.
     */
    static void clearCache(TimedListDialog dialog, Context ctxt) {
        dialog.deleteCache(ctxt);
    }

    static void startLoad(TimedListDialog dialog, AppCompatActivity activity, TextBuilder builder) {
        dialog.scheduleLoad(activity, builder);
    }

    // ===== Cache =====
    private boolean isCacheExpired(Context ctxt) {
        // Deletes a cache older than the expiry and then returns false. A fresh cache, or any
        // exception, returns true. readCache ignores the result and relies only on the deletion.
        // For example, a file modified three hours ago falls before now minus two hours and is
        // removed.
        try {
            String path = cacheName(ctxt);
            FileValidator fv = new FileValidator(ctxt, path);

            if (fv.lastModified() < System.currentTimeMillis() - cacheExpiryMillis) {
                deleteCache(ctxt);
                return false;
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    private void deleteCache(Context ctxt) {
        try {
            String path = cacheName(ctxt);
            SafFileUtils.deleteFile(ctxt, path);
        } catch (Exception ignored) {
        }
    }

    /**
     * One fixed cache file serves every book, so the key and signature header lines are what tie
     * it to one book and rule set.
     */
    private String cacheName(Context ctxt) {
        return MyApp.instance.getCachePath(ctxt, ".text_title_list" + ".cache");
    }

    // ===== Settings Signature =====
    private String getListSignature(Context ctxt) {
        // Returns an empty string when the title rules fail to load. Otherwise it returns the
        // normalised text of the rule set, stored as the cache's second line.
        TextFilter.RuleSet ruleSet = new TextFilter.RuleSet();
        if (!ruleSet.loadEasyview(ctxt, MyApp.instance.getSettings(), ".text_title_list"))
            return "";

        String signature = ViewUtils.normalizeText(ruleSet.toString());
        return signature;
    }

    // ===== Event Handlers =====
    private void onRefreshClick(View v) {
        // The click only closes the dialog; errors are dropped.
        try {
            dismiss2();
        } catch (Exception ignored) {
        }
    }

    private void onConfirmClick(AppCompatActivity activity, TextBuilder builder, View v) {
        // Opens an edit dialog whose listener clears the cache and reloads the titles when the
        // edit reports a change.
        try {
            TextEditDialog dlg = new TextEditDialog(activity,
                    new TimedListDialogConfirmListener(this, activity,
                            builder));
            dlg.show();
        } catch (Exception ignored) {
        }
    }

    // ===== UI Update =====
    private void applyItems(List<TitleItem> items, AppCompatActivity activity) {
        // Runs on the UI thread. The finally block posts the progress-close message even if
        // updating the list fails.
        try {
            adapter.clearItems();
            adapter.setItems(items, true);

            if (selectedIndex >= 0)
                recyclerView.scrollToPosition(selectedIndex);
        } catch (Exception ignored) {
        } finally {
            MessageDispatcher.postMessage(activity, dialogType,
                    AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    // ===== Data Loading =====
    private void loadItems(AppCompatActivity activity, TextBuilder builder) {
        // Runs on the background thread. The delayed progress message appears only if loading
        // takes longer than 500 ms before applyItems closes it.
        try {
            MessageDispatcher.postMessageDelayed(activity, dialogType,
                    AppMessage.WM_MSG_PROGRESS_DELAY, 500);

            // Search titles
            TitleExtractor extractor = new TitleExtractor(MyApp.instance.getSettings(),
                    includeAll);
            // Caps extraction at 2000 titles, each cut to at most 50 characters.
            extractor.setMaxItems(2000);
            extractor.setMaxTitleLength(50);

            // Try to use title list cache
            List<TitleItem> items = readCache(activity);
            // A null or empty cache result triggers a fresh extraction. Only a non-empty result is
            // written back, so an empty extraction is repeated on each load.
            if ((items == null) || (items.isEmpty())) {
                deleteCache(activity);
                items = extractor.findTitles(activity, builder);
                if ((items != null) && (!items.isEmpty())) {
                    writeCache(activity, items);
                }
            }

            if (items == null)
                items = new ArrayList<>();

            // closest previous position
            selectedIndex = -1;
            // The loop stops at the first title past the threshold, so it keeps the last one at or
            // before it. With offsets 0, 1200 and 5000 and a threshold of 3000, selectedIndex
            // becomes 1. A threshold below the first offset leaves it at -1.
            for (int i = 0; i < items.size(); i++) {
                TitleItem item = items.get(i);
                if (threshold < item.offset)
                    break;
                selectedIndex = i;
            }

            // Copied to an unchanging local so the UI lambda can capture it.
            List<TitleItem> finalItems = items;
            ThreadUtils.runOnUi(activity, () -> applyItems(finalItems, activity)
            );
        } catch (Exception e) {
            // On failure no list is applied, so the progress message is closed here instead.
            MessageDispatcher.postMessage(activity, dialogType,
                    AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    private List<TitleItem> readCache(Context ctxt) {
        List<TitleItem> items = null;

        try {
            // Called only for its side effect of deleting an expired cache before the read.
            isCacheExpired(ctxt);

            String path = cacheName(ctxt);

            List<String> texts = SafFileUtils.readLinesWithEncoding(ctxt, path,
                    TextEncoding.ttUTF8);
            if ((texts != null) && (texts.size() > 2)) {
                String savedFile = texts.get(0);
                texts.remove(0);

                // This local shadows the field; the check below compares the file's key with
                // this.savedKey.
                String savedKey = texts.get(0);
                texts.remove(0);

                if (!savedKey.equalsIgnoreCase(getListSignature(ctxt))) {
                    // list settings changed
                    deleteCache(ctxt);
                    return null;
                }

                if (!savedFile.equalsIgnoreCase(this.savedKey)) {
                    deleteCache(ctxt);
                    return null;
                }

                items = new ArrayList<>();
                for (String text : texts) {
                    // Splits at the first '=', so later '=' characters stay in the title. For
                    // example, "1200=Chapter 3" gives offset 1200 and text "Chapter 3". A line
                    // with no '=' is skipped, and a bad number becomes offset 0.
                    int i = text.indexOf('=');
                    if (i < 0)
                        continue;
                    String offsetText = ViewUtils.substringRange(text, 0, i).trim();
                    int offset = 0;
                    try {
                        offset = Integer.parseInt(offsetText);
                    } catch (Exception ignored) {
                    }

                    String value = ViewUtils.substringFrom(text, i + 1).trim();
                    TitleItem item = new TitleItem(offset, value);

                    items.add(item);
                }

                if (items.isEmpty())
                    return null;
            }
        } catch (Exception ignored) {
            items = null;
        }

        return items;
    }

    private void writeCache(Context ctxt, List<TitleItem> items) {
        // The old file is removed first, so a list that is null or empty leaves no cache at all.
        try {
            String path = cacheName(ctxt);
            deleteCache(ctxt);

            if ((items != null) && (!items.isEmpty())) {
                List<String> texts = new ArrayList<>();
                texts.add(savedKey);
                texts.add(getListSignature(ctxt));

                for (TitleItem item : items)
                    texts.add(item.offset + "=" + item.text);

                SafFileUtils.writeLines(path, texts);
            }
        } catch (Exception ignored) {
        }
    }

    // ===== Start Load =====
    private void scheduleLoad(AppCompatActivity activity, TextBuilder builder) {
        try {
            // Any failure to start the thread is swallowed, so no load runs and no progress
            // message is posted.
            this.asyncExecutor.startThread(() -> loadItems(activity, builder));
        } catch (Exception ignored) {
        }
    }

    // ===== Setup =====
    public void setupViews(AppCompatActivity activity, TextBuilder builder) {
        // Wires buttons, adapter and layout, and registers show/dismiss callbacks; loading is
        // deferred until the dialog is shown.
        TextView textView = contentView.findViewById(R.id.list_views_tint);
        if (textView != null)
            ViewUtils.setTextRes(textView, R.string.title_titles);

        View itemView = contentView.findViewById(R.id.btn_possible_next);
        if (itemView != null) {
            itemView.setOnClickListener(v -> onRefreshClick(v)
            );
        }

        itemView = contentView.findViewById(R.id.btn_ok);
        if (itemView != null) {
            itemView.setOnClickListener(v -> onConfirmClick(activity,
                    builder, v)
            );
        }

        this.recyclerView = contentView.findViewById(R.id.grid_list_view);
        this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        this.adapter = new ItemAdapter(R.layout.list_item_preview);

        this.recyclerView.setClipToPadding(false);
        this.recyclerView.setAdapter(this.adapter);
        // The span count is unchanged here, so this call only installs a layout manager if the
        // layout did not provide one.
        setSpanCount(this.spanCount);

        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onDismissed() {
                closeKeyboard();
                asyncExecutor.cancel();
            }

            @Override
            public void onShown() {
                // Each show starts a new load; dismiss cancels the running task.
                closeKeyboard();
                startLoad(TimedListDialog.this, activity, builder);
            }
        });
    }

    /**
     * Keeps the first visible position across the change and creates a Wrapper_LinearLayoutManager
     * when none is set. The orientation is updated only when the value differs. Nothing happens
     * before recyclerView is set.
     */
    public void setSpanCount(int spanCount) {
        if (this.recyclerView == null)
            return;

        // Keep the current scroll position
        int i = 0;
        if (this.recyclerView.getLayoutManager() != null) {
            LinearLayoutManager layout =
                    (LinearLayoutManager) this.recyclerView.getLayoutManager();
            i = layout.findFirstVisibleItemPosition();
        }

        this.layoutManager = (LinearLayoutManager)
                this.recyclerView.getLayoutManager();
        if (this.layoutManager == null) {
            this.layoutManager = new Wrapper_LinearLayoutManager(
                    this.recyclerView.getContext(), spanCount, false);
            this.recyclerView.setLayoutManager(this.layoutManager);
        }

        if (this.spanCount != spanCount) {
            this.spanCount = spanCount;
            this.layoutManager.setOrientation(spanCount);
        }

        this.recyclerView.scrollToPosition(i);
    }

    // ===== Callback =====
    public static abstract class ItemSelectCallback {
        /**
         * Receives the title text and its offset; returning true closes the dialog.
         */
        public abstract boolean onItemSelected(String title, int value);
    }

    // ===== RecyclerView Adapter =====
    public class ItemAdapter extends RecyclerView.Adapter {
        private final int layoutRes;

        /**
         * Adapter-owned list; setItems copies into it, so later changes to the caller's list do
         * not reach the adapter.
         */
        private final List<TitleItem> items = new ArrayList<>();

        public ItemAdapter(int layoutResId) {
            this.layoutRes = layoutResId;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ViewGroup container;
            private final TextView labelView;
            private final TextView valueView;
            private final TextView percentView;
            /**
             * Offset of the bound title, stored via setValue.
             */
            private int selectedValue = 0;

            public ItemViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.item_view);

                labelView = itemView.findViewById(R.id.item_label);
                valueView = itemView.findViewById(R.id.item_value);
                percentView = itemView.findViewById(R.id.item_percent);
            }

            public void setValue(int value) {
                selectedValue = value;
            }

            public ViewGroup getContainer() {
                return this.container;
            }

            public TextView getLabel() {
                return this.labelView;
            }

            public TextView getValueView() {
                return this.valueView;
            }

            public TextView getPercentView() {
                return this.percentView;
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder typedHolder = (ItemViewHolder) holder;
            bindItem(typedHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The dialog closes when the callback returns true, and also when the callback throws.
         */
        private void onItemClick(TitleItem item, View view) {
            try {
                if (callback.onItemSelected(item.text, item.offset))
                    dismiss2();
            } catch (Exception ignored) {
                dismiss2();
            }
        }

        /**
         * Skips binding if the value or percent view is missing or the position is out of range.
         * Row 0 hides its number label; other rows show their position, so position 3 shows "3".
         * The row matching selectedIndex is marked selected.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            try {
                TextView textView = holder.getValueView();
                TextView percentage = holder.getPercentView();
                if (textView == null || percentage == null)
                    return;

                TitleItem item = getItem(position);
                if (item == null)
                    return;

                applyStyle(getActivity(), holder.getContainer());
                holder.getContainer().setSelected(position == selectedIndex);

                if (position == 0)
                    ViewUtils.hideView(holder.getLabel());
                else {
                    ViewUtils.showView(holder.getLabel());
                    holder.getLabel().setText(String.valueOf(position));
                }

                holder.setValue(item.offset);

                ViewUtils.setTextSafe(textView, item.text);
                ViewUtils.setTextSafe(percentage, MyApp.instance.formatPercent(item.offset,
                        currentLevel, "%"));

                holder.getContainer().setOnClickListener(
                        v -> onItemClick(item, v)
                );
            } catch (Exception ignored) {
            }
        }

        /**
         * Returns null for any position outside 0 to size−1 instead of throwing.
         */
        public TitleItem getItem(int position) {
            try {
                if ((position >= 0) && (position < items.size()))
                    return items.get(position);
            } catch (Exception ignored) {
            }
            return null;
        }

        public void setItems(List<TitleItem> newItems, boolean notify) {
            items.clear();
            items.addAll(newItems);
            if (notify)
                notifyDataSetChanged();
        }

        /**
         * Notifies only when something was removed, so clearing an empty list triggers no redraw.
         */
        public void clearItems() {
            if (!items.isEmpty()) {
                items.clear();
                notifyDataSetChanged();
            }
        }
    }
}
