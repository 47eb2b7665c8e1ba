package panels;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.options.ViewDirection;
import app.settings.OptionsPanel;

/**
 * Sets the image viewer's page direction (Shift with V): the view options' direction setting,
 * saved, then its listener is told, as OptionsPanel.applyFormat does it.
 */
public final class DirectionPanel {

    private DirectionPanel() {
    }

    public static void setViewDirection(AppCompatActivity activity, ViewDirection direction, OptionsPanel.Listener listener) {
        OptionsPanel.applyFormat(activity, direction, listener);
    }
}
