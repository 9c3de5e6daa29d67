/*
 * Drives ApplicationListActivity over a fake package manager that holds two launchable apps and
 * one installer package without a launcher entry. The helpers open the list and idle the main
 * looper so the loader's posted result lands, tap rows by label, press buttons in the latest
 * dialog and read the locked set from LockedAppsStore. The tests cover creating the first PIN and
 * locking an app, batch selection that admits only apps of one lock state, unlocking, the info
 * dialog, an app with two launcher entries, the settings button, and the first-run and rating
 * prompts.
 */
package kk.applocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import inno.applocker.R;

import java.util.Arrays;
import java.util.HashSet;

import kk.new_services.DetectorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the list's AsyncTask runs on the calling thread; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The installer has no launcher entry yet still appears in the list, which brings the
        // total to three.
        install("com.a", "Alpha", true);
        install("com.b", "Beta", true);
        install("com.android.packageinstaller", "Installer", false);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Registers a package whose label comes from nonLocalizedLabel; only launcher apps also get a
     * MAIN/LAUNCHER activity.
     */
    private void install(String pkg, String label, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            launcherEntry(pkg, pkg + ".Main");
        }
    }

    /**
     * Adds an activity that answers MAIN with the LAUNCHER category. Calling it twice for one
     * package gives that app two entries.
     */
    private void launcherEntry(String pkg, String activity) {
        ComponentName main = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ApplicationListActivity open() {
        ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        // Runs the loader's result, which is posted to the main looper, so the adapter is filled
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private void tap(ApplicationListActivity list, String label) {
        ListView view = list.findViewById(R.id.gridView);
        ListAdapter adapter = view.getAdapter();
        // Every row with a matching label is clicked, not just the first; the two-entry test
        // relies on this.
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ApplicationListActivity.AppItem) adapter.getItem(i)).getLabel().equals(label))
                view.performItemClick(adapter.getView(i, null, view), i, adapter.getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(ApplicationListActivity list, String label) {
        ListView view = list.findViewById(R.id.gridView);
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (((ApplicationListActivity.AppItem) view.getAdapter().getItem(i)).getLabel().equals(label))
                return view.getAdapter().getView(i, null, view);
        return null;
    }

    private void choose(int button) {
        // Clicks a button inside the most recently shown dialog, then lets posted work run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HashSet<String> locked() {
        // Returned as a set, so the stored order does not matter.
        return new HashSet<>(Arrays.asList(LockedAppsStore.from(app).getLockedPackages()));
    }

    @Test
    public void firstPinOpensTheListWhereATapLocksAnApp() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // Two different entries do not confirm the PIN, and the screen goes back to asking for a
        // new password.
        LockScreenActivityTest.type(lock, "1234");
        LockScreenActivityTest.type(lock, "5678");
        assertEquals("Create Password [Length 4-8]",
                ((TextView) lock.findViewById(R.id.txtDisplay)).getText().toString());
        // Entering the same PIN twice confirms it and starts the list.
        LockScreenActivityTest.type(lock, "1234");
        LockScreenActivityTest.type(lock, "1234");
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(ApplicationListActivity.class.getName(), next.getComponent().getClassName());

        ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total Apps - 3", ((TextView) list.findViewById(R.id.app_count_txt)).getText().toString());
        ListView rows = list.findViewById(R.id.gridView);
        // A non-zero width shows the row was actually laid out, not just created.
        assertTrue(rows.getChildAt(0).findViewById(R.id.title_txt).getWidth() > 0);
        // The first visit also starts the detector service and shows the Important dialog.
        assertEquals(DetectorService.class.getName(),
                shadowOf(list).getNextStartedService().getComponent().getClassName());
        assertEquals("Important", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(list, "Beta");
        // Tapping an app opens the choice dialog; its first button locks the app and shows the
        // lock icon on that row.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChooseDialogActivity);
        choose(R.id.popup_first_button);
        assertEquals(new HashSet<>(Arrays.asList("com.b")), locked());
        assertEquals(View.VISIBLE, row(list, "Beta").findViewById(R.id.lock_img).getVisibility());
    }

    private String title(ApplicationListActivity list) {
        return ((TextView) list.findViewById(R.id.app_name_txt)).getText().toString();
    }

    private ApplicationListActivity openAgain() {
        // Marks the first run as done and pre-locks com.a, so the list opens past the first run
        // with Alpha locked and Beta unlocked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstTime", false).commit();
        LockedAppsStore.from(app).setLockedPackages(new String[] {"com.a"});
        return open();
    }

    @Test
    public void batchTakesOnlyAppsOfTheSameStateAndLocksThemAfterYes() {
        ApplicationListActivity list = openAgain();
        // Beta is unlocked, so a batch started from it admits only unlocked apps. The tap on
        // locked Alpha is refused while Installer joins, giving two.
        tap(list, "Beta");
        choose(R.id.popup_multiselect_button);
        tap(list, "Alpha");
        tap(list, "Installer");
        assertEquals("2 App(s) selected", title(list));
        Button bottom = list.findViewById(R.id.bottom_lock_button);
        assertEquals("Lock", bottom.getText().toString());
        bottom.performClick();
        // Confirming with Yes locks the batch. com.a was already locked, so all three end up
        // locked, and the batch button hides.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b", "com.android.packageinstaller")), locked());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
    }

    @Test
    public void lockedAppUnlocksCloseEndsABatchInfoShowsDetails() {
        ApplicationListActivity list = openAgain();
        tap(list, "Alpha");
        // A batch started from a locked app offers UnLock. The close button ends the batch and
        // restores the app name as the title.
        choose(R.id.popup_multiselect_button);
        assertEquals("UnLock", ((Button) list.findViewById(R.id.bottom_lock_button)).getText().toString());
        list.findViewById(R.id.close_button).performClick();
        assertEquals(list.getString(R.string.app_name), title(list));
        tap(list, "Alpha");
        // Outside a batch, the first button on a locked app unlocks it.
        choose(R.id.popup_first_button);
        assertTrue(locked().isEmpty());
        tap(list, "Beta");
        // The info button shows the package details, including the lock state.
        choose(R.id.popup_info_button);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Package Name   : com.b\n") && info.contains("Locked         : No"));
    }

    @Test
    public void anAppWithTwoEntriesUnlocksFromEither() {
        // A second launcher activity for com.a puts Alpha in the list twice. Unlocking from the
        // dialog on top clears the package that openAgain pre-locked.
        launcherEntry("com.a", "com.a.Second");
        ApplicationListActivity list = openAgain();
        tap(list, "Alpha"); // both rows answer; the second one's dialog is on top
        choose(R.id.popup_first_button);
        assertTrue(locked().isEmpty());
    }

    @Test
    public void moreOpensTheSettingsAndTheListStays() {
        ActivityController<ApplicationListActivity> controller =
                Robolectric.buildActivity(ApplicationListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // More starts the preferences screen; pausing the list afterwards must not finish it.
        controller.get().findViewById(R.id.more_button).performClick();
        assertEquals(AppLockerPreferenceActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void firstRunOnceAndRatingPromptOnTheFifthLoad() {
        for (int load = 1; load <= 5; load++) {
            ApplicationListActivity list = open();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            boolean rating = prompt != null && prompt.isShowing()
                    && shadowOf(prompt).getMessage().toString().startsWith("If you like");
            assertEquals(load == 5, rating);
            assertEquals(load == 1, shadowOf(list).getNextStartedService() != null);
            if (load == 1) {
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(AppLockerPreferenceActivity.class.getName(),
                        shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            }
            // Clears the remembered dialog, so the next load's check sees only a dialog that load
            // itself showed.
            ShadowDialog.reset();
        }
    }
}
