/*
 * Offers pin, rename and remove actions for one named entry. The incoming name is first passed
 * through normalizeName, which maps the display words for null and empty back to null and "". That
 * result sets nameState, and only a NAMED entry gets the title and the rename and remove panels.
 * Each action reports to the EditResultListener and then dismisses the dialog, and the dismiss
 * action reports onCleared. When shown, the dialog is resized to a half-screen width.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class FileActionDialog extends BaseDialog2 {

    /**
     * Every method has an empty default, so callers override only the events they want.
     */
    public static abstract class EditResultListener {
        public void onRenamed(FileActionDialog inp, String curName, String newName) {
        }

        public void onRemoved(FileActionDialog inp, String curName) {
        }

        public void onToggled(FileActionDialog inp) {
        }

        public void onCleared(FileActionDialog inp) {
        }
    }

    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Trimmed, normalized name; "" when the input mapped to null.
     */
    public String name = "";
    /**
     * Set only once the rename dialog reports a change.
     */
    public String newName = "";
    private final EditResultListener listener;
    /**
     * One of NONE, EMPTY or NAMED, fixed in the constructor.
     */
    private int nameState = NONE;

    public FileActionDialog(final AppCompatActivity activity, final String in, final EditResultListener res) {
        super(activity, R.layout.dialog1, 0, theme, true);
        this.listener = res;

        // normalize Name
        String obj = normalizeName(in);

        // check Original Name...
        if (obj == null) {
            nameState = NONE;
        } else {
            // Example: input "" stays "" and gives EMPTY, and null gives NONE. Any other text
            // gives NAMED unless it matches a display word.
            nameState = (obj.isEmpty()) ? EMPTY : NAMED;
        }

        // Keeps the possible null, which the pin lookup and update receive unchanged, whereas name
        // falls back to "".
        final String objFinal = obj;
        obj = (obj != null) ? obj : "";
        this.name = obj.trim();
        if (!this.name.isEmpty() ) {
            if (nameState > EMPTY) {
                // The title is the bracketed name followed by the row_name string.
                String title  = "[" + this.name + "] " + ViewUtils.getString(activity, R.string.row_name);
                TextView tv0 = (TextView) getContentView().findViewById(R.id.action_title);
                ViewUtils.setText(tv0, title);
            }
        }

        // FAVORITE TOGGLE
        SwitchCompat toggle = (SwitchCompat) getContentView().findViewById(R.id.swPin);
        if (toggle != null) {
            final SwitchCompat toggleF = toggle;
            // The switch starts from the stored pin state for this entry.
            final boolean isSet = MyApp.settings.isPinned(activity, objFinal);
            toggle.setChecked(isSet);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean chk = toggleF.isChecked();
                        // The new state is stored on every click, then the listener is told.
                        MyApp.settings.setPinned(activity, objFinal, chk);
                        getListener(FileActionDialog.this).onToggled(FileActionDialog.this);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // RENAME
        View btr = getContentView().findViewById(R.id.panel_rename_pane);
        if (btr != null) {
            btr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens an InputDialog seeded with the current name. Its confirm is
                        // reported as onCleared and its change as onRenamed with the old and new
                        // names; both then dismiss.
                        new InputDialog(activity, name, new InputDialog.TextInputListener() {
                            @Override
                            public void onConfirm(InputDialog dialog) {
                                super.onConfirm(dialog);
                                try {
                                    getListener(FileActionDialog.this).onCleared(FileActionDialog.this);
                                } catch (Exception e) {
                                }
                                getDialogInstance().dismiss();
                            }

                            @Override
                            public void onChange(InputDialog dialog, String old, String newName) {
                                super.onChange(dialog, old, newName);
                                // Stored before the callback, so the listener can also read
                                // newName from the dialog.
                                FileActionDialog.this.newName = newName;
                                try {
                                    getListener(FileActionDialog.this).onRenamed(FileActionDialog.this, FileActionDialog.this.name, FileActionDialog.this.newName);
                                } catch (Exception e) {
                                }
                                getDialogInstance().dismiss();
                            }
                        }).showDialog();
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // REMOVE
        View btc = getContentView().findViewById(R.id.panel_remove_pane);
        if (btc != null) {
            btc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the trimmed name; the dialog closes even if the callback throws.
                        getListener(FileActionDialog.this).onRemoved(FileActionDialog.this, name);
                    } catch (Exception e) {
                    }
                    getDialogInstance().dismiss();
                }
            });
        }

        // hide the rename and remove buttons
        if (this.name.isEmpty() || nameState <= EMPTY) {
            ViewUtils.hideView(btr);
            ViewUtils.hideView(btc);
        }

        // DISMISS
        setDismissAction(di -> onDismiss(di)).createAlertDialog();

        // SHOW ACTION
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
                try {
                    // FIX HALF SIZE
                    Window window = getDialogInstance().getWindow();
                    Rect rect = new Rect();
                    View emptyV = window.getDecorView();
                    emptyV.getWindowVisibleDisplayFrame(rect);
                    final int target = ViewUtils.getDimension(activity, R.dimen.popup_half_screen);
                    window.setLayout(target, WindowManager.LayoutParams.WRAP_CONTENT);
                    getContentView().getLayoutParams().width = target;
                } catch (Exception ignored) {
                }
            }
        });
        rebuild();
    }

    static private final int NONE = 0;                                          // name maps to null
    static private final int EMPTY = 1;                                         // name maps to an empty string
    static private final int NAMED = 2;                                         // non-empty name

    /**
     * Returns null or empty input unchanged. Otherwise text that equalsText (flag true) finds
     * equal to the settings display name for null becomes null. Text equal to the display name for
     * "" becomes "". The null word is checked first.
     */
    private String normalizeName(String file) {
        if (file == null || file.isEmpty()) {
            return file;
        }
        String null_word = MyApp.settings.getDisplayName(null);
        String empty_word = MyApp.settings.getDisplayName("");
        if (ViewUtils.equalsText(file, null_word, true)) {
            return null;
        } else if (ViewUtils.equalsText(file, empty_word, true)) {
            return "";
        }
        return file;
    }

    private void onDismiss(DialogInterface d) {
        try {
            listener.onCleared(FileActionDialog.this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Static accessor that the anonymous listeners use to reach the result listener.
     */
    static EditResultListener getListener(FileActionDialog action) {

        return action.listener;
    }
}
