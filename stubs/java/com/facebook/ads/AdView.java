/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the
 * members the app calls. Every load succeeds with a blank placeholder ad and no network.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/** A blank grey banner of the requested height. */
public class AdView extends View implements Ad {
    private final PlaceholderAd ad;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        ad = new PlaceholderAd(placementId) {
            @Override
            Ad loaded() {
                return AdView.this;
            }
        };
        setBackgroundColor(Color.LTGRAY);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (adSize.height * context.getResources().getDisplayMetrics().density)));
    }

    public void setAdListener(AdListener listener) {
        ad.listener = listener;
    }

    @Override
    public void loadAd() {
        // Always reports a load without any request, where the SDK's AdView fetches an ad over the
        // network.
        ad.loadAd();
    }

    @Override
    public void destroy() {
        ad.destroy();
    }
}
