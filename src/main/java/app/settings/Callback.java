/*
 * Adapts an OptionsPanel for the progress dialog: it takes the activity from the panel's listener
 * and forwards apply to onDialogApplied, checking for a null listener and dropping exceptions.
 */
package app.settings;

import androidx.appcompat.app.AppCompatActivity;

class Callback extends SettingsView.Listener {
    final OptionsPanel panel;

    Callback(OptionsPanel panel) {
        this.panel = panel;
    }

    @Override
    public AppCompatActivity getActivity() {
        return OptionsPanel.getListener(panel).getActivity();
    }

    @Override
    public void onApply() {
        try {
            if (OptionsPanel.getListener(panel) != null) {
                OptionsPanel.getListener(panel).onDialogApplied();
            }
        } catch (Exception ignored) {
        }
    }
}
