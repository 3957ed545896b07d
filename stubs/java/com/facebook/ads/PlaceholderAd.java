/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. Every load succeeds with a blank placeholder ad and no network.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** What the three ad kinds share: a load that answers onAdLoaded on the main thread. */
abstract class PlaceholderAd implements Ad {
    final String placementId;
    AdListener listener;

    PlaceholderAd(String placementId) {
        this.placementId = placementId;
    }

    /** The ad that onAdLoaded reports: this one, or the view that holds it. */
    Ad loaded() {
        return this;
    }

    @Override
    public void loadAd() {
        // Always answers onAdLoaded and never onError, with no request, where the SDK fetches an
        // ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded(loaded());
            }
        });
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
