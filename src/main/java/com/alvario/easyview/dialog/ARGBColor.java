package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.ViewUtils;

/**
 * The feedback action of the app-info dialog: asks the store for a review of this app. The
 * in-app review service is not available here, so the app's store page is opened instead.
 */
public class ARGBColor {

    private final AppCompatActivity activity;

    public ARGBColor(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void send() {
        ViewUtils.openStoreListing(activity, activity.getPackageName());
    }
}
