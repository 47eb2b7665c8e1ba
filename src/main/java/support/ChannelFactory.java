package support;

import android.app.NotificationChannel;

/**
 * Builds the notification channel (Android 8.0 and later) that the TTS notification is posted on.
 */
public class ChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
