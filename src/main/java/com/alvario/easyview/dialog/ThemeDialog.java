/*
 * Dialog for the menu-scope label and a global-theme switch. It cannot be cancelled, so it closes
 * through its positive button, and every dismissal calls Callback.onApply. Tapping either text
 * opens ThemePickerDialog3; a choice is stored in settings, saved, and the label is redrawn from
 * the stored scope. The switch saves its state at once, so neither change waits for the positive
 * button.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.remote.ViewUtils;
import app.settings3.MenuScope;
import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;

public class ThemeDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final Callback callback;

    public ThemeDialog(AppCompatActivity activity, boolean useGlide, Callback callback) {
        super(activity, 2131493022, 0, theme, true);

        getBuilder().cancelable = false;

        this.callback = callback;

        // The label text is the entry of the same array resource that ThemePickerDialog3 lists,
        // picked by the stored scope's index, so label and picker indices match.
        ViewUtils.setArrayText(getContentView(), 2131298245, 2130903085, MyApp.settings.getMenuScope().getIndex());

        TextView optionFont = (TextView) getContentView().findViewById(2131298243);
        TextView optionColor = (TextView) getContentView().findViewById(2131298245);

        if (optionFont != null) {
            optionFont.setOnClickListener(v -> selectScopeEx2(v));
        }

        if (optionColor != null) {
            optionColor.setOnClickListener(v -> selectScopeEx2(v));
        }

        SwitchCompat applyGlobal = (SwitchCompat) getContentView().findViewById(2131296859);

        if (applyGlobal != null) {
            applyGlobal.setChecked(MyApp.settings.isGlobalTheme());
            applyGlobal.setOnClickListener(v -> applySwitchSetting2(applyGlobal, activity, v));
        }

        this.setPositiveButton(2131820742, (dialog, which) -> {
            dialog.dismiss();
        }).setOnDismissListener(dialog -> {
            try {
                if (this.callback != null) {
                    this.callback.onApply();
                }
            } catch (Exception e) {
            }
        })
                .createAlertDialog();

        rebuild();
    }

    private static void applySwitchSetting2(SwitchCompat switchControl, AppCompatActivity activity, View view) {
        // Saved on every tap, not when the dialog closes.
        MyApp.settings.setGlobalTheme(switchControl.isChecked());
        MyApp.settings.save(activity);
    }

    // Opens the scope picker and refreshes the label once a scope is chosen
    private void selectScopeEx2(View view) {
        try {
            new ThemePickerDialog3(getActivity(), getBuilder().matchWindow, new ListDialog2.ListDialogListener() {
                @Override
                public boolean onItemChosen(int which) {
                    try {
                        // Example: choosing the second entry gives index 1, which
                        // MenuScope.fromIndex turns into the stored scope; the label is then
                        // redrawn from that scope's index.
                        MenuScope target = MenuScope.fromIndex(which);

                        MyApp.settings.setMenuScope(target);
                        MyApp.settings.save(ThemeDialog.this.getActivity());

                        ViewUtils.setArrayText(ThemeDialog.this.getContentView(), 2131298245, 2130903085, MyApp.settings.getMenuScope().getIndex());

                        if (ThemeDialog.this.callback != null) {
                            // onBackPressed is called after each stored choice; its return value
                            // is ignored.
                            ThemeDialog.this.callback.onBackPressed();
                        }
                    } catch (Exception e) {
                    }

                    // Returns true even when storing the choice failed.
                    return true;
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Both methods are empty defaults, so a caller overrides only what it needs.
     */
    public static abstract class Callback {
        public void onApply() {
        }

        public boolean onBackPressed() {
            return false;
        }
    }
}
