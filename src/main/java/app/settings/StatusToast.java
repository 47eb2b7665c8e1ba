/*
 * Static helpers that set controls from stored preferences and show a short status message through
 * MessageDispatcher at SYSTEM level; each message is a label string joined with a value. The class
 * is abstract and has only static methods, so it is used without instances. Each method swallows
 * any exception.
 */
package app.settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

import app.settings3.LogLevel;

import app.viewer.MessageDispatcher;

public abstract class StatusToast {
    /**
     * Any of the three controls may be null and is then skipped. The seek bar is given a 0 to 100
     * range before its progress is set.
     */
    public static void showSyncState(AppCompatActivity activity, SwitchCompat swSpeed, AppCompatSeekBar seekBar, SwitchCompat swVolume) {
        try {
            boolean usePage = MyApp.prefs.isAutoMode();
            boolean useVolume = MyApp.prefs.isOptionEnabled();
            int percent = MyApp.prefs.getLevelPercent(activity);
            if (swSpeed != null) {
                swSpeed.setChecked(usePage);
            }
            if (swVolume != null) {
                swVolume.setChecked(useVolume);
            }
            if (seekBar != null) {
                seekBar.setMax(100);
                seekBar.setProgress(percent);
            }
            // When automatic mode is on, the message shows a fixed text in place of the percent.
            // Otherwise a percent below zero shows nothing, and 40 would show the label followed
            // by ": 40%".
            if (usePage) {
                String speedHint = ViewUtils.getString(activity, 2131820687) + ": " + ViewUtils.getString(activity, 2131822453);
                MessageDispatcher.showLevelTextFlagged(activity.getApplicationContext(), LogLevel.SYSTEM, speedHint, false);
            } else if (percent >= 0) {
                String speedHint = ViewUtils.getString(activity, 2131820687) + ": " + percent + "%";
                MessageDispatcher.showLevelTextFlagged(activity.getApplicationContext(), LogLevel.SYSTEM, speedHint, false);
            }
        } catch (Exception e) {}
    }

    public static void showFloatValue(AppCompatActivity activity) {
        try {
            float value = MyApp.prefs.getFloatSetting();
            // The float is joined using Java's default formatting, so 1.5 shows as "1.5" and 2
            // shows as "2.0".
            String hint = ViewUtils.getString(activity, 2131821906) + ": " + value;
            MessageDispatcher.showLevelTextFlagged(activity.getApplicationContext(), LogLevel.SYSTEM, hint, false);
        } catch (Exception e) {}
    }

    public static void showPercentValue(AppCompatActivity activity) {
        try {
            int value = MyApp.prefs.getPercentSetting();
            // For example, a value of 75 shows the label followed by ": 75%".
            String hint = ViewUtils.getString(activity, 2131821996) + ": " + value + "%";
            MessageDispatcher.showLevelTextFlagged(activity.getApplicationContext(), LogLevel.SYSTEM, hint, false);
        } catch (Exception e) {}
    }
}
