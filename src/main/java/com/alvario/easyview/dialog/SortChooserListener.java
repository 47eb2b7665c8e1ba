/*
 * Applies a choice from the sort popup, which lists settings_sortoption but stores the pick as an
 * AutoSaveMode: after an access check it stores and saves the mode, then relabels the value view.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.settings3.AutoSaveMode;

import app.viewer.FeatureAccessChecker;

class SortChooserListener extends ViewUtils.SelectionCallback {
    final SettingsDialog3 dialog;
    final TextView valueView;

    SortChooserListener(SettingsDialog3 dialog, TextView valueView) {
        this.dialog = dialog;
        this.valueView = valueView;
    }

    @Override
    public boolean onSelected(int arg) {
        try{
            // When access is denied nothing is stored and the label keeps its old text.
            if (!FeatureAccessChecker.requireEcAccess(dialog.getActivity())) return false;
            AutoSaveMode spmode = AutoSaveMode.fromCode(arg);
            MyApp.settings.setAutoSaveMode(spmode);
            MyApp.settings.save(dialog.getActivity());
            ViewUtils.setChoiceText(dialog.getActivity(), valueView, R.array.settings_sortoption, MyApp.settings.getAutoSaveMode().getCode());
        }catch(Exception ex) {}
        return false;
    }
}
