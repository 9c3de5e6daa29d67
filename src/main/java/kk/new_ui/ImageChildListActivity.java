/*
 * Shows a grid of the image files passed in by the launching intent, lets the user pick some, and
 * moves the picked files into a hidden folder on their storage root while recording each one in a
 * locked-files database. Selection lives in two places at once, each Item's selected flag and the
 * selectedItems list; taps, select-all, back and clear keep both in step and then refresh the
 * title and lock button through updateActionBar. Pressing lock first checks SD card write access,
 * then asks for confirmation and runs LockFilesTask in the background, which finishes the activity
 * with result 1111. The finishOnPause flag makes the screen close itself with result 1234 when it
 * is left, except for one pause after the flag is cleared before a lock or a storage picker.
 */
package kk.new_ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import inno.applocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import kk.ads.DeviceUtils;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import kk.androidutils.InstanceMessageUtils;
import kk.model.Item;

public class ImageChildListActivity extends BaseActivity {

    private final String tag = "ImageChildListActivity";
    private GridView gridView;
    private ImageAdapter adapter;
    private DisplayImageOptions imageOptions;
    private int columnWidth;
    private DisplayMetrics metrics;
    private FileLockDatabase lockedFilesDb;
    private boolean adFree;
    private AdView adView;
    private String folderName;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Button lockButton;
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<Item> selectedItems = new ArrayList<Item>();
    private ProgressDialog progressDialog;
    private LockFilesTask lockTask;
    private boolean allSelected;
    private int deviceSize;
    private boolean finishOnPause;
    private SharedPreferences prefs;

    /**
     * Chooses the column count from the dpi level and orientation: portrait gives 3 columns for
     * level 1 and 4 for levels 2 and 3, landscape gives 5 and 6. For example, a 1080 px wide
     * portrait screen at level 2 gets 1080 / 4 = 270 px. Any other level leaves columnWidth at its
     * previous value.
     */
    private void updateColumnWidth() {
        deviceSize = CommonUtils.getDpiLevel(this);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (DeviceUtils.isLandscape()) {
            if (deviceSize == 1) {
                columnWidth = metrics.widthPixels / 5;
            } else if (deviceSize == 2) {
                columnWidth = metrics.widthPixels / 6;
            } else if (deviceSize == 3) {
                columnWidth = metrics.widthPixels / 6;
            }
        } else {
            if (deviceSize == 1) {
                columnWidth = metrics.widthPixels / 3;
            } else if (deviceSize == 2) {
                columnWidth = metrics.widthPixels / 4;
            } else if (deviceSize == 3) {
                columnWidth = metrics.widthPixels / 4;
            }
        }

        // getView reads the same columnWidth for each cell's width and height, so cells stay
        // square and match the grid's columns.
        gridView.setColumnWidth(columnWidth);

    }

    /**
     * Caches the views of one grid cell in the cell's tag, so a reused cell needs no new
     * findViewById calls.
     */
    private class ViewHolder {
        RelativeLayout parentLayout;
        ImageView thumbnail;
        ImageView selectIndicator;
        ImageView checkIndicator;
    }

    /**
     * allSelected is true when the next press should select everything (onCreate starts it at
     * true), and false when the next press should clear the selection. The menu icon is swapped to
     * show which action comes next.
     */
    private void toggleSelectAll(MenuItem item) {
        if (allSelected) {
            // The list is emptied first so that items already selected are not added a second time
            // by the loop below.
            selectedItems.clear();
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                Item data = iterator.next();
                data.setSelected(true);
                selectedItems.add(data);
            }
            allSelected = false;
            item.setIcon(R.drawable.unselect_all);
        } else {
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                Item data = iterator.next();
                data.setSelected(false);
                // Removing each item in turn leaves selectedItems empty, because it only ever
                // holds members of items.
                selectedItems.remove(data);
            }
            allSelected = true;
            item.setIcon(R.drawable.select_all);
        }
        adapter.notifyDataSetChanged();
        updateActionBar();

    }

    /**
     * Creates and attaches the adapter only once. Later calls, such as after a rotation changes
     * columnWidth, only ask the grid to rebind its cells.
     */
    private void setupAdapter() {

        if (adapter == null) {
            adapter = new ImageAdapter(ImageChildListActivity.this);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Unselects every item and restores the folder title. It is used when back is pressed while a
     * selection exists.
     */
    private void clearSelection() {
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item data = iterator.next();
            data.setSelected(false);
            selectedItems.remove(data);
        }
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    /**
     * Toggles the tapped item and sets the check icon directly on the tapped cell instead of
     * notifying the adapter. When the cell is bound again, getView draws the same icon from the
     * item's flag.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Item data = items.get(position);
            ImageView indicatorImage = (ImageView) v.findViewById(R.id.multiselect_indicatorImg);
            if (data.isSelected()) {
                data.setSelected(false);
                indicatorImage.setImageResource(R.drawable.multiselect_untic);
                selectedItems.remove(data);
                updateActionBar();

            } else {
                data.setSelected(true);
                indicatorImage.setImageResource(R.drawable.multiselect_tic);
                selectedItems.add(data);
                updateActionBar();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences also receive the SD card grant saved in onActivityResult.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LockSetup.setActivityTheme(this, prefs);

        setContentView(R.layout.imagechildlist_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());
        lockButton = (Button) findViewById(R.id.lockBut);
        String str = CommonUtils.loadSavedData(this);

        // A saved value of "Success" marks the app as ad-free. Any other value leads to a banner
        // request below.
        if (!str.equals("Success")) {
            adFree = false;
        } else {
            adFree = true;
        }

        adView = (AdView) findViewById(R.id.adView);

        if (!adFree) {
            // The banner is made visible only after an ad has actually loaded.
            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        lockedFilesDb = new FileLockDatabase(ImageChildListActivity.this);

        allSelected = true;
        // Every load failure or empty path shows the album placeholder. Power-of-two downsampling
        // and RGB_565 keep bitmap memory low, and memory caching makes scrolling back to a
        // thumbnail fast.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.album_placeholder_image)
                .showImageForEmptyUri(R.drawable.album_placeholder_image)
                .showImageOnFail(R.drawable.album_placeholder_image).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Replaces the empty list with the one from the intent. folderName is used both as the
        // toolbar title and as the filepath stored for each locked row.
        items = (ArrayList<Item>) getIntent().getSerializableExtra("childlist");
        folderName = getIntent().getStringExtra("foldername");
        getSupportActionBar().setTitle(folderName);
        setupActionBar(getSupportActionBar());
        // The column width is computed before the adapter is set up because getView sizes every
        // cell from it.
        updateColumnWidth();
        setupAdapter();

    }

    /**
     * Reads the activity's items list directly. Changes to the list or to the items' flags show on
     * screen only after notifyDataSetChanged.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ImageAdapter(Activity context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so the grid has no stable ids.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imagechildlist_items, null);
                holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.selectIndicator = (ImageView) convertView
                        .findViewById(R.id.multiselect_indicatorImg);
                holder.checkIndicator = (ImageView) convertView.findViewById(R.id.indicatorImg);
                // Indicator visibility is set only when a cell is inflated, because reused cells
                // keep it.
                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.checkIndicator.setVisibility(View.GONE);
                convertView.setTag(holder);
            }

            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item data = items.get(position);
            // The square size is applied on each bind, not only on inflate, so a width changed by
            // rotation also reaches reused cells.
            holder.parentLayout.getLayoutParams().width = columnWidth;
            holder.parentLayout.getLayoutParams().height = columnWidth;
            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);

            imageLoader.displayImage("file://" + data.getTitle(), holder.thumbnail, imageOptions);
            if (data.isSelected()) {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_tic);
            } else {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_untic);
            }

            return convertView;
        }

    }

    /**
     * The message is formatted with the number of selected files. Confirming starts the lock and
     * clears finishOnPause, so that leaving the screen during the task does not finish the
     * activity at the next pause.
     */
    private void showLockConfirm() {
        final String msg = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock),
                selectedItems.size());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ImageChildListActivity.this);
        dialogBuilder.setTitle(getString(R.string.lock));
        dialogBuilder.setMessage(msg);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        dialogBuilder.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockTask = new LockFilesTask();
                lockTask.execute();
                finishOnPause = false;
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Does nothing when nothing is selected. The SD permission check looks only at the storage
     * root of the first selected file.
     */
    public void lockClicked(View view) {
        if (selectedItems.size() > 0) {
            // check for sdcard and permission
            if (StorageChecks.isRootConfigured()
                    && MediaScanner.findStorageRootContaining(selectedItems.get(0).getTitle()).startsWith(
                            StorageChecks.getStorageRoot())
                    && !StorageChecks.hasExternalStoragePermission()) {
                // On KitKat only an information message is shown. On later versions the SD access
                // dialog is opened, with finishOnPause cleared because the picker pauses this
                // activity.
                if (DeviceUtils.isKitKat()) {
                    InstanceMessageUtils.showMessage(ImageChildListActivity.this,
                            getString(R.string.Info), getString(R.string.kitkat_external_memory_msg),
                            getString(R.string.Ok));
                } else {
                    finishOnPause = false;
                    StorageChecks.showSdCardAccessDialog(this);
                }

            } else {
                showLockConfirm();
            }
        }
    }

    /**
     * With a selection, the title shows the count and the lock button uses its enabled drawable.
     * Without one, the folder name and the plain button come back.
     */
    private void updateActionBar() {
        if (selectedItems.size() > 0) {
            getSupportActionBar().setTitle(
                    String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
            lockButton.setBackgroundResource(R.drawable.img_lock_enable_button);
        } else {
            getSupportActionBar().setTitle(folderName);
            lockButton.setBackgroundResource(R.drawable.img_lock_button);
        }

    }

    /**
     * skipped counts the files whose hidden folder could not be created. Those files stay in place
     * and have no database row.
     */
    class LockFilesTask extends AsyncTask<Void, String, Void> {
        int skipped;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The modal dialog blocks taps while the background thread reads selectedItems.
            progressDialog = ProgressDialog.show(ImageChildListActivity.this, null,
                    getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The size is read again on each pass, so the loop runs over the list as it stands at
            // that moment.
            for (int i = 0; i < selectedItems.size(); i++) {

                // The message counts from 1; with three files it shows 1, 2 and then 3 of 3.
                publishProgress(String.format(getString(R.string.locking_items), i + 1, selectedItems.size()));
                Item image = selectedItems.get(i);
                // The hidden folder is placed under the storage root that contains the file, so
                // each volume gets its own folder.
                String rootPath = MediaScanner.findStorageRootContaining(image.getTitle());
                File homeDir = new File(rootPath + "/.innoapplock");
                // create the hidden folder
                if (!homeDir.exists()) {
                    FileUtils.ensureDirectory(homeDir);
                }
                // if the folder is created
                if (homeDir.exists()) {
                    ContentValues values = new ContentValues();
                    // The id is the current milliseconds followed by the loop index as text. For
                    // example, milliseconds 5000 and index 12 give "500012". The id is both the
                    // row key and the new file name.
                    String fileID = "" + System.currentTimeMillis() + i;
                    values.put("fileid", fileID);
                    values.put("filepath", folderName);
                    values.put("filename", image.getDetail());
                    values.put("thumbnailpath", image.getCover());
                    values.put("type", "image");
                    // The row is inserted first, and then the file is moved and renamed to its
                    // fileID inside the hidden folder.
                    lockedFilesDb.insertRow(values, "lockedfiles");
                    FileUtils.moveFile(image.getTitle(), rootPath + "/.innoapplock/"
                            + fileID);
                    // On API levels above 18, each file's MediaStore entry at its old path is
                    // deleted so that galleries stop listing it. The path is escaped because it is
                    // placed inside a quoted SQL literal.
                    if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
                        getContentResolver().delete(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "='" + CommonUtils.escapeSql(image.getTitle()) + "'",
                                null);
                    }
                } else {
                    skipped++;
                }
            }

            // On API 18 and below, a single media-mounted broadcast for external storage is sent
            // after the loop, instead of the per-file deletes.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
                CommonUtils.logInfo(tag, "@@@@@@@@@@@@@ below kitkat");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory())));
            }

            // The database is exported to the config only after all rows have been inserted.
            LockerConfigManager configManager = LockerConfigManager
                    .getInstance(ImageChildListActivity.this);
            configManager.exportDatabaseToConfig();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // progressDialog is null from onPause until onResume shows it again.
            if (progressDialog != null)
                progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog can be null here because onPause nulls it.
            if (progressDialog != null)
                progressDialog.dismiss();
            // Shows plain success when nothing was skipped. Otherwise the message includes how
            // many files were not locked.
            Toast.makeText(ImageChildListActivity.this, skipped == 0 ? getString(R.string.successfully_locked)
                    : String.format(getString(R.string.not_all_locked), skipped), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // Result code 1111 sets this exit apart from the 1234 set in onPause.
            setResult(1111, intent);
            finish();
        }

    }

    @SuppressLint("InlinedApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
        // Only request code 42, the code the tree pickers below use, is handled; any other code is
        // just logged.
        if(requestCode == 42){
            if(resultCode == RESULT_OK){
                Uri uri = resultData.getData();
                // A grant is accepted only when the picked tree resolves to exactly the SD card
                // root. The persistable read and write permission is taken, and the uri and the
                // permission flag are saved under the keys that describe external storage access.
                String path = UriUtils.getPath(uri);
                // we want to open only sdroot
                if (StorageChecks.getStorageRoot().equals(path)) {
                    // save with permission
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    ImageChildListActivity.this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    prefs.edit().putString("storage_test_external_uri", uri.toString()).commit();
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                } else {
                    // A wrong folder gives the option to reopen the picker. finishOnPause is
                    // cleared before relaunching because the picker pauses this activity.
                    InstanceMessageUtils.showMessage(ImageChildListActivity.this, getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                                @Override
                                public void onClick() {
                                    finishOnPause = false;
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    ImageChildListActivity.this.startActivityForResult(intent, 42);
                                }
                            });
                }
            }else{
                // A cancelled picker is handled the same way: the user is told an SD card root is
                // required and can open the picker again.
                InstanceMessageUtils.showMessage(ImageChildListActivity.this, getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                            @Override
                            public void onClick() {
                                finishOnPause = false;
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                ImageChildListActivity.this.startActivityForResult(intent, 42);
                            }
                        });
            }
        }else{
            CommonUtils.logInfo(tag, "@@@@@@@@@ failed");
        }
    }

    /**
     * While a selection exists, the first back press only clears it. The activity is left only
     * when nothing is selected.
     */
    @Override
    public void onBackPressed() {
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            clearSelection();
        }
    }

    /**
     * Recomputes the column width for the new orientation and rebinds the cells at that size.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumnWidth();
        setupAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
        case android.R.id.home:
            // The toolbar home arrow follows the same rule as back and clears a selection first.
            onBackPressed();
            return true;
        case R.id.clh_selectall:
            toggleSelectAll(item);
            return true;

        }
        // Every other menu item is also reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the dialog lets the still-running LockFilesTask skip its progress and dismiss
        // calls; onResume shows it again while the task runs.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        // Leaving the screen finishes it with 1234 unless the flag was cleared. It is then set
        // true again, so only one pause is exempt.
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
        // tap changes the selection the task reads.
        if (lockTask != null && lockTask.getStatus() == AsyncTask.Status.RUNNING)
            progressDialog = ProgressDialog.show(ImageChildListActivity.this, null,
                    getString(R.string.loading));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Arms the flag again each time the screen becomes visible, for example after returning
        // from the picker.
        finishOnPause = true;
    }

}
