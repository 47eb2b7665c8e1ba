package media;

import android.content.Context;
import android.media.AudioManager;

import app.remote.ContextHolder;

/**
 * Tells the media session whether play and pause keys must be left to the system: while a call
 * rings or is in progress, those keys belong to the call.
 */
public final class MediaGuard {

    private MediaGuard() {
    }

    public static boolean isBlocked() {
        try {
            Context context = ContextHolder.getContext();
            if (context == null) {
                return false;
            }
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return false;
            }
            int mode = audio.getMode();
            return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Exception e) {
            return false;
        }
    }
}
