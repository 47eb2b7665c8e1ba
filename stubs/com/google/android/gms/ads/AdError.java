/*
 * Ads stand-in (Google Mobile Ads is not served from Maven Central, and ads are not rebuilt
 * here): no ad ever loads. The app's own ad and edition logic runs on top of it unchanged.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
    }
}
