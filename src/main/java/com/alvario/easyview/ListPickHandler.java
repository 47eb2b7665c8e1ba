/*
 * Scan listener that turns found names into an open action. Results move to the UI thread, a
 * single name is opened at once, and any other count is offered in a choice dialog. That dialog's
 * ItemPickHandler opens the chosen entry with the storage type fixed at construction.
 */
package com.alvario.easyview;

import java.util.List;

import app.dropbox.HostScanner;

import app.download.ThreadUtils;

import app.remote.StorageType;

import app.viewer.ButtonLayoutHelper;

class ListPickHandler extends HostScanner.ScanListener {
    final actMain activity;
    final StorageType storageType;

    ListPickHandler(actMain activity, StorageType storageType) {
        this.activity = activity;
        this.storageType = storageType;
    }

    private void showChoices(List<String> list, StorageType storageType) {
        try {
            if (list.size() == 1) {
                actMain.openItem(this.activity, storageType, (String) list.get(0));
                return;
            }
            // An empty list also reaches this dialog, since only a size of exactly one opens
            // directly.
            ButtonLayoutHelper.showChoiceDialog(this.activity.getWindow().getDecorView(), list, 0, new ItemPickHandler(this, storageType, list));
        } catch (Exception e) {
        }
    }

    @Override
    public void onResults(List list) {
        super.onResults(list);
        // showChoices opens items and builds a dialog on the activity's window, so it runs through
        // ThreadUtils.runOnUi rather than on the caller's thread.
        ThreadUtils.runOnUi(this.activity, () -> {

            ListPickHandler.this.showChoices(list, ListPickHandler.this.storageType);

        });
    }
}
