/*
 * Reads and writes the lock theme choice in the given SharedPreferences, as a "lock_theme" number
 * and a "lock_theme_image" path. It shows that choice in an ImageView, loading the picture through
 * the shared Picasso instance or falling back to the built-in background. The activity theme side
 * always applies AppTheme. getThemeColor reads colorPrimary from whatever theme the context
 * currently has.
 */
package kk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;

import inno.applocker.R;

import java.io.File;

import kk.applocker.UILApplication;

/**
 * The activity theme and the lock screen theme. Lock themes 1 to 4 and 6 are pictures in
 * CommonUtils.themeDir; theme 5 is the built-in lock_screen_bg.
 */
public class LockSetup {

    /**
     * Must run before setContentView.
     */
    public static void setActivityTheme(Activity activity, SharedPreferences prefs) {
        // prefs is not consulted, so every activity gets AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    public static int getThemeColor(Context ctx) {
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        // When colorPrimary resolves to a color value, data holds that color as ARGB.
        return value.data;
    }

    public static int getSelectedTheme(SharedPreferences prefs) {
        // With nothing saved, the theme is 5, the built-in background.
        return prefs.getInt("lock_theme", 5);
    }

    public static void saveTheme(int theme, String imagePath, SharedPreferences prefs) {
        prefs.edit().putInt("lock_theme", theme).putString("lock_theme_image", imagePath).commit();
    }

    /**
     * The saved lock theme's picture, or "" for theme 5 or a picture that is missing.
     */
    public static String getThemeImagePath(SharedPreferences prefs) {
        String imagePath = prefs.getString("lock_theme_image", "");
        // A picture deleted after it was chosen also falls back to "", so callers only need to
        // test for empty.
        if (getSelectedTheme(prefs) == 5 || !new File(imagePath).isFile()) {
            return "";
        }
        return imagePath;
    }

    /**
     * Shows the saved lock theme in the view: its picture, or lock_screen_bg.
     */
    public static void showTheme(ImageView view, SharedPreferences prefs) {
        String imagePath = getThemeImagePath(prefs);
        if (imagePath.length() == 0) {
            view.setImageResource(R.drawable.lock_screen_bg);
        } else {
            // RGB_565 halves the memory of a full-screen picture compared with ARGB_8888. fit
            // waits until the view has been measured.
            UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade()
                    .config(Bitmap.Config.RGB_565).into(view);
        }
    }
}
