/*
 * Sign-in stand-in for com.dropbox.core.android.Auth (Dropbox's Android sign-in is not served from
 * Maven Central, and sign-in is not rebuilt here): the browser sign-in is taken as done with a plain
 * local account, named by the setting "signin.account" (a system property; reader@localhost when
 * unset). Its token is that name, which the Dropbox replacement server of stubs/cloudserver takes.
 * There is no token until the app starts the sign-in; it refuses (no token, no user id) only after
 * a test's own call to refuse(true). The served Dropbox SDK does the rest.
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static boolean refused = false;
    private static boolean started = false;

    /** Makes every sign-in started later fail (true) or complete again (false). */
    public static void refuse(boolean refuse) {
        refused = refuse;
        started = false;
    }

    /** Would open Dropbox's sign-in page; here the sign-in is taken as done. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        started = true;
    }

    /** The token of the finished sign-in. */
    public static String getOAuth2Token() {
        return refused || !started ? null : System.getProperty("signin.account", "reader@localhost");
    }

    /** The user id of the finished sign-in. */
    public static String getUid() {
        return getOAuth2Token();
    }
}
