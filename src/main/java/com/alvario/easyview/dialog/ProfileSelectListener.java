package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

import app.remote.RemoteProfile;

import java.util.List;

/**
 * Maps a list-dialog choice to a remote profile, stores its name as the selected profile and
 * passes the profile to the backup config.
 */
class ProfileSelectListener extends ListDialog2.ListDialogListener {

    final BackupConfig backupConfig;
    final List items ;

    ProfileSelectListener(BackupConfig config, List list) {
        this.backupConfig = config;
        this.items = list;
    }

    /**
     * Item was chosen.
     */
    @Override
    public boolean onItemChosen(int which) {

        try {
            RemoteProfile profile = null;
            String s = "";
            // Index 0 is never looked up, so choosing it clears the selection: the stored name
            // becomes "" and selectProfile gets null.
            if (which > 0 && which < items.size()) {
                profile = (RemoteProfile) items.get(which);
                if (profile!=null) {
                    s = profile.getName();
                }
            }
            MyApp.settings.setSelectedProfileName(s);
            // The name is saved before selectProfile runs, so it persists even if that call
            // throws.
            MyApp.settings.save(backupConfig.getActivity());
            backupConfig.showRemoteInfo(profile);
        } catch (Exception e) {
        }
        return true;
    }
}
