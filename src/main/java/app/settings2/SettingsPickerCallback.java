/*
 * Picker dialog callback for the general settings screen; it keeps the fragment and adds no
 * behavior.
 */
package app.settings2;

import com.alvario.easyview.dialog.PickerDialog;

class SettingsPickerCallback extends PickerDialog.PickerCallback {
    final GeneralSettingsFragment outer;

    SettingsPickerCallback(GeneralSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }
}
