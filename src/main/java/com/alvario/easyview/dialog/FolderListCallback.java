/*
 * Receives host names found by HostScanner and fills the dialog's host field on the UI thread. A
 * single result is written directly; several open a choice list anchored at the pick button, where
 * ItemPickListener writes the chosen entry.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import java.util.List;

import app.download.ThreadUtils;
import app.dropbox.HostScanner;
import app.remote.ViewUtils;
import app.viewer.ButtonLayoutHelper;

class FolderListCallback extends HostScanner.ScanListener {
    final RemoteServerDialog dialog;
    final AppCompatActivity activity;
    final View anchorView;

    FolderListCallback(RemoteServerDialog dialog, AppCompatActivity activity, View anchorView) {
        this.dialog = dialog;
        this.activity = activity;
        this.anchorView = anchorView;
    }

    private void applyPaths(List<String> paths, View v) {
        try {
            EditText txt = dialog.getContentView().findViewById(R.id.txtHost);
            if (paths.size() == 1) {
                ViewUtils.setText(txt, paths.get(0));
            } else {
                ButtonLayoutHelper.showChoiceDialog(v, paths, 0, new ItemPickListener(this, txt, paths));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResults(List paths) {
        // The update touches views, so it is posted through ThreadUtils.runOnUi with the activity
        // rather than run in the caller's thread.
        ThreadUtils.runOnUi(activity, () -> applyPaths(paths, anchorView));
    }
}
