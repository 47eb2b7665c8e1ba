/*
 * Edits a set of cache options with a column of switches inside a dialog. bindSettings keeps the
 * given CacheOptions, sets each switch from its field, and makes each switch write its new state
 * straight back into that same object. The disk and network switches are hidden when settings
 * report no support. Turning the meta-cache switch off also clears the force-refresh switch. The
 * positive button hands the object to SettingsListener.onSave; the negative button and dismissal
 * call onDismiss.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import app.viewer.CacheOptions;

import com.alvario.easyview.MyApp;

public class SettingsDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final SettingsListener listener;
    /**
     * The object all switches write to; changes land in it at once, not only on confirm, so a
     * cancelled dialog still leaves them in this object.
     */
    private CacheOptions settings = null;

    public SettingsDialog(AppCompatActivity activity, SettingsListener listener) {
        super(activity, 2131493037, 2131297337, theme,
                true, true);

        this.listener = listener;

        // The constructor starts from new CacheOptions(true) rather than from stored values, so
        // the caller gets its results only through the listener.
        this.bindSettings(activity, new CacheOptions(true), listener);
    }

    private void onOption1Changed(SwitchCompat control, View view) {
        this.settings.memoryCache = control.isChecked();
    }

    private void onOption2Changed(SwitchCompat control, View view) {
        this.settings.diskCache = control.isChecked();
    }

    /**
     * The negative button and dismissal both end in listener.onDismiss, so it can be reached
     * either way.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        try {
            if (this.listener != null) {
                this.listener.onDismiss(this);
            }
        } catch (Exception ignored) {

        }
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            if (this.listener != null) {
                this.listener.onDismiss(this);
            }
        } catch (Exception ignored) {

        }
    }

    private void onCloseClick(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {

        }
    }

    /**
     * Public, so the dialog can be given another options object; each switch then reads its state
     * from that object and writes to it from then on.
     */
    public void bindSettings(AppCompatActivity activity, CacheOptions settings, SettingsListener listener) {
        this.settings = settings;

        SwitchCompat swOption1 = (SwitchCompat) getContentView().findViewById(2131296735);

        if (swOption1 != null) {
            swOption1.setChecked(this.settings.memoryCache);
            swOption1.setOnClickListener((v) -> {
                onOption1Changed(swOption1, v);
            });
        }

        SwitchCompat swOption2 = (SwitchCompat) getContentView().findViewById(2131296743);

        // A hidden switch still gets its value and click handler below; it just cannot be seen.
        if (!MyApp.settings.isDiskCacheSupported()) {
            ViewUtils.hide(swOption2);
        }

        if (swOption2 != null) {
            swOption2.setChecked(this.settings.diskCache);
            swOption2.setOnClickListener((v) -> {
                onOption2Changed(swOption2, v);
            });
        }

        SwitchCompat swOption3 = (SwitchCompat) getContentView().findViewById(2131296742);

        if (!MyApp.settings.isNetworkCacheSupported()) {
            ViewUtils.hide(swOption3);
        }

        if (swOption3 != null) {
            swOption3.setChecked(this.settings.networkCache);
            swOption3.setOnClickListener((v) -> {
                onOption3Changed(swOption3, v);
            });
        }

        SwitchCompat swOption4 = (SwitchCompat) getContentView().findViewById(2131296741);

        if (swOption4 != null) {
            swOption4.setChecked(this.settings.imageCache);
            swOption4.setOnClickListener((v) -> {
                onOption4Changed(swOption4, v);
            });
        }

        SwitchCompat swOption5 = (SwitchCompat) getContentView().findViewById(2131296740);

        if (swOption5 != null) {
            swOption5.setChecked(this.settings.textCache);
            swOption5.setOnClickListener((v) -> {
                onOption5Changed(swOption5, v);
            });
        }

        SwitchCompat swOption6 = (SwitchCompat) getContentView().findViewById(2131296736);

        if (swOption6 != null) {
            swOption6.setChecked(this.settings.pageCache);
            swOption6.setOnClickListener((v) -> {
                onOption6Changed(swOption6, v);
            });
        }

        SwitchCompat swOption7 = (SwitchCompat) getContentView().findViewById(2131296739);

        if (swOption7 != null) {
            swOption7.setChecked(this.settings.indexCache);
            swOption7.setOnClickListener((v) -> {
                onOption7Changed(swOption7, v);
            });
        }

        SwitchCompat swOption8 = (SwitchCompat) getContentView().findViewById(2131296738);

        if (swOption8 != null) {
            swOption8.setChecked(this.settings.forceRefresh);
            swOption8.setOnClickListener((v) -> {
                onOption8Changed(swOption8, v);
            });
        }

        SwitchCompat swOption9 = (SwitchCompat) getContentView().findViewById(2131296737);

        if (swOption9 != null) {
            swOption9.setChecked(this.settings.metaCache);
            swOption9.setOnClickListener((v) -> {
                onOption9Changed(swOption9, swOption8, v);
            });
        }

        // Buttons and the dismiss listener are set before createAlertDialog, and rebuild follows
        // it.
        this.setPositiveButton(2131820735, (dialog, which) -> {
            this.onConfirm(dialog, which);
        }).setNegativeButton(2131820695, (dialog, which) -> {
            this.onNegativeClick(dialog, which);
        }).setOnDismissListener(dialog -> {
            this.onDismissed(dialog);
        }).createAlertDialog();

        this.rebuild();

        // Looked up after rebuild; clicking it runs handleClose, and an exception from that is
        // ignored.
        ImageButton closeButton = (ImageButton) getContentView().findViewById(2131296488);

        if (closeButton != null) {
            closeButton.setOnClickListener((v) -> {
                onCloseClick(v);
            });
        }
    }

    // Switching this option off also switches off the dependent one
    private void onOption9Changed(SwitchCompat control, SwitchCompat control2, View view) {
        boolean newValue = control.isChecked();

        this.settings.metaCache = newValue;

        // Example: with both switches on, turning this one off sets metaCache false, unticks the
        // force-refresh switch and sets forceRefresh false; turning it on again leaves force
        // refresh off.
        if (!newValue && control2 != null) {
            control2.setChecked(false);
            this.settings.forceRefresh = false;
        }
    }

    private void onOption8Changed(SwitchCompat control, View view) {
        this.settings.forceRefresh = control.isChecked();
    }

    private void onOption7Changed(SwitchCompat control, View view) {
        this.settings.indexCache = control.isChecked();
    }

    private void onOption6Changed(SwitchCompat control, View view) {
        this.settings.pageCache = control.isChecked();
    }

    private void onOption5Changed(SwitchCompat control, View view) {
        this.settings.textCache = control.isChecked();
    }

    private void onOption4Changed(SwitchCompat control, View view) {
        this.settings.imageCache = control.isChecked();
    }

    private void onOption3Changed(SwitchCompat control, View view) {
        this.settings.networkCache = control.isChecked();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        try {
            if (this.listener != null) {
                // onSave's return value is ignored here.
                this.listener.onSave(this, this.settings);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * onSave is required; onDismiss is an empty default.
     */
    public static abstract class SettingsListener {
        public abstract boolean onSave(SettingsDialog dialog, CacheOptions options);

        public void onDismiss(SettingsDialog dialog) {
        }
    }
}
