/*
 * Shows a non-cancelable popup with two switches that write straight into the app settings and
 * save them on each click, together with a dismiss button. Closing through that button or through
 * the cancel listener calls the callback's onConfirmed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class ToggleDialog extends BaseDialog2
{
    public static abstract class ToggleCallback
    {
        public void onConfirmed()
        {
        }
    }

    // Member Variables : Standard Part

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    private final ToggleCallback listener;

    // Constructor

    public ToggleDialog(AppCompatActivity activity, final boolean applyStatusBar, ToggleCallback listener)
    {
        super(activity, R.layout.dialog_toggle, 0, THEME, true);
        getBuilder().cancelable=false;

        this.listener = listener;

        final SwitchCompat flagOne = (SwitchCompat) getContentView().findViewById(R.id.toggleCheck0);

        if (flagOne != null)
        {
            // The switch first shows the stored value. Only user clicks, not this setChecked call,
            // trigger a save.
            flagOne.setChecked(MyApp.settings.isToggleFlagOne());
            flagOne.setOnClickListener(v -> onFlagOneToggled(flagOne, activity, v));
        }

        final SwitchCompat flagTwo = (SwitchCompat) getContentView().findViewById(R.id.toggleCheck1);

        if (flagTwo != null)
        {
            flagTwo.setChecked(MyApp.settings.isToggleFlagTwo());
            flagTwo.setOnClickListener(v -> onFlagTwoToggled(flagTwo, activity, v));
        }

        final ToggleDialog self = this;

        // Confirmation is reported from the positive button and from the cancel listener; the
        // positive button then dismisses.
        this.setPositiveButton(R.string.label_dismiss, (di, which) -> { self.onCloseRequested(di); dismissOnClick(di, which); }).setOnCancelListener(di -> self.onCloseRequested(di)).createAlertDialog();

        rebuild();

        // This callback only passes onShow on to the superclass.
        addLifecycle(new EasyDialog.DialogCallback()
        {
            @Override
            public void onShow()
            {
                super.onShow();
            }
        });
    }

    /**
     * Each click saves at once, so the choice persists however the dialog is closed later.
     */
    private static void onFlagOneToggled(SwitchCompat cb, AppCompatActivity activity, View v)
    {
        MyApp.settings.setToggleFlagOne(cb.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onFlagTwoToggled(SwitchCompat cb, AppCompatActivity activity, View v)
    {
        MyApp.settings.setToggleFlagTwo(cb.isChecked());
        MyApp.settings.save(activity);
    }

    private static void dismissOnClick(DialogInterface di, int which)
    {
        di.dismiss();
    }

    /**
     * Any exception from the callback is swallowed.
     */
    private void onCloseRequested(DialogInterface di)
    {
        try
        {
            if (this.listener != null) this.listener.onConfirmed();
        }
        catch (Exception ignored)
        {
        }
    }

}
