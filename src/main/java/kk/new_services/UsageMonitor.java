/*
 * Tracks two package names under the object's monitor. passedPackage is set by a broadcast once
 * the lock screen is passed. lockingPackage is the package whose lock screen is pending. Each poll
 * checks the foreground package against both and against the locked list, which is read fresh from
 * LockedAppsStore every time, so list changes apply on the next poll. The constructor registers
 * the receiver, and stop unregisters it.
 */
package kk.new_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;

import kk.applocker.LockScreenActivity;
import kk.applocker.LockedAppsStore;

/**
 * Shows LockScreenActivity when a locked package comes to the front. A package that passed the
 * lock screen is let through until another app comes to the front; this app's own screens (the
 * lock screen among them) count as no change. Only one lock screen is started at a time.
 */
public class UsageMonitor implements ForegroundListener {
    private final Context context;
    private String passedPackage;
    private String lockingPackage;

    private final BroadcastReceiver passedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Broadcasts arrive on the main thread while polls come from another thread, so both
            // lock the same monitor.
            synchronized (UsageMonitor.this) {
                passedPackage = intent.getStringExtra(LockScreenActivity.EXTRA_PACKAGE_NAME);
                lockingPackage = null;
            }
        }
    };

    public UsageMonitor(Context context) {
        this.context = context;
        context.registerReceiver(passedReceiver,
                new IntentFilter(LockScreenActivity.ACTION_APPLICATION_PASSED));
    }

    /**
     * Called on the polling thread. Coming back to this app clears the pending lock, so a locked
     * app brought back past its lock screen (say from recents) is locked again.
     */
    @Override
    public synchronized void onForegroundChanged(String packageName) {
        // packageName must not be null, or equals throws here.
        if (packageName.equals(context.getPackageName())) {
            lockingPackage = null;
            return;
        }
        // Example: com.a is passed, then com.b comes to the front, so passedPackage is dropped and
        // going back to com.a locks it again; repeated polls of com.a alone keep the pass.
        if (!packageName.equals(passedPackage)) {
            passedPackage = null;
        }
        // A package whose lock screen is already pending starts nothing more on later polls, which
        // keeps one lock screen at a time.
        if (passedPackage == null && !packageName.equals(lockingPackage)) {
            lockingPackage = null;
            if (Arrays.asList(LockedAppsStore.from(context).getLockedPackages()).contains(packageName)) {
                lockingPackage = packageName;
                Intent lock = new Intent(context, LockScreenActivity.class);
                // NEW_TASK is required to start an activity from a context that is not an
                // Activity.
                lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                lock.putExtra(LockScreenActivity.BlockedPackageName, packageName);
                context.startActivity(lock);
            }
        }
    }

    public void stop() {
        context.unregisterReceiver(passedReceiver);
    }
}
