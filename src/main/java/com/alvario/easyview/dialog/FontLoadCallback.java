/*
 * Receives the result of a font-list load for a FontPickerDialog and hands it to that dialog's
 * handler. On success it replaces the dialog's shared fontFiles list with the loaded paths and
 * posts a show message. The message given at construction decides the kind: an update request
 * comes back as MSG_LIST_SHOW_UPDATE, any other as MSG_LIST_SHOW. A failed load, or an exception
 * while applying the result, posts MSG_CLOSE so the dialog closes.
 */
package com.alvario.easyview.dialog;

import java.util.List;

import app.remote.ErrorLogger;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.viewer.FontLoader;

class FontLoadCallback extends FontLoader.FontListCallback {
    final FontPickerDialog dialog;
    final AppMessage message;
    FontLoadCallback(FontPickerDialog dialog, AppMessage message) {
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onLoaded(List list) {
        super.onLoaded(list);
        try {
            ErrorLogger.flush();

            // apply update.
            FontPickerDialog.getFontFiles(dialog).clear();
            FontPickerDialog.getFontFiles(dialog).addAll(list);
            // MSG_LIST_SHOW_UPDATE makes the dialog keep the first visible row rather than jump
            // back to the selected font.
            if (message == AppMessage.MSG_GET_FONT_LIST_UPDATE) {
                ViewUtils.sendMessage(FontPickerDialog.getHandler(dialog), AppMessage.MSG_LIST_SHOW_UPDATE.getValue());
            } else {
                ViewUtils.sendMessage(FontPickerDialog.getHandler(dialog), AppMessage.MSG_LIST_SHOW.getValue());
            }
        } catch (Exception e) {
            ViewUtils.sendMessage(FontPickerDialog.getHandler(dialog), AppMessage.MSG_CLOSE.getValue());
        }
    }

    @Override
    public void onFailed(String path) {
        super.onFailed(path);
        ErrorLogger.flush();
        ViewUtils.sendMessage(FontPickerDialog.getHandler(dialog), AppMessage.MSG_CLOSE.getValue());
    }
}
