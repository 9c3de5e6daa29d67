/*
 * Shows the document items passed in the "childlist" extra for one folder and lets the user select
 * and lock them. Taps toggle an item's selected flag and keep selectedItems, the row indicator and
 * the toolbar title in step. The lock button runs storage-permission and size checks before a
 * confirmation dialog. On confirm, LockFilesTask records each selected file in the lockedfiles
 * table and moves it into a hidden .innoapplock folder on its storage root under a generated id,
 * then exports the database and finishes with result 1111. A pendingFinish flag makes any other
 * trip to the background close the screen with result 1234.
 */
package kk.new_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import inno.applocker.R;

import java.io.File;
import java.util.ArrayList;

import kk.ads.DeviceUtils;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import kk.androidutils.InstanceMessageUtils;
import app.helper.CommonUtils;
import app.helper.FileIconResolver;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import kk.model.Item;

public class DocChildListActivity extends BaseActivity {

    private final String TAG = DocChildListActivity.class.getSimpleName();
    /**
     * Replaced in onCreate by the list from the intent; the adapter reads this field directly.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Kept in the order the items were tapped, and the lock task works through it by index.
     */
    private ArrayList<Item> selectedItems = new ArrayList<Item>();

    private ListView listView;
    /**
     * The meaning is inverted: true says the next menu tap will select everything, false that it
     * will clear the selection.
     */
    private boolean allSelected;

    private String folderName;
    private ItemAdapter adapter;
    private Button lockButton;
    private ProgressDialog progressDialog;
    private LockFilesTask lockTask;

    private FileLockDatabase dbHelper;
    private AdView adView;
    private boolean licensed;

    private SharedPreferences prefs;
    /**
     * Set true in onStart and after every onPause. A step that leaves the screen on purpose clears
     * it first so that the next onPause keeps the screen open.
     */
    private boolean pendingFinish;

    /**
     * Creates and binds the adapter on the first call; later calls only redraw it.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new ItemAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: with 5 items and allSelected true, all 5 become selected, selectedItems holds 5 and
     * the icon switches to the unselect image.
     */
    private void toggleSelectAll(MenuItem menuItem) {
        if (allSelected) {
            // Cleared first so items already tapped are not added a second time.
            selectedItems.clear();
            for (Item item : items) {
                item.setSelected(true);
                selectedItems.add(item);
            }
            allSelected = false;
            menuItem.setIcon(R.drawable.unselect_all);
        } else {
            for (Item item : items) {
                item.setSelected(false);
                selectedItems.remove(item);
            }
            allSelected = true;
            menuItem.setIcon(R.drawable.select_all);
        }
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    /**
     * Used by back to drop the selection without leaving the screen.
     */
    private void clearSelection() {
        for (Item item : items) {
            item.setSelected(false);
            selectedItems.remove(item);
        }
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    private void confirmLock() {
        // The count in the message is the current selection size, and the task later reads the
        // same list.
        String confirmText = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), selectedItems.size());
        AlertDialog.Builder alert = new AlertDialog.Builder(DocChildListActivity.this);
        alert.setTitle(getString(R.string.lock));
        alert.setMessage(confirmText);
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockTask = new LockFilesTask();
                lockTask.execute();
                // Keeps the next onPause from closing the screen while the lock runs.
                pendingFinish = false;
            }
        });
        alert.create().show();
    }

    /**
     * Continuing from the size warning still goes through the normal confirmation.
     */
    private void showLargeFileWarning(){
        InstanceMessageUtils.showMessage(DocChildListActivity.this, getString(R.string.Info), getString(R.string.file_large_msg), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
            @Override
            public void onClick() {
                confirmLock();
            }
        });
    }

    private void updateActionBar() {
        // With a selection, the title shows its count and the button uses the enabled image. With
        // none, the folder name comes back.
        if (selectedItems.size() > 0) {
            String title = String.format(getString(R.string.no_of_items_selected), selectedItems.size());
            getSupportActionBar().setTitle(title);
            lockButton.setBackgroundResource(R.drawable.img_lock_enable_button);
            } else {
            getSupportActionBar().setTitle(folderName);
            lockButton.setBackgroundResource(R.drawable.img_lock_button);
        }
    }

    /**
     * Does nothing with an empty selection. Only the first selected item's storage root decides
     * whether the external-storage branch applies. Without permission it shows either a KitKat
     * message or an SD card access request and stops. Granting access does not resume the lock, so
     * the user taps lock again.
     */
    public void lockClicked(View view) {
        if (selectedItems.size() > 0) {
            if (StorageChecks.isRootConfigured()) {

                String storageRoot = MediaScanner.findStorageRootContaining(selectedItems.get(0).getTitle());
                if (storageRoot.startsWith(StorageChecks.getStorageRoot())) {
                    if (!StorageChecks.hasExternalStoragePermission()) {
                        if (DeviceUtils.isKitKat()) {
                            InstanceMessageUtils.showMessage(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                            return;
                        } else {
                            // Cleared so the pause caused by the access request does not close
                            // this list.
                            pendingFinish = false;
                            StorageChecks.showSdCardAccessDialog(this);
                            return;
                        }
                    } else {
                        // Size checks run only here, for external-storage items with permission
                        // granted; other paths go straight to confirmation.
                        for (Item item : selectedItems) {
                            if (item.getTag().contains("MB")){
                                // The regex removes every character except digits, '.', '?' and
                                // '!'. So "150.5 MB" becomes 150.5, which is over 100 and triggers
                                // the warning, while "99 MB" does not.
                                float fileSize = Float.parseFloat( item.getTag().replaceAll("[^0-9?!\\.]","") );
                                if(fileSize > 100){
                                    showLargeFileWarning();
                                    return;
                                }
                            }
                            else if(item.getTag().contains("GB")){
                                // Any size given in GB warns without parsing.
                                showLargeFileWarning();
                                return;
                            }
                        }
                    }
                }
            }
            confirmLock();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = resultData.getData();

                String path = UriUtils.getPath(treeUri);
                if (StorageChecks.getStorageRoot().equals(path)) {
                    // Persisting the grant keeps access to the tree after the app restarts.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                } else {
                    InstanceMessageUtils.showMessage(DocChildListActivity.this, getString(R.string.Info), getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                        @Override
                        public void onClick() {
                            // Ask again
                            pendingFinish = false;
                            // Cleared again because opening the picker pauses this screen.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 42);
                        }
                    });
                }
            } else {
                InstanceMessageUtils.showMessage(DocChildListActivity.this, getString(R.string.Info), getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                    @Override
                    public void onClick() {
                        // Ask sd card access again
                        pendingFinish = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    }
                });
            }
        } else {
            CommonUtils.logInfo("DocChildListActivity", "@@@@@@@@@ failed");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection and leaves only when nothing is selected.
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            clearSelection();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LockSetup.setActivityTheme(this, prefs);

        setContentView(R.layout.videochildlist_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(R.id.imageList);
        listView.setOnItemClickListener(new ItemClickListener());
        lockButton = (Button) findViewById(R.id.lockBut);

        // Ads are requested only when the saved data is not "Success", and the ad view becomes
        // visible only after an ad loads.
        licensed = CommonUtils.loadSavedData(this).equals("Success");
        adView = (AdView) findViewById(R.id.adView);

        if (!licensed){
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
        dbHelper = new FileLockDatabase(DocChildListActivity.this);

        // Primes the select-all toggle so the first tap selects everything.
        allSelected = true;
        items = (ArrayList<Item>) getIntent().getSerializableExtra("childlist");
        folderName = getIntent().getStringExtra("foldername");
        getSupportActionBar().setTitle(folderName);
        setupActionBar(getSupportActionBar());
        updateAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Consumes every menu event, including ones not handled above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and dropped here, which is why the task checks it for null;
        // onResume shows it again while the task runs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        // Close the list when it is left, unless this screen cleared the flag before opening something itself
        if (pendingFinish) {
            // Result 1234 differs from the 1111 set after locking, so the two ways this screen
            // ends give different result codes.
            setResult(1234, new Intent());
            finish();
        }
        // Re-armed after each pause, so a cleared flag covers only a single pause.
        pendingFinish = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the screen while the lock still runs, the dialog holds the input again, so no
        // tap changes the selection the task reads.
        if (lockTask != null && lockTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = ProgressDialog.show(DocChildListActivity.this, null, getString(R.string.loading));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-arms the flag each time the screen becomes visible again.
        pendingFinish = true;
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Item item = items.get(pos);
            ImageView img = (ImageView) view.findViewById(R.id.indicatorImg);
            if (item.isSelected()) {
                item.setSelected(false);
                img.setVisibility(View.GONE);
                selectedItems.remove(item);
                updateActionBar();
            } else {
                item.setSelected(true);
                img.setVisibility(View.VISIBLE);
                img.setAnimation(AnimationUtils.loadAnimation(DocChildListActivity.this, R.anim.zoom_in));
                selectedItems.add(item);
                updateActionBar();
            }
        }
    }

    private class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ItemAdapter(Activity activity) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.videochildlist_items, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
                holder.indicatorImg = (ImageView) convertView.findViewById(R.id.indicatorImg);
                holder.titleView = (TextView) convertView.findViewById(R.id.titleTxt);
                holder.sizeView = (TextView) convertView.findViewById(R.id.filesizeTxt);
                holder.playIcon.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Item item = items.get(position);
            holder.titleView.setText(item.getDetail());
            holder.titleView.setSelected(true);
            holder.sizeView.setText(item.getTag());
            // The icon is chosen from the file name.
            holder.thumbnail.setImageResource(FileIconResolver.getFileIconResource(item.getDetail()));
            if (item.isSelected()) {
                holder.indicatorImg.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorImg.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView thumbnail;
            ImageView playIcon;
            ImageView indicatorImg;
            TextView titleView;
            TextView sizeView;
        }
    }

    /**
     * Does the locking off the UI thread; skipped counts the items whose hidden folder could not
     * be made.
     */
    class LockFilesTask extends AsyncTask<Void, String, Void> {
        int skipped;

        @Override
        protected Void doInBackground(Void... params) {
            String externalRoot;
            for (int i = 0; i < selectedItems.size(); i++) {
                publishProgress(String.format(getString(R.string.locking_items), (i+1), selectedItems.size()));
                Item item = selectedItems.get(i);

                // Items may sit on different storage roots, so the hidden folder is located for
                // each item.
                externalRoot = MediaScanner.findStorageRootContaining(item.getTitle());
                File homeDir = new File(externalRoot + "/.innoapplock");
                // The folder is created on demand. If it still does not exist afterward, the item
                // is counted as skipped and left in place.
                if (!homeDir.exists()) {
                    FileUtils.ensureDirectory(homeDir);
                }
                if (homeDir.exists()) {
                    ContentValues cv = new ContentValues();
                    // Current milliseconds with the loop index appended; for example, time 5000
                    // and index 3 give "50003". The index keeps ids apart for items handled in the
                    // same millisecond.
                    String fileid = System.currentTimeMillis() + "" + i;
                    cv.put("fileid", fileid);
                    // Stores the folder name and the file's display name and size, since the moved
                    // file itself carries only the id as its name.
                    cv.put("filepath", folderName);
                    cv.put("filename", item.getDetail());
                    cv.put("filesize", item.getTag());
                    cv.put("type", "doc");
                    // The row is written before the move, which puts the file at
                    // root/.innoapplock/fileid.
                    dbHelper.insertRow(cv, "lockedfiles");
                    FileUtils.moveFile(item.getTitle(), externalRoot + "/.innoapplock/" + fileid);
                } else {
                    skipped++;
                }

            }
            // Runs once after the loop, so the export covers all rows written above.
            LockerConfigManager.getInstance(DocChildListActivity.this).exportDatabaseToConfig();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (progressDialog != null){
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts. onPause may drop it, which is why the later
            // callbacks check it for null.
            progressDialog = ProgressDialog.show(DocChildListActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            // Example: 3 selected with 1 folder failure shows the not-all-locked message with the
            // count 1.
            Toast.makeText(DocChildListActivity.this, skipped == 0 ? getString(R.string.successfully_locked)
                    : String.format(getString(R.string.not_all_locked), skipped), Toast.LENGTH_LONG).show();
            Intent locked = new Intent();
            // Sets result 1111 and closes the screen even when some items were skipped.
            setResult(1111, locked);
            finish();
        }
    }
}
