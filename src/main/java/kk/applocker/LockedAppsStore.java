/*
 * Keeps the set of locked package names in the private preferences file locked_apps under the key
 * packages, read back as an array in the set's own order, unsorted.
 */
package kk.applocker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The packages the user has locked.
 */
public class LockedAppsStore {
    private SharedPreferences prefs;

    private LockedAppsStore(Context ctx) {
        prefs = ctx.getSharedPreferences("locked_apps", Context.MODE_PRIVATE);
    }

    public static LockedAppsStore from(Context ctx) {
        return new LockedAppsStore(ctx);
    }

    public String[] getLockedPackages() {
        // The default is an empty HashSet, so before anything is saved the result is an empty
        // array, never null.
        Set<String> packages = prefs.getStringSet("packages", new HashSet<String>());
        return packages.toArray(new String[0]);
    }

    /**
     * Replaces the whole set.
     */
    public void setLockedPackages(String[] packages) {
        // Duplicates in the array collapse into one entry; commit writes before returning.
        prefs.edit().putStringSet("packages", new HashSet<String>(Arrays.asList(packages)))
                .commit();
    }
}
