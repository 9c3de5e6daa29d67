/*
 * Keeps a background thread polling which app is in the foreground and passes each resolved
 * package name to a usage monitor. Every start request runs refresh(), which starts the screen
 * receiver and polling thread only if they are missing. It then replaces a one-shot alarm that
 * starts this service again five seconds later, so onStartCommand keeps re-arming itself. The
 * receiver and the thread share the static sleepInterval and screenOff fields: with the screen on
 * the thread polls every 100 ms, and with it off it sleeps 1000 ms and skips the query. Static
 * helpers check for and request the usage-access permission that the API 22+ detection path uses.
 */
package kk.new_services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import inno.applocker.R;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import kk.ads.DeviceUtils;
import app.helper.CommonUtils;

public class DetectorService extends Service {
    /**
     * Static, so it outlives one service instance. It is cleared by onDestroy or by the thread
     * itself when interrupted, and startWatching starts a new thread only while it or the monitor
     * is null.
     */
    private static Thread workerThread;
    private PackageManager packageManager;

    /**
     * The polling thread reads this before every sleep and the screen receiver writes it, so a
     * change takes effect from the next poll.
     */
    public static int sleepInterval = 100;
    /**
     * While true the thread keeps sleeping but skips the foreground query.
     */
    public static boolean screenOff=false;
    private BroadcastReceiver screenReceiver;

    private UsageMonitor usageMonitor;
    /**
     * Created once and reused, so cancelAlarm and scheduleAlarm address the same pending intent.
     */
    private static PendingIntent alarmIntent;

    private ActivityManager activityManager;

    /**
     * Runs on every start command. Cancelling before scheduling leaves a single pending alarm,
     * which starts the service again in 5 s and so calls refresh once more.
     */
    private void refresh() {
        startWatching();
        cancelAlarm();
        scheduleAlarm();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean lacksUsageStatsPermission(Context context) {
        boolean missing = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            missing = mode != AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return missing;
    }

    private void startWatching() {
        // Does nothing while both the thread and the monitor exist, so the repeated refresh calls
        // leave a running watcher alone.
        if (workerThread == null || usageMonitor == null) {
            sleepInterval = 100; // Reset the sleep interval after a restart.

            // Drops the previous receiver first so screen broadcasts are not delivered twice.
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
            screenReceiver = new ScreenStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, intentFilter);

            // Stops the old monitor before a new one replaces it, so only one listener stays
            // active.
            if (usageMonitor != null) {
                usageMonitor.stop();
            }
            // Starts in the screen-on state so the new thread queries on its first poll.
            screenOff = false;
            usageMonitor = new UsageMonitor(this);
            workerThread = new MonitorThread(usageMonitor);
            workerThread.start();
        }
    }

    /**
     * Registered in startWatching and unregistered in onDestroy.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting the service again on screen on runs refresh(), which restarts the watcher
            // if it has died; a live watcher polls at the normal interval again.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i("DetectorService", "Screen ON");
                sleepInterval = 100;
                Intent i = new Intent(context, DetectorService.class);
                startService(i);
                screenOff = false;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("DetectorService", "Screen OFF");
                sleepInterval = 1000; // Poll less often while the screen is off
                screenOff = true;
            }
        }
    }

    /**
     * Polls on its own thread. The listener is called on every poll that resolves a package, not
     * only when the foreground app changes.
     */
    private class MonitorThread extends Thread {
        ForegroundListener listener;

        public MonitorThread(ForegroundListener listener) {
            this.listener = listener;
        }

        public void run() {
            PackageInfo packageInfo;

            while (!isInterrupted()) {
                try {
                    // The sleep comes first, so an interrupt during the wait ends the loop through
                    // the catch below.
                    Thread.sleep(sleepInterval);
                    if (screenOff == false) {
                        String foregroundProcess = getForegroundPackage();

                        // An empty result means the detector could not confirm a foreground app,
                        // so nothing is reported this round.
                        if (!TextUtils.isEmpty(foregroundProcess)) {
                            // Fetched lazily on first use and kept for later polls.
                            if (packageManager == null){
                                packageManager = getBaseContext().getPackageManager();}
                            try {
                                packageInfo = packageManager.getPackageInfo(foregroundProcess, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                packageInfo = null;
                            }
                            // Only names the package manager can resolve reach the listener; the
                            // "NULL" fallback is passed on only if a package by that name is
                            // found.
                            if (listener != null && packageInfo != null && packageInfo.packageName != null) {
                                listener.onForegroundChanged(packageInfo.packageName);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and clears the static reference so the next
                    // startWatching creates a new thread.
                    Thread.currentThread().interrupt();
                    workerThread = null;
                    break;
                }
            }
        }
    }

    /**
     * Returns true below API 22 or when access is already allowed. Otherwise it shows a dialog and
     * returns false at once, before the user answers. The dialog's button opens the usage-access
     * settings and starts the service.
     */
    public static boolean requestUsageAccess(final Context context) {
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (lacksUsageStatsPermission(context)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.attention);
                alertDialog.setMessage(R.string.lollipop_above_notification);
                alertDialog.setPositiveButton(R.string.do_it, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        context.startService(new Intent(context, DetectorService.class));
                    }
                });
                alertDialog.create().show();
                granted = false;
            }
        }
        return granted;
    }

    private static PendingIntent getAlarmIntent(Context ctxt) {
        // Request code 123 with this service's intent keeps cancel and set acting on one alarm.
        if (alarmIntent == null) {
            alarmIntent =
                    PendingIntent.getService(ctxt, 123, new Intent(ctxt,
                    DetectorService.class), 0);
        }

        return (alarmIntent);
    }

    /**
     * On API 22+ it takes the package with the latest last-used time over the past 1,000,000 ms
     * (about 16.7 minutes), then the newest usage event over the past 100,000 ms. That package is
     * returned only if this event moved the same package to the foreground; otherwise "" comes
     * back, and "NULL" if the stats query returned nothing. API 21 takes the first running
     * process, and older levels take the first running task's top activity.
     */
    private String getForegroundPackage() {
        String activePackage;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000000L, now);
            if (stats != null && stats.size() > 0) {
                // Keyed by last-used time, so lastKey gives the most recent package. Two packages
                // with the same time share a key, and the one put later wins.
                SortedMap<Long, UsageStats> sortedStats = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    sortedStats.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (sortedStats != null && !sortedStats.isEmpty()) {
                    String lastUsedPackage = sortedStats.get(sortedStats.lastKey()).getPackageName();
                    UsageEvents events = usageStatsManager.queryEvents(now - 100000L, now);
                    // If no event exists in the window, this object keeps no package name, so the
                    // check below fails and "" is returned.
                    UsageEvents.Event event = new UsageEvents.Event();
                    // Walks to the end because only the newest event is compared.
                    while (events.hasNextEvent()) {
                        events.getNextEvent(event);
                    }
                    // Only report the package if its latest event moved it to the foreground
                    return lastUsedPackage.equals(event.getPackageName())
                            && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND ? lastUsedPackage : "";
                }
            }
            activePackage = "NULL";
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            activePackage = processes.get(0).processName;
        }
        else{
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            activePackage = runningTasks.get(0).topActivity.getPackageName();
        }

        return activePackage;
    }

    private void scheduleAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pi = getAlarmIntent(this);

        CommonUtils.logInfo("DetectorService","Scheduling alarm (interval=" + 5000L + ")");
        // One-shot, five seconds ahead on the elapsed-time clock. Changing the wall clock does not
        // move it, and because it is not a wakeup type it waits for the device to be awake.
        long firstWake = SystemClock.elapsedRealtime() + 5000L;

        // From KitKat on, set() may be deferred and batched by the system, so setExact keeps the 5
        // s spacing.
        if (DeviceUtils.isApiLevelAtLeast(Build.VERSION_CODES.KITKAT)) {
            mgr.setExact(AlarmManager.ELAPSED_REALTIME, firstWake, pi);
        }
        else{
            mgr.set(AlarmManager.ELAPSED_REALTIME, firstWake, pi);
        }
    }

    private void cancelAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pi = getAlarmIntent(this);
        mgr.cancel(pi);
    }

    /**
     * Not bindable; the service is driven only by start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        CommonUtils.logInfo("TAG", "@@@@@@@@@@ onCreate()");
        // The activity manager is used only by the detection paths below API 22.
        activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
    }

    @Override
    public void onDestroy() {
        CommonUtils.logInfo("TAG", "@@@@@@@@@@ onDestroy()");
        if (workerThread != null) {
            // Interrupting wakes the thread from its sleep so its loop ends.
            workerThread.interrupt();
            workerThread = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (usageMonitor != null) {
            usageMonitor.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        refresh();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // refresh again and rebuilds the thread.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }
}
