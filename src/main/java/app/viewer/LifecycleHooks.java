package app.viewer;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.ContextHolder;

/**
 * Work done for every activity as it starts and resumes (called by ActivityTracker).
 */
public abstract class LifecycleHooks {

    public static void onStart(Activity act) {
        AppUtils.hookApplication(act);
    }

    /**
     * The resumed activity becomes the fallback that ContextHolder answers with while no viewer
     * has set the current one.
     */
    public static void onResume(Activity act) {
        if (act instanceof AppCompatActivity)
            ContextHolder.setFallback((AppCompatActivity) act);
    }
}
