/*
 * Builds a grid-layout selection dialog over the colour preset name and value arrays by handing
 * fixed layout, style and array ids to the ListDialog2 constructor. The isLight flag becomes index
 * 1 or 0, passed next to a two-entry dark-then-light selector drawable array.
 */
package com.alvario.easyview.dialog;

import app.theme.ThemeStyle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class ColorGridDialog extends ListDialog2 {
    private static final ThemeStyle THEME2 = ThemeStyle.DARK;

    // Constructor
    public ColorGridDialog(AppCompatActivity activity,
                           boolean isDark,
                           boolean isLight,
                           ListDialog2.ListDialogListener callback) {

        // Call superclass constructor
        super(activity,
                true,
                R.style.BackgroundColor,
                R.layout.grid_selection_view, R.array.color_preset_names,
                R.array.color_preset_values,
                new int[]{R.drawable.select_item_dark,
                        R.drawable.select_item_light},
                isLight ? 1 : 0, callback);
    }
}
