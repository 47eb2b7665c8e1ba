/*
 * Lets the user change how the on-screen trigger controls look: a style picker, a font picker and
 * a size bar with minus and plus buttons, all seeded from MyApp.config. Each change is written to
 * config and saved at once, then reported through DisplayListener, so the dialog keeps no pending
 * state of its own. Style and font changes go through updateButtonStyle, which enables the size
 * controls only for the BUTTON style. Size changes from the bar or the buttons all go through
 * applySize, which also moves the bar. Dismissing reports onReset, and cancelling reports onApply.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.remote.ViewUtils;
import app.settings3.Corner;
import app.settings3.TriggerType;
import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class DisplaySettingsDialog extends BaseDialog2 {
    private final DisplayListener listener;
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public DisplaySettingsDialog(AppCompatActivity activity, DisplayListener listener) {
        super(activity, R.layout.dialog_display, 0, theme, true, false);
        this.listener = listener;
        // Runs first so the size group is already enabled or dimmed to match the saved style
        // before any listener is attached.
        updateButtonStyle();
        int buttonStyle = MyApp.config.getButtonStyle().getIndex();
        // The saved style's index selects which entry of display_buttonStyle appears as the value
        // text.
        ViewUtils.setTextFromArray(getContentView(), R.id.buttonStyleValue, R.array.display_buttonStyle, buttonStyle);
        TextView buttonStyleLabel = (TextView) getContentView().findViewById(R.id.buttonStyleLabel);
        TextView buttonStyleEdit = (TextView) getContentView().findViewById(R.id.buttonStyleValue);
        if (buttonStyleLabel != null) {
            // The label and the value text both open the same picker, so the user can tap either
            // one.
            buttonStyleLabel.setOnClickListener(v -> showButtonStylePicker(v));
        }
        if (buttonStyleEdit != null) {
            buttonStyleEdit.setOnClickListener(v -> showButtonStylePicker(v));
        }
        int fontStyle = MyApp.config.getFontStyle().getIndex();
        ViewUtils.setTextFromArray(getContentView(), R.id.fontStyleValue, R.array.display_fontStyle, fontStyle);
        TextView fontStyleLabel = (TextView) getContentView().findViewById(R.id.fontStyleLabel);
        TextView fontStyleEdit = (TextView) getContentView().findViewById(R.id.fontStyleValue);
        if (fontStyleLabel != null) {
            fontStyleLabel.setOnClickListener(v -> showFontPicker(v));
        }
        if (fontStyleEdit != null) {
            fontStyleEdit.setOnClickListener(v -> showFontPicker(v));
        }
        AppCompatSeekBar seekBar = (AppCompatSeekBar) getContentView().findViewById(R.id.buttonSizeBar);
        if (seekBar != null) {
            // The bar spans 0 to 80 and starts at the saved size.
            seekBar.setMax(80);
            seekBar.setProgress(MyApp.config.getButtonSize());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags call applySize. applySize itself calls setProgress, which
                    // reports fromUser as false, so without this check every update would re-enter
                    // applySize. For example, pressing plus at size 40 saves 45 and moves the bar
                    // to 45 without a second save.
                    if (fromUser) {
                        try {
                            applySize(progress);
                        } catch (Exception e) {
                            //
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        View minusButton = getContentView().findViewById(R.id.buttonSizeMinus);
        if (minusButton != null) {
            // The minus button lowers the size by 5 through onCloseClicked.
            minusButton.setOnClickListener(v -> onCloseClicked(v));
        }
        View plusButton = getContentView().findViewById(R.id.buttonSizePlus);
        if (plusButton != null) {
            plusButton.setOnClickListener(v -> increaseSize(v));
        }
        try {
            // In full-screen mode every view under the content view is given opaque black color. A
            // failure here is caught, so the dialog still opens.
            boolean isFullScreen = MyApp.config.isFullScreen(activity);
            if (isFullScreen) {
                List<View> views = new ArrayList<>();
                ViewUtils.collectViews(views, getContentView());
                for (View v : views) {
                    ViewUtils.setColor(v, 0xFF000000);
                }
            }
        } catch (Exception e) {
            //
        }
        // The close button only dismisses. Cancelling, for example with Back, reports onApply, and
        // dismissal reports onReset.
        setPositiveButton(R.string.closeLabel, ((dialog, which) -> closeDialog(dialog, which)))
                .setOnCancelListener(dialog -> notifyApply(dialog))
                .setOnDismissListener(dialog -> notifyReset(dialog))
                .createAlertDialog();
        rebuild();
    }

    /**
     * Callbacks for the host. onApply and onReset are optional no-ops. onSizeChanged receives the
     * size read back from config, and onStyleChanged fires after a style or font change.
     */
    public static abstract class DisplayListener {
        public void onApply() {}
        public void onReset() {}
        public abstract void onSizeChanged(int productSize);
        public abstract void onStyleChanged();
    }
    //--------------------------------------------------------------------------
    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    /**
     * Exceptions from the listener are caught and dropped, so cancelling carries on.
     */
    private void notifyApply(DialogInterface dialog) {
        try {
            listener.onApply();
        } catch (Exception e) {
//
        }
    }
    private void notifyReset(DialogInterface dialog) {
        try {
            listener.onReset();
        } catch (Exception e) {
//
        }
    }
    /**
     * Shows the saved button style and enables the size group at full opacity only for BUTTON. Any
     * other style leaves the group disabled at 0.2 alpha so it looks greyed out.
     */
    private void updateButtonStyle() {
        try {
            TriggerType currentStyle  = MyApp.config.getButtonStyle();
            ViewUtils.setTextFromArray(this.getContentView(),
                    R.id.buttonStyleValue, R.array.display_buttonStyle, currentStyle.getIndex());
            View buttonSizeGroup = getContentView().findViewById(R.id.buttonSizeGroup);
            if (currentStyle == TriggerType.BUTTON) {
                ViewUtils.setAlpha( buttonSizeGroup, 1.0f);
                ViewUtils.setEnabledState(buttonSizeGroup, true);
            }
            else {
                ViewUtils.setAlpha( buttonSizeGroup, 0.2f);
                ViewUtils.setEnabledState(buttonSizeGroup, false);
            }
        } catch (Exception e) {

        }
    }
    private void showFontPicker(View view) {
        try {
            // The font list opens with the saved font preselected. Its callback saves the chosen
            // index as a Corner and redraws the label from config rather than from the raw index.
            // It then refreshes the style row and tells the listener.
            FontStyleDialog fontStyleDlg = new FontStyleDialog(getActivity(), true,
                    new ListDialog2.ListDialogListener() {
                @Override
                public boolean onItemChosen(final int options) {
                    try {
                        Corner newFontStyle = Corner.fromIndex(options);
                        MyApp.config.setFontStyle(newFontStyle);
                        MyApp.config.save(getActivity());
                        int val2str_id = MyApp.config.getFontStyle().getIndex();
                        ViewUtils.setTextFromArray(getContentView(), R.id.fontStyleValue, R.array.display_fontStyle, val2str_id);
                        updateButtonStyle();
                        if (listener != null) {
                            listener.onStyleChanged();
                        }
                    }
                    catch (Exception e) {
//
                    }
                    return true;
                }
            });
            fontStyleDlg.show();
        }
        catch (Exception e) {
//
        }
    }
    private void showButtonStylePicker(View view) {
        try {
            // The clicked view's context is captured here so the picker callback can use it for
            // saving.
            Context context = view.getContext();
            ViewUtils.showPicker(view,
                    R.array.display_buttonStyle, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int options) {
                    try {
                        // The picked position becomes a TriggerType and is saved.
                        // updateButtonStyle then reads it back to refresh the label and the size
                        // group.
                        TriggerType newButtonStyle = TriggerType.fromIndex(options);
                        MyApp.config.setButtonStyle(newButtonStyle);
                        MyApp.config.save(context);
                        updateButtonStyle();
                        if (listener != null) {
                            listener.onStyleChanged();
                        }
                    } catch (Exception e) {
                        //
                    }
                    return true;
                }
            });
        } catch (Exception e) {
//
        }
    }
    private void onCloseClicked(View view) {
        // Lowers the saved size by 5, so 40 becomes 35, and the bar moves to match.
        applySize(MyApp.config.getButtonSize()-5);
    }
    private void increaseSize(View view) {
        applySize(MyApp.config.getButtonSize()+5);
    }
    /**
     * Saves a new size and passes it on. The listener and the bar both get the value read back
     * from config after saving, not the argument.
     */
    private void applySize(int sizePercent) {
        try {
            MyApp.config.setButtonSize(sizePercent);
            MyApp.config.save(getContentView().getContext());
            sizePercent = MyApp.config.getButtonSize();
            if (listener != null) {
                listener.onSizeChanged(sizePercent);
            }
            AppCompatSeekBar seekBar = (AppCompatSeekBar) getContentView().findViewById(R.id.buttonSizeBar);
            if (seekBar != null) {
                seekBar.setProgress(sizePercent);
            }
        }
        catch (Exception e) {
//
        }
    }
}
