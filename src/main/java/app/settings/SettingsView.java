/*
 * Settings panel that wires the container's labels and switches to the shared MyApp.settings
 * store. bindClickListeners runs once from the constructor; it loads each switch's checked state
 * and attaches click handlers. Each switch or picker handler writes the new value and saves it
 * with an activity, and may refresh its label and notify the Listener. The Listener also serves as
 * the Host, so getActivity() comes from it. refresh and refreshAll read stored values back into
 * the views, with each step inside try blocks whose exceptions are dropped.
 */
package app.settings;

import app.reader.options.PageDirection;
import app.reader.options.TapType;
import app.reader.options.TouchMode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.ListDialog2;
import com.alvario.easyview.dialog.SinglePickerDialog;
import com.alvario.easyview.dialog.SizePickerDialog;
import com.alvario.easyview.dialog.ThemePaletteDialog;
import com.alvario.easyview.ezview.ViewOption;

import java.util.List;
import java.util.Locale;

import app.remote.ViewUtils;

import app.viewer.ButtonLayoutHelper;

import app.settings3.ColorMode;
import app.settings3.ListOrder;
import app.settings3.PageFlipStyle;
import app.settings3.PageTurnEffect;

import font.FontHelper;

public class SettingsView extends BaseSettingsView {
    private final Listener listener;

    public SettingsView(AppCompatActivity activity, boolean selected, ViewGroup container, Listener listener) {
// The listener is passed up as the Host, so getActivity() and the enabled flag both come from it.
super(activity, selected, container, listener);
        this.listener = listener;
        // Handlers read the listener field when clicked, not here; switch states are loaded from
        // saved settings during this call.
        bindClickListeners(activity

);
    }

    /**
     * Static, so the activity for save must be passed in; no listener is notified.
     */
    private static void onCompactToggled(final SwitchCompat compactSwitch, AppCompatActivity activity, View view) {
        try {
            MyApp.settings.setCompactEnabled(compactSwitch.isChecked());
            MyApp.settings.save(activity);
        } catch (Exception exception) {
        }
    }

    /**
     * Saves through the host's activity, then calls onDismiss. A failure in the set, the save or
     * the callback is swallowed.
     */
    private void onSoundToggled(final SwitchCompat soundSwitch, View view) {
        try {
            MyApp.settings.setSoundEnabled(soundSwitch.isChecked());
            MyApp.settings.save(getActivity());
            final Listener current = this.listener;
            if (current != null) {
                current.onDismiss();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * onReset is called after the save, so the listener sees the stored value.
     */
    private void onVibrateToggled(final SwitchCompat vibrateSwitch, AppCompatActivity activity, View view) {
        MyApp.settings.setVibrateEnabled(vibrateSwitch.isChecked());
        MyApp.settings.save(activity);
        final Listener current = this.listener;
        if (current != null) {
            current.onReset();
        }
    }

    /**
     * onSecondaryAction fires only after the save, so the listener reads the new value.
     */
    private void onAutoSaveToggled(final SwitchCompat autoSaveSwitch, AppCompatActivity activity, View view) {
        MyApp.settings.setAutoSaveEnabled(autoSaveSwitch.isChecked());
        MyApp.settings.save(activity);
        final Listener current = this.listener;
        if (current != null) {
            current.onSecondaryAction();
        }
    }

    /**
     * The set and save sit outside the try; only exceptions from the onApply callback are
     * swallowed.
     */
    private void onNightToggled(final SwitchCompat nightSwitch, View view) {
        MyApp.settings.setNightEnabled(nightSwitch.isChecked());
        MyApp.settings.save(getActivity());
        try {
            final Listener current = this.listener;
            if (current != null) {
                current.onApply();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Stores and saves only; no listener is told.
     */
    private void onHistoryToggled(final SwitchCompat historySwitch, View view) {
        try {
            MyApp.settings.setHistoryEnabled(historySwitch.isChecked());
            MyApp.settings.save(getActivity());
        } catch (Exception exception) {
        }
    }

    /**
     * On a choice, stores both unit and value, saves, rewrites the size text through
     * updateSizeLabel and calls onReset. The dialog callback returns true even when storing fails.
     */
    private void showUnitPicker(View view) {
        try {
            new SizePickerDialog(getActivity(),
                    new SizePickerDialog.OnSizeSelectedListener() {
                        @Override
                        public boolean onSizeSelected(SizePickerDialog dialog, ViewOption.ScaleUnit unit, int value) {

                            try {
                                MyApp.settings.setScaleUnit(unit);
                                MyApp.settings.setScaleValue(value);
                                MyApp.settings.save(getActivity());
                                SettingsView.this.updateSizeLabel();
                                if (SettingsView.this.listener != null) {
                                    SettingsView.this.listener.onReset();
                                }
                            } catch (Exception e) {
                            }


                            return true;
                        }
                    }
            ).show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a single-choice dialog preset to the current PageDirection value. The chosen index is
     * converted with PageDirection.fromValue, stored and saved.
     */
    private void showScalePicker(View view) {
        try {
            new SinglePickerDialog(getActivity(), selected, MyApp.settings.getPageDirection().getValue(),
                    new ListDialog2.ListDialogListener() {
                        @Override
                        public boolean onItemChosen(int index) {

                            try {
                                PageDirection scaleTarget = PageDirection.fromValue(index);
                                MyApp.settings.setPageDirection(scaleTarget);

                                MyApp.settings.save(getActivity());

                                // Reads the value back from settings, so the label shows what was
                                // stored rather than the raw index.
                                ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298197), 2130903150, MyApp.settings.getPageDirection().getValue());
                            } catch (Exception e) {
                            }


                            return true;
                        }
                    }
            ).show();
        } catch (Exception e) {
        }
    }

    /**
     * The anchor is captured so that choosing USER_TOUCH can open the tap settings straight away.
     */
    private void showModePicker(View anchor) {
        try {
            new ThemePaletteDialog(getActivity(), selected, MyApp.settings.getTouchMode(),
                    new ListDialog2.ListDialogListener() {
                        @Override
                        public boolean onItemChosen(int index) {
                            try {
                                TouchMode interactionMode = TouchMode.fromCode(index);
                                MyApp.settings.setTouchMode(interactionMode);

                                MyApp.settings.save(getActivity());

                                // Must follow setTouchMode, because applyOverlayState reads the
                                // stored mode to relabel the mode text and to enable or fade the
                                // touch layout.
                                SettingsView.this.applyOverlayState();


                                // Only USER_TOUCH leads on to the tap settings; other modes just
                                // update the overlay.
                                if (interactionMode == TouchMode.USER_TOUCH) {
                                    SettingsView.this.onPreviewClicked(anchor);
                                }

                            } catch (Exception e) {
                            }


                            return true;
                        }
                    }
            ).show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the tap settings for single taps in IMAGE colour mode and passes the selected flag.
     * The view argument only matches the click-listener signature.
     */
    private void onPreviewClicked(View view) {
        MyApp.settings.showTapSettings(getActivity(), selected, ColorMode.IMAGE, TapType.SINGLE_TAP);
    }

    /**
     * Shows a select dialog anchored at the clicked view and preselected to the current effect's
     * index. The callback returns true after the label is refreshed, and false if any step throws.
     */
    private void showThemePicker(View anchor) {
        try {
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903040, MyApp.settings.getPageTurnEffect().getIndex(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        PageTurnEffect effectMode = PageTurnEffect.fromIndex(index);
                        MyApp.settings.setPageTurnEffect(effectMode);
                        MyApp.settings.save(getActivity());
                        // The label is reloaded from the same string array used by the dialog, at
                        // the stored effect's index.
                        ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298613), 2130903040, MyApp.settings.getPageTurnEffect().getIndex());
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as showThemePicker, applied to PageFlipStyle and its own label and string array.
     */
    private void showStylePicker(View anchor) {
        try {
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903041, MyApp.settings.getPageFlipStyle().getIndex(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        PageFlipStyle styleSetting = PageFlipStyle.fromIndex(index);
                        MyApp.settings.setPageFlipStyle(styleSetting);

                        MyApp.settings.save(getActivity());

                        ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298627), 2130903041, MyApp.settings.getPageFlipStyle().getIndex());
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same flow, keyed by the ListOrder code. After saving and relabelling, it also hands the new
     * order to FontHelper.applyListOrder.
     */
    private void showLayoutPicker(View anchor) {
        try {
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903097, MyApp.settings.getListOrder().getCode(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        ListOrder listOrder = ListOrder.fromCode(index);
                        MyApp.settings.setListOrder(listOrder);
                        MyApp.settings.save(getActivity());
                        ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298630), 2130903097, MyApp.settings.getListOrder().getCode());

                        // Runs last, so if it throws, the setting is already saved and relabelled
                        // but false is returned.
                        FontHelper.applyListOrder(getActivity(), listOrder);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Several ids map to the same handler, so tapping any listed view opens the same picker.
     * Everything sits in one try block, so an exception such as a failed cast stops the binding of
     * all later views.
     */
    private void bindClickListeners(AppCompatActivity activity) {
        try {
            TextView view = (TextView) container.findViewById(2131298198);
            TextView view2 = (TextView) container.findViewById(2131298199);
            if (view != null) {
                view.setOnClickListener(this::showModePicker);
            }
            if (view2 != null) {
                view2.setOnClickListener(this::showModePicker);
            }

            TextView view3 = (TextView) container.findViewById(2131298206);
            TextView view4 = (TextView) container.findViewById(2131298212);
            if (view3 != null) {
                view3.setOnClickListener(this::onPreviewClicked);
            }
            if (view4 != null) {
                view4.setOnClickListener(this::onPreviewClicked);
            }

            // All four views open the size picker; 2131298192 is also the view that
            // updateSizeLabel writes.
            TextView view5 = (TextView) container.findViewById(2131298195);
            TextView view6 = (TextView) container.findViewById(2131298192);
            TextView view7 = (TextView) container.findViewById(2131298194);
            TextView view8 = (TextView) container.findViewById(2131298193);
            if (view5 != null) {
                view5.setOnClickListener(this::showUnitPicker);
            }
            if (view6 != null) {
                view6.setOnClickListener(this::showUnitPicker);
            }
            if (view7 != null) {
                view7.setOnClickListener(this::showUnitPicker);
            }
            if (view8 != null) {
                view8.setOnClickListener(this::showUnitPicker);
            }

            SwitchCompat switchCompat = (SwitchCompat) container.findViewById(2131296799);
            if (switchCompat != null) {
                // The checked state is loaded before the listener is attached. The handler reads
                // isChecked after the click has already toggled the switch, so it stores the new
                // position.
                switchCompat.setChecked(MyApp.settings.isCompactEnabled());
                switchCompat.setOnClickListener(view1 -> onCompactToggled(switchCompat, activity, view1));
            }

            TextView view9 = (TextView) container.findViewById(2131298196);
            TextView view10 = (TextView) container.findViewById(2131298197);
            if (view9 != null) {
                view9.setOnClickListener(this::showScalePicker);
            }
            if (view10 != null) {
                view10.setOnClickListener(this::showScalePicker);
            }

            SwitchCompat switchCompat2 = (SwitchCompat) container.findViewById(2131296807);
            if (switchCompat2 != null) {
                // Same pattern as the first switch: the saved value is shown first, then a click
                // stores the toggled state.
                switchCompat2.setChecked(MyApp.settings.isSoundEnabled());
                switchCompat2.setOnClickListener(view1 -> onSoundToggled(switchCompat2, view1));
            }

            SwitchCompat switchCompat3 = (SwitchCompat) container.findViewById(2131296789);
            if (switchCompat3 != null) {
                switchCompat3.setChecked(MyApp.settings.isVibrateEnabled());
                switchCompat3.setOnClickListener(view1 -> onVibrateToggled(switchCompat3, activity, view1));
            }

            SwitchCompat switchCompat4 = (SwitchCompat) container.findViewById(2131296800);
            if (switchCompat4 != null) {
                switchCompat4.setChecked(MyApp.settings.isAutoSaveEnabled());
                switchCompat4.setOnClickListener(view1 -> onAutoSaveToggled(switchCompat4, activity, view1));
            }

            // Checked state of this switch is set in refresh()
            SwitchCompat switchCompat5 = (SwitchCompat) container.findViewById(2131296828);
            if (switchCompat5 != null) {
                switchCompat5.setOnClickListener(view1 -> onNightToggled(switchCompat5, view1));
            }

            TextView view11 = (TextView) container.findViewById(2131298612);
            TextView view12 = (TextView) container.findViewById(2131298613);
            if (view11 != null) {
                view11.setOnClickListener(this::showThemePicker);
            }
            if (view12 != null) {
                view12.setOnClickListener(this::showThemePicker);
            }

            TextView view13 = (TextView) container.findViewById(2131298626);
            TextView view14 = (TextView) container.findViewById(2131298627);
            if (view13 != null) {
                view13.setOnClickListener(this::showStylePicker);
            }
            if (view14 != null) {
                view14.setOnClickListener(this::showStylePicker);
            }

            TextView view15 = (TextView) container.findViewById(2131298629);
            TextView view16 = (TextView) container.findViewById(2131298630);
            if (view15 != null) {
                view15.setOnClickListener(this::showLayoutPicker);
            }
            if (view16 != null) {
                view16.setOnClickListener(this::showLayoutPicker);
            }

            SwitchCompat switchCompat6 = (SwitchCompat) container.findViewById(2131296928);
            if (switchCompat6 != null) {
                switchCompat6.setChecked(MyApp.settings.isHistoryEnabled());
                switchCompat6.setOnClickListener(view1 -> onHistoryToggled(switchCompat6, view1));
            }
        } catch (Exception e) {

        }

    }

    // Enables and fades the touch-area layout only in user-touch mode
    private void applyOverlayState() {
        // Called from both showModePicker and refresh, so the mode text, taken from the string
        // array at the mode's code, is rewritten on each call.
        try {
            TouchMode mode = MyApp.settings.getTouchMode();
            View view = container.findViewById(2131298199);
            ViewUtils.setTextFromArray(getActivity(), view, 2130903149, mode.getCode());
            View layout = container.findViewById(2131297519);
            // Example: USER_TOUCH gives alpha 1.0 and enables the layout and each view returned by
            // getChildViews; any other mode gives alpha 0.2 and disables them all.
            if (mode == TouchMode.USER_TOUCH) {
                ViewUtils.setAlpha(layout, 1.0f);
                ViewUtils.setEnabled(layout, true);
                for (View child : (List<View>) ViewUtils.getChildViews(layout)) {
                    ViewUtils.setEnabled(child, true);
                }
            } else {
                ViewUtils.setAlpha(layout, 0.2f);
                ViewUtils.setEnabled(layout, false);
                for (View child : (List<View>) ViewUtils.getChildViews(layout)) {
                    ViewUtils.setEnabled(child, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Worked example: value 120 with unit PERCENT gives "(120 %)"; any other unit gives "(120
     * px)". The default locale controls how the number is formatted.
     */
    private void updateSizeLabel() {
        try {
            String text = String.format(Locale.getDefault(), "(%d %s)", MyApp.settings.getScaleValue(), MyApp.settings.getScaleUnit() ==
                    ViewOption.ScaleUnit.PERCENT ? "%" : "px");

            View view = container.findViewById(2131298192);

            ViewUtils.setText(view, text);
        } catch (Exception exception) {
        }
    }

    /**
     * The overlay state and size label come first, then each switch and picker label from saved
     * settings. One try covers every step, so an exception stops the remaining updates.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            applyOverlayState();
            updateSizeLabel();
            SwitchCompat switchCompat = (SwitchCompat) container.findViewById(2131296799);
            if (switchCompat != null) {
                switchCompat.setChecked(MyApp.settings.isCompactEnabled());
            }
            // Uses the same view, array and value as showScalePicker, so both paths show identical
            // text.
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298197), 2130903150, MyApp.settings.getPageDirection().getValue());
            SwitchCompat switchCompat2 = (SwitchCompat) container.findViewById(2131296828);
            if (switchCompat2 != null) {
                switchCompat2.setChecked(MyApp.settings.isNightEnabled());
            }
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298613), 2130903040, MyApp.settings.getPageTurnEffect().getIndex());
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298627), 2130903041, MyApp.settings.getPageFlipStyle().getIndex());
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(2131298630), 2130903097, MyApp.settings.getListOrder().getCode());

            SwitchCompat switchCompat3 = (SwitchCompat) container.findViewById(2131296928);
            if (switchCompat3 != null) {
                switchCompat3.setChecked(MyApp.settings.isHistoryEnabled());
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void refreshAll(AppCompatActivity activity) {
        // Only in alternate-background mode do these two views get a different background before
        // the normal refresh.
        if (MyApp.settings.useAltBackground(getActivity())) {
            try {
                // Both casts are inside the try, so if the first view fails, the second background
                // is not set.
                ViewUtils.setBackgroundRes((TextView) container.findViewById(2131298212), 2131230935);
                ViewUtils.setBackgroundRes((TextView) container.findViewById(2131298194), 2131230935);
            } catch (Exception exception) {
            }
        }

        refresh(activity);
    }

    /**
     * Callbacks default to doing nothing; subclasses override the ones they need. onDismiss
     * follows the sound toggle, onReset follows the vibrate toggle and a size choice,
     * onSecondaryAction follows the auto-save toggle, and onApply follows the night toggle.
     */
    public static abstract class Listener extends Host {
        public void onApply() {
        }

        public void onReset() {
        }

        public void onSecondaryAction() {
        }

        public void onDismiss() {
        }
    }
}
