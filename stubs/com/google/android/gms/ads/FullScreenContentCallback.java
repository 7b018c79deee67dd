/*
 * Stand-in for the Google Mobile Ads SDK, which is not served and is not rebuilt here: it shows no ad.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
