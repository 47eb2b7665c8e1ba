/*
 * Shows a fingerprint prompt over an activity and reports its outcome to an AuthCallback that the
 * caller subclasses. authenticate builds a BiometricPrompt whose callback runs on the activity's
 * main thread. It maps the prompt's error codes onto onError or onHelp, and a success onto
 * onSucceeded. The return value carries no result.
 */
package app.viewer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.concurrent.Executor;

public class BiometricAuthenticator {

    /**
     * Receiver of the outcome: onSucceeded after a recognised biometric, onError for cancellation
     * and unlisted errors, onHelp for missing or unusable hardware, permanent lockout, the
     * negative button and setup failures.
     */
    public abstract static class AuthCallback {
        public abstract void onSucceeded();
        public abstract void onError(int code, String msg);
        public abstract void onHelp(int code, String msg);
    }

    /**
     * Returns false on every path, so callers learn the outcome only through the callback; a null
     * activity or callback returns before any prompt is shown.
     */
    public boolean authenticate(AppCompatActivity activity, AuthCallback callback) {
        if (activity == null) {
            return false;
        }

        if (callback == null) {
            return false;
        }

        try {
            BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            if (callback != null) {
                                // ERROR_CANCELED and any code not listed go to onError, while
                                // missing enrolment, absent or unavailable hardware, permanent
                                // lockout and the negative button go to onHelp.
                                switch (errorCode) {
                                    case BiometricPrompt.ERROR_CANCELED:
                                        callback.onError(errorCode, errString.toString());
                                        break;
                                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                                    case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                                        callback.onHelp(errorCode, errString.toString());
                                        break;
                                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                                        callback.onHelp(errorCode, errString.toString());
                                        break;
                                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                        // user cancel
                                        callback.onHelp(errorCode, errString.toString());
                                        break;
                                    default:
                                        callback.onError(errorCode, errString.toString());
                                }
                            }
                        }

                        // A single unrecognised attempt is not forwarded; the prompt keeps
                        // listening and only a later success or error reaches the callback.
                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            if (callback != null) {
                                callback.onSucceeded();
                            }
                        }
                    };

            // Main-thread executor, so every AuthCallback method runs on the UI thread.
            Executor executor = ContextCompat.getMainExecutor(activity);

            final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, authCallback);

            // The builder requires negative button text when device credentials are not allowed;
            // pressing that button arrives as ERROR_NEGATIVE_BUTTON.
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(MyApp.instance.getStringRes(activity, R.string.txt_finger_title))
                            .setSubtitle(MyApp.instance.getStringRes(activity, R.string.txt_put_finger))
                            .setNegativeButtonText(MyApp.instance.getStringRes(activity, R.string.txt_password))
                            .build();

            biometricPrompt.authenticate(promptInfo);

        } catch (Exception e) {
            // Any failure while building or showing the prompt is reported as onHelp with code 0
            // and an empty message.
            callback.onHelp(0, "");
        }

        return false;
    }
}
