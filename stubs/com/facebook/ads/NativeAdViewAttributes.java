/* Stand-in for the Facebook Audience Network native ad look (nothing is rendered). */
package com.facebook.ads;

public class NativeAdViewAttributes {

    /**
     * Ignores the color, which the SDK would apply.
     */
    public NativeAdViewAttributes setBackgroundColor(int color) {
        return this;
    }
}
