/*
 * Redraws the thread priority row after a pick in ThreadPriorityDialog. SettingsFragment2 creates
 * one of these for each dialog it opens, passing in the value view.
 */
package app.settings2;

import android.content.Context;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.ThreadPriorityDialog;

import app.remote.ViewUtils;

import app.settings3.ThreadPriority;

class ValueChangeListener extends ThreadPriorityDialog.Callback {
    final SettingsFragment2 fragment;
    final Context context;
    final TextView valueView;

    ValueChangeListener(SettingsFragment2 fragment, Context context, TextView valueView) {
        this.fragment = fragment;
        this.context = context;
        this.valueView = valueView;
    }

    @Override
    public boolean onValueChosen(ThreadPriority threadPriority) {
        // Reads the priority from prefs rather than from the argument, so the row shows whatever
        // is stored when this runs.
        ViewUtils.setArrayItem(this.context, this.valueView, 2130903043, MyApp.prefs.getThreadPriority().getIndex());
        return super.onValueChosen(threadPriority);
    }
}
