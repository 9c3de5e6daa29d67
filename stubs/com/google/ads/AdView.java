/* Stand-in for the old AdMob SDK banner view: an ad service is not rebuilt; no ad ever loads. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches nothing, unlike the SDK banner.
     */
    public void loadAd(AdRequest request) {
    }
}
