/*
 * Lists three icons from the same array resource as ThemeDialog's label, preselecting the stored
 * menu-scope index; the chosen index goes to the listener, and useGlide is not used.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.theme.ThemeStyle;

public class ThemePickerDialog3 extends ListDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public ThemePickerDialog3(AppCompatActivity activity, boolean useGlide, ListDialogListener listener) {
        super(activity, true,
                0, 2131821485,
                2130903085,
                new int[]{
                        2131230848,
                        2131230846,
                        2131230847
                },
                MyApp.settings.getMenuScope().getIndex(),
                listener
        );
    }
}
