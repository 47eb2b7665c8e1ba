/*
 * Maps the index picked in a file row's popup menu to the MenuCommand at that index in the list
 * built by FileItemCallback. It then starts a copy, a single delete or a delete-all through static
 * helpers of FileListDialog2, using the owning dialog and activity reached through the callback.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;

import app.remote.ViewUtils;

import app.dropbox.ScanAction;
import app.settings3.MenuCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the selection in a file item's popup menu.
 */
class FileMenuItemListener extends ViewUtils.SelectionCallback {
    final List commands;
    final String path;

    FileMenuItemListener(FileItemCallback callbacks, List nCmds, String path_) {
        super();
        this.c = callbacks;
        this.commands = nCmds;
        this.path = path_;
    }

    private final FileItemCallback c;

    @Override
    public boolean onSelected(int itemPos) {
        try {
            // An index outside the list, or an element that is not a MenuCommand, throws here and
            // is swallowed below, so nothing happens.
            MenuCommand command = (MenuCommand) commands.get(itemPos);
            switch (command) {
                case MENU_ID_FILE_COPY: {
                    List<BookEntry> items = new ArrayList<>();
                    items.add(BookEntry.parse(path));
                    FileListDialog2.pickFolderAndTransfer(c.dialog, c.activity, ScanAction.COPY, items);
                    break;
                }

                case MENU_ID_FILE_DEL: {
                    List<BookEntry> items = new ArrayList<>();
                    items.add(BookEntry.parse(path));
                    FileListDialog2.confirmRemoveSelected(c.dialog, items);
                    break;
                }

                case MENU_ID_FILE_DEL_ALL: {
                    // Copies every current item of the dialog and appends a freshly parsed entry
                    // for this path, so the list passed on is one longer than the dialog's own
                    // list.
                    List<BookEntry> items = new ArrayList<>(FileListDialog2.getItems(c.dialog));
                    items.add(BookEntry.parse(path));
                    FileListDialog2.confirmRemoveItems(c.dialog, items);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        // Reports the selection as handled in every case, including when the action threw.
        return true;
    }
}
