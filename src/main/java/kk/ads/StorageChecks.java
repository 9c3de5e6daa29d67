/*
 * Reads storage settings from the default shared preferences and helps the user grant access to
 * removable storage. Each preference getter loads the shared prefs field from the application
 * context on first use, so any of them can be called first. isRootConfigured and getStorageRoot
 * decide whether FileUtils sends a path through UriUtils. showSdCardAccessDialog explains the
 * request and opens the system folder picker, and testWritable probes a directory by creating and
 * removing a subdirectory.
 */
package kk.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import inno.applocker.R;

import java.io.File;

import kk.applocker.UILApplication;

public class StorageChecks {
    /**
     * Loaded by whichever getter runs first, then shared by all of them.
     */
    private static SharedPreferences prefs;

    public static String getExternalUri() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(UILApplication
                    .getAppContext());
        }
        return prefs.getString("storage_test_external_uri", "");
    }

    public static void showSdCardAccessDialog(final Activity activity) {
        // Create the builder with required paramaters
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.continue_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_OPEN_DOCUMENT_TREE asks the user to pick a directory tree. The
                        // chosen tree comes back to the activity's onActivityResult with request
                        // code 42.
                        Intent intent = new Intent(
                                Intent.ACTION_OPEN_DOCUMENT_TREE);
                        activity.startActivityForResult(intent,
                                42);
                    }
                }).setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        dialog.setView(inflater.inflate(R.layout.sdcard_access_layout, null));
        // Must come before show, since a window feature cannot be requested once the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ImageView sdCardImage = (ImageView) dialog
                        .findViewById(R.id.goProDialogImage);
                Bitmap bmp = BitmapFactory.decodeResource(
                        activity.getResources(),
                        R.drawable.sd_card_permission);
                // Keeps the bitmap's aspect ratio at the view's current width. A 600x300 bitmap in
                // a view 400 pixels wide gets a height of 200.
                float width = sdCardImage.getWidth();
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                        Math.round(width), Math.round((width * bmp.getHeight())
                        / bmp.getWidth()));
                sdCardImage.setLayoutParams(parms);
            }
        });
        dialog.show();
    }

    public static boolean testWritable(String path) {

        boolean status = false;
        // Creates path/test as a directory and, if it then exists, counts the location as writable
        // and removes it. A test entry that is already present also counts as writable.
        File file = new File(path + "/test");
        try {
            file.mkdir();
        } catch (Exception e) {
            return status;
        }
        if (file.exists()) {
            status = true;
            file.delete();
        }
        return status;
    }

    public static boolean isRootConfigured() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(UILApplication
                    .getAppContext());
        }
        // Only the key's presence is checked, not its value.
        return prefs.contains("storage_test_root");
    }

    public static String getStorageRoot() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(UILApplication
                    .getAppContext());
        }
        // FileUtils checks isRootConfigured before using this value as a path prefix.
        return prefs.getString("storage_test_root", "");
    }

    public static boolean hasExternalStoragePermission() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(UILApplication
                    .getAppContext());
        }
        // Defaults to false when the flag was never stored.
        return prefs.getBoolean("storage_test_external_storage_permission", false);
    }
}
