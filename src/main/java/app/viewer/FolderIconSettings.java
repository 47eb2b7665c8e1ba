package app.viewer;

import app.settings3.FolderScope;

/**
 * The folder icon scope that the controller publishes for the file lists.
 */
class FolderIconSettings {
    private static FolderScope folderScope = FolderScope.SUBFOLDER;

    static void setFolderScope(FolderScope scope) {
        folderScope = scope;
    }

    static FolderScope getFolderScope() {
        return folderScope;
    }
}
