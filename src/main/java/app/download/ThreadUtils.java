/*
 * Static helpers that tell whether code runs on the Android main thread and that move work onto
 * that thread.
 */
package app.download;

import android.app.Activity;
import android.os.Handler;

public abstract class ThreadUtils {

    public static boolean enabled = true;

    public static boolean isOnMainThread() {
        return isMainThread(true);
    }

    public static boolean isMainThread(boolean runBackground) {
        // With runBackground true and enabled false, every thread counts as main. isOnMainThread
        // passes true; callers passing false always get the real looper comparison.
        if(runBackground == true && !enabled)
            return true;
        try {
            final Thread cThread = Thread.currentThread();
            if(cThread != null)
                return cThread == android.os.Looper.getMainLooper().getThread();
        } catch (Exception ex) {
            //silent
        }
        return false;
    }

    public static void enable() {
        enabled = true;
    }

    public static void runOnUiThread(Activity activity, Handler handler, Runnable runnable) {
        // Runs the job inline when there is no activity or the caller is already on the main
        // thread. Otherwise it posts through the handler if one is given, else through the
        // activity.
        if(activity == null || isMainThread(false)) {
            runnable.run();
            return;
        }
        if(handler != null)
            handler.post(runnable);
        else
            activity.runOnUiThread(runnable);
    }

    public static void runOnUi(Activity activity, Runnable runnable) {
        runOnUiThread(activity, null, runnable);
    }

    public static void pauseBriefly() throws InterruptedException {
        long sleepSeconds = 0;
        sleepMillis(sleepSeconds);
    }

    /**
     * Thread.sleep takes the value as milliseconds, raised to at least 1, so pauseBriefly sleeps 1
     * ms.
     */
    public static void sleepMillis(long sleepSeconds) throws InterruptedException {
        if(sleepSeconds < 1)
            sleepSeconds = 1;
        Thread.sleep(sleepSeconds);
    }

}
