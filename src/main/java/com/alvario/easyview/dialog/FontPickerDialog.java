/*
 * Shows a dark dialog listing the font files found in the download folder, or in its font
 * subfolder. A long press on a row picks that font, and each row's menu button can delete the
 * file. Most work runs through a main-looper Handler: the constructor posts MSG_GET_FONT_LIST,
 * handleMessage starts FontLoader with a FontLoadCallback, and the callback fills fontFiles and
 * posts a show message. handleMessage then turns those paths into BookEntry items for the
 * FileListManager. The row binder, the message handler and the callback share selectedFontPath,
 * fontFiles and prefixLength. Errors are swallowed throughout, and a failed load closes the
 * dialog.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.TextViewSettingsPage;
import app.settings3.AppMessage;
import app.theme.ThemeStyle;
import app.viewer.FontLoader;
import app.viewer.ThemeHelper;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FontListAdapter;
import com.alvario.easyview.recyclerview.FontListItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FontPickerDialog extends BaseDialog {

    /**
     * Caller hooks. handleRefresh gets a runnable that reloads the list and decides whether to run
     * it. If handleFontSelected returns true after a long press, the dialog dismisses itself.
     */
    public static abstract class FontSelectionListener {
        public abstract boolean handleRefresh(FontPickerDialog dialog, Runnable runnable);
        public abstract boolean handleFontSelected(FontPickerDialog dialog, String fontPath);
    }

    private static final ThemeStyle dialogTheme = ThemeStyle.DARK_FULL;
    /**
     * Lets the anonymous listener and dialog callback refer to this dialog, where `this` would
     * mean the inner object.
     */
    private final FontPickerDialog self = this;
    /**
     * Raw list of font path strings written by FontLoadCallback. It is cleared and refilled on
     * each load and read when the list is shown.
     */
    private final List fontFiles = new ArrayList();
    private final FileListManager fontList;
    private final FontSelectionListener listener2;

    /**
     * Path of the highlighted row. It starts as the app's current font and is replaced on each
     * long press.
     */
    private String selectedFontPath = "";
    /**
     * Created at the end of the constructor, after fontList is assigned, so handled messages
     * always find the list manager set.
     */
    private Handler handler = null;
    /**
     * Number of leading characters toFontPreview strips from each subtitle. It is recomputed on
     * every load and is 0 until the first one.
     */
    private int prefixLength = 0;


    public FontPickerDialog(AppCompatActivity activity, boolean keepScreenOn, FontSelectionListener listener) {
        super(activity, R.layout.dialog_fontpicker2, R.id.layoutRoot, dialogTheme,true);

        this.listener2 = listener;
        // The font already in use starts out highlighted.
        selectedFontPath = MyApp.instance.getCurrentFontPath();

        TextView titleView = (TextView) contentView.findViewById(R.id.txtTitle);
        // Each view lookup is null-checked, so a layout without that view simply lacks the
        // control.
        if (titleView != null) ViewUtils.setTextResource(titleView, R.string.font_title);

        View closeButton = (ImageButton) contentView.findViewById(R.id.btnClose);
        if (closeButton != null) closeButton.setOnClickListener(view -> onCloseClicked(view));

        View infoButton = (TextView) contentView.findViewById(R.id.txtInfo);
        if (infoButton != null) infoButton.setOnClickListener(view -> onInfoClicked(activity, view));

        View refreshButton = contentView.findViewById(R.id.txtRefresh);
        if (refreshButton != null) refreshButton.setOnClickListener(view -> onRefreshClicked(view));

        ListItemCallbacks.SelectionListener selectionListener = new ListItemCallbacks.SelectionListener() {
            @Override
            public AppCompatActivity getActivity() { return activity; }

            @Override
            public boolean onItemClick(View view, ListItemHolder item, RecyclerView.ViewHolder viewHolder) { return false; }

            @Override
            public boolean onItemLongClick(View view, ListItemHolder item, RecyclerView.ViewHolder viewHolder) {
                try {
                    if (listener2 != null) {
                        FontListItemData data = (FontListItemData) item.getData();
                        // A row name that parses as a BookEntry yields its first segment as the
                        // font path; otherwise the raw name is used.
                        BookEntry entry = BookEntry.parse(data.name);
                        String fontPath = data.name;
                        if (entry != null) {
                            fontPath = entry.getFirstSegment();
                        }

                        // The highlight is updated and redrawn before the listener is asked, so
                        // the new selection shows even if the dialog stays open.
                        selectedFontPath = fontPath;
                        ViewUtils.sendMessage(handler, AppMessage.MSG_LIST_UPDATE.getValue());
                        if (listener2.handleFontSelected(self, fontPath)) {
                            dismiss2();
                            return true;
                        }
                    }
                } catch (Exception e) {}
                // Reached when there is no listener, the listener declines, or any step throws.
                return false;
            }

            @Override
            public void onBind(RecyclerView.ViewHolder viewHolder, int position, ListItemHolder entry) {
                if (viewHolder == null) return;

                try {
                    final FontListAdapter.FontItemHolder holder = (FontListAdapter.FontItemHolder) viewHolder;
                    AppCompatActivity activity = this.getActivity();
                    applyStyle(activity, (ViewGroup) viewHolder.itemView);

                    FontListItemData data = (FontListItemData) entry.getData();
                    String fontPath = data.name;

                    // selected.
                    holder.itemView.setSelected(getSelectedFontPath(self).equalsIgnoreCase(fontPath));

                    // get display name.
                    String title = toFontLabel(fontPath);
                    String subtitle = toFontPreview(fontPath);

                    // title.
                    holder.getTitleView().setMaxLine(1);
                    holder.getTitleView().setFileType(false);
                    holder.getTitleView().setText(title);

                    // subtitle.
                    holder.getSubtitleView().setMaxLine(1);
                    holder.getSubtitleView().setFileType(false);
                    holder.getSubtitleView().setText(subtitle);

                    // override font name.
                    try {
                        // A non-empty label from FontLoader replaces the file-name title.
                        String overrideName = FontLoader.getFontLabel(activity, fontPath);
                        if (overrideName != null && !overrideName.isEmpty()) {
                            ViewUtils.setTextSafe(holder.getTitleView(), overrideName);
                        }
                    } catch (Exception e) {}

                    // set icon.
                    try {
                        boolean isLight = isLightStatusBar();
                        ItemViewHelper.setFileIcon(activity, holder.getThumbnailView(), fontPath, true, isLight);
                    } catch (Exception e) {}

                    // apply font style.
                    try {
                        // Each title is drawn in its own font when the typeface loads; otherwise
                        // the default stays.
                        Typeface typeface = TextViewSettingsPage.loadTypeface(fontPath);
                        if (holder.getTitleView() != null && typeface != null) {
                            holder.getTitleView().setTypeface(typeface, android.graphics.Typeface.NORMAL);
                        }
                    } catch (Exception e) {}

                    // menu button.
                    ImageView btnMenu = holder.getMenuButton();
                    if (btnMenu != null) {
                        // On a light status bar the menu icon gets a semi-transparent black tint
                        // so it stays visible.
                        if (isLightStatusBar()) {
                            ViewUtils.applyTint(btnMenu, Color.parseColor("#88000000"));
                        }
                        // The menu button asks to delete this row's font file.
                        btnMenu.setOnClickListener(view -> showRemoveDialog(activity, fontPath, holder, view));
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onExpandChanged(boolean isExpanded, RecyclerView.ViewHolder viewHolder) {
                try {
                    // rotate arrow picture.
                    final FontListAdapter.FontItemHolder holder = (FontListAdapter.FontItemHolder) viewHolder;
                    // The arrow turns 180 degrees when the row is expanded and returns to 0 when
                    // it is collapsed.
                    holder.getArrowView().setRotation(isExpanded ? 180 : 0);
                } catch (Exception e) {}
            }

            private void showRemoveDialog(AppCompatActivity activity, String name, FontListAdapter.FontItemHolder holder, View view) {
                try {
                    BookEntry info = BookEntry.parse(name);
                    // Only names that parse as a BookEntry can be deleted; any other name returns
                    // without showing anything.
                    if (info == null) return;

                    String first = info.getFirstSegment();
                    // The first segment is resolved to an absolute path, and that path is what
                    // gets deleted.
                    String fname = StoragePaths.resolveAbsolute(activity, first);
                    // The confirmation text puts the row's displayed title in brackets above the
                    // removal prompt.
                    String title = "[" + holder.getTitleView().getText().toString() + "]";
                    String message = title + "\n" + ViewUtils.getStringRes(activity, R.string.file_remove_confirm);

                    // show dialog.
                    AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
                    builder.setMessage(message)
                            .setPositiveButton(ViewUtils.getStringRes(activity, R.string.menu_delete), (dialog, id) -> confirmRemove(activity, fname, dialog, id))
                            .setNegativeButton(ViewUtils.getStringRes(activity, R.string.label_no), null);

                    // Dismissing the confirmation has no effect.
                    builder.setOnDismissListener(dialog -> noop(dialog));

                    ThemeHelper.showBuilderDialog(activity, builder);
                } catch (Exception e) {}
            }

            private void confirmRemove(AppCompatActivity activity, String name, DialogInterface dialog, int id) {
                // Only a successful delete drops the cached font and reloads the list. A failed
                // delete leaves everything unchanged.
                if (SafFileUtils.deleteFile(activity, name)) {
                    // remove cache.
                    FontLoader.removeFont(activity, name);

                    // reload list.
                    ViewUtils.sendMessage(handler, AppMessage.MSG_GET_FONT_LIST_UPDATE.getValue());
                }
            }

            private static void noop(DialogInterface dialog) {}
        };

        // create list manager.
        RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.commonList);
        // The list uses one adapter, built on the tree item layout, and reports row events to
        // selectionListener.
        fontList = new FileListManager(null, listView, Collections.singletonList(new FontListAdapter(R.layout.item_filelist_tree)), selectionListener);

        // init font list.
        fontList.setTreeMode(true);
        // Rows appear without animation, and no filter is applied.
        fontList.setAnimateEnabled(false);
        fontList.setFilterActive(false);

        // set show event listener.
        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onShown() {
                super.onShown();

                // set bottom padding.
                try {
                    boolean hasNavBar = ViewUtils.hasNavigationBar(FontPickerDialog.this.getActivity());
                    // With a navigation bar, the spacer height is the reported navigation bar
                    // height plus the list's bottom padding.
                    if (hasNavBar) {
                        // The spacer is only resized when it exists in the layout.
                        View bottomView = contentView.findViewById(R.id.layoutBottomPadding);
                        if (bottomView != null) {
                            int height = ViewUtils.getNavigationBarHeight(FontPickerDialog.this.getActivity()) + getFontListOf(self).getRecyclerView().getPaddingBottom();
                            bottomView.getLayoutParams().height = height;
                        }
                    }
                } catch (Exception e) {}

                // scroll to selection.
                if (getFontListOf(self).getSelectedPosition() >= 0) {
                    try {
                        getFontListOf(self).scrollTo(getFontListOf(self).getSelectedPosition());
                    } catch (Exception e) {}
                }
            }
        });

        // create message handler.
        try {
            // A main-looper handler runs list updates on the UI thread, even when the loader
            // callback arrives elsewhere. Posting MSG_GET_FONT_LIST starts the first load.
            handler = new Handler(Looper.getMainLooper(), message -> handleMessage(activity, message));
            ViewUtils.sendMessage(handler, AppMessage.MSG_GET_FONT_LIST.getValue());
        } catch (Exception e) {}
    }

    /**
     * These static accessors let FontLoadCallback and the inner listener reach the dialog's
     * private state.
     */
    static FontPickerDialog getSelf(FontPickerDialog dialog) {
        return dialog.self;
    }

    static List getFontFiles(FontPickerDialog dialog) {
        return dialog.fontFiles;
    }

    static Handler getHandler(FontPickerDialog dialog) {
        return dialog.handler;
    }

    static FileListManager getFontListOf(FontPickerDialog dialog) {
        return dialog.fontList;
    }

    static FontSelectionListener getListener(FontPickerDialog dialog) {
        return dialog.listener2;
    }

    static String getSelectedFontPath(FontPickerDialog dialog) {
        return dialog.selectedFontPath;
    }

    static void setSelectedFontPath(FontPickerDialog dialog, String selectedFontPath) {
        dialog.selectedFontPath = selectedFontPath;
    }

    static String getFontLabel(FontPickerDialog dialog, String path) {
        return dialog.toFontLabel(path);
    }

    static String getFontPreview(FontPickerDialog dialog, String path) {
        return dialog.toFontPreview(path);
    }


    private String toFontLabel(String fontPath) {
        // For example, a path ending in "fonts/Sans.ttf" gives the file's base name as the title.
        return ViewUtils.getBaseName(fontPath);
    }

    private String toFontPreview(String fontPath) {
        String preview = ViewUtils.normalizeName(fontPath);
        try {
            // If stripping the prefix throws, the full normalized path is kept as the subtitle.
            preview = ViewUtils.removePrefix(preview, prefixLength);
        } catch (Exception e) {}
        return preview;
    }

    /**
     * The position starts as the selected row, but an update message uses the first visible row so
     * a reload keeps its scroll. If the result is negative, the selection is cleared and the
     * current font's path is selected. For example, -1 becomes 3 when that font sits at index 3,
     * or stays -1 if it is not found. Any exception gives -1.
     */
    private int resolveScrollPosition(AppMessage msg) {
        try {
            int pos = getFontList().getSelectedPosition();
            if (msg == AppMessage.MSG_LIST_SHOW_UPDATE) {
                pos = getFontList().getFirstVisibleIndex();
            }
            if (pos < 0) {
                getFontList().setSelectedPosition(-1);
                getFontList().selectPath(MyApp.instance.getCurrentFontPath());
                pos = getFontList().getSelectedPosition();
            }
            return pos;
        } catch (Exception e) {
            return -1;
        }
    }


    // [OnClickListener] Close the dialog.
    private void onCloseClicked(View view) {
        try {
            dismiss2();
        } catch (Exception e) {}
    }

    // [OnClickListener] No operation.
    private static void onNoOpClicked(DialogInterface dialog, int which) {}

    // [OnClickListener] Show font help.
    private static void onInfoClicked(AppCompatActivity activity, View view) {
        // show message.
        try {
            String title = ViewUtils.getStringRes(activity, R.string.font_title);
            String message = ViewUtils.getStringRes(activity, R.string.info_font_help);
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilderWithStyle(activity, ThemeStyle.DARK, false);
            // The help dialog's only button closes it and does nothing else.
            builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(ViewUtils.getStringRes(activity, R.string.menu_save), (dialog, which) -> onNoOpClicked(dialog, which));
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception e) {}
    }

    //[OnRunnable] Refresh font list.
    private void requestFontListReload() {
        // reload font list.
        try {
            ViewUtils.sendMessage(handler, AppMessage.MSG_GET_FONT_LIST_UPDATE.getValue());
        } catch (Exception e) {}
    }

    // Refresh event.
    private void onRefreshClicked(View view) {
        // refresh.
        try {
            if (listener2 != null) {
                // The listener decides whether and when the reload runs, by invoking the runnable.
                listener2.handleRefresh(this, () -> requestFontListReload());
            }
        } catch (Exception e) {}
    }

    // Handle message.
    private boolean handleMessage(AppCompatActivity activity, Message msgObj) {
        // parse message.
        try {
            Message msgClone = new Message();
            msgClone.copyFrom(msgObj);
            AppMessage msg = AppMessage.fromValue(msgClone.what);
            // Message values not handled below fall through to return false.
            switch (msg) {
                case MSG_GET_FONT_LIST_UPDATE:
                case MSG_GET_FONT_LIST: {
                    // load font list.
                    try {
                        // Fonts are looked up under the "#DOWN" special location. Its path prefix
                        // length is stored so subtitles can leave it out. In subfolder mode,
                        // "/font/" is appended to the folder.
                        String destPath = ViewUtils.normalizePath(StoragePaths.resolveSpecialPath(activity, "#DOWN"));
                        prefixLength =ViewUtils.getPathPrefix(destPath).length();

                        String subPath = ViewUtils.isSubfolderMode() ? ViewUtils.joinPath(destPath, "/font/") : destPath;
                        // The callback carries this message, so an update load comes back as
                        // MSG_LIST_SHOW_UPDATE and a first load as MSG_LIST_SHOW.
                        FontLoader.loadFontList(activity, subPath, new FontLoadCallback(this, msg));
                    } catch (Exception e) {}
                    return true;
                }

                case MSG_LIST_SHOW:
                case MSG_LIST_SHOW_UPDATE: {
                    // show font list.
                    try {
                        List items = new ArrayList();
                        for (String filePath : (List<String>) fontFiles) {
                            // Paths that BookEntry cannot build an entry from are skipped, so
                            // items can be shorter than fontFiles.
                            BookEntry entry = BookEntry.buildFromFile(new File(filePath), true);
                            if (entry == null) continue;
                            items.add(entry);
                        }

                        // scroll position.
                        int pos = resolveScrollPosition(msg);
                        if (pos >= items.size()) {
                            pos = items.size() - 1;
                        }

                        // set items.
                        getFontList().setItems(items);
                        // A negative position is resolved again against the new items, which
                        // selects the current font if it is present.
                        if (pos < 0) pos = resolveScrollPosition(msg);
                        getFontList().scrollTo(pos);
                        getFontList().updateView();
                    } catch (Exception e) {}
                    return true;
                }

                case MSG_LIST_UPDATE: {
                    // force update.
                    try {
                        getFontList().updateView();
                    } catch (Exception e) {}
                    return true;
                }

                case MSG_CLOSE: {
                    // This is posted by FontLoadCallback when a load fails or its result cannot be
                    // applied.
                    try {
                        dismiss2();
                    } catch (Exception e) {}
                    return true;
                }
            }
        } catch (Exception e) {}
        // Unhandled message values and exceptions from the outer block report the message as not
        // handled.
        return false;
    }

    /**
     * This public accessor returns the same manager that getFontListOf returns.
     */
    public FileListManager getFontList() {
        return fontList;
    }
}
