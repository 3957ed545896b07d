/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. Every load succeeds with a blank placeholder ad and no network.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends PlaceholderAd {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        // Displays nothing, unlike the SDK; it only fires onInterstitialDisplayed, whether an ad
        // loaded or not.
        if (listener == null) return false;
        ((InterstitialAdListener) listener).onInterstitialDisplayed(this);
        return true;
    }
}
