/*
 * Shows a single-field dialog for editing a name taken from a book entry path, then reports the
 * result to a TextInputDialogCallback. The constructor splits the parsed path into folder,
 * editable name and optional suffix, and fills the field. A show/dismiss lifecycle callback sets
 * focus and selection when the dialog appears and hides the keyboard when it closes. On OK, the
 * edited name is joined back with the same folder and suffix. The callback gets onRenamed with the
 * old and new full paths, or onClosed when nothing usable was entered.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class TextInputDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Display form of the entry's first path segment; its parent folder is reused when building
     * both old and new paths.
     */
    public String displayText = "";
    /**
     * Name shown in the field, without its suffix when the suffix was split off; it is also the
     * fallback result of getInputText.
     */
    public String defaultText = "";
    /**
     * Suffix appended to both old and new names on OK; it stays empty unless the entry reports an
     * extension and base-name preselection is off.
     */
    public String suffix = "";

    /**
     * When true, the full name (suffix included) stays editable and only the part before the last
     * dot is preselected on show.
     */
    public boolean preselectBaseName = false;
    public boolean hasExtension = false;

    private EditText inputField = null;
    private final TextInputDialogCallback listener;

    // Constructor
    public TextInputDialog(AppCompatActivity activity,
                           String text,
                           TextInputDialogCallback listener) {
        this(activity, text, false, listener);
    }

    // Constructor
    public TextInputDialog(AppCompatActivity activity,
                           String text,
                           boolean baseNameOnly,
                           TextInputDialogCallback listener) {

        super(activity, R.layout.text_input_view, 0,
                THEME, true);

        // Sets the builder's adjustResizeInput flag so the dialog is built with resizing for text
        // input.
        getBuilder().adjustResizeInput = true;
        this.listener = listener;
        this.preselectBaseName = baseNameOnly;

        // Unparseable text leaves all three strings empty, so the field starts blank and OK builds
        // paths from an empty folder.
        BookEntry entry = BookEntry.parse(text);
        if (entry != null) {
            this.hasExtension = entry.isVisible();

            this.displayText = ViewUtils.toDisplayPath(entry.getFirstSegment());
            this.defaultText = ViewUtils.getFileName(this.displayText);
            // For example, a name of novel.txt with preselection off is split by ViewUtils into a
            // base name for editing and a suffix kept aside. With preselection on, the whole name
            // stays in the field.
            if (this.hasExtension && !this.preselectBaseName) {
                this.suffix = ViewUtils.getExtension(this.defaultText);
                this.defaultText = ViewUtils.removeExtension(this.defaultText);
            }
        }

        this.inputField = getContentView().findViewById(R.id.edit_text);
        if (inputField != null) {
            inputField.setText(this.defaultText);

            // Focus is requested early and again in onShow; any failure here is ignored so
            // construction still completes.
            try {
                inputField.requestFocus();
            } catch (Exception ignored) {
            }
        }

        // OK, Cancel and the cancel listener all route to the callback. The builder chain must run
        // before rebuild so the buttons exist in the rebuilt dialog.
        setPositiveButton(android.R.string.ok,
                        (dialog, which) -> onOkClicked(text, dialog, which)
                )
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> onCancelClicked(dialog, which)
                )
                .setOnCancelListener(dialog -> onDismissed(dialog)
                )
                .createAlertDialog();

        rebuild();
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                try {
                    ViewUtils.hideKeyboard(inputField);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShow() {
                try {
                    if (inputField != null) {
                        getContentView().setFocusable(true);

                        getBuilder().getActivity()
                                .getWindow()
                                .setLocalFocus(true, true);

                        inputField.setSelectAllOnFocus(true);
                        inputField.requestFocus();

                        // setSelection runs after requestFocus, so it replaces the select-all from
                        // setSelectAllOnFocus. For novel.txt the last dot is at index 5, so
                        // characters 0 to 5 (novel) are selected. With no dot, the select-all
                        // stays.
                        if (hasExtension && preselectBaseName) {
                            int dotIndex = defaultText.lastIndexOf(".");
                            if (dotIndex >= 0)
                                inputField.setSelection(0, dotIndex);
                        } else
                            inputField.selectAll();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Rebuilds full paths from the display folder plus the old and new names with the shared
     * suffix. Any exception from path helpers or the listener is swallowed.
     */
    private void onOkClicked(String path,
                             DialogInterface dialog,
                             int which) {
        try {
            if (listener != null) {
                String folder = ViewUtils.withTrailingSlash(
                        ViewUtils.getParentPath(displayText));

                String oldText = this.defaultText;
                String newText = getInputText();

                // A rename is reported only for a non-empty trimmed entry and when the original
                // text argument differs from defaultText, ignoring case. Otherwise onClosed is
                // sent instead.
                if (newText != null && !newText.isEmpty()
                        && !path.equalsIgnoreCase(this.defaultText)) {
                    String oldPath = folder + oldText + suffix;
                    String newPath = folder + newText + suffix;
                    listener.onRenamed(this, oldPath, newPath);
                } else
                    listener.onClosed(this);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null)
                listener.onClosed(this);
        } catch (Exception ignored) {
        }
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onClosed(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the field up again on each call and trims the text. If the field is missing or access
     * throws, it returns defaultText, so an untouched dialog yields the original name.
     */
    public String getInputText() {
        try {
            EditText edit = getContentView().findViewById(R.id.edit_text);
            if (edit != null)
                return edit.getText().toString().trim();
        } catch (Exception ignored) {
        }
        return this.defaultText;
    }

    // Callback
    public static abstract class TextInputDialogCallback {
        /**
         * Receives full old and new paths, each built as folder plus name plus suffix.
         */
        public abstract void onRenamed(TextInputDialog dialog,
                                       String oldValue,
                                       String newValue);

        /**
         * Sent for Cancel, for a cancel of the dialog, and for OK when no rename qualifies.
         */
        public abstract void onClosed(TextInputDialog dialog);
    }
}
