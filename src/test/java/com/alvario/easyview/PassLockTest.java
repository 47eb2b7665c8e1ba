package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import app.settings3.AppMessage;
import app.viewer.PendingTaskCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The passcode lock: set from the launcher's menu (its confirmation retried), asked for after a restart, and removed. */
@RunWith(RobolectricTestRunner.class)
public class PassLockTest {

    /** The app starts again from the launcher, as after being closed: a new controller. */
    static actMain startApp() {
        new MyApp().attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        // Nothing of the app is on screen yet, as after a start from the background.
        while (!PendingTaskCounter.isIdle()) PendingTaskCounter.decrement();
        new android.app.Instrumentation().setInTouchMode(true);
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the launcher menu's item (the Menu key, then the item) and returns its dialog. */
    static Dialog openMenuItem(actMain main, int itemId) {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(actPassDialog lock, String code) {
        for (char c : code.toCharArray()) {
            int id = lock.getResources().getIdentifier("psd_btn_key_" + c, "id", lock.getPackageName());
            lock.findViewById(id).performClick();
        }
    }

    /** The keypad screen that the main screen asked for; its answer goes back to the main screen. */
    private static actPassDialog keypad(actMain main) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(actPassDialog.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(actPassDialog.class, request.intent).setup().get();
    }

    private static void answer(actMain main, actPassDialog lock) {
        shadowOf(main).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withKeysTheLockDialogFromTheMenuStaysOpenAndStartsTheKeypad() {
        actMain main = startApp();
        // Keys, not taps: out of touch mode a new window gives its first focusable view the focus.
        new android.app.Instrumentation().setInTouchMode(false);
        Dialog dialog = openMenuItem(main, R.id.menu_lock_settings);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_add_lock).performClick();
        keypad(main);
        DialogJobsTest.back(dialog);
    }

    @Test
    public void aPasscodeIsSetAskedForAfterARestartAndRemoved() {
        actMain main = startApp();
        Dialog settings = openMenuItem(main, R.id.menu_lock_settings);
        settings.findViewById(R.id.btn_add_lock).performClick();
        actPassDialog lock = keypad(main);
        type(lock, "1234");
        // a mistyped confirmation is refused and retried
        type(lock, "1235");
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        answer(main, lock);
        DialogJobsTest.back(settings);

        main = startApp();
        lock = keypad(main);
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(AppMessage.WM_PASS_CHECK_OK.getValue(), shadowOf(lock).getResultCode());
        answer(main, lock);

        settings = openMenuItem(main, R.id.menu_lock_settings);
        settings.findViewById(R.id.btn_remove_lock).performClick();
        lock = keypad(main);
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        answer(main, lock);
        DialogJobsTest.back(settings);

        main = startApp();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
