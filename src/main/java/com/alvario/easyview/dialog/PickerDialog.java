/*
 * Shows a settings panel of switches and value rows bound to MyApp.settings. The constructor
 * copies each stored value into its view and wires the clicks. Each switch handler reads the
 * switch's new state, stores it, saves the settings, and calls the matching PickerCallback hook.
 * Each value row opens a choice list from item_options_page_size, stores the choice as a
 * ReaderAction, saves, shows it again and reports it. Views missing from the layout are skipped,
 * and errors in handlers are swallowed. The close button calls onCancel, the dismiss listener
 * calls onShow, and the lifecycle dismissal calls onDetached.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.settings3.ReaderAction;

import app.theme.ThemeStyle;

import app.viewer.ButtonLayoutHelper;
import app.viewer.FeatureAccessChecker;
import app.viewer.MediaSessionHelper;

public class PickerDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * May be null. Every call site checks for null before using it.
     */
    private final PickerCallback listener;

    /**
     * Uses true for cancelable.
     */
    public PickerDialog(AppCompatActivity activity, PickerCallback listener) {
        this(activity, true, listener);
    }

    public PickerDialog(AppCompatActivity activity, boolean cancelable,
                        PickerDialog.PickerCallback listener) {
        super(activity, R.layout.popup_picker, 0, theme, true);
        this.listener = listener;

        SwitchCompat sw_flag = (SwitchCompat) getContentView().findViewById(R.id.picker_button_flag);
        if (sw_flag != null) {
            // Each switch starts from its stored setting, and its handler saves whatever state the
            // switch shows after the tap.
            sw_flag.setChecked(MyApp.settings.isMainSwitchOn());
            sw_flag.setOnClickListener(v -> onMainSwitchClick(activity, v));

            // The Bluetooth connect permission check runs once when the panel opens, passing
            // whether the main switch is stored as on.
            MediaSessionHelper.checkBluetoothConnectPermission(activity, MyApp.settings.isMainSwitchOn());
        }

        SwitchCompat sw_new = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_autoload_or_close);
        if (sw_new != null) {
            sw_new.setChecked(MyApp.settings.isAutoLoadOn());
            sw_new.setOnClickListener(v -> onSecondSwitchClick(activity, v));
        }

        SwitchCompat sw_save = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_autosave_or_close);
        if (sw_save != null) {
            sw_save.setChecked(MyApp.settings.isAutoSaveOn());
            sw_save.setOnClickListener(v -> onAutoSaveClick(activity, v));
        }

        SwitchCompat sw_switch3 = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_third);
        if (sw_switch3 != null) {
            sw_switch3.setChecked(MyApp.settings.isThirdSwitchOn());
            sw_switch3.setOnClickListener(v -> onThirdSwitchClick(activity, v));
        }

        SwitchCompat sw_switch4 = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_fourth);
        if (sw_switch4 != null) {
            sw_switch4.setChecked(MyApp.settings.isFourthSwitchOn());
            sw_switch4.setOnClickListener(v -> onFourthSwitchClick(activity, v));
        }

        TextView tv_size = (TextView) getContentView().findViewById(R.id.picker_value_page_size);
        // Each value row shows the entry of item_options_page_size at the index of the stored
        // action. All three rows use this same array. Tapping the title or the value opens the
        // same picker.
        ViewUtils.setArrayText(activity, tv_size, R.array.item_options_page_size, MyApp.settings.getPageSizeAction().getIndex());
        TextView tv_size_title = (TextView) getContentView().findViewById(R.id.picker_title_page_size);
        if (tv_size_title != null) {
            tv_size_title.setOnClickListener(v -> onPageSizeLabelClick(activity, v));
        }
        if (tv_size != null) {
            tv_size.setOnClickListener(v -> onPageSizeClick(activity, v));
        }

        TextView tv_font_size = (TextView) getContentView().findViewById(R.id.picker_value_font_size);
        ViewUtils.setArrayText(activity, tv_font_size, R.array.item_options_page_size, MyApp.settings.getFontSizeAction().getIndex());
        TextView tv_font_size_title = (TextView) getContentView().findViewById(R.id.picker_title_font_size);
        if (tv_font_size_title != null) {
            tv_font_size_title.setOnClickListener(v -> onFontSizeLabelClick(activity, v));
        }
        if (tv_font_size != null) {
            tv_font_size.setOnClickListener(v -> onFontSizeClick(activity, v));
        }

        TextView tv_popup_theme = (TextView) getContentView().findViewById(R.id.picker_value_popup_theme);
        ViewUtils.setArrayText(activity, tv_popup_theme, R.array.item_options_page_size, MyApp.settings.getPopupThemeAction().getIndex());
        TextView tv_popup_title = (TextView) getContentView().findViewById(R.id.picker_title_popup_theme);
        if (tv_popup_title != null) {
            // The popup theme title is wired to onAutoLoadClick, and that handler also opens the
            // popup theme picker.
            tv_popup_title.setOnClickListener(v -> onAutoLoadClick(activity, v));
        }
        if (tv_popup_theme != null) {
            tv_popup_theme.setOnClickListener(v -> onPopupThemeClick(activity, v));
        }

        // In light theme the scroll panel background is set to -1, which as an ARGB colour int is
        // 0xFFFFFFFF, opaque white.
        if (MyApp.settings.isLightTheme(activity)) {
            try {
                ViewUtils.setBackgroundColor((ViewGroup) getContentView().findViewById(R.id.scroll_panel), -1);
            } catch (Exception e) {}
        }

        // The base onDismiss runs first, then the listener is told through onDetached.
        addLifecycle(new BaseDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                super.onDismiss();
                try {
                    if (listener != null) {
                        listener.onDetached();
                    }
                } catch (Exception e) {}
            }
        });

        // The close button reports onCancel, and any dismissal reports onShow. rebuild runs after
        // build so the configured buttons take effect.
        setPositiveButton(R.string.action_close, (dialog, which) -> onPositiveClick(dialog, which))
                .setOnDismissListener(dlg -> onDismissed(dlg))
                .build();
        rebuild();
    }

    private void onPopupThemeClick(AppCompatActivity a, View v) {
        showPopupTheme(a, v);
    }
    /**
     * Sends the close button to the listener as onCancel, passing this dialog.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception e) {}
    }
    /**
     * Every dismissal, including one after the close button, reaches the listener as onShow.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onShow(this);
            }
        } catch (Exception e) {}
    }

    private void onAutoSaveClick(AppCompatActivity a, View v) {
        applyAutoSave(a);
    }
    private void onThirdSwitchClick(AppCompatActivity a, View v) { applyThirdSwitch(a); }
    private void onFourthSwitchClick(AppCompatActivity a, View v) {
        applyFourthSwitch(a);
    }
    private void onMainSwitchClick(AppCompatActivity a, View v) {
        applyMainSwitch(a);
    }
    private void onPageSizeClick(AppCompatActivity a, View v) {
        showPageSize(a, v);
    }
    private void onPageSizeLabelClick(AppCompatActivity a, View v) {
        showPageSize(a, v);
    }
    private void onFontSizeClick(AppCompatActivity a, View v) {
        showFontSize(a, v);
    }
    private void onFontSizeLabelClick(AppCompatActivity a, View v) {
        showFontSize(a, v);
    }
    private void onAutoLoadClick(AppCompatActivity a, View v) { showPopupTheme(a, v); }
    private void onSecondSwitchClick(AppCompatActivity a, View v) {
        applyAutoLoad(a);
    }

    /**
     * Each apply method looks up its switch again at click time. CompoundButton toggles its
     * checked state before calling the click listener, so isChecked already holds the new value.
     */
    private void applyFourthSwitch(AppCompatActivity a) {
        try {
            SwitchCompat sw_switch = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_fourth);
            MyApp.settings.setFourthSwitchOn(sw_switch.isChecked());
            MyApp.settings.save(a);

            if (listener != null) {
                listener.onFourthSwitchChanged();
            }
        } catch (Exception e) {}
    }
    private void applyAutoSave(AppCompatActivity a) {
        try {
            SwitchCompat sw_save = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_autosave_or_close);
            MyApp.settings.setAutoSaveOn(sw_save.isChecked());
            MyApp.settings.save(a);

            if (listener != null) {
                listener.onAutoSaveChanged();
            }
        } catch (Exception e) {}
    }

    private void applyAutoLoad(AppCompatActivity a) {
        try {
            SwitchCompat sw_new = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_autoload_or_close);
            // Turning auto-load on requires requireStandardOrPro to pass. If it fails, the switch
            // is set back off, false is stored and saved, and the listener is not notified.
            if (sw_new.isChecked() && !FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                sw_new.setChecked(false);
                MyApp.settings.setAutoLoadOn(false);
                MyApp.settings.save(a);

                return;
            }

            // This path covers turning the switch off and turning it on with access granted.
            MyApp.settings.setAutoLoadOn(sw_new.isChecked());
            MyApp.settings.save(a);

            if (listener != null) {
                listener.onAutoLoadChanged();
            }
        } catch (Exception e) {}
    }

    private void applyThirdSwitch(AppCompatActivity a) {
        try {
            SwitchCompat sw = (SwitchCompat) getContentView().findViewById(R.id.picker_switch_third);
            MyApp.settings.setThirdSwitchOn(sw.isChecked());
            MyApp.settings.save(a);

            if (listener != null) {
                listener.onThirdSwitchChanged();
            }
        } catch (Exception e) {}
    }

    /**
     * Turning the main switch on runs the Bluetooth permission check before the value is saved.
     * Turning it off skips the check.
     */
    private void applyMainSwitch(AppCompatActivity a) {
        try {
            SwitchCompat sw_flag = (SwitchCompat) getContentView().findViewById(R.id.picker_button_flag);
            boolean checked = sw_flag.isChecked();
            if (checked) {
                MediaSessionHelper.checkBluetoothConnectPermission(getActivity(), true);
            }
            MyApp.settings.setMainSwitchOn(checked);
            MyApp.settings.save(a);

            if (listener != null) {
                listener.onMainSwitchChanged();
            }
        } catch (Exception e) {}
    }

    /**
     * A popup theme choice is reported to the listener through onAttached.
     */
    private void showPopupTheme(AppCompatActivity a, View btn) {
        try {
            ViewUtils.SelectionCallback callback = new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        // The tapped list position becomes a ReaderAction through fromIndex. The
                        // row text is then refreshed from the stored action's getIndex, so it
                        // shows what was actually saved. For example, choosing position 2 stores
                        // fromIndex(2) and the row shows the array entry at that action's index.
                        MyApp.settings.setPopupThemeAction(ReaderAction.fromIndex(which));
                        MyApp.settings.save(a);

                        //Update value text view
                        ViewUtils.setArrayText(a, getContentView().findViewById(R.id.picker_value_popup_theme),
                                R.array.item_options_page_size, MyApp.settings.getPopupThemeAction().getIndex());

                        if (listener != null) {
                            listener.onAttached();
                        }
                    } catch (Exception e) {}

                    // Returns true even if storing or saving threw, since the exception is caught
                    // above.
                    return true;
                }
            };

            ButtonLayoutHelper.showSelectDialog(btn, R.array.item_options_page_size, -1, callback);
        } catch (Exception e) {}
    }

    private void showPageSize(AppCompatActivity a, View btn) {
        try {
            ViewUtils.SelectionCallback callback = new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        // Same flow as the popup theme picker, but it stores the page size action
                        // and reports onPageSizeChanged.
                        MyApp.settings.setPageSizeAction(ReaderAction.fromIndex(which));
                        MyApp.settings.save(a);

                        //Update value text view
                        ViewUtils.setArrayText(a, getContentView().findViewById(R.id.picker_value_page_size), R.array.item_options_page_size, MyApp.settings.getPageSizeAction().getIndex());

                        if (listener != null) {
                            listener.onPageSizeChanged();
                        }
                    } catch (Exception e) {}

                    return true;
                }
            };

            ButtonLayoutHelper.showSelectDialog(btn, R.array.item_options_page_size, -1, callback);
        } catch (Exception e) {}
    }

    private void showFontSize(AppCompatActivity a, View btn) {
        try {
            ViewUtils.SelectionCallback callback = new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        // Same flow, but it stores the font size action and reports
                        // onFontSizeChanged.
                        MyApp.settings.setFontSizeAction(ReaderAction.fromIndex(which));
                        MyApp.settings.save(a);

                        //Update value text view
                        ViewUtils.setArrayText(a, getContentView().findViewById(R.id.picker_value_font_size), R.array.item_options_page_size, MyApp.settings.getFontSizeAction().getIndex());

                        if (listener != null) {
                            listener.onFontSizeChanged();
                        }
                    } catch (Exception e) {}

                    return true;
                }
            };

            ButtonLayoutHelper.showSelectDialog(btn, R.array.item_options_page_size, -1, callback);
        } catch (Exception e) {}
    }

    /**
     * Every hook has an empty default, so a subclass overrides only the events it needs.
     */
    public abstract static class PickerCallback {
        public void onDetached() {}
        public void onAutoSaveChanged() {}
        public void onAutoLoadChanged() {}
        public void onThirdSwitchChanged() {}
        public void onFourthSwitchChanged() {}
        public void onCancel(PickerDialog dialog) {}
        public void onShow(PickerDialog dialog) {}
        public void onMainSwitchChanged() {}
        public void onPageSizeChanged() {}
        public void onFontSizeChanged() {}
        public void onAttached() {}
    }
}
