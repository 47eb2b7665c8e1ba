/*
 * Result listener for the preference list dialog that only keeps the settings fragment opening it.
 */
package app.settings2;

import com.alvario.easyview.dialog.PreferenceListDialog;

class PreferenceListListener extends PreferenceListDialog.ResultListener {
    final SettingsFragment fragment;

    PreferenceListListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
