/*
 * Lets the user toggle cache options on a working copy of the stored CacheOptions, and hands that
 * copy to a listener only on Save. The constructor copies the stored options and passes the copy
 * to bindSettings. bindSettings stores the copy in the settings field, sets each switch from it
 * and wires each switch to a setter that writes the switch's checked state back into the copy. The
 * disk and network switches are hidden when the matching global setting is off. Cancel, back and
 * the close view do not hand the copy to the listener, and this class never writes the stored
 * options itself.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.viewer.CacheOptions;

import app.theme.ThemeStyle;

public class SettingsDialog2 extends BaseDialog2 {

    // --- Dialog theme ---
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Null until bindSettings runs; the switch handlers write into it, so bindSettings must be
     * called before any switch can be clicked, as the constructor does.
     */
    private CacheOptions settings = null;
    /**
     * May be null; each callback checks it first.
     */
    private final SettingsListener listener;

    public SettingsDialog2(AppCompatActivity activity, SettingsListener listener) {

        super(activity, R.layout.dialog_setting, 2131297337, THEME, true);
        this.listener = listener;

        // Work on a copy of the stored options
        CacheOptions settings = new CacheOptions();
        // This local copy is a separate object from the field, and bindSettings stores it there.
        settings.copyFrom(MyApp.settings.getCacheOptions());

        // Bind settings
        bindSettings(activity, settings, listener);
    }

    private void setFlagA(SwitchCompat chk, View v) {
        // By the time a SwitchCompat's click listener runs it has already toggled, so the new
        // state is stored.
        settings.memoryCache = chk.isChecked();
    }

    private void setFlagB(SwitchCompat chk, View v) {
        settings.diskCache = chk.isChecked();
    }

    /**
     * The cancel button and dialog cancellation both end in onCancelled and never pass the edited
     * copy.
     */
    private void onNegative(DialogInterface dialog, int which) {
        try {

            if (listener != null) {
                listener.onCancelled(SettingsDialog2.this);
            }
        } catch (Exception ignored) {
        }

    }

    private void onCancel(DialogInterface dialog) {
        try {

            if (listener != null) {
                listener.onCancelled(SettingsDialog2.this);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Only calls handleClose and does not notify the listener itself.
     */
    private void onClose(View v) {
        try {

            handleClose();
        } catch (Exception ignored) {
        }
    }

    private void setFlagC(SwitchCompat chk, View v) {
        settings.networkCache = chk.isChecked();
    }

    private void setFlagD(SwitchCompat chk, View v) {
        settings.imageCache = chk.isChecked();
    }

    private void setFlagE(SwitchCompat chk, View v) {
        settings.textCache = chk.isChecked();
    }

    private void setFlagF(SwitchCompat chk, View v) {
        settings.pageCache = chk.isChecked();
    }

    private void setFlagG(SwitchCompat chk, View v) {
        settings.indexCache = chk.isChecked();
    }

    private void setFlagH(SwitchCompat chk, View v) {
        settings.metaCache = chk.isChecked();
    }

    private void setFlagI(SwitchCompat chk, View v) {
        settings.forceRefresh = chk.isChecked();
    }

    private void onApply(DialogInterface dialog, int which) {
        // Exceptions thrown by the listener are swallowed, so a failing onApply does not crash the
        // dialog.
        try {

            if (listener != null) {
                listener.onApply(SettingsDialog2.this, settings);
            }
        } catch (Exception ignored) {
        }

    }


    /**
     * Bind settings to dialog view and handle interactions.
     */
    public void bindSettings(AppCompatActivity activity,
                             CacheOptions settings,
                             SettingsListener listener) {


        // Later edits through the switches change this object directly.
        this.settings = settings;


        SwitchCompat chk1 = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_1);
        if (chk1 != null) {
            chk1.setChecked(this.settings.memoryCache);
            chk1.setOnClickListener(v -> setFlagA(chk1, v));
        }

        SwitchCompat chk2 = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_2);
        // The switch is hidden but still receives its value and listener, so diskCache in the copy
        // keeps its copied value unless changed.
        if (!MyApp.settings.isDiskCacheEnabled()) {
            ViewUtils.hideView(chk2);
        }
        if (chk2 != null) {
            chk2.setChecked(this.settings.diskCache);
            chk2.setOnClickListener(v -> setFlagB(chk2, v));
        }

        SwitchCompat chk3 = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_3);
        // Same handling as the disk switch, this time keyed on the network-cache setting.
        if (!MyApp.settings.isNetworkCacheEnabled()) {
            ViewUtils.hideView(chk3);
        }
        if (chk3 != null) {
            chk3.setChecked(this.settings.networkCache);
            chk3.setOnClickListener(v -> setFlagC(chk3, v));
        }

        SwitchCompat chkImg = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_image);
        if (chkImg != null) {
            chkImg.setChecked(this.settings.imageCache);
            chkImg.setOnClickListener(v -> setFlagD(chkImg, v));
        }

        SwitchCompat chkTxt = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_text);
        if (chkTxt != null) {
            chkTxt.setChecked(this.settings.textCache);
            chkTxt.setOnClickListener(v -> setFlagE(chkTxt, v));
        }

        SwitchCompat chkPage = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_page);
        if (chkPage != null) {
            chkPage.setChecked(this.settings.pageCache);
            chkPage.setOnClickListener(v -> setFlagF(chkPage, v));
        }

        SwitchCompat chkIdx = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_index);
        if (chkIdx != null) {
            chkIdx.setChecked(this.settings.indexCache);
            chkIdx.setOnClickListener(v -> setFlagG(chkIdx, v));
        }

        SwitchCompat chkMeta = (SwitchCompat) getContentView().findViewById(R.id.chk_flag_meta);
        if (chkMeta != null) {
            chkMeta.setChecked(this.settings.metaCache);
            chkMeta.setOnClickListener(v -> setFlagH(chkMeta, v));
        }

        SwitchCompat chkForce = (SwitchCompat) getContentView().findViewById(R.id.chk_force_refresh);
        if (chkForce != null) {
            chkForce.setChecked(this.settings.forceRefresh);
            chkForce.setOnClickListener(v -> setFlagI(chkForce, v));
        }


        // Save calls onApply with the edited copy. The cancel button and cancelling the dialog
        // both call onCancelled, and neither passes the copy on.
        setPositiveButton(R.string.button_save, this::onApply)
                .setNegativeButton(R.string.button_cancel, this::onNegative)
                .setOnCancelListener(this::onCancel)
                .build();
        // Runs after the buttons and cancel listener have been built.
        rebuild();

        View btnClose = getContentView().findViewById(2131296488);
        // The close view is wired only if the layout contains it.
        if (btnClose != null) {
            btnClose.setOnClickListener(this::onClose);
        }


    }


    /**
     * onCancelled is a no-op unless overridden. onApply must be implemented, and this dialog never
     * reads the boolean it returns.
     */
    public abstract static class SettingsListener {

        // Called when the dialog is cancelled or the cancel button is pressed.
        public void onCancelled(SettingsDialog2 dialog) {
        }

        // Called after user presses "Save" to confirm changes to the settings.
        public abstract boolean onApply(SettingsDialog2 dialog, CacheOptions settings);
    }
}
