/*
 * Opens store pages, launches other apps and shares a store link. It chooses between two link
 * formats by the storeName set through initStoreName. storeName is process-wide static state that
 * starts at 0, so initStoreName has to run before links are built, or the default store format is
 * used.
 */
package kk.androidutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the app store: 0 = Google Play, 1 = Amazon Appstore.
 */
public class StoreUtils {
    /**
     * Any value other than 1 selects the default store format.
     */
    private static int storeName;

    public static void initStoreName(int store) {
        storeName = store;
    }

    private static void openStorePage(Activity act, String pkg) {
        try {
            // Tries the store app's own uri scheme first.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    (storeName == 1 ? "amzn://apps/android?p=" : "market://details?id=") + pkg)));
        } catch (ActivityNotFoundException e) {
            // Falls back to the web page when no app handles the store scheme. If nothing handles
            // either, ActivityNotFoundException reaches the caller.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeWebLink(pkg))));
        }
    }

    private static String storeWebLink(String pkg) {
        return (storeName == 1 ? "https://www.amazon.com/gp/mas/dl/android?p="
                : "https://play.google.com/store/apps/details?id=") + pkg;
    }

    public static void rateToStore(Activity act) {
        openStorePage(act, act.getPackageName());
    }

    /**
     * Launches the app when it is installed, else opens its store page.
     */
    public static void openOtherApp(Activity act, String pkg) {
        // Null when the package is not installed or has no launcher activity.
        Intent launch = act.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            act.startActivity(launch);
        } else {
            openStorePage(act, pkg);
        }
    }

    public static void facebookLikeUs(Activity act, String url) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareThisAppLink(Activity act, String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The shared text ends with the web link, which also opens in a plain browser.
        share.putExtra(Intent.EXTRA_TEXT, msg + " " + storeWebLink(act.getPackageName()));
        // A null title gives the system's default chooser title.
        act.startActivity(Intent.createChooser(share, null));
    }
}
