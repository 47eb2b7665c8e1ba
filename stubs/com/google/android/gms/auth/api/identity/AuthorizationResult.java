// Sign-in stand-in for Google Identity Services (com.google.android.gms:play-services-auth), which is
// not on Maven Central: the granted authorization, for the account it was granted to.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class AuthorizationResult {
    private final GoogleSignInAccount account;

    AuthorizationResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount toGoogleSignInAccount() {
        return account;
    }
}
