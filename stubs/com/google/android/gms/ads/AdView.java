/* Stand-in for the Google Mobile Ads banner view: an ad service is not rebuilt; no ad ever loads,
 * so the view stays as the layout left it and the listener is never called. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Fetches nothing and never calls the listener, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
    }
}
