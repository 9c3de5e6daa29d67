/*
 * Shows the launcher apps as a lockable list and saves the chosen package names through
 * LockedAppsStore. onCreate starts LoadAppsTask, which reads launcher activities into allApps on a
 * worker thread and builds displayApps from them. displayApps puts locked apps first and adds
 * header rows plus the installer and settings entries. On the main thread the task hands that list
 * to AppListAdapter, then sets up ads, shows startup prompts and starts DetectorService. Taps flip
 * an item's selected flag and re-save the whole selection, and search text is debounced through a
 * Handler before SearchRunnable filters displayApps. The finishOnPause flag is re-armed in onStart
 * and cleared before each navigation this screen starts, and it decides whether onPause finishes
 * the activity.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import inno.applocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kk.ads.FileDeleter;
import kk.ads.FileUtils;
import kk.androidutils.InstanceMessageUtils;
import kk.androidutils.StoreUtils;
import app.helper.CommonUtils;
import app.helper.InAppPurchaseHelper;
import kk.model.AppItem;
import kk.new_services.DetectorService;
import kk.new_ui.BaseMenuActivity;
import kk.new_ui.ImageListHiddenActivity;
import kk.new_ui.InfoActivity;
import kk.new_ui.NotificationActivity;
import kk.new_ui.RecoveryEmailActivity;

/**
 * Main screen: lists launcher apps with lock toggles, and is finished whenever it is paused while
 * finishOnPause is still true.
 */
public class AppLockMainActivity extends BaseMenuActivity {
    private ListView appListView;
    public boolean finishOnPause;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Set only by the interstitial's load callback and cleared by the back press that shows it;
     * while it is true, back shows the ad instead of leaving.
     */
    private boolean adLoaded;
    private boolean interstitialReady;

    /**
     * True when CommonUtils.loadSavedData returns "Success"; it decides whether ads are loaded and
     * whether the upgrade action starts a purchase or shows the already-purchased dialog.
     */
    private boolean purchased;
    private MenuItem searchMenuItem;
    private boolean menuVisible = true;
    private boolean skipRefreshOnStart = true;
    private boolean searching = false;

    private AppListAdapter adapter = null;
    private Handler handler = new Handler();
    private SearchRunnable searchTask;
    private InAppPurchaseHelper iabHelper;
    private MenuItem infoMenuItem;

    /**
     * Every launcher app except this package, sorted by name; only LoadAppsTask fills it, and the
     * display list is always rebuilt from it.
     */
    private ArrayList<AppItem> allApps = new ArrayList<AppItem>();
    /**
     * The list normally shown: allApps reordered with locked apps first and the fixed entries in
     * front. The adapter keeps a reference to it, so it is changed in place.
     */
    private ArrayList<AppItem> displayApps = new ArrayList<AppItem>();
    /**
     * Matches of the current query taken from displayApps; they are the same AppItem objects, so
     * toggling a match also changes it in displayApps before saving.
     */
    private ArrayList<AppItem> searchResults = new ArrayList<AppItem>();

    private void setMenuItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(visible);
        }
    }

    /**
     * The first call creates the adapter and attaches it, and later calls only swap the list the
     * adapter reads and notify it. The else branch needs adapter to be set whenever the list view
     * has an adapter, and that holds because this is the only place one is attached.
     */
    private void refreshAdapter(ArrayList<AppItem> apps) {
        if (adapter == null && appListView.getAdapter() == null) {
            adapter = new AppListAdapter(this,
                    apps);
            appListView.setAdapter(adapter);
        } else {
            adapter.setApps(apps);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupAds() {
        adLoaded = false;

        purchased = (CommonUtils.loadSavedData(this).equals("Success"));

        if (!purchased) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            iabHelper = new InAppPurchaseHelper(this);

            // The interstitial is only prepared after the first run. On the first run isFirstTime
            // is still true here, because onLoadComplete calls setupAds before showStartupPrompts,
            // which clears it.
            if (!prefs.getBoolean("isFirstTime", true)) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                AdRequest interstitialRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Both flags become true only once the interstitial reports loaded, so
                        // onBackPressed only tries to show it after this point.
                        if (interstitialAd.isLoaded()) {
                            adLoaded = true;
                            interstitialReady = true;
                        }
                    }
                });
            }
        }
    }

    private void showStartupPrompts() {

        showRatingPrompt();

        // With no saved recovery_mail key, the recovery email screen opens after 500 ms;
        // finishOnPause is cleared first so leaving for it does not finish this screen.
        if (!prefs.contains("recovery_mail")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnPause = false;
                    Intent i = new Intent(AppLockMainActivity.this,
                            RecoveryEmailActivity.class);
                    startActivity(i);
                }
            }, 500);
        }

        // First run only: if no pattern is stored, pattern setup is offered. isFirstTime is then
        // cleared whether or not the offer was shown or accepted, so this block never repeats.
        if (prefs.getBoolean("isFirstTime", true)) {
            if (FileUtils.loadPattern(AppLockMainActivity.this) == null) {
                InstanceMessageUtils.showMessage(this, getString(R.string.message),
                        getString(R.string.use_patternlock),
                        getString(R.string.yes), getString(R.string.not_now),
                        new InstanceMessageUtils.OkClickListener() {

                            @Override
                            public void onClick() {
                                finishOnPause = false;
                                Intent i = new Intent(AppLockMainActivity.this,
                                        PatternChangesActivity.class);
                                startActivityForResult(i, 0);
                            }
                        });
            }
            prefs.edit().putBoolean("isFirstTime", false).commit();
        }
    }

    private void showRatingPrompt() {
        if (!prefs.getBoolean("status", false)) {
            int dialogRun = prefs.getInt("value", 1);
            // The counter reads 1 when absent, and the first four launches store 2, 3, 4 and 5;
            // the fifth sees 5 and shows the dialog. Yes sets status, which stops all later
            // prompts. Not now resets the counter to 1 and restarts the cycle. Dismissing without
            // a button leaves 5, so the dialog shows again on the next launch.
            if (dialogRun == 5) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        AppLockMainActivity.this);
                dialog.setMessage(getString(R.string.rating_string));
                dialog.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                StoreUtils
                                        .rateToStore(AppLockMainActivity.this);
                                prefs.edit().putBoolean("status", true).commit();
                            }
                        });
                dialog.setNegativeButton(getString(R.string.not_now),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                prefs.edit().putInt("value", 1).commit();
                            }
                        });
                dialog.show();
            } else {
                dialogRun += 1;
                prefs.edit().putInt("value", dialogRun).commit();
            }
        }
    }

    private void openPreferences() {
        finishOnPause = false;
        Intent i = new Intent(AppLockMainActivity.this,
                AppLockerPreferenceActivity.class);
        // Request code 0, like the other screens started here; any of them that returns result
        // code 1234 makes onActivityResult finish this screen.
        startActivityForResult(i, 0);
    }

    /**
     * Puts the fixed entries in front of displayApps. The installer's checked state comes from the
     * saved package list, because the installer is not a launcher app and so never appears in
     * allApps.
     */
    private void addSpecialEntries() {
        boolean isAppInstallerLocked = false;

        LockedAppsStore lockedAppsStore = LockedAppsStore.from(this);

        String[] lockedPackages = lockedAppsStore.getLockedPackages();

        for (String packageName : lockedPackages) {
            if ("com.android.packageinstaller".equals(packageName)) {
                isAppInstallerLocked = true;
                break;
            }
        }

        // If the installer package is not found, the exception is thrown before any insertion, so
        // displayApps then gets no header rows or fixed entries at all.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    "com.android.packageinstaller", 0);

            AppItem installerItem = new AppItem();
            installerItem.setIcon(appInfo.loadIcon(getPackageManager()));
            installerItem.setEnabled(true);
            installerItem.setSelected(isAppInstallerLocked);

            installerItem.setName("App install/uninstall");
            installerItem.setDescription(appInfo.name);
            installerItem.setPath(appInfo.packageName);

            AppItem settingsItem = null;
            for (AppItem app : displayApps) {
                if (app.getPath().equalsIgnoreCase("com.android.settings")) {
                    settingsItem = app;
                    break;
                }
            }

            AppItem headerItem = new AppItem();
            headerItem.setSummary("Apps");

            // Every insertion goes to index 0, so the final order is the reverse of the
            // insertions: Important header, installer, settings (moved out of its sorted place if
            // present), Apps header, then the remaining apps.
            displayApps.add(0, headerItem);
            if (settingsItem != null) {
                displayApps.remove(settingsItem);
                displayApps.add(0, settingsItem);
            }
            displayApps.add(0, installerItem);

            AppItem mainHeader = new AppItem();
            mainHeader.setSummary("Important");
            displayApps.add(0, mainHeader);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first drops the header rows of the previous build. Collections.sort is stable, so
     * each group keeps the name order of allApps: [A unlocked, B locked, C unlocked, D locked]
     * becomes [B, D, A, C].
     */
    private void rebuildDisplayList() {
        displayApps.clear();
        for (AppItem app : allApps) {
            displayApps.add(app);
        }
        Collections.sort(displayApps, new LockedFirstComparator());
        addSpecialEntries();
    }

    private void startPurchase() {
        if (!purchased) {
            if (iabHelper == null) {
                iabHelper = new InAppPurchaseHelper(this);
            }
            iabHelper.purchase();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.message));
            builder.setMessage(getString(R.string.you_have_already_purchased));
            builder.setNeutralButton(getString(R.string.Ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void hideOptionsMenu() {
        menuVisible = false;
        invalidateOptionsMenu();
    }

    /**
     * Positions 5 to 9 leave this screen, so each clears finishOnPause first; 2 to 4 go through
     * the hide helpers, which clear it themselves. Position 100 opens preferences, and other
     * positions do nothing.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        // Side drawer item ids
        switch (position) {
            case 2:
                hidePhotodBut(null);
                break;
            case 3:
                hideVideosBut(null);
                break;
            case 4:
                hideDocBut(null);
                break;
            case 5:
                finishOnPause = false;
                StoreUtils.openOtherApp(this, "inno.messagelocker");
                break;
            case 6:
                finishOnPause = false;
                StoreUtils.openOtherApp(this, "inno.cheetah_cleaner");
                break;
            case 7:
                finishOnPause = false;
                startPurchase();
                break;
            case 8:
                finishOnPause = false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/faq.php")));
                break;
            case 9:
                finishOnPause = false;
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case 100:
                openPreferences();
                break;
        }
    }

    /**
     * Each non-empty query cancels the still-pending search and schedules a new one 500 ms later,
     * so typing "cam" quickly runs one search for "cam" instead of three. An empty or null query
     * rebuilds and shows the full list at once.
     */
    public void filterApps(String query) {
        if (!TextUtils.isEmpty(query)) {
            searching = true;

            if (searchTask != null) {
                handler.removeCallbacks(searchTask);
            }

            searchTask = new SearchRunnable(query);
            handler.postDelayed(searchTask, 500);
        } else {
            searching = false;

            rebuildDisplayList();
            refreshAdapter(displayApps);
        }
    }

    /**
     * Replaces the whole saved set with every selected item in displayApps. When onCreate calls
     * this on the first run, loading has not started and displayApps is empty, so the saved set is
     * just the installer and settings packages.
     */
    public void saveLockedApps(boolean considerAppInstaller) {
        ArrayList<String> selectedAppPaths = new ArrayList<String>();
        for (AppItem item : displayApps) {
            if (item.isSelected()) {
                selectedAppPaths.add(item.getPath());
            }
        }

        if (considerAppInstaller) {
            selectedAppPaths.add("com.android.packageinstaller");
            selectedAppPaths.add("com.android.settings");
        }

        LockedAppsStore lockedAppsStore = LockedAppsStore.from(this);

        lockedAppsStore
                .setLockedPackages(selectedAppPaths.toArray(new String[0]));
    }

    @Override
    public void showOptionsMenu() {
        menuVisible = true;
        invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.app_name));
    }

    /**
     * The three hide helpers open the same list screen and differ only in the currentDivision
     * extra (3 here, 1 and 2 below). The drawer calls them with a null View.
     */
    public void hideDocBut(View v) {
        finishOnPause = false;
        Intent in = new Intent(AppLockMainActivity.this, ImageListHiddenActivity.class);
        in.putExtra("currentDivision", 3);
        startActivityForResult(in, 0);

    }

    public void hidePhotodBut(View v) {
        finishOnPause = false;
        Intent in = new Intent(AppLockMainActivity.this, ImageListHiddenActivity.class);
        in.putExtra("currentDivision", 1);
        startActivityForResult(in, 0);
    }

    public void hideVideosBut(View v) {
        finishOnPause = false;
        Intent in = new Intent(AppLockMainActivity.this, ImageListHiddenActivity.class);
        in.putExtra("currentDivision", 2);
        startActivityForResult(in, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to iabHelper first, and anything it does not claim goes to the
        // superclass. A result code of 1234 from any screen started here finishes this one.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            CommonUtils.logInfo("TAG", "@@@@@@@@@@ onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == 1234) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press after the interstitial loads shows the ad and clears adLoaded, so
        // the next press goes to the default back handling. finishOnPause is cleared so the ad
        // covering the screen does not finish it.
        if (adLoaded) {
            finishOnPause = false;
            if (interstitialReady) {
                interstitialAd.show();
                prefs.edit().putString("last_loaded_ad", "google").commit();
            }
            adLoaded = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, list click handling and the ad view are wired before loading starts, because
        // LoadAppsTask and setupAds use appListView and adView.
        RelativeLayout container = (RelativeLayout) View.inflate(this, R.layout.applock_activity, null);
        setContentLayout(container);
        appListView = (ListView) container.findViewById(R.id.gridView);
        appListView.setOnItemClickListener(new ItemClickListener());
        adView = (AdView) container.findViewById(R.id.adView);
        setTitle(getString(R.string.app_name));

        // On first launch, lock the installer and settings by default
        if (prefs.getBoolean("isFirstTime", true)) {
            saveLockedApps(true);
        }

        // Load all applications
        new LoadAppsTask().execute();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.application_list_activity_menu, menu);

        // The search view is built in code from the action bar's themed context and attached to a
        // menu item added here, not taken from the inflated menu.
        final SearchView searchView = new SearchView(getSupportActionBar()
                .getThemedContext());

        searchView.setQueryHint("");

        // Added with id 0, which matches none of the resource ids in onOptionsItemSelected, so
        // taps on it reach the default branch.
        searchMenuItem = menu.add(Menu.NONE, 0, 1, "Search");
        searchMenuItem = MenuItemCompat.setActionView(searchMenuItem, searchView);
        searchMenuItem.setIcon(R.drawable.search);
        MenuItemCompat.setShowAsAction(searchMenuItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Losing focus clears searching and shows the full list at once, so a search still pending
        // in the Handler that runs later also shows the full list.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searching = false;
                    filterApps("");
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting hides the keyboard and shows the action bar progress spinner for one
                // second; the filtering itself has already run from onQueryTextChange.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                setSupportProgressBarIndeterminateVisibility(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                }, 1000);

                // Returning false leaves the event to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterApps(newText);
                return false;
            }
        });

        infoMenuItem = menu.findItem(R.id.action_info);

        // Shows or hides every item, search included, according to menuVisible; hideOptionsMenu
        // and showOptionsMenu change it and call invalidateOptionsMenu to rebuild the menu.
        setMenuItemsVisible(menu, menuVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first chance, so the home button opens the drawer instead of
        // reaching the switch.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_settings:
                openPreferences();
                break;
            case R.id.action_rate_us:
                finishOnPause = false;
                StoreUtils.rateToStore(this);
                prefs.edit().putBoolean("status", true).commit();
                break;
            case R.id.action_like_us:
                finishOnPause = false;
                StoreUtils.facebookLikeUs(this,
                        "https://www.facebook.com/ExampleVendor");
                break;
            case R.id.action_upgrade:
                finishOnPause = false;
                startPurchase();
                break;
            case R.id.action_info:
                finishOnPause = false;
                Intent i = new Intent(this, NotificationActivity.class);
                startActivityForResult(i, 0);
                break;
            case R.id.action_share_us:
                finishOnPause = false;
                StoreUtils.shareThisAppLink(this,
                        getString(R.string.share_app_msg));
                break;
            default:
                super.onOptionsItemSelected(item);
        }
        // Returns true for every item, including those passed on to the superclass.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // finishOnPause is true unless the user left through one of this screen's own actions, so
        // any other pause closes the screen.
        if (finishOnPause) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every start re-arms finishOnPause; each in-app navigation clears it first, so only a
        // pause not started from here finishes the activity.
        finishOnPause = true;

        if (!skipRefreshOnStart) {
            skipRefreshOnStart = false;
            rebuildDisplayList();
            refreshAdapter(displayApps);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Deleting the CommonUtils.shareDir folder runs on a new thread so that onStop does not
        // wait on file work; it runs on every stop, with no check for an earlier delete still
        // running.
        new Thread() {
            public void run() {
                File zipFolder = new File(CommonUtils.shareDir);
                if (zipFolder.exists()) {
                    FileDeleter deleter = new FileDeleter();
                    deleter.delete(zipFolder);
                }
            }
        }.start();

    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * the integer passed and returned carries no data, since loading always returns 0.
     */
    private class LoadAppsTask extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // allApps is cleared on the main thread before the worker thread starts filling it, so
            // nothing is left over from an earlier load.
            allApps.clear();
            progressDialog = ProgressDialog.show(AppLockMainActivity.this, "", getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            return loadInstalledApps(integers);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onLoadComplete(integer);
        }

        private boolean isSystemApp(ApplicationInfo pkgInfo) {
            return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        /**
         * Queries every activity that handles MAIN with LAUNCHER, so apps without a launcher entry
         * are not listed, and an app with several launcher activities gets one item per activity.
         */
        protected Integer loadInstalledApps(Integer... p) {

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> pkgAppsList = getApplicationContext().getPackageManager().queryIntentActivities(mainIntent, 0);

            String[] lockedPackages = LockedAppsStore.from(AppLockMainActivity.this).getLockedPackages();

            int lockedPackagesCount = lockedPackages.length;

            PackageManager pm = getPackageManager();
            int appCount = pkgAppsList.size();
            for (int i = 0; i < appCount; i++) {
                ResolveInfo info = pkgAppsList.get(i);

                // This package is never listed, so it cannot be locked from here.
                if (!info.activityInfo.packageName.equals("inno.applocker")) {


                    boolean isLocked = false;
                    // Linear search of the saved package list; an app is checked if any saved name
                    // equals its package name exactly.
                    for (int j = 0; j < lockedPackagesCount; j++) {
                        if (info.activityInfo.packageName
                                .equals(lockedPackages[j])) {
                            isLocked = true;
                            break;
                        }
                    }

                    AppItem app = new AppItem();
                    app.setSelected(isLocked);
                    app.setName(info.activityInfo.loadLabel(pm).toString());
                    app.setDescription(info.activityInfo.name);
                    app.setPath(info.activityInfo.packageName);

                    try {
                        ApplicationInfo pkgInfo = pm.getApplicationInfo(
                                info.activityInfo.packageName, 0);
                        // The enabled flag holds whether the app is a system app, and the adapter
                        // shows the system or user label from it. If the lookup fails, the item
                        // keeps AppItem's default.
                        app.setEnabled(isSystemApp(pkgInfo));
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                    allApps.add(app);
                }
            }

            // Name order must be set in allApps before rebuildDisplayList, because the stable
            // locked-first sort keeps it within each group. The later rebuild clears displayApps,
            // so only its own fixed entries remain.
            Collections.sort(allApps, new NameComparator());
            addSpecialEntries();
            rebuildDisplayList();

            return 0;
        }

        /**
         * Runs on the main thread in this order: show the list, set up ads, enable the ad area
         * unless purchased, show startup prompts, start DetectorService, and finally close the
         * loading dialog.
         */
        protected void onLoadComplete(Integer result) {
            super.onPostExecute(result);
            refreshAdapter(displayApps);
            setupAds();
            setAdsEnabled(!purchased);
            showStartupPrompts();
            Intent mainService = new Intent(AppLockMainActivity.this, DetectorService.class);
            startService(mainService);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Orders only by checked state: checked items come first, and any two items with the same
     * state compare equal, so a stable sort keeps their earlier order.
     */
    private class LockedFirstComparator implements Comparator<AppItem> {
        public int compareLocked(AppItem a, AppItem b) {
            boolean aLockedPackage = a.isSelected();
            boolean bLockedPackage = b.isSelected();

            if (aLockedPackage && !bLockedPackage) {
                return -1;
            } else if (!aLockedPackage && bLockedPackage) {
                return 1;
            }

            return 0;
        }

        @Override
        public int compare(AppItem a, AppItem b) {
            return compareLocked(a, b);
        }
    }

    /**
     * Compares labels ignoring case, so "apple" sorts before "Banana" even though uppercase
     * letters come first by character code.
     */
    private class NameComparator implements Comparator<AppItem> {

        @Override
        public int compare(final AppItem a, final AppItem b) {
            return compareByLabel(a, b);
        }

        public int compareByLabel(final AppItem a, final AppItem b) {

            return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    /**
     * Reads whichever list it was last given by refreshAdapter, either displayApps or
     * searchResults, and holds that list by reference.
     */
    private class AppListAdapter extends BaseAdapter {
        private ArrayList<AppItem> apps;
        private LayoutInflater inflater;

        public AppListAdapter(Context context, ArrayList<AppItem> apps) {
            this.apps = apps;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setApps(ArrayList<AppItem> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener works from positions, not ids.
            return 0;
        }

        /**
         * Rows are reused through a ViewHolder stored in the view's tag. Each bind sets the
         * visibility of both layouts, because a recycled view may last have shown the other kind
         * of row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.applock_activity_item, null);
                holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.headerTitle);
                holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.listContent);
                holder.headerText = (TextView) convertView.findViewById(R.id.header_title_txt);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon_img);
                holder.lockView = (ImageView) convertView.findViewById(R.id.lock_img);
                holder.titleView = (TextView) convertView.findViewById(R.id.title_txt);
                holder.systemAppView = (TextView) convertView.findViewById(R.id.system_app_txt);
                holder.adChoiceView = (ImageView)convertView.findViewById(R.id.adchoice_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppItem app = apps.get(position);
            // Three kinds of row: items whose isLocked is true show the content layout with the
            // adchoice icon; items with a summary show the header layout with that text; all
            // others are bound as app rows.
            if (app.isLocked()) {
                holder.headerLayout.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.adChoiceView.setVisibility(View.VISIBLE);
            } else {
                if (!TextUtils.isEmpty(app.getSummary())) {
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);

                    holder.headerText.setText(app.getSummary());
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    holder.adChoiceView.setVisibility(View.GONE);

                    // The icon is loaded through the shared Picasso instance from a URI made of
                    // "app-icon:" plus the package name, with placeholder images while loading and
                    // on error.
                    UILApplication.picasso.load("app-icon:"+app.getPath())
                            .placeholder(R.drawable.loading_placeholder)
                            .error(R.drawable.server_placeholder)
                            .into(holder.iconView);

                    holder.titleView.setText(app.getName());
                    holder.titleView.setSelected(true);

                    // enabled carries the system-app flag set in LoadAppsTask, so it picks the
                    // system or user label here.
                    if (app.isEnabled()) {
                        holder.systemAppView
                                .setText(getString(R.string.system_app));
                    } else {
                        holder.systemAppView
                                .setText(getString(R.string.user_app));
                    }

                    // The lock image follows the selected flag, which is the checked state that
                    // saveLockedApps stores.
                    if (app.isSelected()) {
                        holder.lockView.setImageResource(R.drawable.locked);
                    } else {
                        holder.lockView.setImageResource(R.drawable.unlocked);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            RelativeLayout headerLayout;
            RelativeLayout contentLayout;
            TextView headerText;
            ImageView iconView;
            ImageView lockView;
            TextView titleView;
            TextView systemAppView;
            ImageView adChoiceView;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // Section headers carry no package to lock.
            if (!TextUtils.isEmpty(((AppItem) adapter.getItem(position)).getSummary())) {
                return;
            }

            // The toggle only happens when DetectorService.requestUsageAccess returns true;
            // otherwise finishOnPause is cleared, so the pause that follows does not finish this
            // screen.
            if (DetectorService.requestUsageAccess(AppLockMainActivity.this)) {
                AppItem app = (AppItem) adapter.getItem(position);
                ImageView lock = (ImageView) v.findViewById(R.id.lock_img);

                // Flips the flag and updates the tapped row's image directly instead of rebinding
                // the row through the adapter.
                if (app.isSelected()) {
                    app.setSelected(false);
                    lock.setImageResource(R.drawable.unlocked);
                    Toast.makeText(
                            AppLockMainActivity.this,
                            String.format(getString(R.string.app_unlocked),
                                    app.getName()), Toast.LENGTH_SHORT).show();
                } else {
                    app.setSelected(true);
                    lock.setImageResource(R.drawable.locked);
                    Toast.makeText(
                            AppLockMainActivity.this,
                            String.format(getString(R.string.app_locked),
                                    app.getName()), Toast.LENGTH_SHORT).show();
                }
                // Saves from displayApps; during a search the tapped item is the same object in
                // displayApps, so the change is included.
                saveLockedApps(false);

            } else {
                finishOnPause = false;
            }
        }
    }

    private class SearchRunnable implements Runnable {
        private String query;

        public SearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            searchResults.clear();
            // Matches a case-insensitive substring of the name in the current displayApps order,
            // so "MAP" matches "Maps" and "Google Maps".
            query = query.toLowerCase();
            for (AppItem app : displayApps) {
                if (app.getName().toLowerCase().contains(query)) {
                    searchResults.add(app);
                }
            }

            // searching is checked when the task runs, not when it was scheduled, so a search
            // cleared in the 500 ms delay shows the full rebuilt list instead of stale matches.
            if (searching) {
                refreshAdapter(searchResults);
            } else {
                rebuildDisplayList();
                refreshAdapter(displayApps);
            }
        }
    }
}
