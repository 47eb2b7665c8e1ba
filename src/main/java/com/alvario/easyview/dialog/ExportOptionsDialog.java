/*
 * Shows four export switches and reports the final choice through ExportOptionsCallback. The
 * image, text and annotation switches start from the app settings, and each toggle writes its
 * value back and saves at once. The details switch lives only in the dialog and, when on, disables
 * the image and text switches. The handled flag links the OK and Cancel handlers to the dismiss
 * handler so that one close produces one report.
 */
package com.alvario.easyview.dialog;

import app.catalog.FileType;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class ExportOptionsDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * onConfirmed receives the flags in the order showDetails, images, text, annotations, after
     * the images value has been adjusted for details mode.
     */
    public static abstract class ExportOptionsCallback {
        public abstract void onConfirmed(ExportOptionsDialog dialog, boolean showDetails, boolean includeImages, boolean includeText, boolean includeAnnotations);
        public abstract void onCancelled(ExportOptionsDialog dialog);
    }

    private boolean showDetails = false;
    private boolean includeImages = false;
    private boolean includeAnnotations = false;
    private boolean includeText = false;
    private final ExportOptionsCallback callback;
    /**
     * OK or Cancel sets this before the dialog dismisses. onDismissed reads it to skip a second
     * report and then clears it for the next showing.
     */
    private boolean handled = false;

    /**
     * The showDetails argument only decides whether the details switch is enabled. The showDetails
     * field starts false regardless, and the switch is not checked here.
     */
    public ExportOptionsDialog(AppCompatActivity activity, boolean showDetails, final ExportOptionsCallback callback) {
        super(activity, R.layout.start_export_all, 0, theme, true);
        includeImages = MyApp.settings.isExportImages();
        includeAnnotations = MyApp.settings.isExportAnnotations();
        includeText = MyApp.settings.isExportText();
        this.callback = callback;
        SwitchCompat details = getContentView().findViewById(R.id.switchShowDetails);
        SwitchCompat images = getContentView().findViewById(R.id.switchIncludeImages);
        SwitchCompat text = getContentView().findViewById(R.id.switchIncludeText);
        SwitchCompat annotations = getContentView().findViewById(R.id.switchIncludeAnnotations);
        TextView tv = getContentView().findViewById(R.id.labelHeader);
        tv.setText(MyApp.settings.formatLabel(activity, tv.getText().toString()));
        images.setChecked(includeImages);
        text.setChecked(includeText);
        annotations.setChecked(includeAnnotations);
        ViewUtils.setViewEnabled(details, showDetails);
        // The sub-options start unlocked because the details field starts false. They lock only
        // after the user turns details on.
        setSubOptionsLocked(false);
        details.setOnClickListener(v -> ExportOptionsDialog.this.onDetailsToggled(details, v));
        images.setOnClickListener(v -> ExportOptionsDialog.this.onImagesToggled(images, activity, v));
        text.setOnClickListener(v -> ExportOptionsDialog.this.onTextToggled(text, activity, v));
        annotations.setOnClickListener(v -> ExportOptionsDialog.this.onAnnotationsToggled(annotations, activity, v));
        // The button and dismiss handlers are attached before build(), so the built dialog carries
        // all three.
        setTitleRes(R.string.text_export)
                .setPositiveButton(R.string.label_OK, (a0, a1) -> ExportOptionsDialog.this.onOkClicked(a0, a1))
                .setNegativeButton(android.R.string.cancel, (a0, a1) -> ExportOptionsDialog.this.onCancelClicked(a0, a1))
                .setOnDismissListener((dlg) -> ExportOptionsDialog.this.onDismissed(dlg)).build();
        rebuild();
    }

    private void onDetailsToggled(SwitchCompat details, View view) {
        showDetails = details.isChecked();
        setSubOptionsLocked(showDetails);
    }

    /**
     * Each sub-option toggle persists immediately, so a later Cancel does not undo the saved
     * setting.
     */
    private void onImagesToggled(SwitchCompat images, AppCompatActivity activity, View view) {
        includeImages = images.isChecked();
        MyApp.settings.setExportImages(includeImages);
        MyApp.settings.save(activity);
    }

    private void onTextToggled(SwitchCompat text, AppCompatActivity activity, View view) {
        includeText = text.isChecked();
        MyApp.settings.setExportText(includeText);
        MyApp.settings.save(activity);
    }

    private void onAnnotationsToggled(SwitchCompat annotations, AppCompatActivity activity, View view) {
        includeAnnotations = annotations.isChecked();
        MyApp.settings.setExportAnnotations(includeAnnotations);
        MyApp.settings.save(activity);
    }

    /**
     * OK clicked.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        handled = true;
        try {
            if (callback != null) {
                // Images are reported false while details is on. For example, details on and
                // images checked gives showDetails=true, includeImages=false, while text and
                // annotations pass through unchanged.
                callback.onConfirmed(ExportOptionsDialog.this, showDetails, (showDetails?false:includeImages), includeText, includeAnnotations);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancel clicked.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        handled = true;
        try {
            if (callback != null) {
                // Cancel and dismiss both call onCancelled, but the dismiss only reports when
                // neither OK nor Cancel has already been handled.
                callback.onCancelled(ExportOptionsDialog.this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dialog dismissed.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (callback != null && !handled) {
                callback.onCancelled(ExportOptionsDialog.this);
            }
            // Cleared after every dismiss, so a reopened dialog reports an unhandled dismiss
            // again.
            handled = false;
        } catch (Exception e) {
        }
    }

    /**
     * Lock/unlock the image/text sub-options depending on detail mode.
     */
    private void setSubOptionsLocked(boolean locked) {
        // The switches are looked up again rather than reusing the constructor's locals. Any
        // exception from the lookup or from enabling is swallowed.
        try {
            SwitchCompat images = getContentView().findViewById(R.id.switchIncludeImages);
            SwitchCompat text = getContentView().findViewById(R.id.switchIncludeText);
            ViewUtils.setViewEnabled(images, !locked);
            ViewUtils.setViewEnabled(text, !locked);
        } catch (Exception e) {
        }
    }

    /**
     * The details switch is enabled only for FileType.PDF. Every other file type gets it disabled.
     */
    public ExportOptionsDialog(AppCompatActivity activity, FileType fileType, final ExportOptionsCallback callback) {
        this(activity, fileType== FileType.PDF, callback);
    }
}
