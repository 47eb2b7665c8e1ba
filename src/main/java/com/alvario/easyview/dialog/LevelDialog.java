/*
 * Edits a minutes value kept in `level`, seeded from loadTtsAutoStop and shown in a text view.
 * Four step buttons change it by ten or one, and a picker over R.array.minutes sets it directly.
 * After each change the value is stored and saved through MyApp.a, read back to refresh `level`
 * and the label, then reported through onLevelChanged. A switch saves the timer flag the same way,
 * OK and Cancel close the dialog only when the listener approves, and Close always closes it.
 * LevelPickCallback uses the package-private static accessors to apply picker choices to this
 * dialog's fields.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;

public class LevelDialog extends BaseDialog2 {
    /**
     * onConfirm and onCancel return whether the dialog should close. onCreated runs near the end
     * of construction, before the alert dialog is built.
     */
    public static abstract class LevelDialogListener {

        public abstract void onCreated(LevelDialog dlg);

        public abstract boolean onConfirm(LevelDialog dlg);

        public abstract boolean onCancel(LevelDialog dlg);

        public void onDismissed(LevelDialog dlg) {
        }

        public void onPositive() {
        }

        public void onNegative() {
        }

        public abstract void onSwitchChanged(boolean enabled);

        public boolean onLevelChanged(int level) {
            return false;
        }
    }

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Stay null when the layout lacks these views.
     */
    private final Button okButton, cancelButton;
    /**
     * Always equals `this`; the listener lambdas call through it.
     */
    private final LevelDialog self;
    /**
     * adjustLevel keeps this within 0..120, while the picker path stores whatever
     * ScreenOffTime.toMinutes returns.
     */
    private int level = 0;
    private final TextView edit;

    private final LevelDialogListener listener;

    public LevelDialog(AppCompatActivity activity,
                       final LevelDialogListener listener) {
        this(activity, true, listener);
    }

    // Accessors used by LevelPickCallback
    static int peekLevel(LevelDialog dlg) {
        return dlg.level;
    }

    static LevelDialogListener getListener(LevelDialog dlg) {
        return dlg.listener;
    }

    static TextView getLevelText(LevelDialog dlg) {
        return dlg.edit;
    }

    static void setLevel(LevelDialog dlg, int level) {
        dlg.level = level;
    }

    public int getLevel() {
        return level;
    }

    public Button getOkButton() {
        return okButton;
    }

    /**
     * A value of zero or less shows the first entry of R.array.minutes; otherwise the number is
     * joined to the minutes unit with a space, e.g. 15 becomes "15 " followed by the
     * sysdialog_mins string. A null view returns at once, and exceptions are swallowed.
     */
    public static void updateLevelText(Context ctx, View btnClock, int min) {
        if (btnClock == null) return;
        try {
            String s = String.valueOf(min);
            if (min <= 0) {
                String str = ViewUtils.getArrayItem(ctx, R.array.minutes, 0);
                ViewUtils.setText(btnClock, str);
            } else {
                String val = s + " " + ViewUtils.getString(ctx, R.string.sysdialog_mins);

                ViewUtils.setText(btnClock, val);
            }
        } catch (Exception e) {

        }

    }

    public LevelDialog(AppCompatActivity activity,
                       boolean isLogin, final LevelDialogListener listener) {

        super(activity, R.layout.screenlevel_dialog, 0, THEME, true, false);

        self = this;

        this.listener = listener;

        // Seeding from the stored value makes the step buttons start where the saved setting is.
        level = MyApp.a.loadTtsAutoStop();

        {
            View view = getContentView().findViewById(R.id.btnClose);
            if (view != null) {
                view.setOnClickListener(v -> self.onCloseClicked(v));
            }
        }

        {
            View view = (TextView) getContentView().findViewById(R.id.txtHelp);
            if (view != null) {
                view.setOnClickListener(v -> showHelp(activity, v));
            }
        }

        {
            edit = (TextView) getContentView().findViewById(R.id.btnTime);
            if (edit != null) {
                updateLevelText(activity, edit, MyApp.a.loadTtsAutoStop());
                edit.setOnClickListener(v -> self.openPicker(activity, v));
            }
        }

        {
            // The "up" buttons subtract and the "down" buttons add, by 10 and 1 for the large and
            // small buttons.
            View btnUpLarge = (ImageButton) getContentView().findViewById(R.id.btnUpLarge);
            if (btnUpLarge != null) {
                btnUpLarge.setOnClickListener(v -> self.decreaseLarge(activity, v));
            }
        }

        {
            View btnUpSmall = (ImageButton) getContentView().findViewById(R.id.btnUpSmall);
            if (btnUpSmall != null) {
                btnUpSmall.setOnClickListener(v -> self.decreaseSmall(activity, v));
            }
        }

        {
            View btnDownSmall = (ImageButton) getContentView().findViewById(R.id.btnDownSmall);
            if (btnDownSmall != null) {
                btnDownSmall.setOnClickListener(v -> self.increaseSmall(activity, v));
            }
        }

        {
            View btnDownLarge = (ImageButton) getContentView().findViewById(R.id.btnDownLarge);
            if (btnDownLarge != null) {
                btnDownLarge.setOnClickListener(v -> self.increaseLarge(activity, v));
            }
        }

        {
            SwitchCompat chkAutoOff = (SwitchCompat) getContentView().findViewById(R.id.chkAutoOff);
            if (chkAutoOff != null) {

                chkAutoOff.setChecked(MyApp.a.loadTtsTimer());

                // The flag is saved first, then the listener gets the value read back from
                // storage. A null listener throws inside the try and is ignored, after the save
                // has happened.
                chkAutoOff.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            MyApp.a.setTtsControlTimerButton(chkAutoOff.isChecked());
                            MyApp.a.save(activity);

                            listener.onSwitchChanged(MyApp.a.loadTtsTimer());

                        } catch (Exception e) {

                        }

                    }

                });
            }


        }

        {
            okButton = (Button) getContentView().findViewById(R.id.btnOk);
            if (okButton != null) {
                okButton.setOnClickListener(v -> self.onOkClicked(v));
            }
        }
        {
            cancelButton = (Button) getContentView().findViewById(R.id.btnCancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(v -> self.onCancelClicked(v));
            }
        }

        // Runs after every view is wired but before createAlertDialog.
        if (listener != null)
            listener.onCreated(this);

        // Dismissal reports onPositive and showing reports onNegative, each before the base
        // callback runs, and listener exceptions are swallowed.
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {

                try {
                    if (listener != null) {
                        listener.onPositive();
                    }
                } catch (Exception e) {

                }

                super.onDismiss();
            }

            @Override
            public void onShow() {

                try {
                    if (listener != null) {
                        listener.onNegative();
                    }
                } catch (Exception e) {

                }
                super.onShow();
            }
        });

        // A cancel is routed to the listener's onDismissed.
        setCancelAction((d) -> self.onDismissed(d)).createAlertDialog();

        rebuild();
    }

    private static void showHelp(AppCompatActivity activity, View view) {
        try {
            ViewUtils.showMessage(activity, R.string.help_sleep_power);
        } catch (Exception e) {

        }
    }

    /**
     * The picker opens only when a listener exists, because LevelPickCallback calls the listener
     * without checking it.
     */
    private void openPicker(AppCompatActivity ctx, final View btnTitle) {
        if (listener != null) {
            ViewUtils.showArrayPicker(btnTitle, R.array.minutes, new LevelPickCallback(self, ctx));
        }
    }

    private void decreaseLarge(AppCompatActivity ctx, View view) {
        adjustLevel(ctx, -10);
    }

    private void decreaseSmall(AppCompatActivity ctx, View view) {
        adjustLevel(ctx, -1);
    }

    private void increaseSmall(AppCompatActivity ctx, View view) {
        adjustLevel(ctx, 1);
    }

    private void increaseLarge(AppCompatActivity ctx, View view) {
        adjustLevel(ctx, 10);
    }

    /**
     * Lower bound used by adjustLevel; the upper bound 120 is written inline there.
     */
    private final int minLevel = 0;
    private final int smallStep = 1;
    private final int largeStep = 10;

    /**
     * With no listener, OK does nothing; if onConfirm returns false, the dialog stays open.
     */
    private void onOkClicked(View view) {
        try {
            if (listener != null) {
                if (listener.onConfirm(self)) {
                    self.handleClose();
                }
            }
        } catch (Exception e) {

        }
    }

    private void onCancelClicked(View view) {
        try {
            if (listener != null) {
                if (listener.onCancel(self)) {
                    self.handleClose();
                }
            }
        } catch (Exception e) {

        }
    }

    private void onDismissed(DialogInterface intf) {
        try {
            if (listener != null) {
                listener.onDismissed(self);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds the step, then clamps it, e.g. 115 + 10 = 125 becomes 120, and 5 - 10 = -5 becomes 0.
     * The clamped value is saved and read back so `level` and the label match what was stored.
     */
    private void adjustLevel(Context ctx, int step) {
        try {

            // Clamp to the range 0..120
            level = level + step;
            if (level >= 120) level = 120;
            if (level <= minLevel) level = minLevel;

            MyApp.a.setTtsAutoStop(level);

            MyApp.a.save(ctx);

            level = MyApp.a.loadTtsAutoStop();

            updateLevelText(ctx, edit, MyApp.a.loadTtsAutoStop());

            if (listener != null) {
                listener.onLevelChanged(level);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Closes without asking the listener, unlike OK and Cancel.
     */
    private void onCloseClicked(View v) {
        try {
            self.handleClose();
        } catch (Exception e) {

        }
    }

}
