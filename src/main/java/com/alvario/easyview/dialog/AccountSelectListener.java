/*
 * Reacts to a pick in the account list. A valid index above 0 takes that profile and its name.
 * Index 0 (the "none" row) or any out-of-range index stores an empty name instead. The name is
 * saved to settings, the owning dialog redraws its selection, and any error is swallowed.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;

import app.remote.RemoteProfile;

import java.util.List;

class AccountSelectListener extends ListDialog2.ListDialogListener {
    final CloudSourceDialog owner;
    final List profiles;

    AccountSelectListener(CloudSourceDialog cloudSourceDialog, List profiles1) {
        owner = cloudSourceDialog;
        profiles = profiles1;
    }

    @Override
    public boolean onItemChosen(int which) {
        try {
            RemoteProfile profile = null;
            String name = "";
            if (which > 0 && which < profiles.size()) {
                profile = (RemoteProfile) profiles.get(which);
                if (profile != null) {
                    name = profile.getName();
                }
            }
            MyApp.settings.setCloudProfileName(name);
            MyApp.settings.saveSettings(owner.getActivity());
            owner.showSelected(profile);
        } catch (Exception ignored) {
        }
        return true;
    }
}
