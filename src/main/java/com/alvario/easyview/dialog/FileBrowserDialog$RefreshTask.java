package com.alvario.easyview.dialog;

import androidx.appcompat.app.d_2;

import java.util.TimerTask;

/**
 * Timer task that calls cancelTimerOn for its dialog and activity when it fires. It runs on the
 * Timer's background thread.
 */
class RefreshTask extends TimerTask {
        final FileBrowserDialog dialog;
        final d_2 activity;

        RefreshTask(FileBrowserDialog dialog, d_2 activity) {
            super();
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void run() {
            FileBrowserDialog.cancelTimerOn(dialog, activity);
        }
    }
