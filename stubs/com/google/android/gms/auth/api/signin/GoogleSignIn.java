// Sign-in stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not on
// Maven Central. The sign-in screen is not rebuilt: the result it hands back completes with the
// account that the result intent names ("authAccount", the account manager's key) or else a plain
// local one, named by the setting "signin.account" (a system property; reader@localhost when unset).
// It refuses only after a test's own call to refuse(true).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount = null;
    private static boolean refused = false;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /** Makes every later sign-in fail (true) or complete again (false). */
    public static void refuse(boolean refuse) {
        refused = refuse;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (refused || data == null) {
            return Tasks.forException(new Exception("The Google sign-in was refused"));
        }
        String email = data.getStringExtra("authAccount");
        if (email == null || email.isEmpty()) {
            email = System.getProperty("signin.account", "reader@localhost");
        }
        lastAccount = new GoogleSignInAccount(email);
        return Tasks.forResult(lastAccount);
    }
}
