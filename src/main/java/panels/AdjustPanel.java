package panels;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

/**
 * Steps the screen brightness (Shift with Left or Right in the image viewer): the level that the
 * file menu's level bar sets, 0 to 100. A step by hand turns the automatic brightness off, as the
 * bar does; the level is saved before the listener is told.
 */
public final class AdjustPanel {

    public abstract static class Listener {
        public abstract void onLevelChanged();
    }

    private AdjustPanel() {
    }

    public static void changeBy(AppCompatActivity activity, int step, Listener listener) {
        try {
            MyApp.settings.setLevelAuto(activity, false);
            MyApp.settings.setLevel(activity, MyApp.settings.getLevel(activity) + step);
            MyApp.settings.save(activity);
            if (listener != null) {
                listener.onLevelChanged();
            }
        } catch (Exception ignored) {
        }
    }
}
