package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.ViewMode;

/**
 * Picks the screen mode (normal, full screen, with or without the notch); the callback stores it.
 */
public class ScreenModeDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(ViewMode screenMode) {
            return false;
        }

        public boolean onClosed(boolean changed) {
            return false;
        }
    }

    private final Callback callback;
    private boolean changed = false;

    public ScreenModeDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_screen_mode;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.screen_mode_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.prefs.getScreenMode().getCode();
    }

    @Override
    protected void onChosen(int index) {
        changed = true;
        callback.onSelected(ViewMode.values()[index]);
    }

    @Override
    protected void onClosed() {
        callback.onClosed(changed);
    }
}
