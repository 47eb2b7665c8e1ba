/*
 * Timer task that, when it fires, asks the dialog to cancel its timer for the stored activity.
 * java.util.Timer runs it on the timer's own thread, not on the UI thread.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
        final FileBrowserDialog dialog;
        final AppCompatActivity activity;

        RefreshTask(FileBrowserDialog dialog, AppCompatActivity activity) {
            super();
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void run() {
            FileBrowserDialog.cancelTimerOn(dialog, activity);
        }
    }
