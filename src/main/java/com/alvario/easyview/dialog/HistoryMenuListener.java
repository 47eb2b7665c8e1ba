/*
 * Maps the index picked in the history pop-up menu to its MenuCommand and runs delete-selected or
 * clear-all on the HistoryDialog.
 */
package com.alvario.easyview.dialog;

import java.util.List;

import app.remote.ViewUtils;
import app.settings3.MenuCommand;

class HistoryMenuListener extends ViewUtils.SelectionCallback {
    final HistoryItemClickListener listener;
    final List<MenuCommand> commands;

    HistoryMenuListener(HistoryItemClickListener listener, List<MenuCommand> commands) {
        this.listener = listener;
        this.commands = commands;
    }

    @Override
    public boolean onSelected(int index) {
        try {
            // commands must follow the same order as the menu labels; an out-of-range index throws
            // and is ignored, and the method returns true in every case.
            switch (commands.get(index)) {
                case MENU_ID_HISTORY_DEL:
                    HistoryDialog.callDeleteHistory(listener.dialog, listener.activity);
                    break;
                case MENU_ID_HISTORY_CLEAR:
                    HistoryDialog.callClearHistory(listener.dialog, listener.activity);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return true;
    }
}
