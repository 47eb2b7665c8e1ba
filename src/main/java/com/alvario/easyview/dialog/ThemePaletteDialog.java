/*
 * Shows the gesture menu as a list dialog: it passes the palette_config view id, the title string,
 * the item array, six icons and the current touch mode's code as the starting value to
 * ListDialog2.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.options.TouchMode;
import app.theme.ThemeStyle;

import com.alvario.easyview.R;

    public class ThemePaletteDialog extends ListDialog2 {
        private static final ThemeStyle theme = ThemeStyle.DARK;
        public ThemePaletteDialog(AppCompatActivity activity, boolean flag, TouchMode touchMode, final ListDialogListener listener) {
            super(activity, true, R.id.palette_config, R.string.gesture_menu_items, R.array.gesture_menu_item_user, new int[]{R.drawable.ic_list_menu, R.drawable.ic_list_menu, R.drawable.ic_list_left2, R.drawable.ic_list_swap, R.drawable.ic_list_right2, R.drawable.ic_list_top}, touchMode.getCode(), listener);
    }
}
