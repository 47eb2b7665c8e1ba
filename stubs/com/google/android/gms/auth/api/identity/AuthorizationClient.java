// Sign-in stand-in for Google Identity Services (com.google.android.gms:play-services-auth), which is
// not on Maven Central. Authorization is granted only to an account already signed in through the
// GoogleSignIn stand-in; without one it fails.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return Tasks.forException(new Exception("No Google account signed in"));
        }
        return Tasks.forResult(new AuthorizationResult(account));
    }
}
