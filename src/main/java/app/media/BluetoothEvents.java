package app.media;

import android.view.KeyEvent;

import app.tts.TtsManager;
import app.tts.TtsState;
import app.viewer.MediaSessionHelper;

/**
 * Bluetooth audio device events: when the headset goes away while reading aloud, speech is
 * paused through the active media session callback, as a pause key would.
 */
public class BluetoothEvents {
    public static void onDeviceRemoved() {
        if (TtsManager.getState() != TtsState.PLAY) {
            return;
        }
        MediaSessionHelper.handleKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
    }
}
