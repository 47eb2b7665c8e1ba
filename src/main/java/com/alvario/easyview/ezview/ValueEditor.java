/*
 * Static helpers show and hide a number-entry panel inside a caller's layout and report the
 * accepted value through ValueEditListener. showInput reveals the panel and picks integer or
 * percent mode from the stored setting, or integer only when system_scale is negative. It then
 * fills the field and hooks the mode switch and the Enter key. The key handler checks the typed
 * text; on success it hides the panel through hideInput and then calls the listener. The static
 * fields are shared by every caller: floatMode is the current mode, savedInputType restores
 * integer mode, and active tells whether the panel is up.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.Locale;

public abstract class ValueEditor {

    /**
     * Parse mode used by the Enter handler; set by showInput and by the switch handler, so it
     * follows the last panel shown by any caller.
     */
    public static boolean floatMode = false;
    /**
     * Input type read from the first edit field found while this is still -1, and put back by
     * showIntegerInput after percent mode changed it to a decimal type.
     */
    public static int savedInputType = -1;
    /**
     * True from showInput with the panel enabled until hideInput or deactivate; read through
     * isActive.
     */
    private static boolean active = false;


    /**
     * onIntChosen gets the zero-based index derived from the typed number, onFloatChosen a percent
     * from 0 to 100, and onModeChanged the new mode after the switch is toggled.
     */
    public interface ValueEditListener {
        void onIntChosen(int position);
        void onFloatChosen(float scale);
        void onModeChanged(boolean floatMode);
    }


    /**
     * Looks the panel up by a fixed numeric id instead of an R.id constant; a null root gives
     * null.
     */
    private static ViewGroup findInputPanel(ViewGroup root) {
        return (root == null) ? null : (ViewGroup) root.findViewById(2131297310);
    }


    /**
     * Closing path used by commitInput, by showInput when the panel is disabled, and by an
     * accepted Enter. The seek bars are laid out for the hand setting before rel_input is hidden.
     * Lookup failures are swallowed, but the keyboard is still hidden and active cleared, even
     * when root is null.
     */
    public static void hideInput(Context parent, LinearLayout root) {
        try {
            if (root != null) {
                LinearLayout rel_input = root.findViewById(R.id.rel_input);
                layoutSeekBars(root);
                ViewUtils.hideView(rel_input);

                EditText edit_input = root.findViewById(R.id.edit_input);
                ViewUtils.clearFocus(edit_input);
            }
        } catch (Exception e) {
        }

        ViewUtils.hideKeyboard(parent);
        active = false;
    }


    private static void hideInputPanel(ViewGroup root) {
        if (root == null) return;

        try {
            ViewGroup rel_input = findInputPanel(root);
            ViewUtils.hideView(rel_input);
        } catch (Exception e) {
        }
    }


    /**
     * Hides the panel and returns whether rel_input had been visible. It returns false when root
     * is null, when root is not visible after hiding, or when any step throws.
     */
    public static boolean commitInput(Context parent, LinearLayout root) {
        if (root == null) return false;
        boolean filter = false;
        try {
            LinearLayout rel_input = root.findViewById(R.id.rel_input);
            filter = ViewUtils.isVisible(rel_input);
            hideInput(parent, root);
            if (!ViewUtils.isVisible(root)) return false;
        } catch (Exception e) {
            return false;
        }
        return filter;
    }


    public static boolean isActive() {
        return active;
    }


    public static void deactivate() {
        active = false;
    }


    /**
     * system_scale doubles as a flag: below zero the switch is hidden and only integer entry is
     * offered. When resizeInputContainerSeek is false the panel is only hidden. The listeners
     * capture these arguments, so the Enter handler keeps checking against them until showInput
     * runs again.
     */
    public static void showInput(Context parent, LinearLayout root, float system_scale, final int integer_scale, final int current_position
            , boolean resizeInputContainerSeek, ValueEditListener activity) {
        try {
            if (!resizeInputContainerSeek) {
                hideInput(parent, root);
            } else {
                // Set before any lookup, so it stays true even if a later step throws and the
                // catch swallows the exception.
                active = true;
                final LinearLayout rel_input = root.findViewById(R.id.rel_input);

                hideInputPanel(root);

                ViewUtils.showView(rel_input);

                rel_input.requestFocus();

                final EditText edit_input = rel_input.findViewById(R.id.edit_input);
                // Read before either mode changes the input type, and only once across all calls.
                if (savedInputType < 0 && edit_input != null) savedInputType = edit_input.getInputType();

                if (system_scale < 0) {
                    // No float value: integer input only, so the mode switch is hidden
                    SwitchCompat ck_edit_input = rel_input.findViewById(R.id.ck_edit_input);
                    ViewUtils.hideView(ck_edit_input);
                    floatMode = false;
                    showInputMode(parent, rel_input, system_scale, integer_scale, current_position, false);
                } else {
                    // The assignment stores the saved percent setting in floatMode while passing
                    // it on, so the Enter handler parses in the mode that is shown.
                    showInputMode(parent, rel_input, system_scale, integer_scale, current_position, floatMode = MyApp.settings.isPercentInput());
                    final SwitchCompat ck_edit_input = rel_input.findViewById(R.id.ck_edit_input);
                    if (ck_edit_input != null) {
                        ViewUtils.showView(ck_edit_input);
                        ck_edit_input.setChecked(MyApp.settings.isPercentInput());
                        ck_edit_input.setOnClickListener((View view) -> onModeToggled(ck_edit_input, parent, rel_input
                                , system_scale, integer_scale, current_position, activity, (View) view));
                    }
                }

                if (edit_input != null) {
                    edit_input.setSelectAllOnFocus(true);
                    edit_input.setShowSoftInputOnFocus(true);
                    // Every key goes to onEditKey. It returns true only for an accepted Enter, so
                    // other keys and rejected input keep normal editing. The outer root is passed
                    // in as the layout to hide.
                    edit_input.setOnKeyListener((View view, int k, KeyEvent e) ->
                            onEditKey(activity, system_scale, edit_input, parent,
                                    root, integer_scale, current_position, (View) view, k, e));
                    // Focus, full selection and the keyboard let the user type over the prefilled
                    // value at once.
                    edit_input.requestFocus();
                    edit_input.selectAll();
                    ViewUtils.showKeyboard(parent, edit_input);
                }
            }
        } catch (Exception e) {
        }
    }


    private static void showInputMode(Context parent, LinearLayout rel_input
            , float system_scale, int integer_scale, int current_position, boolean editFloatMode) {
        if (editFloatMode) {
            showFloatInput(parent, rel_input, system_scale);
        } else {
            showIntegerInput(parent, rel_input, integer_scale, current_position);
        }
    }


    /**
     * The field shows integer_scale and the centred unit label shows current_position.
     * savedInputType undoes the decimal type that percent mode set.
     */
    private static void showIntegerInput(Context parent, LinearLayout rel_input, int integer_scale, int current_position) {
        try {
            EditText edit_input = rel_input.findViewById(R.id.edit_input);
            edit_input.setInputType(savedInputType);
            ViewUtils.setText(edit_input, String.valueOf(integer_scale));
            edit_input.selectAll();
            TextView txt_unit = rel_input.findViewById(R.id.txt_unit);
            ViewUtils.setText(txt_unit, String.valueOf(current_position));
            txt_unit.setGravity(Gravity.CENTER);
        } catch (Exception e) {
        }
    }


    /**
     * Switches the field to unsigned decimal entry, prefills system_scale and labels it with a
     * percent sign aligned to the start.
     */
    private static void showFloatInput(Context parent, LinearLayout rel_input, float system_scale) {
        try {
            EditText edit_input = rel_input.findViewById(R.id.edit_input);
            edit_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Two decimals with a dot separator, e.g. 12.5 is shown as "12.50".
            ViewUtils.setText(edit_input, String.format(Locale.US, "%.2f", system_scale));
            edit_input.selectAll();
            TextView txt_unit = rel_input.findViewById(R.id.txt_unit);
            ViewUtils.setText(txt_unit, "%");
            txt_unit.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        } catch (Exception e) {
        }
    }


    /**
     * Shows the seek bar on the side the left-handed setting picks and hides the other one. It
     * then shows the view found by the numeric id, ignoring any exception.
     */
    private static void layoutSeekBars(ViewGroup root) {
        if (root == null) return;
        try {
            final AppCompatSeekBar ctrl_left = root.findViewById(R.id.ctrl_left);
            final AppCompatSeekBar ctrl_right = root.findViewById(R.id.ctrl_right);
            if (ViewUtils.isLeftHanded(root.getContext())) {
                ViewUtils.hideView(ctrl_right);
                ViewUtils.showView(ctrl_left);
            } else {
                ViewUtils.showView(ctrl_right);
                ViewUtils.setVisible(ctrl_left, false);
            }
            ViewGroup rel_input = findInputPanel(root);
            ViewUtils.showView(rel_input);

        } catch (Exception e) {
        }
    }


    /**
     * Stores the switch state first and reads it back, so floatMode, the shown field and the
     * listener all get the stored value; the listener may be null.
     */
    private static void onModeToggled(SwitchCompat ck, Context parent, LinearLayout rel_input, float system_scale
            , int integer_scale, int current_position, ValueEditListener activity, View view) {
        try {
            MyApp.settings.setPercentInput(ck.isChecked());
            showInputMode(parent, rel_input, system_scale, integer_scale, current_position, floatMode = MyApp.settings.isPercentInput());
            if (null != activity) activity.onModeChanged(floatMode);
        } catch (Exception e) {
        }
    }


    /**
     * Acts only on KEYCODE_ENTER with a listener set; anything else returns false. In percent mode
     * the text must parse as a float from 0 to 100 inclusive. In integer mode the typed number is
     * one-based: typing 3 gives index 2, which is accepted when current_position is at least 2,
     * while 0 gives -1 and is rejected. A parse error or an out-of-range value returns false and
     * leaves the panel open.
     */
    private static boolean onEditKey(ValueEditListener activity, float system_scale, EditText edit_input, Context parent
            , LinearLayout rel_input, int integer_scale, int current_position, View view, int k, KeyEvent e) {
        if (k == KeyEvent.KEYCODE_ENTER) {
            if (null != activity) {
                if (floatMode) {
                    try {
                        float value = Float.parseFloat(edit_input.getText().toString());
                        if (value >= 0 && value <= 100) {
                            // Hidden before the listener runs, so the listener sees the panel
                            // closed and active false.
                            hideInput(parent, rel_input);
                            activity.onFloatChosen(value);
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        int value = Integer.parseInt(edit_input.getText().toString());
                        value--;
                        if (value >= 0 && value <= current_position) {
                            hideInput(parent, rel_input);
                            activity.onIntChosen(value);
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return false;
    }
}
