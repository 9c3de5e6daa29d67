/*
 * Tests the foreground watcher. DetectorService runs a monitor thread that polls usage events, and
 * UsageMonitor decides whether a foreground change starts LockScreenActivity. front() fakes usage
 * stats and events, and awaitLock waits with a deadline for a started activity, because the
 * decision is made on another thread. setUp locks com.x and the app itself, while com.y is
 * installed but unlocked. tearDown destroys the service and joins the monitor thread found by
 * class name, so a late poll cannot start a lock in the next test.
 */
package kk.new_services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import inno.applocker.R;

import kk.applocker.LockScreenActivity;
import kk.applocker.LockedAppsStore;
import kk.utils.DBCommunicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** DetectorService polls usage events on a real thread: the tests wait for its lock with a deadline. */
@RunWith(RobolectricTestRunner.class)
public class DetectorServiceTest {
    private Application app;
    private ServiceController<DetectorService> service;
    /**
     * Starts a minute in the past, and each front() adds one second, so successive events are
     * strictly increasing.
     */
    private long time = System.currentTimeMillis() - 60000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.x", "com.y"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        LockedAppsStore.from(app).setLockedPackages(new String[] {"com.x", app.getPackageName()});
    }

    @After
    public void tearDown() throws InterruptedException {
        if (service == null) return;
        Thread watcher = watcher();
        service.destroy();
        watcher.join(5000); // a poll still running could start a lock in the next test
    }

    /** The package moves to the foreground, as the usage stats report it. */
    private void front(String pkg) {
        // Each call is one second after the previous one, so the package just added is the most
        // recent in the stats.
        time += 1000;
        ShadowUsageStatsManager usm =
                shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // The package is reported both as daily usage stats and as a MOVE_TO_FOREGROUND event with
        // the same timestamp.
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
        usm.addEvent(pkg, time, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private Intent awaitLock(long ms) throws InterruptedException {
        // Checks for a started activity every 20 ms until the deadline; ms times 1000000 is
        // nanoseconds, so 400 ms waits until 400000000 ns have passed.
        for (long end = System.nanoTime() + ms * 1000000; System.nanoTime() < end; Thread.sleep(20)) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Returns the first started activity and consumes it, so a second call only sees a
            // later start.
            if (next != null) return next;
        }
        return null;
    }

    private Thread watcher() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("MonitorThread") && !t.isInterrupted()) return t;
        return null;
    }

    @Test
    public void lockedAppGetsThePinLockOnceAndTheRightPinReleasesIt() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("password", "1234");
        new DBCommunicator(app).insertvalues(cv, "logininfo");
        service = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
        front("com.x");
        Intent lock = awaitLock(10000);
        assertEquals("com.x", lock.getStringExtra(LockScreenActivity.BlockedPackageName));
        assertNull(awaitLock(400));

        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        View keys = screen.findViewById(R.id.keyContainer);
        // Tags 1 to 4 are the digits and 12 is OK, as in the keypad the PIN tests use.
        for (int tag : new int[] {1, 2, 3, 4, 12}) keys.findViewWithTag(tag).performClick();
        assertTrue(screen.isFinishing());
        Intent passed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(LockScreenActivity.ACTION_APPLICATION_PASSED, passed.getAction());
        assertEquals("com.x", passed.getStringExtra(LockScreenActivity.EXTRA_PACKAGE_NAME));

        Thread watcher = watcher();
        service.destroy();
        service = null;
        watcher.join(5000);
        assertFalse(watcher.isAlive());
    }

    @Test
    public void passedAppStaysOpenUntilAnotherAppComesToTheFront() {
        UsageMonitor monitor = new UsageMonitor(app);
        monitor.onForegroundChanged("com.x");
        monitor.onForegroundChanged("com.x");
        assertNotNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(LockScreenActivity.ACTION_APPLICATION_PASSED)
                .putExtra(LockScreenActivity.EXTRA_PACKAGE_NAME, "com.x"));
        // The broadcast reaches the monitor's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // this app (the lock itself among its screens) and an unlocked app never get the lock
        for (String pkg : new String[] {"com.x", app.getPackageName(), "com.x", "com.y"})
            monitor.onForegroundChanged(pkg);
        assertNull(shadowOf(app).getNextStartedActivity());
        monitor.onForegroundChanged("com.x");
        assertNotNull(shadowOf(app).getNextStartedActivity());
        monitor.stop();
    }

    @Test
    public void noLockWhileTheScreenIsOff() throws Exception {
        service = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, DetectorService.sleepInterval);
        // a poll that checked the screen before it went off may still be querying: wait for its sleep
        while (watcher().getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        front("com.x");
        assertNull(awaitLock(1500));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, DetectorService.sleepInterval);
        assertEquals(DetectorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(awaitLock(10000));
    }
}
