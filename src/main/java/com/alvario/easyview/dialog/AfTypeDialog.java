package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * Picks the image decoding type; the callback stores it.
 */
public class AfTypeDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onSelected(int afType) {
            return false;
        }
    }

    private final Callback callback;

    public AfTypeDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_af_type;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.list_option_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.prefs.getAfType();
    }

    @Override
    protected void onChosen(int index) {
        callback.onSelected(index);
    }
}
