/*
 * Static helpers shared across the app: the app's folder paths on external storage, logging, a
 * connectivity check, and the purchase state kept in the "purchase" preferences. They also cover a
 * screen size bucket, SQL quote escaping, readable file sizes and video durations. The only state
 * is the three folder strings, computed when the class loads.
 */
package app.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.util.Locale;

public class CommonUtils {
    /**
     * A public folder on external storage, so the config backup in it survives a reinstall.
     */
    public static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/.innoapplock_data";
    /**
     * Built from appDir when the class loads, so a later change to appDir does not move this
     * folder or shareDir.
     */
    public static String themeDir = appDir + "/themes";
    public static String shareDir = appDir + "/share";

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the next line treats
        // that as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The saved purchase state: "Success" once the remove-ads item is bought, "" otherwise.
     */
    public static String loadSavedData(Context ctx) {
        return ctx.getSharedPreferences("purchase", Context.MODE_PRIVATE).getString("state", "");
    }

    /**
     * Package-private, so only code in app.helper can write the state. commit writes synchronously
     * before returning.
     */
    static void saveData(Context ctx, String state) {
        ctx.getSharedPreferences("purchase", Context.MODE_PRIVATE).edit()
                .putString("state", state).commit();
    }

    /**
     * 1 for small and normal screens, 2 for large, 3 for xlarge.
     */
    public static int getDpiLevel(Context ctx) {
        // The mask keeps only the size bits of screenLayout. Undefined and small sizes fall
        // through to 1, the same as normal.
        int size = ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 3;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 2;
        }
        return 1;
    }

    public static String escapeSql(String s) {
        // Doubles each single quote, as SQL string literals need: "it's" becomes "it''s". Only
        // quotes are touched, so the result must be placed inside single quotes.
        return s.replace("'", "''");
    }

    /**
     * For example "512 B", "12.5 KB", "12.5 MB" or "1.2 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Worked example: 1536 bytes gives 1.5 here, already under 1024, so the result is "1.5
        // KB". 5,242,880 bytes gives 5120, which is divided once to 5.0, giving "5.0 MB".
        double value = size / 1024.0;
        int unit = 0;
        // The unit cap stops at TB, so a larger size shows as a big TB number instead of indexing
        // past the array.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The duration of a video: "m:ss" or "h:mm:ss" when formatted, else milliseconds. "" when it
     * cannot be read.
     */
    public static String getVideoDuration(String path, boolean formatted) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration gives "" in both modes. The unformatted mode returns the raw
            // millisecond string.
            if (millis == null || !formatted) {
                return millis == null ? "" : millis;
            }
            // Integer division drops partial seconds. 125,900 ms gives 125 s, shown as "2:05".
            // 3,725,000 ms gives 3725 s, shown as "1:02:05".
            long seconds = Long.parseLong(millis) / 1000;
            if (seconds >= 3600) {
                return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600,
                        (seconds / 60) % 60, seconds % 60);
            }
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "";
        } finally {
            // release can itself throw. It is swallowed so the finally block never replaces the
            // value already being returned.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
