package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import ui.theme.ThemeMode;

/**
 * Picks the theme mode (system, light, dark) and stores it; the callback is told afterwards.
 */
public class ZoomDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(ThemeMode themeMode) {
            return false;
        }
    }

    private final Callback callback;

    public ZoomDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_theme_mode;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.theme_mode_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return ThemeMode.fromId(MyApp.prefs.getThemeModeValue(activity)).getId();
    }

    @Override
    protected void onChosen(int index) {
        ThemeMode mode = ThemeMode.fromId(index);
        MyApp.settings.setThemeMode(mode);
        MyApp.prefs.save(activity);
        callback.onSelected(mode);
    }
}
