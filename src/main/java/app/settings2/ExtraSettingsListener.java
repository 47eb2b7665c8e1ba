/*
 * Callback for the extra settings dialog; it only keeps a reference to the fragment that created
 * it.
 */
package app.settings2;

import com.alvario.easyview.dialog.ExtraSettingsDialog;

class ExtraSettingsListener extends ExtraSettingsDialog.ExtraCallback {
    final SettingsFragment fragment;

    ExtraSettingsListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
