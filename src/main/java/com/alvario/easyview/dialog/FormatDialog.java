package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.CaseMode;

/**
 * Picks how file names are written in the lists (as stored, capitalised, ...) and stores it.
 */
public class FormatDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(CaseMode mode) {
            return false;
        }
    }

    private final Callback callback;

    public FormatDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_name_format;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.name_format_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.settings.isCapital() ? CaseMode.CAPITAL.getIndex() : CaseMode.NONE.getIndex();
    }

    @Override
    protected void onChosen(int index) {
        CaseMode mode = CaseMode.values()[index];
        MyApp.settings.setFileNameType(mode);
        MyApp.prefs.save(activity);
        callback.onSelected(mode);
    }
}
