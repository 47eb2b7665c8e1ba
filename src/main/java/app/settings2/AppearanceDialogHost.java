/*
 * Gives the general settings panel its activity by asking the owning appearance fragment's host on
 * every getActivity call.
 */
package app.settings2;

import app.settings.GeneralSettingsPanel;

class AppearanceDialogHost extends GeneralSettingsPanel.SettingsListener {
    final AppearanceSettingsFragment outer;

    AppearanceDialogHost(AppearanceSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this.outer.host.getActivity();
    }
}
