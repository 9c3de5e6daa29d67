/* Stand-in for the Facebook Audience Network native ad renderer: renders an empty view (it is
 * reached only after an ad loads, which never happens). */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {

    public enum Type { HEIGHT_300 }

    public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
        // Returns an empty View, unlike the SDK, which returns a view filled with the ad.
        return new View(context);
    }
}
