/*
 * Shows two persisted switches and a link text in a dark dialog with a single Close button. Each
 * toggle writes its new state to MyApp.settings and saves at once, so closing the dialog commits
 * nothing further. Cancelling the dialog calls the listener's onPositive, and dismissal calls
 * onNegative. An Android cancel also dismisses the dialog, so one cancel can trigger both calls.
 * The constructor calls createAlertDialog and rebuild but not show().
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class SwitchDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public abstract static class SwitchDialogListener  {
        /**
         * Both callbacks default to doing nothing.
         */
        public void onPositive() {
        }
        public void onNegative() {
        }
   }

    private final SwitchDialogListener listener;

    public SwitchDialog(final AppCompatActivity activity, SwitchDialogListener listener) {
        super(activity, R.layout._switch_dialog, 0, THEME, true, true);

        this.listener = listener;
        // Only the switch3 text view is decorated as a link.
        MyApp.settings.decorateLinkView(activity, getContentView().findViewById(R.id._switch_dialog_switch3_tv));

        TextView tv = getContentView().findViewById(R.id._switch_dialog_switch2_tv);
        TextView tv2 = getContentView().findViewById(R.id._switch_dialog_switch3_tv);

        if (tv != null) {
            // Both text views call onLinkClicked. onLinkClicked always opens the link of the
            // switch3 text view, whichever view was tapped.
            tv.setOnClickListener(v -> onLinkClicked( v));
        }
        if (tv2 != null) {
            tv2.setOnClickListener(v -> onLinkClicked( v));
        }

        final SwitchCompat switchCompat = getContentView().findViewById(R.id._switch_dialog_sc_sc2);
        if (switchCompat != null) {
            // Each switch starts from its stored state in settings.
            switchCompat.setChecked(MyApp.settings.isFirstSwitchOn());
            switchCompat.setOnClickListener(view -> onFirstSwitchToggled(switchCompat, activity, view));
        }
        final SwitchCompat switchCompat2 = getContentView().findViewById(R.id._switch_dialog_sc_sc3);
        if (switchCompat2 != null) {
            switchCompat2.setChecked(MyApp.settings.isSecondSwitchOn());
            switchCompat2.setOnClickListener(view -> onSecondSwitchToggled(switchCompat2, activity, view));
        }
        final SwitchDialog dialog = this;
        // Close only dismisses, so the listener hears about it as onNegative through the dismiss
        // listener.
        setPositiveButton(R.string._close, (d,w)-> SwitchDialog.onCloseClicked(d, w))
                .setOnCancelListener(d-> dialog.onPositiveClicked(d))
                .setOnDismissListener(d-> dialog.onNegativeClicked(d))
                .createAlertDialog();
        rebuild();
    }
    
    /**
     * Static because the state goes straight to settings. save runs on every toggle, so two quick
     * toggles mean two saves.
     */
    private static void onFirstSwitchToggled(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        MyApp.settings.setFirstSwitchOn(switchCompat.isChecked());
        MyApp.settings.save(activity);
    }

    private static void onSecondSwitchToggled(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        MyApp.settings.setSecondSwitchOn(switchCompat.isChecked());
        MyApp.settings.save(activity);
    }

    /**
     * Dismisses on Close; the dismiss listener then reports onNegative.
     */
    private static void onCloseClicked(DialogInterface dialog, int button) {
        dialog.dismiss();
    }

    /**
     * Registered as the cancel listener even though it reports onPositive.
     */
    private void onPositiveClicked(DialogInterface dialog) {
        try {
            if( this.listener != null) {
                listener.onPositive();
            }
        } catch(Exception ignore) {
        }
    }
    private void onNegativeClicked(DialogInterface dialog) {
        try {
            if( this.listener != null) {
                listener.onNegative();
            }
        } catch(Exception ignore) {
        }
    }

    private void onLinkClicked(View view) {
        try {
            // Passes the switch3 view and a null third argument to openLinkView; any exception is
            // ignored.
            MyApp.settings.openLinkView(this.getContentView().getContext(), this.getContentView().findViewById(R.id._switch_dialog_switch3_tv), null);
        } catch(Exception ignore) {}
    }

}
