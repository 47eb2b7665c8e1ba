package com.alvario.easyview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.remote.ActivityTracker;
import app.viewer.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Application from the manifest starts: attachBaseContext builds the one controller (under
 * all its names) and onCreate registers the activity tracker, which then counts screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppStartTest {

    @Test
    public void applicationBuildsTheControllerAndRegistersTheTracker() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(MyApp.settings);
        assertSame(MyApp.settings, MyApp.instance);
        assertSame(MyApp.settings, MyApp.a);
        assertFalse(AppController.isStarting);

        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ActivityTracker.isActive());
    }
}
