/*
 * Lets the voice settings dialog get its intent launcher by calling the owning appearance
 * fragment's host createOptions on every getLauncher call.
 */
package app.settings2;

import app.remote.IntentLauncher;

import com.alvario.easyview.dialog.VoiceSettingsDialog;

class AppearanceDialogSource extends VoiceSettingsDialog.SettingsListener {
    final AppearanceSettingsFragment outer;

    AppearanceDialogSource(AppearanceSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public IntentLauncher getLauncher() {
        return this.outer.host.createOptions();
    }
}
