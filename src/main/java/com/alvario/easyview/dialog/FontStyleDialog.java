/*
 * Font style picker built on ListDialog2. Its title and labels come from the display_fontStyle
 * resources, each of the four entries has its own icon, the saved font index is preselected, and
 * the choice goes to the supplied callback.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class FontStyleDialog extends ListDialog2 {
    public FontStyleDialog(AppCompatActivity activity, boolean listener, ListDialogListener listDialogCallback) {
        super(activity, true,
                R.id.list_IconText, R.string.display_fontStyle,
                R.array.display_fontStyle, new int[] {
                R.drawable.ic_font_mode_01, R.drawable.ic_font_mode_02,
                        R.drawable.ic_font_mode_03, R.drawable.ic_font_mode_04 },
                        MyApp.config.getFontStyle().getIndex(), listDialogCallback);
    }
}
