/*
 * One-method callback that UsageMonitor implements to decide when to show the lock screen.
 */
package kk.new_services;

/**
 * Told the package name of the app in the foreground, each time DetectorService polls it.
 */
public interface ForegroundListener {
    void onForegroundChanged(String packageName);
}
