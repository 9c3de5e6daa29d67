/*
 * Loads one native ad and, only after it arrives, renders it with the SDK's HEIGHT_300 template on
 * a transparent background and appends it to the given container.
 */
package kk.ads;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import kk.new_ui.NotificationActivity;
import app.helper.CommonUtils;

public class AdLoader
{
    public static void showAd(final NotificationActivity activity, final RelativeLayout container)
    {
        final NativeAd nativeAd = new NativeAd(activity, "YOUR_PLACEMENT_ID");
        // A failed load is ignored, so the container stays as it was.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.TRANSPARENT);
                View adView = NativeAdView.render(activity, nativeAd, NativeAdView.Type.HEIGHT_300, adViewAttributes);
                container.addView(adView);
                CommonUtils.logInfo("TAG", "@@@@@@@@@@@ loadFBFooterAd loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Clears the activity's lockOnPause flag when the ad is tapped, before the app is
                // left for the ad.
                activity.lockOnPause = false;
            }
        });

        // Loading is asynchronous; the listener is set first so the loaded callback is not missed.
        nativeAd.loadAd();
    }
}
