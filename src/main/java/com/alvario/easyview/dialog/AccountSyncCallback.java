/*
 * Task listener handed to connectAccount, keeping a link to the AccountChooserListener that
 * created it.
 */
package com.alvario.easyview.dialog;

import app.dropbox.FileTaskManager;

class AccountSyncCallback extends FileTaskManager.TaskListener {
    final AccountChooserListener owner;

    AccountSyncCallback(AccountChooserListener owner) {
        this.owner = owner;
    }
}
