/*
 * Shows the open-history list in a dark list dialog and handles its two menu actions. The
 * constructor installs HistoryItemClickListener, which records the tapped file in selectedPath and
 * opens a menu whose HistoryMenuListener calls back through the static accessors. Deleting one
 * entry uses that selectedPath, clearing removes all entries, and both then request a reload of
 * the history and file tabs.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

import java.util.List;

import app.settings3.LogLevel;
import app.settings3.SortOrder;
import app.settings3.TabMenu;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshState;

// About: Display open history
public class HistoryDialog extends ListDialogBaseView {
    private static final ThemeStyle theme2 = ThemeStyle.DARK;
    /**
     * Tab identifier passed to the base view, taken from the history entry of TabMenu.
     */
    private static final int tabId = TabMenu.MENU_TAB_HISTORY.getValue();

    public HistoryDialog(AppCompatActivity activity, ItemCallback callback) {
        // construct with layout and then add controls
        super(activity, tabId, R.string.switch_history, theme2, false, false, callback);

        // click handler
        itemListener = new HistoryItemClickListener(this, activity);

        // load the items for the first time
        loadHistory(activity);
    }
    // ==========================
    // accessors for the menu listener

    static void callClearHistory(HistoryDialog p, AppCompatActivity activity)
    {
        p.clearHistory(activity);
    }

    static void callDeleteHistory(HistoryDialog p, AppCompatActivity activity)
    {
        p.deleteHistory(activity);
    }

    private void clearHistory(AppCompatActivity activity) {
        try {
            MyApp.settings.clearHistory(activity);
            MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.msg_clear_history_done);
            TabRefreshState.requestHistoryAndFileReload();
        } catch (Exception ignored) {
        }
    }

    private void deleteHistory(AppCompatActivity activity) {
        try {
            // selectedPath is the file recorded by the latest item click; the click handler resets
            // it to an empty string before filtering, so a tap on a folder leaves it empty.
            MyApp.settings.deleteHistoryItem(activity, selectedPath);
            Context applicationContext = activity.getApplicationContext();
            MessageDispatcher.showLevelResource(applicationContext, LogLevel.SYSTEM, R.string.msg_delete_history_done);
            TabRefreshState.requestHistoryAndFileReload();
            MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.operation_completed);
        } catch (Exception ignored) {
        }
    }

    /**
     * Load the history list.
     */
    private boolean loadHistory(AppCompatActivity activity) {
        try {
            // set flags for additional data
            adapter.setTreeMode(false);
            // do not show sub-folders
            adapter.setExpandSubfolders(false);

            // History is shown as a flat list, without tree grouping or sub-folder expansion, and
            // SortOrder.NONE keeps the order the settings return; any failure yields false.
            List<String> folders = MyApp.settings.getHistoryList(activity, true);
            return ItemViewHelper.reloadList(activity, adapter, folders, SortOrder.NONE);
        } catch (Exception ignored) {
        }
        return false;
    }
}
