/*
 * Callback for the color dialog that only keeps the settings fragment which opened it.
 */
package app.settings2;

import com.alvario.easyview.dialog.ColorDialog2;

class ColorListener extends ColorDialog2.ColorDialogCallback {
    final SettingsFragment fragment;

    ColorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
