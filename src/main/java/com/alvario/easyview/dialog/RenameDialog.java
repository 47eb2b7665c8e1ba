package com.alvario.easyview.dialog;

/**
 * The file list's name for the bookmark memo dialog (MemoDialog, opened by
 * TabRefreshState.renameDocument): it holds only that dialog's listener under the name the file
 * list uses. The list options that once stood here are SearchOptionsDialog's.
 */
public class RenameDialog {

    /** The bookmark memo dialog's listener (TabRefreshState.renameDocument) as the file list names it. */
    public abstract static class OnRenamedListener extends MemoDialog.Listener {
        public abstract void onRenamed(RenameDialog dialog, String name);

        @Override
        public void onConfirm(MemoDialog dialog, String text) {
            onRenamed(null, text);
        }
    }
}
