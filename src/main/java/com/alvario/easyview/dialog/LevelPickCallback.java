/*
 * Applies a picker choice to LevelDialog. The item index is turned into minutes by
 * ScreenOffTime.toMinutes, then stored and saved. The dialog label is refreshed from the stored
 * value, the dialog's `level` is set, and the listener is notified. It returns false for every
 * selection.
 */
package com.alvario.easyview.dialog;

import app.reader.options.ScreenOffTime;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class LevelPickCallback extends ViewUtils.SelectionCallback {
    final LevelDialog outer;
    final AppCompatActivity activity;

    LevelPickCallback(LevelDialog outer1, AppCompatActivity ctx1) {
        super();
        outer = outer1;
        activity = ctx1;
    }

    @Override
    public boolean onSelected(int item1) {
        try {

            int val = ScreenOffTime.toMinutes(item1);

            MyApp.a.setTtsAutoStop(val);

            MyApp.a.save(activity);

            LevelDialog.updateLevelText(activity, LevelDialog.getLevelText(outer), MyApp.a.loadTtsAutoStop());

            LevelDialog.setLevel(outer, val);

            // The listener is not null-checked here; openPicker only creates this callback when
            // the dialog has one.
            LevelDialog.getListener(outer).onLevelChanged(LevelDialog.peekLevel(outer));

        } catch (Exception e) {

        }
        return false;
    }
}
