/*
 * Long-press handler for a backup row in BackupConfig. For a file entry it records the path in the
 * dialog's selectedPath and shows a three-item action menu titled with the file's date and auto
 * tag. The chosen index then leads to a confirmed delete, an upload through TransferManager, or a
 * call to the dialog's SelectionListener. It reaches BackupConfig's private members only through
 * that class's static accessors.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.catalog.FileValidator;

import app.settings3.LogLevel;

import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;
import app.viewer.TransferManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.DialogInterface;
import android.view.View;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;

import app.remote.ViewUtils;

/**
 * Long-press menu for a backup item with the actions Restore, Delete and Upload (string names
 * validate, upload and remove). Listed in that order, they map to indexes 0, 1 and 2.
 */
class ConfigItemLongClick extends BackupConfig.ItemLongClickListener {
    final BackupConfig parent;
    final AppCompatActivity activity;

    ConfigItemLongClick(BackupConfig parent, AppCompatActivity activity) {
        this.parent = parent;
        this.activity = activity;
    }

    private static void ignore(DialogInterface dialog, int which) {
    }

    /**
     * The row is removed and the view refreshed only when the file was actually deleted, so a
     * failed delete leaves the list unchanged.
     */
    private void onDeleteConfirmed(AppCompatActivity activity, String entry, FileListManager fileList, int position, DialogInterface dialog, int which) {
        if(BackupConfig.callDeleteBackup(parent, activity, entry)) {
            fileList.removeItem(position);
            fileList.updateView();
        }
    }

    private void onItemAction(AppCompatActivity activity, String entry, FileListManager fileList, int position, DialogInterface dialog, int which) {
        // Index 1 (Delete) opens a delete confirmation. Index 2 (Upload) uploads, and every other
        // index hands the entry to the selection listener.
        if(which == 1) {
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.confirm_delete_item)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ignore(dialog, which);
                        }
                    })
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDeleteConfirmed(activity, entry, fileList, position, dialog, which);
                        }
                    });
            ThemeHelper.showBuilderDialog(activity, builder);
        } else if(which == 2) {
            try {
                if(!TransferManager.isPlatformReady()) {
                    MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, R.string.popup_select_platform);
                    return;
                }
                if(!TransferManager.isConfigured()) {
                    return;
                }
                TransferManager.start(activity);
                TransferManager.TransferCallback callback = new OperationCallback(this);
                TransferManager.getInstance().startUpload(activity, null, parent.selectedPath, callback);
            } catch(Exception ignored) {
            }
        } else {
            // Assumes a selection listener was supplied; a null one throws here, and this call has
            // no try block.
            BackupConfig.getSelectionListener(parent).onConfigSelected(BackupConfig.getSelf(parent), entry);
        }
    }

    @Override
    public boolean onItemLongClick(FileListManager fileList, View view, String entry, int position, long id) {
        try {
            // Cleared first, so a directory entry or a failure below leaves no stale selection for
            // a later upload.
            parent.selectedPath = "";
            if(fileList == null) {
                return false;
            }
            BookEntry bookEntry = BookEntry.parse(entry);
            if(bookEntry == null) {
                return false;
            }
            // Directories get no menu; the method still returns true for them.
            boolean allowed = !(new FileValidator(activity, bookEntry.getFirstSegment()).isDirectory());

            String originalPath = bookEntry.getPath();
            if(allowed) {
                parent.selectedPath = entry;
                // An empty or null entry falls back to the parsed entry's path.
                if(entry == null || entry.isEmpty()) {
                    parent.selectedPath = originalPath;
                }
                String[] items = new String[] {
                        ViewUtils.getString(activity, R.string.validate),
                        ViewUtils.getString(activity, R.string.upload),
                        ViewUtils.getString(activity, R.string.remove),
                };
                BackupConfig.FileInfo fileInfo = new BackupConfig.FileInfo(view.getContext(), entry);
                String title = (fileInfo.date + " " + fileInfo.autoTag).trim();
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
                builder.setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onItemAction(activity, entry, fileList, position, dialog, which);
                            }
                        });
                ThemeHelper.showBuilderDialog(activity, builder);
            }
        } catch(Exception ignored) {
        }
        // Returns false only for a null list or an unparsable entry; every other case, including
        // an exception, returns true.
        return true;
    }
}
