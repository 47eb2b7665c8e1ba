/*
 * Sign-in stand-in for com.dropbox.core.android.Auth (Dropbox's Android sign-in is not served from
 * Maven Central, and sign-in is not rebuilt here): the browser sign-in never runs, so no access
 * token and no user id are ever handed back. The served Dropbox SDK does the rest.
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    /** Would open Dropbox's sign-in page; here there is no sign-in, so nothing starts. */
    public static void startOAuth2Authentication(Context context, String appKey) {
    }

    /** The token of the finished sign-in: none. */
    public static String getOAuth2Token() {
        return null;
    }

    /** The user id of the finished sign-in: none. */
    public static String getUid() {
        return null;
    }
}
