/*
 * Runs a four-digit passcode lock. startPassActivity records a mode and an optional callback in
 * static fields and opens actPassDialog. setupKeypad wires a keypad view's buttons, and
 * onDigitClick moves through a per-mode state machine that ends the screen with a result code.
 * onPassResult turns that code into storing, clearing or confirming the passcode. Entry checks can
 * try a biometric prompt first and fall back to the keypad. The mode, entered digits, new-code
 * buffers, error count and callback are all static and shared by these steps, so starting a new
 * flow replaces the state of any earlier one.
 */
package app.viewer;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import app.remote.IntentLauncher;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actPassDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class PassLockHelper {

    /**
     * NEW verifies the current code, then PASS_NEW takes a new code and PASS_RE confirms it.
     * CHECK, CHECK_EXIT and DEL verify the stored code: CHECK_EXIT exits the app on failure, and
     * DEL clears the code on success.
     */
    public enum PassMode { NEW, PASS_NEW, PASS_RE, DEL, CHECK, CHECK_EXIT }

    /**
     * Holds the first entry of a new code while PASS_RE waits for the repeat; pendingPass keeps
     * the same value for onPassResult to store.
     */
    private static String savedPass = "";
    private static String pendingPass = "";
    private static PassMode mode = PassMode.CHECK;
    /**
     * Counts wrong entries in CHECK and CHECK_EXIT. Only setupKeypad resets it, so the count
     * carries across retries on the same keypad.
     */
    private static int errorCount = 0;
    /**
     * Holds one string per key press, at most four from the keypad. getEnteredPass reads them in
     * order and updateDots counts them.
     */
    private static final List enteredDigits = new ArrayList();

    public abstract static class PassCallback {
        public abstract void onSuccess();
        public abstract void onFailure();
    }

    /**
     * Set by startPassActivity and read when the result arrives, so a later launch before that
     * point replaces it.
     */
    public static PassCallback callback = null;

    /**
     * Package-level entry that goes straight to the keypad check; the biometric help event uses it
     * as its fallback.
     */
    static void checkPassCodeDirect(AppCompatActivity act, Handler handler, IntentLauncher launcher, View root) {
        checkPassCode(act, handler, launcher, root);
    }

    /**
     * The outcome arrives later as a WM_PASS_CHECK_OK or WM_PASS_CHECK_ERROR message on handler.
     */
    public static void startPassCheck(AppCompatActivity act, Handler handler, IntentLauncher launcher, View root) {
        checkPassCodeOrBiometric(act, handler, launcher, root);
    }

    private static void checkPassCode(AppCompatActivity act, Handler handler, IntentLauncher launcher, View root) {
        try {
            String pass = MyApp.instance.getPassCode(act);
            // When the check is skipped or no code is stored, OK is posted at once and no screen
            // opens.
            if (MyApp.instance.skipPassCheck || pass.isEmpty()) {
                actPassDialog.active = false;
                ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_OK.getValue());
            } else {
                ViewUtils.hideKeyboard(root);
                // Because the mode is CHECK_EXIT, onPassResult calls onFailure and then exits the
                // app on a failed or unrecognised result.
                startPassActivity(act, launcher, PassMode.CHECK_EXIT, new PassCallback() {
                    @Override
                    public void onSuccess() {
                        actPassDialog.active = false;
                        ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_OK.getValue());
                    }
                    @Override
                    public void onFailure() {
                        try {
                            actPassDialog.active = false;
                            ViewUtils.hideKeyboard(act.getWindow().getDecorView());
                        } catch (Exception e) {
                        }
                        ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_ERROR.getValue());
                    }
                });
            }
        } catch (Exception e) {
            // If reading the code throws, an error is posted so the caller still gets an outcome.
            actPassDialog.active = false;
            ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_ERROR.getValue());
        }
    }

    private static void checkPassCodeOrBiometric(AppCompatActivity act, Handler handler, IntentLauncher launcher, View root) {
        try {
            String pass = MyApp.instance.getPassCode(act);
            // Biometrics are used only when fingerprint lock is on and a code exists; otherwise
            // the keypad path decides.
            if (MyApp.instance.isFingerPrintLock() && !pass.isEmpty()) {
                actPassDialog.active = false;
                ViewUtils.hideKeyboard(root);
                new BiometricAuthenticator().authenticate(act, new BiometricAuthenticator.AuthCallback() {
                    @Override
                    public void onSucceeded() {
                        ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_OK.getValue());
                    }
                    @Override
                    public void onHelp(int helpCode, String helpString) {
                        // Each help event opens the keypad check, so the user can still unlock
                        // with the code.
                        checkPassCodeDirect(act, handler, launcher, root);
                    }
                    @Override
                    public void onError(int errorCode, String errString) {
                        try {
                            ViewUtils.hideKeyboard(act.getWindow().getDecorView());
                        } catch (Exception e) {
                        }
                        ViewUtils.postMessage(handler, AppMessage.WM_PASS_CHECK_ERROR.getValue());
                    }
                });
            } else {
                checkPassCode(act, handler, launcher, root);
            }
        } catch (Exception e) {
            actPassDialog.active = false;
            // If the biometric setup throws, the keypad check runs instead.
            checkPassCode(act, handler, launcher, root);
        }
    }

    public static String getEnteredPass() {
        StringBuilder builder = new StringBuilder();
        // Joins the stored digits in order and skips empty strings; for example, entries 1, 2, 3,
        // 4 give "1234".
        for (int i = 0; i < enteredDigits.size(); i++) {
            String digit = (String) enteredDigits.get(i);
            if (!digit.isEmpty()) {
                builder.append(digit);
            }
        }
        return builder.toString();
    }

    public static String getPendingPass() {
        return pendingPass;
    }

    public static PassMode getMode() {
        return mode;
    }

    private static void onIgnoredClick(View root) {
        // touch area を消費して下位 UI に伝播させない受け皿です。
    }

    private static void onResetClick(View root, View view) {
        ViewUtils.setVisible(view, false);
        // Clearing first makes getEnteredPass return an empty string, so pendingPass is emptied.
        // updateHeader then turns NEW into PASS_NEW when no code is stored.
        enteredDigits.clear();
        pendingPass = getEnteredPass();
        mode = PassMode.NEW;
        updateHeader(root);
        updateDots(root);
    }

    private static void onDigitClick(View root, AppCompatActivity act, View view) {
        // Only Button views count, and the digit is the button's label text.
        if (view instanceof Button) {
            String digit = ((Button) view).getText().toString();
            // Taps after the fourth digit are ignored until the list is cleared.
            if (enteredDigits.size() < 4) {
                enteredDigits.add(digit);
                updateDots(root);
                // The fourth digit triggers evaluation for the current mode; every branch either
                // clears the digits or finishes the screen.
                if (enteredDigits.size() == 4) {
                    if (mode == PassMode.NEW) {
                        String pass = getEnteredPass();
                        // The current code must match before a new one can be entered. On a match,
                        // all buffers are emptied and the screen moves to PASS_NEW.
                        if (pass.equals(MyApp.instance.getPassCode(root.getContext()))) {
                            enteredDigits.clear();
                            pendingPass = "";
                            savedPass = "";
                            mode = PassMode.PASS_NEW;
                            updateHeader(root);
                        } else {
                            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_wrong_password);
                            enteredDigits.clear();
                            pendingPass = "";
                            savedPass = "";
                            updateDots(root);
                        }
                    } else if (mode == PassMode.PASS_NEW) {
                        // Keeps the first entry of the new code in both fields; savedPass is what
                        // PASS_RE compares against.
                        pendingPass = getEnteredPass();
                        savedPass = pendingPass;
                        enteredDigits.clear();
                        mode = PassMode.PASS_RE;
                        updateHeader(root);
                    } else if (mode == PassMode.PASS_RE) {
                        String pass = getEnteredPass();
                        // A match ends the screen with WM_PASS_NEW_OK, and onPassResult then
                        // stores pendingPass. A mismatch clears only the digits, so the user
                        // retries the repeat against the same first entry.
                        if (pass.equals(savedPass)) {
                            act.setResult(AppMessage.WM_PASS_NEW_OK.getValue());
                            if (!act.isFinishing()) {
                                act.finish();
                            }
                        } else {
                            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_wrong_password);
                            enteredDigits.clear();
                            updateDots(root);
                        }
                    } else if (mode == PassMode.CHECK || mode == PassMode.CHECK_EXIT || mode == PassMode.DEL) {
                        String pass = getEnteredPass();
                        if (pass.equals(MyApp.instance.getPassCode(root.getContext()))) {
                            enteredDigits.clear();
                            pendingPass = "";
                            savedPass = "";
                            act.setResult(AppMessage.WM_PASS_CHECK_OK.getValue());
                            if (!act.isFinishing()) {
                                act.finish();
                            }
                        } else {
                            MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.ERROR, R.string.s_wrong_password);
                            enteredDigits.clear();
                            pendingPass = "";
                            savedPass = "";
                            // DEL failures are not counted; CHECK and CHECK_EXIT failures are.
                            if (mode == PassMode.DEL) {
                                updateDots(root);
                            } else {
                                errorCount++;
                                // Example: starting from 0 after setupKeypad, the third wrong code
                                // makes errorCount 3 and the screen ends with WM_PASS_CHECK_ERROR.
                                if (errorCount >= 3) {
                                    act.setResult(AppMessage.WM_PASS_CHECK_ERROR.getValue());
                                    if (!act.isFinishing()) {
                                        act.finish();
                                    }
                                } else {
                                    updateDots(root);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void onClearAllClick(View root, View view) {
        // Clears only the digits; the mode and saved entries stay, so a PASS_RE retry still
        // compares against the first entry.
        enteredDigits.clear();
        updateDots(root);
    }

    /** パスワード画面から戻った結果を処理する ActivityResult callback。 */
    private static void onPassResult(AppCompatActivity act, ActivityResult result) {
        try {
            // Cleared first, whatever the result code is.
            actPassDialog.active = false;
            if (result.getResultCode() == AppMessage.WM_PASS_CHECK_OK.getValue()) {
                // A verified DEL clears the stored code without calling callback. Other modes
                // without a callback broadcast OK through MyApp.
                if (mode == PassMode.DEL) {
                    MyApp.instance.clearPassCode();
                    MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.SYSTEM, R.string.s_pass_deleted);
                } else if (callback != null) {
                    callback.onSuccess();
                } else {
                    MyApp.instance.postSimpleMessage(AppMessage.WM_PASS_CHECK_OK.getValue(), new String[0]);
                }
            } else if (result.getResultCode() == AppMessage.WM_PASS_CHECK_ERROR.getValue()) {
                // A failed check only has an effect in CHECK_EXIT, where it calls onFailure, posts
                // both exit messages and finishes act; in other modes it is ignored.
                if (mode == PassMode.CHECK_EXIT) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    MyApp.instance.postSimpleMessage(AppMessage.WM_APP_EXIT.getValue(), new String[0]);
                    MyApp.instance.postSimpleMessage(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]);
                    MyApp.instance.finishActivity(act);
                }
            } else if (result.getResultCode() == AppMessage.WM_PASS_NEW_OK.getValue()) {
                // pendingPass is the code entered in PASS_NEW and confirmed in PASS_RE.
                MyApp.instance.setPassCode(getPendingPass());
                MessageDispatcher.showLevelResource(act.getApplicationContext(), LogLevel.SYSTEM, R.string.s_pass_registered);
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (mode == PassMode.CHECK_EXIT) {
                if (callback != null) {
                    callback.onFailure();
                }
                MyApp.instance.postSimpleMessage(AppMessage.WM_APP_EXIT.getValue(), new String[0]);
                MyApp.instance.postSimpleMessage(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]);
                MyApp.instance.finishActivity(act);
            }
        } catch (Exception e) {
        }
    }

    public static void restoreEntered(String old) {
        String table = ViewUtils.filterDigits(old, false);
        // Digits are restored only when filterDigits leaves old unchanged; otherwise, or when old
        // is empty, the entries are cleared. Example: "1234" becomes the entries "1", "2", "3",
        // "4". No limit of four applies here.
        if (old.isEmpty() || table.isEmpty() || !old.equals(table)) {
            enteredDigits.clear();
            return;
        }
        enteredDigits.clear();
        for (int i = 0; i < old.length(); i++) {
            try {
                enteredDigits.add(ViewUtils.substring(old, i, i + 1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keypad UI のクリック処理を組み立てる入口です。
     */
    public static void setupKeypad(final AppCompatActivity act, final View root, final PassMode passMode) {
        // Without an activity or a view, nothing is reset or wired.
        if (act == null) {
            return;
        }
        if (root == null) {
            return;
        }

        ViewUtils.initDialogView(root);

        // These are reset before the reset button is looked up, so they are cleared even when
        // wiring stops early.
        enteredDigits.clear();
        pendingPass = "";
        errorCount = 0;

        final Button btnReset = (Button) root.findViewById(R.id.psd_btn_reset);
        if (btnReset == null) {
            return;
        }

        // The mode is set only when the reset button exists, and updateHeader may change it from
        // NEW to PASS_NEW.
        mode = passMode;
        updateHeader(root);

        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onIgnoredClick(view);
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onResetClick(root, view);
            }
        });

        View.OnClickListener digitListener = new View.OnClickListener() {
            public void onClick(View view) {
                onDigitClick(root, act, view);
            }
        };

        View.OnClickListener clearListener = new View.OnClickListener() {
            public void onClick(View view) {
                onClearAllClick(root, view);
            }
        };

        Button[] digits = {
                (Button) root.findViewById(R.id.psd_btn_key_0),
                (Button) root.findViewById(R.id.psd_btn_key_1),
                (Button) root.findViewById(R.id.psd_btn_key_2),
                (Button) root.findViewById(R.id.psd_btn_key_3),
                (Button) root.findViewById(R.id.psd_btn_key_4),
                (Button) root.findViewById(R.id.psd_btn_key_5),
                (Button) root.findViewById(R.id.psd_btn_key_6),
                (Button) root.findViewById(R.id.psd_btn_key_7),
                (Button) root.findViewById(R.id.psd_btn_key_8),
                (Button) root.findViewById(R.id.psd_btn_key_9)
        };

        for (int i = 0; i < digits.length; i++) {
            // A missing key stops both the loop and the method, so later keys and the clear button
            // get no listeners.
            if (digits[i] == null) {
                return;
            }
            digits[i].setOnClickListener(digitListener);
        }

        Button btnClear = (Button) root.findViewById(R.id.psd_btn_clear);
        if (btnClear != null) {
            btnClear.setOnClickListener(clearListener);
        }
    }

    public static void startPassActivity(AppCompatActivity act, IntentLauncher launcher, PassMode dialogMode) {
        startPassActivity(act, launcher, dialogMode, null);
    }

    public static void startPassActivity(AppCompatActivity act, IntentLauncher launcher, PassMode dialogMode, PassCallback callback) {
        try {
            // The old callback is dropped first, so it cannot fire for this launch even when the
            // method returns early.
            PassLockHelper.callback = null;
            if (act == null) {
                return;
            }
            String pass = MyApp.instance.getPassCode(act);
            // Check and delete modes need a stored code; with none, the method returns without
            // opening a screen or calling anything.
            if (pass.isEmpty() && (dialogMode == PassMode.CHECK || dialogMode == PassMode.CHECK_EXIT || dialogMode == PassMode.DEL)) {
                return;
            }
            actPassDialog.active = true;
            mode = dialogMode;
            PassLockHelper.callback = callback;

            Intent intent = new Intent(act, actPassDialog.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a passcode screen already in the task,
            // removing activities above it, instead of creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                IntentLauncher resolvedLauncher = launcher != null ? launcher : new IntentLauncher(act);
                // The result goes to onPassResult, which reads mode and callback from the static
                // fields at that time.
                resolvedLauncher.launch(intent, result -> onPassResult(act, result));
            } catch (Exception e) {
                actPassDialog.active = false;
            }
            MyApp.instance.onPassDialogOpened(act);
        } catch (Exception e) {
            actPassDialog.active = false;
        }
    }

    private static void updateHeader(View root) {
        if (root == null) {
            return;
        }
        updateDots(root);
        // The stored code decides the mode: NEW with no code skips verification and becomes
        // PASS_NEW, and DEL with no code leaves the labels untouched.
        String pass = MyApp.instance.getPassCode(root.getContext());
        if (mode == PassMode.NEW) {
            if (pass.isEmpty()) {
                mode = PassMode.PASS_NEW;
            }
        } else if (mode == PassMode.DEL && pass.isEmpty()) {
            return;
        }

        Button btnReset = (Button) root.findViewById(R.id.psd_btn_reset);
        if (btnReset == null) {
            return;
        }
        // The reset button is hidden in every mode except PASS_RE, where it lets the user start
        // the new code over.
        ViewUtils.setVisible(btnReset, false);

        if (mode == PassMode.CHECK || mode == PassMode.CHECK_EXIT) {
            // savedPass is emptied in every mode except PASS_RE, which still needs the first entry
            // for its comparison.
            savedPass = "";
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_main), R.string.s_input_cur_pass);
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_level), R.string.s_check_pass);
        } else if (mode == PassMode.DEL) {
            savedPass = "";
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_main), R.string.s_input_del_pass);
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_level), R.string.s_hit_pass);
        } else if (mode == PassMode.NEW) {
            savedPass = "";
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_main), R.string.s_input_cur_pass);
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_level), R.string.s_hit_pass);
        } else if (mode == PassMode.PASS_NEW) {
            savedPass = "";
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_main), R.string.s_input_new_pass);
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_level), R.string.s_new_pass);
        } else if (mode == PassMode.PASS_RE) {
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_main), R.string.s_input_new_pass);
            ViewUtils.setTextRes(root.findViewById(R.id.psd_text_level), R.string.s_re_pass);
            ViewUtils.setVisible(btnReset, true);
        }
    }

    public static void updateDots(View root) {
        if (root == null) {
            return;
        }
        TextView d1 = (TextView) root.findViewById(R.id.psd_d1);
        TextView d2 = (TextView) root.findViewById(R.id.psd_d2);
        TextView d3 = (TextView) root.findViewById(R.id.psd_d3);
        TextView d4 = (TextView) root.findViewById(R.id.psd_d4);

        if (d1 == null || d2 == null || d3 == null || d4 == null) {
            return;
        }

        TextView[] dots = {d1, d2, d3, d4};
        // Example: with two digits entered, dots 1 and 2 show "*" and dots 3 and 4 are blank. The
        // i < 4 bound keeps extra entries from indexing past the four views.
        for (int i = 0; i < enteredDigits.size() && i < 4; i++) {
            dots[i].setText("*");
        }
        for (int i = enteredDigits.size(); i < 4; i++) {
            dots[i].setText("");
        }
    }
}
