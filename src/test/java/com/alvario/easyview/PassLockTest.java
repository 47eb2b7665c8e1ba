package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.settings3.AppMessage;
import app.viewer.PendingTaskCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The passcode lock asked for when the main screen starts with a passcode stored. */
@RunWith(RobolectricTestRunner.class)
public class PassLockTest {

    private static void type(actPassDialog lock, String code) {
        for (char c : code.toCharArray()) {
            int id = lock.getResources().getIdentifier("psd_btn_key_" + c, "id", lock.getPackageName());
            lock.findViewById(id).performClick();
        }
    }

    @Test
    public void theLockRefusesAWrongCodeAndTakesTheRightOne() {
        MyApp.app.setPassCode("1234");
        MyApp.app.skipPassCheck = false;
        // The app comes to the front from the background: no screen of it is started.
        while (!PendingTaskCounter.isIdle()) PendingTaskCounter.decrement();
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        assertEquals(actPassDialog.class.getName(), request.getComponent().getClassName());

        actPassDialog lock = Robolectric.buildActivity(actPassDialog.class, request).setup().get();
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(AppMessage.WM_PASS_CHECK_OK.getValue(), shadowOf(lock).getResultCode());
    }
}
