package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.settings3.Source;

/**
 * Applies a pick from the cloud_types menu. The menu index is used directly as the Source code,
 * saved at once, and the label is redrawn from the stored value.
 */
class CloudTypeSelectListener extends ViewUtils.SelectionCallback {
    final CloudSourceDialog owner;
    final AppCompatActivity activity;
    final TextView datview;

    CloudTypeSelectListener(CloudSourceDialog cloudSourceDialog, AppCompatActivity activity1, TextView datview1) {
        owner = cloudSourceDialog;
        activity = activity1;
        datview = datview1;
    }

    @Override
    public boolean onSelected(int selIndex) {
        try {
            MyApp.settings.setCloudSource(Source.fromCode(selIndex));
            MyApp.settings.saveSettings(owner.getActivity());
            ViewUtils.setArrayText(activity, datview, R.array.cloud_types, MyApp.settings.getCloudSource().getCode());
        } catch (Exception ignored) {
        }
        return false;
    }
}
