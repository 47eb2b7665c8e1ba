// Sign-in stand-in for Google Identity Services (com.google.android.gms:play-services-auth), which is
// not on Maven Central: the entry point to the authorization client.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
