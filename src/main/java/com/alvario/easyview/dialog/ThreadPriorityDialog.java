package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.ThreadPriority;

/**
 * Picks the priority of the reading threads and stores it; the callback is told afterwards.
 */
public class ThreadPriorityDialog extends SettingChoiceDialog {

    public abstract static class Callback {
        public boolean onValueChosen(ThreadPriority threadPriority) {
            return false;
        }
    }

    private final Callback callback;

    public ThreadPriorityDialog(AppCompatActivity activity, boolean unused, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_thread_priority;
    }

    @Override
    protected int getLabelsRes() {
        return R.array.thread_priority_labels;
    }

    @Override
    protected int getCurrentIndex() {
        return MyApp.prefs.getThreadPriority().getIndex();
    }

    @Override
    protected void onChosen(int index) {
        ThreadPriority value = ThreadPriority.fromIndex(index);
        MyApp.settings.setThreadPriority(activity, value);
        MyApp.prefs.save(activity);
        callback.onValueChosen(value);
    }
}
