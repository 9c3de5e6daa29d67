/*
 * Shows the videos of one folder, passed in through the launching intent, as a selectable list,
 * and locks the chosen ones. Locking moves each file into a hidden folder on its storage root and
 * records it in the lock database. Taps and the select-all menu item keep each Item's selected
 * flag and the selectedItems list in step, and updateTitleAndButton reflects the count in the
 * toolbar and the lock button. The lock button runs SD card permission and size checks before a
 * confirm dialog starts LockTask, whose background loop reads selectedItems and whose completion
 * finishes the activity with result 1111. The finishOnPause flag is set true in onStart and after
 * each onPause, so a pause finishes the activity with result 1234 unless a step that opens a
 * dialog or picker clears the flag first.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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

import kk.model.Item;
import kk.androidutils.InstanceMessageUtils;
import kk.applocker.UILApplication;
import kk.ads.DeviceUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import kk.ads.FileUtils;
import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;

/**
 * Holds the list, selection and lock state for one folder; the inner classes read and change these
 * outer fields directly.
 */
public class VideoChildListActivity extends BaseActivity {
    private final String TAG = "ImageChildListActivity";
    /**
     * Items shown in the list; onCreate replaces this with the list from the intent, and the
     * adapter reads it by position.
     */
    private ArrayList<Item> childList;
    /**
     * Items the user has picked, in picking order; LockTask works through this list, and each
     * entry also has its selected flag set so the adapter can draw the indicator.
     */
    private ArrayList<Item> selectedItems;
    private ChildListAdapter adapter;
    /**
     * True when the next tap of the select-all menu item should select everything rather than
     * clear it.
     */
    private boolean selectAll;
    private FileLockDatabase lockDatabase;
    private ProgressDialog progressDialog;
    /**
     * Kept so onResume can tell whether a lock is still running.
     */
    private LockTask lockTask;
    private ListView listView;
    private Button lockButton;
    private String folderName;
    private boolean isLicensed;
    private AdView adView;
    /**
     * When true, the next onPause finishes the activity; steps that leave the screen on purpose
     * set it false first.
     */
    private boolean finishOnPause;
    private SharedPreferences prefs;


    /**
     * Starts both lists empty so neither field is null before onCreate replaces childList.
     */
    public VideoChildListActivity() {
        childList = new ArrayList<Item>();
        selectedItems = new ArrayList<Item>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LockSetup.setActivityTheme(this, prefs);
        setContentView(R.layout.videochildlist_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        listView = (ListView) findViewById(R.id.imageList);
        listView.setOnItemClickListener(new ItemClickListener());
        lockButton = (Button) findViewById(R.id.lockBut);
        // Only the exact saved value Success counts as licensed; any other value loads ads.
        isLicensed = CommonUtils.loadSavedData(this).equals("Success");
        adView = (AdView) findViewById(R.id.adView);
        if (!isLicensed) {
            // The ad view keeps its layout visibility until an ad arrives, then is made visible.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        lockDatabase = new FileLockDatabase(this);
        // Select-all starts in its select mode, so the first menu tap selects every item.
        selectAll = true;
        childList = (ArrayList<Item>) getIntent().getSerializableExtra(
                "childlist");
        folderName = getIntent().getStringExtra("foldername");
        // The folder name is the default title, which updateTitleAndButton restores whenever
        // nothing is selected.
        getSupportActionBar().setTitle(folderName);
        setupActionBar(getSupportActionBar());

        updateList();
    }

    /**
     * Creates and attaches the adapter once; later calls only ask the list to redraw from
     * childList.
     */
    private void updateList() {
        if (adapter == null) {
            adapter = new ChildListAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches between selecting and clearing every item, and swaps the menu icon to show what the
     * next tap will do.
     */
    private void toggleSelectAll(MenuItem item) {

        if (selectAll) {
            // Cleared first so items picked one by one before this tap are not added a second
            // time.
            selectedItems.clear();
            for (Item data : childList) {
                data.setSelected(true);
                selectedItems.add(data);
            }
            selectAll = false;
            item.setIcon(R.drawable.unselect_all);
        } else {
            for (Item data : childList) {
                data.setSelected(false);
                selectedItems.remove(data);
            }
            selectAll = true;
            item.setIcon(R.drawable.select_all);

        }

        adapter.notifyDataSetChanged();
        updateTitleAndButton();

    }

    /**
     * Drops the whole selection; Back uses it so a first press clears the picks instead of closing
     * the screen.
     */
    private void deselectAll() {
        for (Item data : childList) {
            data.setSelected(false);
            selectedItems.remove(data);
        }
        adapter.notifyDataSetChanged();
        updateTitleAndButton();
    }

    /**
     * Asks for confirmation showing the selection count; only the Lock button starts LockTask, and
     * Cancel leaves the selection as it is.
     */
    private void showLockConfirm() {
        String msgstr = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), selectedItems.size());

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
        alertDlgBuilder.setTitle(getString(R.string.lock));
        alertDlgBuilder.setMessage(msgstr);
        alertDlgBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertDlgBuilder.setPositiveButton(getString(R.string.lock),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lockTask = new LockTask();
                        lockTask.execute();
                        // Cleared so a pause while the lock runs does not finish the activity with
                        // 1234; onPause sets it true again afterwards.
                        finishOnPause = false;
                    }
                });
        alertDlgBuilder.create().show();
    }

    /**
     * Shown for big SD card files; Continue leads on to the normal lock confirmation, so such a
     * lock needs two confirmations.
     */
    private void showLargeFileWarning(){
        InstanceMessageUtils.showMessage(this,
                getString(R.string.Info),
                getString(R.string.file_large_msg),
                getString(R.string.continue_txt),
                getString(R.string.cancel),
                new InstanceMessageUtils.OkClickListener() {
                    @Override
                    public void onClick() {
                        showLockConfirm();
                    }
                });
    }

    /**
     * Locks every selected item off the main thread, reporting progress through the shared
     * progressDialog field and counting in skipped the items whose hidden folder could not be
     * made.
     */
    class LockTask extends AsyncTask<Void, String, Void> {
        int skipped;

        @Override
        protected Void doInBackground(Void... params) {

            for (int index = 0; index < selectedItems.size(); index++) {
                // The message gets the one-based position and the total, for example 3 and 5 when
                // index is 2 of five items.
                publishProgress(String.format(getString(R.string.locking_items),(index + 1),selectedItems.size()));
                Item data = selectedItems.get(index);
                // The title is used as the file's path here and below; its storage root decides
                // where the hidden folder lives.
                String rootpath = MediaScanner.findStorageRootContaining(data.getTitle());
                File outdir = new File(rootpath + "/.innoapplock");
                if (!outdir.exists()) {
                    FileUtils.ensureDirectory(outdir);
                }

                // If the hidden folder still cannot be created, the item is skipped: no row is
                // inserted and the file is not moved, though it was already counted in the
                // progress message. The closing message counts it.
                if (!outdir.exists()) {
                    skipped++;
                    continue;
                }

                ContentValues cv = new ContentValues();
                // The id is the current time in milliseconds with the index appended as text, so
                // items of one run differ in their trailing digits; with time 5000 and index 12 it
                // is 500012.
                String id = "" + System.currentTimeMillis() + index;
                cv.put("fileid", id);
                // The folder name, not the file's own path, goes into filepath.
                cv.put("filepath", folderName);
                cv.put("filename", data.getDetail());

                cv.put("thumbnailpath",data.getCover());
                cv.put("duration",data.getLabel());
                cv.put("filesize",data.getTag());
                cv.put("type","video");

                // The row is written before the move, so the database entry already exists when
                // the file leaves its old place.
                lockDatabase.insertRow(cv, "lockedfiles");
                // The locked file is stored under its generated id in the hidden folder
                FileUtils.moveFile(data.getTitle(), rootpath + "/.innoapplock/" + id);


                // On API levels above 18 the old path is removed from the video media store one
                // item at a time.
                if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "='" + CommonUtils.escapeSql(data.getTitle()) + "'", null);
                }
            }

            // On API 18 and below, one media mounted broadcast after the loop stands in for the
            // per-item deletes and asks for a storage rescan.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
                CommonUtils.logInfo(TAG, "@@@@@@@@@@@@@ below kitkat");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            // Runs once after all items, so the export includes every row inserted in this run.
            LockerConfigManager.getInstance(VideoChildListActivity.this).exportDatabaseToConfig();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread; the dialog may be null if the activity was paused and not
            // resumed.
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // With skipped at 2, the not-all-locked text is formatted with 2; with none skipped,
            // the success text is shown.
            Toast.makeText(VideoChildListActivity.this, skipped == 0 ? getString(R.string.successfully_locked)
                    : String.format(getString(R.string.not_all_locked), skipped), Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            // Result 1111 marks a finished lock and is set before finish so it is the result
            // returned.
            setResult(1111, intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal dialog covers the screen before the loop starts, so the selection cannot be
            // changed from the list while it is read.
            progressDialog = ProgressDialog.show(VideoChildListActivity.this,null,getString(R.string.loading));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (progressDialog != null){
                progressDialog.setMessage(values[0]);
            }
        }
    }

    /**
     * Toggles one row, updating the tapped row's indicator view directly instead of redrawing the
     * whole list.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The position indexes childList, the same list the adapter draws from.
            Item data = childList.get(position);

            ImageView indicatorImg = (ImageView) view
                    .findViewById(R.id.indicatorImg);

            if (data.isSelected()) {
                data.setSelected(false);
                indicatorImg.setVisibility(View.GONE);
                selectedItems.remove(data);
                updateTitleAndButton();
            } else {
                data.setSelected(true);
                indicatorImg.setVisibility(View.VISIBLE);
                // Only selecting animates, with zoom_in; unselecting hides the indicator at once.
                indicatorImg.setAnimation(AnimationUtils.loadAnimation(VideoChildListActivity.this, R.anim.zoom_in));

                selectedItems.add(data);
                updateTitleAndButton();
            }

        }
    }

    /**
     * Draws the childList rows, recycling views through a ViewHolder stored as each view's tag.
     */
    private class ChildListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ChildListAdapter(Activity activity) {
            this.inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return childList.size();
        }

        @Override
        public Object getItem(int position) {
            return childList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A row is inflated only when no recycled view is given; the holder keeps its child
            // views so the findViewById lookups run once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.videochildlist_items, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.indicatorImg);
                holder.titleView = (TextView) convertView.findViewById(R.id.titleTxt);
                holder.sizeView = (TextView) convertView.findViewById(R.id.filesizeTxt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item data = childList.get(position);
            holder.titleView.setText(data.getDetail());
            holder.titleView.setSelected(true);
            // Shows label and tag, which LockTask stores as duration and filesize; a label of
            // 01:20 and a tag of 15 MB show as 01:20, 15 MB.
            holder.sizeView.setText(data.getLabel() + ", " + data.getTag());

            // The thumbnail URI is VideoThumbnailHandler's scheme, a colon and the file path; fit
            // and centerCrop size it to the image view, and the placeholder shows until it loads.
            UILApplication.picasso.load(VideoThumbnailHandler.scheme + ":" + data.getTitle()).fit()
                    .centerCrop()
                    .placeholder(R.drawable.album_placeholder)
                    .into(holder.imageView);

            // Set in both branches because a recycled row may still show the indicator of the item
            // it held before.
            if (data.isSelected()) {
                holder.indicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageView indicatorView;
            TextView titleView;
            TextView sizeView;
        }
    }


    /**
     * With 3 items selected, the title shows the formatted count and the lock button gets its
     * enabled background; at zero the folder name and plain background return.
     */
    private void updateTitleAndButton() {
        if (selectedItems.size() > 0) {
            getSupportActionBar().setTitle(String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
            lockButton.setBackgroundResource(R.drawable.img_lock_enable_button);
        } else {
            getSupportActionBar().setTitle(folderName);
            lockButton.setBackgroundResource(R.drawable.img_lock_button);
        }
    }

    /**
     * Takes a View, as an onClick handler does; with nothing selected it does nothing.
     */
    public void lockClicked(View view) {

        if (selectedItems.size() > 0) {

            if(StorageChecks.isRootConfigured()){
                // Only the first selected item's root is checked, and the result applies to the
                // whole selection.
                String rootpath = MediaScanner.findStorageRootContaining(selectedItems.get(0).getTitle());

                // Files under the StorageChecks storage root need its write permission; without
                // it, KitKat only gets a message, while other versions are sent to the access
                // dialog.
                if(rootpath.startsWith(StorageChecks.getStorageRoot()) && !StorageChecks.hasExternalStoragePermission()){

                    if(DeviceUtils.isKitKat()) {
                        InstanceMessageUtils.showMessage(this,
                                getString(R.string.Info),
                                getString(R.string.kitkat_external_memory_msg),
                                getString(R.string.Ok));
                        return;
                    }

                    // Cleared so that the pause caused by the access dialog flow does not finish
                    // the activity.
                    finishOnPause = false;
                    StorageChecks.showSdCardAccessDialog(this);
                    return;
                }else if(rootpath.startsWith(StorageChecks.getStorageRoot())){

                    // Files on the SD card larger than 100 MB need an extra confirmation
                    for(Item data: selectedItems){
                        if (data.getTag().contains("MB")){
                            // Everything except digits, question marks, exclamation marks and dots
                            // is dropped, so a tag of 150.5 MB parses to 150.5 and triggers the
                            // warning, while 100 MB does not.
                            float sz = Float.parseFloat(data.getTag().replaceAll("[^0-9?!\\.]", ""));
                            if ( sz > 100){
                                showLargeFileWarning();
                                return;
                            }
                        }else if(data.getTag().contains("GB")){
                            showLargeFileWarning();
                            return;
                        }
                    }

                }
            }

            // Reached when the root check is off, the file lies outside the storage root, or no
            // selected file was large.
            showLockConfirm();
        }
    }

    /**
     * Handles the SD card tree picker result; a picked tree is kept only when its path equals the
     * storage root, and any other pick, or a cancel, offers to open the picker again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 is the request code of the SD card tree picker
        if (requestCode == 42) {

            if (resultCode == android.app.Activity.RESULT_OK) {
                Uri treeUri = data.getData();

                String path = UriUtils.getPath(treeUri);
                if (StorageChecks.getStorageRoot().equals(path)){
                    // The grant is made persistable so it outlives this process, and the two
                    // preferences record the tree and that access was given.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                }else{
                    InstanceMessageUtils.showMessage(this,
                            getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt),
                            getString(R.string.cancel),
                            new InstanceMessageUtils.OkClickListener() {
                                @Override
                                public void onClick() {
                                    // Cleared before reopening the picker so the pause it causes
                                    // does not finish the activity.
                                    finishOnPause = false;
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 42);
                                }
                            });
                }

            } else {
                InstanceMessageUtils.showMessage(this,
                        getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt),
                        getString(R.string.cancel),
                        new InstanceMessageUtils.OkClickListener() {
                            @Override
                            public void onClick() {
                                // Cleared for the same reason before the picker opens again after
                                // a cancel.
                                finishOnPause = false;
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 42);
                            }
                        });
            }
        } else {
            CommonUtils.logInfo(TAG, "@@@@@@@@@ failed");
        }
    }

    /**
     * Back first clears a selection and only closes the screen when nothing is selected; the
     * toolbar's home button goes through here too.
     */
    @Override
    public void onBackPressed() {
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            deselectAll();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the list after a configuration change that the activity handles itself.
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones with no case.
        switch (item.getItemId()) {
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed so the paused window does not leak. Nulling it makes the
        // LockTask callbacks skip it; onResume shows it again while the task runs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        // Result 1234 is returned to the launching activity when the screen is left this way; the
        // flag is then set true again, so each clearing step covers only one pause.
        if (finishOnPause) {
            setResult(1234, new Intent());
            finish();
        }
        finishOnPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the screen while the lock still runs, the dialog holds the input again, so no
        // tap or Back changes the selection the task reads.
        if (lockTask != null && lockTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = ProgressDialog.show(VideoChildListActivity.this, null, getString(R.string.loading));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the started state turns the finish-on-pause behaviour back on.
        finishOnPause = true;
    }
}
