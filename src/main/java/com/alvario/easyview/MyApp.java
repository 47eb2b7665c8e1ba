package com.alvario.easyview;

import android.content.Context;

import app.remote.ActivityTracker;

import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.PendingValueHolder;

import base.BaseApplication;

import config.ContextConfig;

/**
 * Application entry point; sets up the global controller.
 */
public class MyApp extends BaseApplication {

    /**
     * Global shared settings holder.
     */
    public static AppController settings = null;

    /**
     * The same controller, under each name that the files read it by.
     */
    public static AppController controller, instance, config, app, appController, prefs, core, root,
            a, viewer, data, global, AppUtils, util, utils, messenger, appRoot;

    /**
     * Initializes base components before activity creation.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // This runs before the controller is constructed, so it is in place when the controller is
        // built.
        PendingValueHolder.initBase(base);
        // The flag stays set until the finally block in onCreate clears it.
        AppController.isStarting = true;

        // The static settings are assigned here, before any Activity is created, because
        // Activities read MyApp.settings as soon as they start.
        settings = new AppController(base);
        controller = instance = config = app = appController = prefs = core = root = a = viewer = data
                = global = AppUtils = util = utils = messenger = appRoot = settings;

        AdManager.initializeAds(base);

        ContextConfig.setup(base, "");

        super.attachBaseContext(base);
    }

    /**
     * Called once when the process starts (before Activities are created).
     */
    @Override
    public void onCreate() {
        try {
            // The tracker is reset before a new one is registered, so state left in the process
            // does not carry over.
            ActivityTracker.reset();
            registerActivityLifecycleCallbacks(new ActivityTracker());
        } catch (UnsatisfiedLinkError ignored) {
        } catch (Exception e) {
        } finally {
            // The flag is cleared whether or not registration failed.
            AppController.isStarting = false;
        }

        super.onCreate();
    }

    /**
     * Responds to system memory trimming signals.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Failures are ignored, so a low-memory signal never crashes the process.
            com.bumptech.glide.Glide.get(this).onLowMemory();
        } catch (Exception ignored) { }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
