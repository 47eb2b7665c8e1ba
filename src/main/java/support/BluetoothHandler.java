package support;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.viewer.MediaSessionHelper;

/**
 * Handles the media-button broadcasts that BluetoothReceiver gets (headset and Bluetooth remote
 * keys): a key press is handed to the active media session callback.
 */
public class BluetoothHandler {
    public static boolean handle(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return false;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        return MediaSessionHelper.handleKeyEvent(event.getKeyCode(), event);
    }
}
