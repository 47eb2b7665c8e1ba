/*
 * Lets the settings view listener resolve its activity through the general settings fragment's
 * host, reading it again on every getActivity call.
 */
package app.settings2;

import app.settings.SettingsView;

class SettingsDialogHost extends SettingsView.Listener {
    final GeneralSettingsFragment outer;

    SettingsDialogHost(GeneralSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this.outer.host.getActivity();
    }
}
