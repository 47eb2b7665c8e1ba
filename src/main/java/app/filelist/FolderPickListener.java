/*
 * Routes folder-pick results for one book entry to its owning page. Both onAdd and onRename add
 * the entry as a favorite under the picked path, passing its visibility flag, and then close the
 * dialog.
 */
package app.filelist;

import app.catalog.BookEntry;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.FolderPickDialog;

class FolderPickListener extends FolderPickDialog.Listener {
    final FileListPage owner;
    final BookEntry bookFile;

    FolderPickListener(FileListPage self, BookEntry bookFile) {
        this.owner = self;
        this.bookFile = bookFile;
    }

    @Override
    public void onRename(FolderPickDialog dlg, String path) {
        FileListPage.callAddFavorite(owner, bookFile.toString(), path, bookFile.isVisible());
        dlg.close();
    }

    @Override
    public void onCancel(FolderPickDialog dlg) {
        super.onCancel(dlg);
    }


    @Override
    public void onAdd(FolderPickDialog dlg, String path) {
        owner.addToFavorites(bookFile.toString(), path, bookFile.isVisible());
        dlg.close();
    }
}
