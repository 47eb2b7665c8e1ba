package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.MenuScope;

/**
 * Picks the menu scope (tabs, menu, all) and stores it.
 */
public class HistoryModeDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(MenuScope mode) {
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
        return R.string.title_menu_scope;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.menu_scope_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.prefs.getHistoryMode().getIndex();
    }

    @Override
    protected void onChosen(int index) {
        MenuScope mode = MenuScope.fromIndex(index);
        MyApp.prefs.setHistoryMode(mode);
        MyApp.prefs.save(activity);
        callback.onSelected(mode);
    }
}
