/*
 * Handles a pick in the account list: after an access check it maps the chosen row to a profile,
 * stops syncing when the account changes, stores the new account id and save path, refreshes the
 * dialog's account row and starts connecting the account with an AccountSyncCallback.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.remote.RemoteProfile;

import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.SyncManager;

class AccountChooserListener extends ListDialog2.ListDialogListener {
    final SettingsDialog3 dialog;
    final List connections;

    AccountChooserListener(SettingsDialog3 dialog, List connections) {
        this.dialog = dialog;
        this.connections = connections;
    }

    @Override
    public boolean onItemChosen(int which) {
        try{
            if (!FeatureAccessChecker.requireEcAccess(dialog.getActivity())) return false;
            String accountId = "";
            RemoteProfile rp = null;
            // Row 0 is the local-memory entry with a null profile, so it and any out-of-range
            // index keep accountId empty.
            if (which>0 && which<connections.size()) {
                rp = (RemoteProfile) connections.get(which);
                if (rp != null) accountId = rp.getName();
            }

            if(!accountId.equals(MyApp.settings.getAccountId())){
                SyncManager.stop(dialog.getActivity());
            }

            MyApp.settings.setAccountId(accountId);
            dialog.saveDirectory();
            MyApp.settings.save(dialog.getActivity());

            dialog.updateAccountView(rp);
            FileOps.getCacheManager().connectAccount(dialog.getActivity(), dialog.handler, new AccountSyncCallback(this), accountId, true);
        }catch(Exception ex) {}
        return true;
    }

}
