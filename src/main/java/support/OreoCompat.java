package support;

/**
 * Makes sure the Android 8.0 notification-channel classes are loaded before they are used, so a
 * device without them fails here, inside the caller's try block.
 */
public class OreoCompat {
    public static void ensureLoaded() {
        try {
            Class.forName("android.app.NotificationChannel");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
