/*
 * Handles a choice from the spinner dialog for one book entry. The chosen text is written to that
 * entry's favorite record, and the owning page is marked for a full reload. A reload message is
 * then posted to the page's handler 150 ms later. Any exception is caught and ignored.
 */
package app.filelist;

import app.catalog.BookEntry;
import app.remote.ViewUtils;
import app.settings3.AppMessage;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SpinnerChoiceDialog;

class FileNameInputListener extends SpinnerChoiceDialog.ChoiceListener {
    final FileListPage owner;
    final BookEntry bookFile;


    FileNameInputListener(FileListPage self, BookEntry bookFile) {
        this.owner = self;
        this.bookFile = bookFile;
    }

    @Override
    public void onSelect(SpinnerChoiceDialog dlg, String text2) {
        super.onSelect(dlg, text2);
        try {
            MyApp.global.getFavoriteManager().updateItem(owner.getActivity(), bookFile, text2, true);
            owner.requestRefresh(RefreshType.RELOAD);
            ViewUtils.sendMessageDelayed(owner.getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150L);
        } catch (Exception e) {
        }

    }
}
