/*
 * Applies a choice from the save-mode popup: after an access check it turns the chosen index into
 * a SaveMode, stores and saves it, then shows the stored mode's text from settings_saveoption.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.settings3.SaveMode;

import app.viewer.FeatureAccessChecker;

class ModeChooserListener extends ViewUtils.SelectionCallback {
    final SettingsDialog3 dialog;
    final TextView valueView;

    ModeChooserListener(SettingsDialog3 dialog, TextView valueView) {
        this.dialog = dialog;
        this.valueView = valueView;
    }

    @Override
    public boolean onSelected(int arg) {
        try{
            if (!FeatureAccessChecker.requireEcAccess(dialog.getActivity())) return false;
            SaveMode spmode = SaveMode.fromCode(arg);
            MyApp.settings.setSaveMode(spmode);
            MyApp.settings.save(dialog.getActivity());
            ViewUtils.setChoiceText(dialog.getActivity(), valueView, R.array.settings_saveoption, MyApp.settings.getSaveMode().getCode());
        }catch(Exception ex) {}
        // Every path, including a denied access check or a caught exception, returns false.
        return false;
    }
}
