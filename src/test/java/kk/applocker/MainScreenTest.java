/*
 * Runs AppLockMainActivity against a fake package manager that setUp seeds with two user apps, two
 * system launcher apps and a system installer package with no launcher entry. The helpers open the
 * screen and advance the main looper clock, flatten the list into readable strings, tap rows, read
 * the sorted locked set, and fetch the toolbar menu or the latest dialog. The tests check row
 * grouping and order, the default locks, toggling a lock with its toast, usage-access handling,
 * debounced search, every drawer and menu target, the purchase state, and the first-run and rating
 * prompts.
 */
package kk.applocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.helper.CommonUtils;
import app.helper.InAppPurchaseHelper;
import inno.applocker.R;
import kk.new_services.DetectorService;
import kk.new_ui.ImageListHiddenActivity;
import kk.new_ui.InfoActivity;
import kk.new_ui.NotificationActivity;
import kk.new_ui.RecoveryEmailActivity;
import kk.utils.DBCommunicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The main screen on registered apps: list, lock toggle, search, drawer and menu, purchase, prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String INSTALLER = "com.android.packageinstaller";
    private static final String SETTINGS = "com.android.settings";

    @Before
    public void setUp() {
        // LoadAppsTask's background part runs inline; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The installer has no launcher entry, yet the screen lists it under a label of its own,
        // as the first test shows.
        install("com.example.zeta", "Zeta", false, true);
        install("com.example.alpha", "Alpha", false, true);
        install("com.example.clock", "Clock", true, true);
        install(SETTINGS, "Settings", true, true);
        install(INSTALLER, "Package installer", true, false);
    }

    private static void install(String pkg, String label, boolean system, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM decides whether the screen shows System app or User app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (launcher) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            ri.activityInfo.nonLocalizedLabel = label;
            ri.activityInfo.applicationInfo = info.applicationInfo;
            // Each launcher app is registered as a result of the MAIN/LAUNCHER query, with its
            // label on the activity.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs everything that comes
        // due; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AppLockMainActivity open() {
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        idle(0);
        return main;
    }

    private static List<String> rows(AppLockMainActivity main) {
        ListView list = main.findViewById(R.id.gridView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Header rows become '#' plus the header text, and app rows become label/kind, for
            // example "Zeta/User app".
            out.add(v.findViewById(R.id.headerTitle).getVisibility() == View.VISIBLE
                    ? "#" + ((TextView) v.findViewById(R.id.header_title_txt)).getText()
                    : ((TextView) v.findViewById(R.id.title_txt)).getText() + "/"
                    + ((TextView) v.findViewById(R.id.system_app_txt)).getText());
        }
        return out;
    }

    private static void tap(AppLockMainActivity main, int position) {
        ListView list = main.findViewById(R.id.gridView);
        // Clicks using the row's freshly bound view and an id of 0, then lets posted work run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(0);
    }

    private static String[] locked(Activity a) {
        String[] packages = LockedAppsStore.from(a).getLockedPackages();
        // Sorted so that assertArrayEquals does not depend on the stored order.
        Arrays.sort(packages);
        return packages;
    }

    private static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog of any kind, cast because these tests only read AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherPinOpensListThatLocksApps() throws Exception {
        ContentValues pin = new ContentValues();
        pin.put("password", "1234");
        new DBCommunicator(RuntimeEnvironment.getApplication()).insertvalues(pin, "logininfo");
        // an icon that is no bitmap (adaptive, vector) is drawn into one
        GradientDrawable icon = new GradientDrawable();
        icon.setSize(48, 48);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon("com.example.alpha", icon);
        Activity lock = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        ViewGroup keys = lock.findViewById(R.id.keyContainer);
        // With a PIN already stored, 1234 followed by OK (tag 12) unlocks straight to the main
        // screen.
        for (int key : new int[]{1, 2, 3, 4, 12}) {
            keys.findViewWithTag(key).performClick();
        }
        Intent next = shadowOf(lock).getNextStartedActivity();
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class, next)
                .setup().get();
        idle(0);
        ListView list = main.findViewById(R.id.gridView);
        assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);

        // With the installer present, the list has an Important section that holds the installer,
        // under its own label, and Settings. An Apps section sorted by label follows. Both system
        // apps are locked by default.
        assertEquals(Arrays.asList("#Important", "App install/uninstall/System app",
                "Settings/System app", "#Apps", "Alpha/User app", "Clock/System app", "Zeta/User app"),
                rows(main));
        assertArrayEquals(new String[]{INSTALLER, SETTINGS}, locked(main));
        assertEquals(DetectorService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Child 4 is Alpha's row. Its icon loads off the main thread, so the loop waits in real
        // time and advances the looper until the 48-pixel bitmap arrives, giving up after 100
        // rounds.
        ImageView alphaIcon = list.getChildAt(4).findViewById(R.id.icon_img);
        for (int i = 0; i < 100 && !(alphaIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) alphaIcon.getDrawable()).getBitmap().getWidth() == 48); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals(48, ((BitmapDrawable) alphaIcon.getDrawable()).getBitmap().getWidth());

        tap(main, 0); // a section header locks nothing
        assertArrayEquals(new String[]{INSTALLER, SETTINGS}, locked(main));
        // Position 6 is Zeta; a tap locks it and reports the change in a toast.
        tap(main, 6);
        assertEquals("Zeta locked", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{INSTALLER, SETTINGS, "com.example.zeta"}, locked(main));
        AppLockMainActivity again = open();
        // On reopening, the newly locked Zeta moves to the top of the Apps section, ahead of
        // Alpha.
        assertEquals("Zeta/User app", rows(again).get(4));
        tap(again, 4);
        assertEquals("Zeta unlocked", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{INSTALLER, SETTINGS}, locked(again));
    }

    /** Without the installer there are no headers; locked apps still come first. */
    @Test
    public void withoutInstallerLockedFirstAndNoHeaders() {
        // Settings leads because it is locked, not because of its label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(INSTALLER);
        assertEquals(Arrays.asList("Settings/System app", "Alpha/User app", "Clock/System app",
                "Zeta/User app"), rows(open()));
    }

    @Test
    public void withoutUsageAccessTapAsksAndStoresNothing() {
        AppLockMainActivity main = open();
        // Denies usage-stats access only after the screen has opened, so only the tap meets the
        // missing permission.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, main.getApplicationInfo().uid,
                main.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Forgets what open() started, so the next assertions see only what the dialog's button
        // starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clearStartedServices();

        tap(main, 6);
        assertEquals("Attention", shadowOf(dialog()).getTitle());
        // Confirming opens the usage access settings and starts the detector service, while Zeta
        // stays unlocked and in place.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(DetectorService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{INSTALLER, SETTINGS}, locked(main));
        assertEquals("Zeta/User app", rows(main).get(6));
    }

    @Test
    public void searchNarrowsAfterHalfASecondAndClearingRestores() {
        AppLockMainActivity main = open();
        List<String> all = rows(main);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(main).findItem(0));

        search.setQuery("zet", false);
        // The filter waits 500 ms after the last change. At 499 ms the rows are unchanged, and one
        // more millisecond applies it.
        idle(499);
        assertEquals(all, rows(main));
        idle(1);
        assertEquals(Arrays.asList("Zeta/User app"), rows(main));
        // Clearing the query restores the full list at once, without the delay.
        search.setQuery("", false);
        assertEquals(all, rows(main));
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        AppLockMainActivity main = open();
        // Lets the first-run work posted with a delay finish before the started-activity record is
        // cleared.
        idle(500);
        shadowOf(main).clearNextStartedActivities();
        ListView drawer = main.findViewById(R.id.drawer_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // getNextStartedActivity consumes each intent, so every click is paired with what it
            // started, or null if it started nothing.
            drawer.performItemClick(null, i, 0);
            opened.add(describe(shadowOf(main).getNextStartedActivity()));
        }
        for (int id : new int[]{R.id.action_upgrade, R.id.action_settings, R.id.action_rate_us,
                R.id.action_like_us, R.id.action_share_us, R.id.action_info}) {
            menu(main).performIdentifierAction(id, 0);
            opened.add(describe(shadowOf(main).getNextStartedActivity()));
        }
        String list = ImageListHiddenActivity.class.getName();
        // Nine drawer entries then six menu actions, in order. The first three drawer entries open
        // the hidden-item list with divisions 1 to 3, one drawer entry and the upgrade action
        // start nothing, and share goes through a chooser.
        assertEquals(Arrays.asList(list + "1", list + "2", list + "3",
                "market://details?id=inno.messagelocker", "market://details?id=inno.cheetah_cleaner",
                null, "http://www.vendor.example/faq.php", InfoActivity.class.getName(),
                AppLockerPreferenceActivity.class.getName(),
                null, AppLockerPreferenceActivity.class.getName(),
                "market://details?id=inno.applocker", "https://www.facebook.com/ExampleVendor",
                Intent.ACTION_CHOOSER, NotificationActivity.class.getName()), opened);
    }

    private static String describe(Intent in) {
        if (in == null) {
            return null;
        } else if (in.getComponent() != null) {
            int division = in.getIntExtra("currentDivision", 0);
            return in.getComponent().getClassName() + (division > 0 ? division : "");
        }
        return in.getData() != null ? in.getDataString() : in.getAction();
    }

    @Test
    public void purchaseStateDecidesAdsAndUpgrade() {
        AppLockMainActivity main = open();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Before any purchase, the drawer has nine entries, the upgrade action reports purchase as
        // unavailable and nothing is saved.
        assertEquals(9, drawer.getAdapter().getCount());
        menu(main).performIdentifierAction(R.id.action_upgrade, 0);
        assertEquals("Purchase is not available", ShadowToast.getTextOfLatestToast());
        assertEquals("", CommonUtils.loadSavedData(main));

        // The test's own call reports the purchase, as the store would.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\",\"purchaseState\":0}");
        // A RESPONSE_CODE of 0 with a remove_ads purchase in state 0 is saved as Success, and the
        // screen stays open.
        main.onActivityResult(InAppPurchaseHelper.REQUEST_CODE, Activity.RESULT_OK, bought);
        assertEquals("Success", CommonUtils.loadSavedData(main));
        assertFalse(main.isFinishing());

        AppLockMainActivity again = open();
        drawer = again.findViewById(R.id.drawer_list);
        // A fresh screen after the purchase drops one drawer entry, and the upgrade action says
        // the purchase was already made.
        assertEquals(8, drawer.getAdapter().getCount());
        menu(again).performIdentifierAction(R.id.action_upgrade, 0);
        assertEquals(again.getString(R.string.you_have_already_purchased),
                shadowOf(dialog()).getMessage());
    }

    @Test
    public void firstRunPromptsThenRatingOnFifthLoad() {
        AppLockMainActivity main = open();
        // The first open shows a prompt whose positive button starts PatternChangesActivity for a
        // result; 500 ms later RecoveryEmailActivity follows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(PatternChangesActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        idle(500);
        assertEquals(RecoveryEmailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clearNextStartedActivities();
        // Once a recovery mail is saved, later loads start nothing, and only the fifth load shows
        // the rating prompt.
        main.getSharedPreferences("kk", 0).edit().putString("recovery_mail", "a@b.c").commit();
        for (int load = 2; load <= 5; load++) {
            // Forgets earlier dialogs, so dialog() sees only one shown by this load.
            ShadowDialog.reset();
            AppLockMainActivity again = open();
            idle(500);
            assertNull(shadowOf(again).getNextStartedActivity());
            assertEquals(load == 5 ? again.getString(R.string.rating_string) : null,
                    dialog() == null || !dialog().isShowing() ? null : shadowOf(dialog()).getMessage());
        }
    }
}
