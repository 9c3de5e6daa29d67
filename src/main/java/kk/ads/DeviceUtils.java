/*
 * Static checks on the running device. It compares the API level against fixed versions, tests
 * whether the default display is wider than it is tall, and tests whether the screen size class is
 * large or above. The display and configuration checks use the application context from
 * UILApplication, so they need no activity.
 */
package kk.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import kk.applocker.UILApplication;

public final class DeviceUtils {

    public static boolean isKitKat() {
        // True only on KitKat itself, not on later releases, unlike isApiLevelAtLeast.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isLollipopOrLater() {
        return isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    @SuppressWarnings("deprecation")
    public static boolean isLandscape() {
        WindowManager manager = (WindowManager) UILApplication.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width;
        int height;
        Point size = new Point();
        // getSize is used from API 13 on. Older devices fall back to the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        // A square display counts as not landscape.
        return width > height;
    }

    public static boolean isTablet() {
        // The mask keeps only the size bits. Large and xlarge both pass, since their values are
        // ordered above normal.
        return (UILApplication.getAppContext().getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
