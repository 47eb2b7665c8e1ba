/*
 * Shows a square dialog with a 2×2 grid of buttons, one per touch corner, each labelled with the
 * page action currently set for the given colour mode. Tapping a button leads through
 * ButtonClickListener and onSlotClicked to a popup. ThemePickerColorCallback then saves the choice
 * and relabels the button through updateButtonColor. The slot array is shared state between the
 * dialog and every callback. The reset button notifies the ThemePickerListener and closes the
 * dialog. Both the show listener and the lifecycle onShow size the dialog to the smaller side of
 * the visible window frame.
 */
package com.alvario.easyview.dialog;

import app.reader.options.PageAction;
import app.reader.options.TouchCorner;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.theme.ThemeStyle;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class ThemePickerDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Pairs a button view id with the action currently shown on it. Callbacks update color so the
     * grid model tracks the labels.
     */
    static class ThemeButtonSlot {
        final int buttonId;

        PageAction color;

        ThemeButtonSlot(int id) {
            this.buttonId = id;
        }
    }

    /**
     * Notified once when the dialog is closed through the reset button.
     */
    public static abstract class ThemePickerListener {
        public abstract void onPicked(ThemePickerDialog dialog);
    }

    private final ThemePickerListener callback;

    // Constructor
    public ThemePickerDialog(AppCompatActivity activity,
                             boolean highlight,
                             ColorMode colorMode,
                             ThemePickerListener callback) {

        super(activity, R.layout.theme_picker_dialog,
                R.style.BackgroundColor, THEME, true, true);

        this.callback = callback;

        // Rows and columns here match the row and col passed to getTouchCorner, so slots[1][0] is
        // the third button.
        ThemeButtonSlot[][] slots = {
                {new ThemeButtonSlot(R.id.input_select_the_first),
                        new ThemeButtonSlot(R.id.input_select_the_second)},
                {new ThemeButtonSlot(R.id.input_select_the_third),
                        new ThemeButtonSlot(R.id.input_select_the_fourth)}
        };

        // Buttons missing from the layout are skipped and keep a null action in their slot.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                Button button = getContentView()
                        .findViewById(slots[row][col].buttonId);
                if (button == null)
                    continue;

                // Arguments go column first, then row, unlike the slots[row][col] indexing.
                TouchCorner position = MyApp.instance.getTouchCorner(col, row);
                slots[row][col].color = MyApp.instance.resolveAction(colorMode, position);

                setButtonLabel(button, slots[row][col].color);
                button.setEnabled(true);
                // Each listener carries its own row, column, button and corner, plus the shared
                // slots array.
                button.setOnClickListener(new ButtonClickListener(this, colorMode, position, activity, slots, row, col, button));
            }
        }

        // Despite its id, this button only runs onCloseClicked, which notifies the listener and
        // closes.
        View resetButton = getContentView()
                .findViewById(R.id.action_reset);
        if (resetButton != null) {
            resetButton.setOnClickListener(
                    v -> onCloseClicked(v)
            );
        }

        if (MyApp.instance.useCustomTheme(activity)) {
            try {
                ViewUtils.setBackgroundColor(resetButton, Color.WHITE);
                ViewGroup vg = (ViewGroup) getContentView().findViewById(R.id.contents_placeholder);
                ViewUtils.setBackgroundTint(vg, Color.LTGRAY);
            } catch (Exception ignored) {
            }
        }

        // The dialog is shown and rebuilt before the show listener and lifecycle callback are
        // attached.
        show();
        rebuild();

        getDialogInstance().setOnShowListener(
                dialog -> onShowResize(activity, dialog)
        );

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onShow() {
                try {
                    Window dialogWindow = getDialogInstance().getWindow();
                    if (dialogWindow != null) {
                        Rect screenRect = new Rect();
                        dialogWindow.getDecorView()
                                .getWindowVisibleDisplayFrame(screenRect);

                        int size = screenRect.width();
                        if (size > screenRect.height())
                            size = screenRect.height();

                        getContentView().setMinimumWidth(size);
                        getContentView().setMinimumHeight(size);

                        LinearLayout grid =
                                getContentView().findViewById(R.id.grid_placeholder);
                        if (grid != null) {
                            grid.setMinimumWidth(size);
                            grid.setMinimumHeight(size);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Public static entry point that forwards to the private showActionPicker, for use outside
     * this class.
     */
    public static void onSlotClicked(ThemePickerDialog dialog,
                                     ColorMode colorMode,
                                     TouchCorner corner,
                                     AppCompatActivity activity,
                                     ThemeButtonSlot[][] slots,
                                     int row,
                                     int col,
                                     Button button,
                                     View view) {
        dialog.showActionPicker(colorMode, corner, activity, slots, row, col, button, view);
    }

    /**
     * Static gateway that lets ThemePickerColorCallback reach the private setButtonLabel.
     */
    static void updateButtonColor(ThemePickerDialog dialog, Button button, PageAction mode) {
        dialog.setButtonLabel(button, mode);
    }

    private void showActionPicker(ColorMode colorMode,
                                  TouchCorner corner,
                                  AppCompatActivity activity,
                                  ThemeButtonSlot[][] slots,
                                  int row,
                                  int col,
                                  Button button,
                                  View view) {
        // Popup indices are later read as PageAction codes, so this array's order must match those
        // codes.
        ViewUtils.showSelectionPopup(view, R.array.page_tap_values,
                new ThemePickerColorCallback(this, colorMode, corner, activity, slots, row, col, button));
    }

    /**
     * The finally block makes handleClose run even when the listener throws.
     */
    private void onCloseClicked(View view) {
        try {
            if (callback != null)
                callback.onPicked(this);
        } catch (Exception ignored) {
        } finally {
            handleClose();
        }
    }

    /**
     * Sets the content minimum height and the decor view's layout height to the smaller frame
     * side. A null window throws inside the try and skips sizing, but the custom-theme step still
     * runs.
     */
    private void onShowResize(AppCompatActivity activity, DialogInterface dialog) {
        try {
            Window dialogWindow = getDialogInstance().getWindow();

            Rect screenRect = new Rect();
            dialogWindow.getDecorView().getWindowVisibleDisplayFrame(screenRect);

            int size = screenRect.width();
            if (size > screenRect.height())
                size = screenRect.height();

            getContentView().setMinimumHeight(size);

            ViewGroup.LayoutParams layout = dialogWindow.getDecorView().getLayoutParams();
            layout.height = size;

        } catch (Exception ignored) {
        }

        if (MyApp.instance.useCustomTheme(activity)) {
            try {
                showIn(activity, (ViewGroup)
                        getDialogInstance().getWindow().getDecorView().getRootView());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Looks up the action's code in page_tap_values and breaks the label before a parenthesised
     * part. For example, "Next page (tap)" becomes "Next page" and "(tap)" on two lines. A null
     * action or bad index throws and leaves the label unchanged.
     */
    private void setButtonLabel(Button button, PageAction mode) {
        try {
            String value = ViewUtils.formatRes(button.getContext(),
                    R.array.page_tap_values, mode.getCode());
            ViewUtils.setTextSafe(button, value.replace(" (", "\n("));
        } catch (Exception ignored) {
        }
    }
}
