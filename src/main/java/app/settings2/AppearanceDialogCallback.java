/*
 * Listener for the custom dialog shown from the appearance settings. It resolves the activity
 * through the owning fragment's host. When toggle X changes, it reapplies the saved colors profile
 * to the progress dialog that FileOps returns.
 */
package app.settings2;

import app.settings.SettingsPanel;

import com.alvario.easyview.MyApp;

import app.viewer.FileOps;

class AppearanceDialogCallback extends SettingsPanel.SettingsListener {
    final AppearanceSettingsFragment outer;

    AppearanceDialogCallback(AppearanceSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this.outer.host.getActivity();
    }

    @Override
    public void onToggleYChanged() {
    }

    @Override
    public void onToggleXChanged() {
        // Reads the profile from prefs on each change, so the progress dialog gets the value that
        // is stored at that moment.
        FileOps.getProgressDialog().applyProfile(
                MyApp.prefs.getColorsProfile()
        );
    }
}
