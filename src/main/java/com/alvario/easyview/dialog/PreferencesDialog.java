/*
 * Collects five on/off choices from switches in a preferences popup and passes them to a listener
 * when the user confirms. The constructor stores the listener and calls bindViews. bindViews sets
 * the localized title, hooks each switch so that its boolean field follows its state, then adds
 * Confirm and Cancel buttons and a cancel listener and builds the dialog. The Cancel button and
 * cancelling the dialog both end in the listener's onDismissed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class PreferencesDialog extends BaseDialog2
{
    public static abstract class PreferencesListener
    {
        public void onDismissed(PreferencesDialog self)
        {
        }

        /**
         * The five flags arrive in the same order as the first to fifth fields.
         */
        public abstract boolean onConfirmed(PreferencesDialog self, boolean one, boolean two, boolean three, boolean four, boolean five);
    }

    // Member Variables : Standard Part

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    private final PreferencesListener listener;

    /**
     * Each flag starts true and changes only through its own switch's change listener. A switch
     * that never fires a change is reported as true.
     */
    private boolean firstChecked = true;
    private boolean secondChecked = true;
    private boolean thirdChecked = true;
    private boolean fourthChecked = true;
    private boolean fifthChecked = true;

    // Constructor

    public PreferencesDialog(final AppCompatActivity activity, PreferencesListener listener)
    {
        super(activity, R.layout.dialog_preferences, R.id.preferencesContent, THEME, true, true);

        this.listener = listener;

        bindViews(activity);
    }

    /**
     * The state is read back from the switch itself, which matches the isChecked value the
     * listener received.
     */
    private void onFirstToggled(SwitchCompat cb, View v)
    {
        this.firstChecked = cb.isChecked();
    }

    private void onSecondToggled(SwitchCompat cb, View v)
    {
        this.secondChecked = cb.isChecked();
    }

    private void onThirdToggled(SwitchCompat cb, View v)
    {
        this.thirdChecked = cb.isChecked();
    }

    private void onFourthToggled(SwitchCompat cb, View v)
    {
        this.fourthChecked = cb.isChecked();
    }

    private void onFifthToggled(SwitchCompat cb, View v)
    {
        this.fifthChecked = cb.isChecked();
    }

    /**
     * Reports the current five flags. Any exception thrown by the listener is swallowed.
     */
    private void onConfirmClick(DialogInterface di, int which)
    {
        try
        {
            if (listener != null)
            {
                listener.onConfirmed(this, firstChecked, secondChecked, thirdChecked, fourthChecked, fifthChecked);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Sends the same callback as cancelling the dialog, so the listener cannot tell the two apart.
     */
    private void onCancelClick(DialogInterface di, int which)
    {
        try
        {
            if (listener != null)
            {
                listener.onDismissed(this);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void onDismissed(DialogInterface di)
    {
        try
        {
            if (listener != null)
            {
                listener.onDismissed(this);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    // bindViews(activity)

    public void bindViews(final AppCompatActivity activity)
    {
        try
        {
            // If the title cannot be set, the error is ignored and the dialog is still built.
            ViewUtils.setText(getContentView().findViewById(R.id.popupTitle), MyApp.settings.getLocalizedString(activity, R.string.label_preferences2));
        }
        catch (Exception ignored)
        {
        }

        // A switch missing from the layout gets no listener, so its flag stays true.
        final SwitchCompat first = (SwitchCompat) getContentView().findViewById(R.id.prefsCheck0);

        if (first != null)
        {
            first.setOnCheckedChangeListener((v, isChecked) -> onFirstToggled(first, v));
        }

        final SwitchCompat second = (SwitchCompat) getContentView().findViewById(R.id.prefsCheck1);

        if (second != null)
        {
            second.setOnCheckedChangeListener((v, isChecked) -> onSecondToggled(second, v));
        }

        final SwitchCompat third = (SwitchCompat) getContentView().findViewById(R.id.prefsCheck2);

        if (third != null)
        {
            third.setOnCheckedChangeListener((v, isChecked) -> onThirdToggled(third, v));
        }

        // The fourth flag is bound to prefsCheck4 and the fifth flag to prefsCheck3.
        final SwitchCompat fourth = (SwitchCompat) getContentView().findViewById(R.id.prefsCheck4);

        if (fourth != null)
        {
            fourth.setOnCheckedChangeListener((v, isChecked) -> onFourthToggled(fourth, v));
        }

        final SwitchCompat fifth = (SwitchCompat) getContentView().findViewById(R.id.prefsCheck3);

        if (fifth != null)
        {
            fifth.setOnCheckedChangeListener((v, isChecked) -> onFifthToggled(fifth, v));
        }

        final PreferencesDialog self = this;

        // Confirm reports the flags, while Cancel and a cancel of the dialog both report
        // dismissal.
        this.setPositiveButton(R.string.label_confirm, (di, which) -> self.onConfirmClick(di, which)).setNegativeButton(R.string.label_cancel, (di, which) -> self.onCancelClick(di, which)).setOnCancelListener(di -> self.onDismissed(di)).createAlertDialog();
        rebuild();
    }

}
