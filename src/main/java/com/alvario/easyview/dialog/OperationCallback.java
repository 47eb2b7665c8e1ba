/*
 * Transfer callback that ConfigItemLongClick passes to startUpload; its upload and error handlers
 * only call the TransferManager.TransferCallback base methods.
 */
package com.alvario.easyview.dialog;

import app.viewer.TransferManager;

class OperationCallback extends TransferManager.TransferCallback {
    final ConfigItemLongClick parent;

    OperationCallback(ConfigItemLongClick parent) {
        this.parent = parent;
    }

    @Override
    public void onUploaded(String destFilePath) {
        super.onUploaded(destFilePath);
    }

    @Override
    public void onError(String msg) {
        super.onError(msg);
    }
}
