// Sign-in stand-in for GoogleAuthUtil (com.google.android.gms:play-services-auth), which is not on
// Maven Central: Google's token service is not rebuilt. An account that signed in through the
// GoogleSignIn stand-in gets a plain local token, the account name itself, which the Drive
// replacement server of stubs/cloudserver takes; no account, no token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No Google account signed in");
        }
        return accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
