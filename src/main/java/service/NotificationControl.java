package service;

import android.content.Context;

import com.alvario.easyview.service.ttsService;

/**
 * The read-aloud notification as the viewer drives it: the service that shows it is created
 * (started) or looked up, started playing, stopped, handed the viewer's text source, or left
 * without one.
 */
public final class NotificationControl {

    private NotificationControl() {
    }

    /** The running read-aloud service; null when none runs. */
    public static ttsService get(Context context) {
        return ttsService.peek();
    }

    /** The read-aloud service, started when it isn't running yet. */
    public static ttsService create(Context context) {
        return ttsService.obtain(context);
    }

    public static boolean isActive() {
        return ttsService.peek() != null;
    }

    public static void start(ttsService service) {
        if (service != null) service.startPlayback(service);
    }

    public static void stop(ttsService service) {
        if (service != null) service.shutdown(service);
    }

    public static void attach(ttsService service, ttsService.TtsCallback callback) {
        if (service != null) service.attach(service, callback);
    }

    public static void clearListener() {
        ttsService service = ttsService.peek();
        if (service != null) service.clearCallback();
    }
}
