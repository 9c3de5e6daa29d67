/* Stand-in for the Facebook Audience Network native ad: an ad service is not rebuilt; loadAd
 * fetches nothing, so the listener is never called and no ad is shown. */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Unlike the SDK, requests no ad and never calls the listener.
     */
    public void loadAd() {
    }
}
