/*
 * Shows one on/off switch bound to the app's switch setting. Each tap writes the new state to
 * MyApp.settings and saves it at once, so the OK button only closes the dialog and no separate
 * save step is needed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

// About: Toggle On/Off switch to activate/deactivate App features.
public class SwitchSettingDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public SwitchSettingDialog(AppCompatActivity activity) {
        super(activity, R.layout.dialog_setting_switch, 0, theme, true);

        // initialize switch changer
        SwitchCompat s = getContentView().findViewById(R.id.switchOnOff);
        if (s != null) {
            // The switch starts from the stored state.
            s.setChecked(MyApp.settings.isSwitchOn());
            s.setOnClickListener(v -> toggleSetting(s, activity, v));
        }

        // make a reference to be used inside lambda
        SwitchSettingDialog dialog = this;

        // set positive button
        setPositiveButton(R.string.ok, (dialog2, which) -> dialog.onClose(dialog2, which)).show();

        // rebuild dialog
        rebuild();
    }

    /**
     * Enable/disable switch state
     */
    private static void toggleSetting(SwitchCompat s, AppCompatActivity activity, View v) {
        try {
            // The checked state is read after the tap, so it is the new value; a failed save is
            // ignored and the switch keeps showing the new state.
            MyApp.settings.setSwitchOn(s.isChecked());
            MyApp.settings.saveSettings(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Action when OK clicked
     */
    private void onClose(DialogInterface dialog, int which) {
        try {
            // Dismisses the system dialog first, then runs the base close handling.
            dialog.dismiss();
            handleClose();
        } catch (Exception ignored) {
        }
    }
}
