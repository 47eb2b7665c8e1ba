/*
 * Ads stand-in (Google Mobile Ads is not served from Maven Central, and ads are not rebuilt
 * here): no ad ever loads. The app's own ad and edition logic runs on top of it unchanged.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
