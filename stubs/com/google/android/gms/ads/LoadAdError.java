/*
 * Ads stand-in (Google Mobile Ads is not served from Maven Central, and ads are not rebuilt
 * here): no ad ever loads. The app's own ad and edition logic runs on top of it unchanged.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The answer to every request here: no ad to show. */
    static final LoadAdError NO_FILL = new LoadAdError(3, "No ad to show.", "stand-in");

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
