/*
 * Handles taps on history rows. A tapped file becomes the dialog's selectedPath and gets a pop-up
 * menu to delete it or clear all history; folders and unparsable entries get no menu.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.remote.ViewUtils;
import app.settings3.MenuCommand;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;

import java.util.ArrayList;
import java.util.List;

class HistoryItemClickListener extends ListDialogBaseView.ItemClickListener {
    final HistoryDialog dialog;
    final AppCompatActivity activity;

    HistoryItemClickListener(HistoryDialog dialog, AppCompatActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public boolean onItemClick(FileListManager lv, View v, String path, int groupPosition, long childPosition) {
        try {
            // do not change order of filters ----------------------------
            dialog.selectedPath = "";

            // selectedPath was already reset above, so every early return leaves no selection
            // behind.
            if (lv == null) return false;
            BookEntry be = BookEntry.parse(path);
            if (be == null) return false;
            boolean isFile = !(new FileValidator(activity, be.getFirstSegment()).isDirectory());
            String firstPath = be.getPath();
            if (isFile) {
                // include only files
                dialog.selectedPath = path;
                // An empty click path falls back to the path parsed out of the entry.
                if((path == null)||(path.isEmpty())) dialog.selectedPath = firstPath;
            } else {
                // A folder tap is reported as handled but opens no menu.
                return true;
            }
            // finished with filters --------------------------------------------

            // set command list
            List<CharSequence> m = new ArrayList<>();
            // Labels in m and commands in cmd are added in step, so the index chosen in the menu
            // picks the command at the same index in HistoryMenuListener.
            List<MenuCommand> cmd = new ArrayList<>();
            cmd.add(MenuCommand.MENU_ID_HISTORY_DEL);
            m.add(ViewUtils.getString(dialog.getActivity(), R.string.delete_selected_item));
            cmd.add(MenuCommand.MENU_ID_HISTORY_CLEAR);
            m.add(ViewUtils.getString(dialog.getActivity(), R.string.clear_all_history));

            // display in a pop-up menu
            ViewUtils.showPopupMenu(v, m, new HistoryMenuListener(this, cmd));
        } catch (Exception ignored) {
        }
        return true;
    }
}
