/*
 * Shows the hidden videos stored for one folder, read from the lockedfiles table, and lets the
 * user play, share, unlock or delete them. onStart reloads the items from the database and leaves
 * selection mode, and FileAdapter draws them. The click listeners either open a video or add it to
 * and remove it from selectedItems, which the share, unlock and delete tasks then work on. Hidden
 * files live under each item's storage root in .innoapplock, named by the item's url value. Unlock
 * moves them out to AppLock_unlocked_files and delete removes them; both drop the database rows,
 * export the database to the config and close the screen. The lockOnPause flag makes leaving the
 * screen finish it with result 1234, unless one of the screen's own actions cleared the flag
 * first.
 */
package kk.new_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import kk.applocker.UILApplication;
import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;
import kk.model.Item;

public class VideoChildListHiddenActivity extends BaseActivity {

    private final String logTag = "ImageChildListHiddenActivity";
    private ListView videoList;
    private FileAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Every item loaded for this folder; the adapter reads this list directly, so changes show
     * once refreshList notifies it.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Items the user has picked; each toggle path sets an item's selected flag and its membership
     * here together, so the two stay in step.
     */
    private ArrayList<Item> selectedItems = new ArrayList<Item>();
    /**
     * Whether taps toggle selection instead of playing a video; getView also reads it to decide
     * whether indicators may show.
     */
    private boolean selectionMode;
    private MenuItem editItem, selectAllItem, cancelItem;
    private ImageView noFilesImage;
    private FileLockDatabase dbHelper;
    private ProgressDialog progressDialog;
    private AdView adView;
    private String folderName;
    private Button unlockButton;
    private Button deleteButton;
    private Button shareButton;
    private ArrayList<String> otherFolders = new ArrayList<String>();
    /**
     * When true, onPause finishes the screen with result 1234; actions that open another screen
     * clear it just before doing so, and onStart and onPause set it back to true.
     */
    private boolean lockOnPause;
    private boolean isPremium;

    /**
     * Creates the adapter lazily on the first non-empty list and otherwise only notifies it; on an
     * empty list it shows the empty image and still notifies an existing adapter so old rows
     * disappear.
     */
    private void refreshList() {
        if (items != null && items.size() > 0) {
            if (adapter == null) {
                adapter = new FileAdapter(this);
                videoList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            noFilesImage.setVisibility(View.GONE);

        } else {
            if (adapter != null)
                adapter.notifyDataSetChanged();
            noFilesImage.setVisibility(View.VISIBLE);
        }
    }

    private void toggleSelectAll(MenuItem item) {

        // The menu item's title is the only state kept: "Select all" clears the list first so no
        // item is added twice, then selects every item; any other title unselects every item.
        if (item.getTitle().toString().equals("Select all")) {

            selectedItems.clear();

            for (Item listItem : items) {

                listItem.setSelected(true);
                selectedItems.add(listItem);
            }

            item.setTitle("Unselect all");

            item.setIcon(R.drawable.unselect_all);
        } else {
            for (Item listItem : items) {
                listItem.setSelected(false);
                selectedItems.remove(listItem);
            }

            item.setTitle("Select all");

            item.setIcon(R.drawable.select_all);
        }

        refreshList();
        updateTitle();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu items, so a call made while
     * editItem is null has no effect. Leaving selection mode unselects every item and shows the
     * edit item only when the list has items.
     */
    private void setSelectionMode(boolean mode) {
        if (editItem != null) {
            if (mode) {
                selectionMode = true;
                editItem.setVisible(false);
                selectAllItem.setVisible(true);
                cancelItem.setVisible(true);

                unlockButton.setVisibility(View.VISIBLE);

                deleteButton.setVisibility(View.VISIBLE);

                shareButton.setVisibility(View.VISIBLE);

            } else {
                selectionMode = false;
                if (items.size() > 0)
                    editItem.setVisible(true);
                else
                    editItem.setVisible(false);
                selectAllItem.setVisible(false);
                // The toggle goes by its title, so the next selection starts at select all.
                selectAllItem.setTitle("Select all");
                selectAllItem.setIcon(R.drawable.select_all);
                cancelItem.setVisible(false);

                unlockButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);

                shareButton.setVisibility(View.GONE);

                getSupportActionBar().setTitle(folderName);

                for (Item listItem : items) {
                    listItem.setSelected(false);
                    selectedItems.remove(listItem);
                }
            }

            refreshList();
            updateTitle();
        }
    }

    private void enterSelectionMode() {
        setSelectionMode(true);
    }

    private void exitSelectionMode() {
        setSelectionMode(false);
    }

    /*
     * Loads the hidden videos of this folder from the database into the list.
     */
    private void loadItems() {

        items.clear();

        // Reads through the helper held by FileLockDatabase; the database is closed once the
        // cursor has been read.
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();

        try {

            // Rows are matched by type 'video' and by a filepath equal to this folder's name,
            // which goes through CommonUtils.escapeSql before it is put inside the quoted literal.
            Cursor contentCursor = db.rawQuery(
                    "select * from lockedfiles where type='video' and filepath='"
                            + CommonUtils.escapeSql(folderName) + "'", null);

            if (contentCursor.getCount() > 0) {
                contentCursor.moveToFirst();
                do {
                    // Columns are read by position: 0 url (hidden file name), 1 title (unlock
                    // subfolder), 2 detail (shown name and output file name), 3 cover, 4 label and
                    // 5 tag.
                    Item item = new Item();
                    item.setUrl(contentCursor.getString(0));
                    item.setTitle(contentCursor.getString(1));
                    item.setDetail(contentCursor.getString(2));
                    item.setCover(contentCursor.getString(3));
                    item.setLabel(contentCursor.getString(4));
                    item.setTag(contentCursor.getString(5));
                    // Rows with an empty detail are left out, since detail is the shown title and
                    // the file name used when sharing or unlocking.
                    if (!TextUtils.isEmpty(contentCursor.getString(2)))
                        items.add(item);

                } while (contentCursor.moveToNext());
            }

            contentCursor.close();
            db.close();

        } catch (Exception e) {
            // Any failure is only logged, so items keeps whatever rows were added before it.
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * Deletes the selected videos. For each one it removes the database row and then the hidden
     * file; after the loop it exports the database to the config and closes the screen.
     */
    private class DeleteFilesTask extends AsyncTask<Void, String, Void> {

        /**
         * Progress counter; it starts at 1, so with three items the messages carry 1, 2 and 3
         * against a size of 3.
         */
        int deletedCount = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so onPause can dismiss it, and the later callbacks check
            // it for null.
            progressDialog = ProgressDialog.show(
                    VideoChildListHiddenActivity.this, null,
                    getString(R.string.deleting));
        }

        protected Void deleteFiles(Void... params) {
            for (Item item : selectedItems) {
                publishProgress(String.format(
                        getString(R.string.deleting_items), deletedCount++,
                        selectedItems.size()));
                dbHelper.deleteByFileId("lockedfiles",
                        item.getUrl());

                final String rootDir = MediaScanner.findStorageRoot(item
                        .getUrl());

                FileUtils.deleteFile(rootDir + "/.innoapplock/"
                        + item.getUrl());
            }

            // Runs once after the loop, so the config is written from the database after all rows
            // are gone.
            LockerConfigManager.getInstance(VideoChildListHiddenActivity.this).exportDatabaseToConfig();
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute; the screen is finished right after, so the
         * list is not refreshed here.
         */
        protected void onDeleteDone(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();
            Toast.makeText(
                    VideoChildListHiddenActivity.this,
                    getString(R.string.successfully_deleted),
                    Toast.LENGTH_LONG).show();
            finish();
        }

        protected void updateProgressMessage(String... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteDone(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgressMessage(values);
        }
    }

    /**
     * Binds items to rows of videochildlist_items, reusing recycled views through the ViewHolder
     * stored in each row's tag.
     */
    public class FileAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public FileAdapter(Activity activity) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Row ids are not used here; the listeners work by position, and every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.videochildlist_items, null);
                holder.thumbView = (ImageView) convertView
                        .findViewById(R.id.imageview1);
                holder.indicatorView = (ImageView) convertView
                        .findViewById(R.id.indicatorImg);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.titleTxt);
                holder.sizeView = (TextView) convertView
                        .findViewById(R.id.filesizeTxt);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final Item item = items.get(position);

            holder.titleView.setText(item.getDetail());
            holder.titleView.setSelected(true);

            // Label and tag are shown joined by a comma, so a label "a" and a tag "b" read "a, b".
            holder.sizeView.setText(item.getLabel() + ", " + item.getTag());

            String rootStorage = MediaScanner.findStorageRoot(item.getUrl());

            // The thumbnail is loaded from VideoThumbnailHandler.scheme, a colon and then the
            // hidden file's full path under the item's storage root.
            UILApplication.picasso
                    .load(VideoThumbnailHandler.scheme
                            + ":" + rootStorage
                            + "/.innoapplock/" + item.getUrl())
                    .fit().centerCrop()
                    .placeholder(R.drawable.album_placeholder)
                    .into(holder.thumbView);

            // Indicators are set on every bind because views are recycled; a row reused from a
            // selected item would otherwise keep its mark.
            if (selectionMode) {
                if (item.isSelected()) {
                    holder.indicatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.indicatorView.setVisibility(View.GONE);
                }
            } else {
                holder.indicatorView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView thumbView, indicatorView;
            TextView titleView, sizeView;
        }
    }

    /**
     * A long press in normal mode enters selection mode and selects the pressed row; in selection
     * mode it does nothing. Returning true consumes the press, so no click follows it.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            if (!selectionMode) {
                enterSelectionMode();
                Item item = items.get(position);
                // The mark is set on the pressed view directly, after enterSelectionMode has
                // already redrawn the list with nothing selected.
                ImageView indicatorView = (ImageView) view
                        .findViewById(R.id.indicatorImg);
                indicatorView.setVisibility(View.VISIBLE);
                item.setSelected(true);
                selectedItems.add(item);
                updateTitle();
            }

            return true;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Item item = items.get(position);
            ImageView indicatorView = (ImageView) view
                    .findViewById(R.id.indicatorImg);
            // In selection mode a tap toggles the row; otherwise it opens the hidden file in a
            // video player.
            if (selectionMode) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    indicatorView.setVisibility(View.GONE);
                    selectedItems.remove(item);
                    updateTitle();
                } else {
                    item.setSelected(true);
                    indicatorView.setVisibility(View.VISIBLE);
                    // Only selecting plays the zoom-in animation; unselecting hides the mark at
                    // once.
                    Animation anim = AnimationUtils.loadAnimation(
                            VideoChildListHiddenActivity.this,
                            R.anim.zoom_in);
                    indicatorView.setAnimation(anim);
                    selectedItems.add(item);
                    updateTitle();
                }
            } else {
                // Cleared so that opening the player does not make onPause finish this screen.
                lockOnPause = false;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                final String rootDir = MediaScanner.findStorageRoot(item.getUrl());

                // The player gets a file Uri of the hidden file where it lies under .innoapplock.
                intent.setDataAndType(
                        Uri.fromFile(new File(rootDir + "/.innoapplock/" + item.getUrl())),
                        "video/*");
                startActivity(intent);
            }
        }
    }

    /**
     * Copies each selected hidden file into CommonUtils.shareDir under its detail name and hands
     * the copies to a share chooser.
     */
    private class ShareFilesTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

        protected ArrayList<Uri> prepareShareFiles(Void... params) {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (Item item : selectedItems) {

                final String rootDir = MediaScanner.findStorageRoot(item.getUrl());

                File dir = new File(CommonUtils.shareDir);
                // mkdirs returns false when the folder already exists, so isDirectory covers that
                // case; if neither holds, the item is left out of the share.
                if (dir.mkdirs() || dir.isDirectory()) {

                    // Copies rather than moves, so the hidden file and its database row stay as
                    // they are.
                    FileUtils.copyFile(rootDir + "/.innoapplock/" + item.getUrl(),
                            CommonUtils.shareDir + "/" + item.getDetail());

                    File fileOut = new File(CommonUtils.shareDir + "/"
                            + item.getDetail());

                    Uri shareUri = Uri.fromFile(fileOut);
                    uris.add(shareUri);
                }
            }
            return uris;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    VideoChildListHiddenActivity.this, null,
                    getString(R.string.loading));
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {
            return prepareShareFiles(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {
            shareFiles(result);
        }

        protected void shareFiles(ArrayList<Uri> result) {

            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();

            // Cleared so that leaving for the chooser does not finish this screen.
            lockOnPause = false;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // ACTION_SEND_MULTIPLE takes the whole Uri list in EXTRA_STREAM.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share)));
        }
    }

    /**
     * Asks before unlocking. When a storage root is configured and the first selected item lies
     * under it without write permission, it shows the KitKat notice or, on other versions, the SD
     * card access dialog instead, and returns.
     */
    private void showUnlockDialog() {

        if (selectedItems.size() > 0) {

            if (StorageChecks.isRootConfigured()) {

                final String rootDir = MediaScanner.findStorageRoot(selectedItems.get(0).getUrl());

                if (rootDir.startsWith(StorageChecks.getStorageRoot()) && !StorageChecks.hasExternalStoragePermission()) {

                    if (DeviceUtils.isKitKat())
                        InstanceMessageUtils.showMessage(
                                VideoChildListHiddenActivity.this, getString(R.string.Info),
                                getString(R.string.kitkat_external_memory_msg),
                                getString(R.string.Ok));
                    else {
                        // Cleared so that a screen opened from the access dialog does not make
                        // onPause finish this one.
                        lockOnPause = false;
                        StorageChecks.showSdCardAccessDialog(this);
                    }
                    return;
                }
            }

            String message = String.format(
                    getString(R.string.you_are_selected_file_do_you_want_to_unlock),
                    selectedItems.size());
            AlertDialog.Builder unlockDialog = new AlertDialog.Builder(this);

            unlockDialog.setTitle(getString(R.string.unlock));
            unlockDialog.setMessage(message);

            unlockDialog.setNegativeButton(getString(R.string.cancel), null);
            unlockDialog.setPositiveButton(getString(R.string.unlock),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // The task copies selectedItems into its batch when it is built here.
                            new UnlockFilesTask().execute();
                            lockOnPause = false;

                        }
                    });
            unlockDialog.create().show();
        }
    }

    /**
     * Moves each item's hidden file to AppLock_unlocked_files/title/detail under its storage root,
     * removes its database row and asks the media scanner to index the new file.
     */
    private class UnlockFilesTask extends AsyncTask<Void, String, Void> {

        /**
         * Progress counter, starting at 1 like the delete task's.
         */
        int unlockedCount = 1;
        /**
         * Number of items skipped by the checks in unlockFiles; a value above zero picks the
         * partial message.
         */
        int failed;
        // Taken when Unlock is pressed: onStart empties selectedItems if the user comes back
        // while the task runs.
        final ArrayList<Item> batch = new ArrayList<Item>(selectedItems);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(
                    VideoChildListHiddenActivity.this, null,
                    getString(R.string.loading));
        }

        protected Void unlockFiles(Void... params) {
            for (Item item : batch) {
                publishProgress(String.format(
                        getString(R.string.unlocking_items), unlockedCount++,
                        batch.size()));

                final String rootDir = MediaScanner.findStorageRoot(item.getUrl());

                // Example: root /storage/emulated/0, title Movies and detail clip.mp4 give
                // /storage/emulated/0/AppLock_unlocked_files/Movies/clip.mp4.
                File outputDir = new File(rootDir + "/AppLock_unlocked_files/" +
                        item.getTitle());

                // The parent folder is created first, then the title folder, under the same title
                // as outputDir.
                if (!outputDir.exists()) {

                    File dir = new File(rootDir + "/AppLock_unlocked_files");

                    FileUtils.ensureDirectory(dir);

                    dir = new File(rootDir + "/AppLock_unlocked_files/" +
                            item.getTitle());

                    FileUtils.ensureDirectory(dir);
                }

                // An item is only unlocked when its folder exists, its name is free there and the
                // move succeeds. Otherwise it is skipped and keeps both its database row and its
                // hidden file. The database row is removed only once the file is out.
                if (outputDir.exists() && !new File(outputDir, item.getDetail()).exists()
                        && FileUtils.moveFile(
                            rootDir + "/.innoapplock/" + item.getUrl(),
                            rootDir + "/AppLock_unlocked_files/" +
                                    item.getTitle() + "/" + item.getDetail())) {
                    dbHelper.deleteByFileId("lockedfiles",
                            item.getUrl());

                    // Scanning adds the moved file to the media store; the callback is empty, so
                    // nothing waits for the scan.
                    MediaScannerConnection.scanFile(
                            VideoChildListHiddenActivity.this,
                            new String[]{
                                    rootDir + "/AppLock_unlocked_files/" +
                                            item.getTitle() + "/" + item.getDetail()},
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                } else {
                    failed++;
                }
            }

            // Runs even when every item was skipped, so the config is written from the database in
            // all cases.
            LockerConfigManager.getInstance(VideoChildListHiddenActivity.this).exportDatabaseToConfig();

            return null;
        }

        /**
         * Closes the screen after unlocking, just as delete does. Items skipped by the checks
         * above stay in the database.
         */
        protected void onUnlockDone(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();

            // With 2 of 5 items skipped, failed is 2 and not_all_unlocked is formatted with 2;
            // with none skipped the plain success text is shown.
            Toast.makeText(
                    VideoChildListHiddenActivity.this,
                    failed == 0 ? getString(R.string.successfully_unlocked)
                            : String.format(getString(R.string.not_all_unlocked), failed),
                    Toast.LENGTH_LONG).show();
            finish();
        }

        protected void updateProgressMessage(String... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return unlockFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUnlockDone(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgressMessage(values);
        }

    }

    /**
     * In selection mode the title shows the selected count, or the select_image text when nothing
     * is picked; otherwise it is the folder name.
     */
    private void updateTitle() {

        if (selectionMode) {

            if (selectedItems.size() > 0) {
                getSupportActionBar().setTitle(
                        String.format(
                                getString(R.string.no_of_items_selected),
                                selectedItems.size()));
            } else {
                getSupportActionBar().setTitle(
                        String.format(getString(R.string.select_image),
                                selectedItems.size()));
            }

        } else
            getSupportActionBar().setTitle(folderName);
    }

    /**
     * Delete button handler; it only forwards to showDeleteDialog.
     */
    public void deleteClick(View v) {

        showDeleteDialog();

    }

    /**
     * Works like showUnlockDialog: an empty selection does nothing, the storage permission check
     * uses the first selected item, and the task starts only from the positive button.
     */
    private void showDeleteDialog() {

        if (selectedItems.size() == 0)
            return;

        if (StorageChecks.isRootConfigured()) {

            final String rootDir = MediaScanner.findStorageRoot(selectedItems
                    .get(0).getUrl());

            if (rootDir.startsWith(StorageChecks.getStorageRoot()) && !StorageChecks.hasExternalStoragePermission()) {

                if (DeviceUtils.isKitKat())
                    InstanceMessageUtils.showMessage(
                            VideoChildListHiddenActivity.this, getString(R.string.Info),
                            getString(R.string.kitkat_external_memory_msg),
                            getString(R.string.Ok));
                else {
                    lockOnPause = false;
                    StorageChecks.showSdCardAccessDialog(this);
                }

                return;
            }

        }

        String message = String.format(
                getString(R.string.you_are_selected_file_do_you_want_to_delete),
                selectedItems.size());
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);

        deleteDialog.setTitle(getString(R.string.delete));
        deleteDialog.setMessage(message);

        deleteDialog.setNegativeButton(getString(R.string.cancel), null);
        deleteDialog.setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The task reads selectedItems directly while it runs.
                        new DeleteFilesTask().execute();

                    }
                });
        deleteDialog.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 42: SD card folder picked through the document tree picker
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {

                // The picked tree Uri is turned into a path so it can be compared with the
                // configured storage root.
                Uri treeUri = data.getData();

                String selectedPath = UriUtils.getPath(treeUri);

                String rootStorage = StorageChecks.getStorageRoot();

                if (rootStorage.equals(selectedPath)) {
                    // Taking a persistable grant keeps read and write access to the tree after
                    // restarts; the Uri and a permission flag are then saved in the default
                    // preferences.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    prefs.edit().putString("storage_test_external_uri",
                            treeUri.toString()).commit();

                    prefs.edit().putBoolean(
                            "storage_test_external_storage_permission", true)
                            .commit();
                } else
                    InstanceMessageUtils.showMessage(
                            VideoChildListHiddenActivity.this,
                            getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt),
                            getString(R.string.cancel),
                            new InstanceMessageUtils.OkClickListener() {

                                @Override
                                public void onClick() {
                                    // A wrong folder reopens the picker with request code 42, so
                                    // the user is asked again until the storage root is chosen or
                                    // cancel is pressed.
                                    lockOnPause = false;
                                    Intent intent = new Intent(
                                            Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent,
                                            42);
                                }
                            });
            } else {

                // A cancelled picker shows a message whose continue button opens the picker again.
                InstanceMessageUtils.showMessage(
                        VideoChildListHiddenActivity.this,
                        getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt),
                        getString(R.string.cancel),
                        new InstanceMessageUtils.OkClickListener() {
                            @Override
                            public void onClick() {
                                lockOnPause = false;
                                Intent intent = new Intent(
                                        Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent,
                                        42);
                            }
                        });
            }
        } else if (resultCode == 1234) {
            // A screen that returns 1234 has that code passed up, and this screen closes, as it
            // does in onPause.
            setResult(1234, new Intent());
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the list after a configuration change without reloading it from the database.
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme is applied before setContentView so that the inflated layout uses it.
        LockSetup.setActivityTheme(this, prefs);

        setContentView(R.layout.videochildlist_hidden_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        videoList = (ListView) findViewById(R.id.imageList);

        videoList.setOnItemClickListener(new ItemClickListener());

        videoList.setOnItemLongClickListener(new ItemLongClickListener());

        unlockButton = (Button) findViewById(R.id.unlockimages_but);

        deleteButton = (Button) findViewById(R.id.delete_but);

        shareButton = (Button) findViewById(R.id.shareBut);

        noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);

        // Ads are requested only when the saved value is not "Success", and the ad view is shown
        // only once an ad has loaded.
        isPremium = CommonUtils.loadSavedData(this).equals("Success");

        adView = (AdView) findViewById(R.id.adView);

        if (!isPremium) {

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

        dbHelper = new FileLockDatabase(this);

        // The caller's list of all folders, from which this folder is removed below.
        otherFolders = getIntent().getStringArrayListExtra("allfolders");

        // The folder name serves both as the toolbar title and as the filepath value loadItems
        // queries.
        folderName = getIntent().getStringExtra("foldername");

        getSupportActionBar().setTitle(folderName);
        setupActionBar(getSupportActionBar());

        otherFolders.remove(folderName);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.image_childlist_hidden_activity_menu,
                menu);

        editItem = menu.findItem(R.id.clh_edit);

        selectAllItem = menu.findItem(R.id.clh_selectall);
        cancelItem = menu.findItem(R.id.clh_cancel);
        // Applies the starting menu state now that the menu items exist; any earlier call made
        // while editItem was null had no effect.
        setSelectionMode(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;

            case R.id.clh_edit:
                enterSelectionMode();
                break;

            case R.id.clh_cancel:
                exitSelectionMode();
                break;
        }

        // Returns true for every item, including ids the switch does not handle.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed and cleared, so tasks that finish later skip it through their
        // null checks.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;

        // Leaving the screen locks the files again, unless an own action opened another screen
        if (lockOnPause) {

            setResult(1234, new Intent());
            finish();

        }

        // Reset so the next pause finishes the screen again unless an action clears the flag anew.
        lockOnPause = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockOnPause = true;

        // Items are reloaded from the database each time the screen starts, so changes made
        // elsewhere show up, and selection mode is then left.
        loadItems();
        refreshList();

        setSelectionMode(false);
    }

    public void shareButClicked(View vt) {

        // Sharing needs at least one selected item; otherwise the click does nothing.
        if (selectedItems.size() == 0)
            return;

        new ShareFilesTask().execute();

    }

    public void unLockButtonClick(View v) {
        // Unlock button handler; the checks and the confirmation happen in showUnlockDialog.
        showUnlockDialog();
    }

}
