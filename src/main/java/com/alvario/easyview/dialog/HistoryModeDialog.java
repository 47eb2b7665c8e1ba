package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.LayoutMode;

/**
 * Picks which files the history keeps (none, all, read ones) and stores it.
 */
public class HistoryModeDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(LayoutMode mode) {
            return false;
        }
    }

    private final Callback callback;

    public HistoryModeDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_history_mode;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.menu_scope_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.prefs.getHistoryMode().getCode();
    }

    @Override
    protected void onChosen(int index) {
        LayoutMode mode = LayoutMode.values()[index];
        MyApp.prefs.setHistoryMode(mode);
        MyApp.prefs.save(activity);
        callback.onSelected(mode);
    }
}
