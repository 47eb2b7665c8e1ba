package panels;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsPanel2;

/**
 * Steps the image viewer's level B (Shift with Left or Right) as the view options' level panel
 * does it: SettingsPanel2's static step, which clamps, saves and then tells the panel's listener.
 */
public final class AdjustPanel {

    private AdjustPanel() {
    }

    public static void changeBy(AppCompatActivity activity, int step, SettingsPanel2.Listener listener) {
        SettingsPanel2.applyLevelB(activity, step, listener);
    }
}
