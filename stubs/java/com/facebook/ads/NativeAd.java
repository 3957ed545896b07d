/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. Every load succeeds with a blank placeholder ad and no network.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends PlaceholderAd {
    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public String getAdHeadline() {
        // A fixed text rather than the served ad's headline, as the SDK would give.
        return "Placeholder ad (" + placementId + ")";
    }
}
