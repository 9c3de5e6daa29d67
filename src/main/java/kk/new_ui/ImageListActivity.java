/*
 * Shows phone folders holding images, videos or documents as a grid of thumbnails. The
 * "currentDivision" extra chooses which kind, and it defaults to images. onCreate starts
 * LoadFoldersTask, which scans files off the main thread and groups them into the shared folders
 * list by parent directory. On the main thread, updateView then builds or refreshes FolderAdapter.
 * Tapping a thumbnail opens a child list for result, and the result codes 1111 and 1234 are passed
 * back by finishing this screen. finishOnPause is set in onStart and cleared only by openFolder,
 * so any other pause closes the screen.
 */
package kk.new_ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import inno.applocker.R;

import java.io.File;
import java.util.ArrayList;

import kk.applocker.UILApplication;
import kk.ads.DeviceUtils;
import kk.ads.LockSetup;
import kk.model.Item;
import kk.model.ItemGroup;
import app.helper.CommonUtils;
import app.helper.FileIconResolver;
import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;

public class ImageListActivity extends BaseActivity {

    private GridView gridView;
    private ProgressDialog progressDialog;
    private AdView adView;
    private boolean isLicensed;
    private SharedPreferences prefs;
    private MediaScanner scanner;
    private ArrayList<String> folderPaths, filePaths;
    private ImageView noFilesImage;
    /**
     * True from onStart until openFolder clears it; onPause reads it to decide whether leaving the
     * screen should finish it.
     */
    private boolean finishOnPause;
    private int deviceSize;
    private DisplayMetrics displayMetrics;
    /**
     * Cell size in pixels, computed by updateGridLayout and read by getView on every bind. It
     * stays 0 until the first layout pass.
     */
    private int columnWidth;
    private int spacing;
    private final String TAG = "ImageListActivity";
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Filled by loadFiles on the background thread and read by FolderAdapter on the main thread.
     * Its index order matches folderPaths.
     */
    private ArrayList<ItemGroup> folders = new ArrayList<ItemGroup>();
    // 1 = images, 2 = videos, 3 = documents
    private int division = 1;
    private FolderAdapter adapter;
    private DisplayImageOptions displayOptions;

    /**
     * Divides the screen width into a column count chosen by division, orientation and dpi level;
     * documents get one more column than media. Example: portrait, images, level 2, width 1080
     * gives 360, so spacing is 90, the column is 330 and the vertical spacing is 22. A dpi level
     * outside 1 to 3 matches no branch and keeps the previous columnWidth.
     */
    private void updateGridLayout() {
        deviceSize = CommonUtils.getDpiLevel(ImageListActivity.this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (division == 1 || division == 2) {
            if (DeviceUtils.isLandscape()) {
                if (deviceSize == 1) {
                    columnWidth = displayMetrics.widthPixels / 3;
                } else if (deviceSize == 2) {
                    columnWidth = displayMetrics.widthPixels / 4;
                } else if (deviceSize == 3) {
                    columnWidth = displayMetrics.widthPixels / 4;
                }
            } else {
                if (deviceSize == 1) {
                    columnWidth = displayMetrics.widthPixels / 2;
                } else if (deviceSize == 2) {
                    columnWidth = displayMetrics.widthPixels / 3;
                } else if (deviceSize == 3) {
                    columnWidth = displayMetrics.widthPixels / 3;
                }
            }
        } else if (division == 3) {
            if (DeviceUtils.isLandscape()) {
                if (deviceSize == 1) {
                    columnWidth = displayMetrics.widthPixels / 4;
                } else if (deviceSize == 2) {
                    columnWidth = displayMetrics.widthPixels / 5;
                } else if (deviceSize == 3) {
                    columnWidth = displayMetrics.widthPixels / 5;
                }
            } else {
                if (deviceSize == 1) {
                    columnWidth = displayMetrics.widthPixels / 3;
                } else if (deviceSize == 2) {
                    columnWidth = displayMetrics.widthPixels / 4;
                } else if (deviceSize == 3) {
                    columnWidth = displayMetrics.widthPixels / 4;
                }
            }
        }
        // The spacing is taken from the undivided width before the width is trimmed, so trimming
        // by a third of the spacing leaves room between columns.
        spacing = columnWidth / 4;
        columnWidth = columnWidth - spacing / 3;
        gridView.setColumnWidth(columnWidth);
        gridView.setVerticalSpacing(spacing / 4);
    }

    /**
     * Clearing finishOnPause keeps the next onPause from finishing this screen while the child list
     * is open.
     */
    private void openFolder(ItemGroup folder) {
        // Every branch passes the folder's own item list and title to the child screen. Request
        // code 0 is not checked in onActivityResult; only the result code matters there.
        finishOnPause = false;
        if (division == 1) {
            Intent i = new Intent(ImageListActivity.this, ImageChildListActivity.class);
            i.putExtra("childlist", folder.getItems());
            i.putExtra("foldername", folder.getTitle());
            startActivityForResult(i, 0);
        } else if (division == 2) {
            Intent i = new Intent(ImageListActivity.this, VideoChildListActivity.class);
            i.putExtra("childlist", folder.getItems());
            i.putExtra("foldername", folder.getTitle());
            startActivityForResult(i, 0);
        } else if (division == 3) {
            Intent i = new Intent(ImageListActivity.this, DocChildListActivity.class);
            i.putExtra("childlist", folder.getItems());
            i.putExtra("foldername", folder.getTitle());
            startActivityForResult(i, 0);
        }
    }

    /**
     * Shows a progress dialog, runs loadFiles in doInBackground, then on the main thread dismisses
     * the dialog and calls updateView.
     */
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {

        protected Void loadInBackground(Void... params) {
            loadFiles();
            return null;
        }

        protected void showResult(Void results) {
            super.onPostExecute(results);
            // onPause may already have dismissed the dialog and set it to null, so the null check
            // avoids a second dismiss.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            updateView();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ImageListActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadInBackground(voids);
        }
    }

    /**
     * Replaces the folders list with one empty group per scanned folder. It then places each file
     * into the group whose folder path equals the file's parent. The title is the text after the
     * last slash, so "/sdcard/DCIM/Camera" becomes "Camera".
     */
    private void loadFiles() {
        if (division == 1) {
            filePaths = scanner.findImages();
            folderPaths = scanner.getImageFolders();
        } else if (division == 2) {
            filePaths = scanner.findVideos();
            folderPaths = scanner.getImageFolders();
        } else if (division == 3) {
            filePaths = scanner.findDocuments();
            folderPaths = scanner.getImageFolders();
        }
        folders.clear();
        for (String folderPath : folderPaths) {
            ItemGroup folder = new ItemGroup();
            folder.setTitle(folderPath.substring(folderPath.lastIndexOf("/") + 1));
            folder.setItems(new ArrayList<Item>());
            folders.add(folder);
        }
        for (String filePath : filePaths) {
            File file = new File(filePath);
            Item item = new Item();
            // The full path goes in the title, because getView and the child screens load
            // thumbnails from it; detail holds only the file name.
            item.setTitle(filePath);
            item.setDetail(file.getName());
            if (division == 2) {
                item.setTag(CommonUtils.formatFileSize(file.length()));
                item.setLabel(CommonUtils.getVideoDuration(file.toString(), true));
            } else if (division == 3) {
                item.setTag(CommonUtils.formatFileSize(file.length()));
            }

            // Each file's parent path must appear in folderPaths exactly as File.getParent returns
            // it. If it does not, indexOf gives -1 and get throws.
            int pos = folderPaths.indexOf(file.getParent());
            folders.get(pos).getItems().add(item);
        }
    }

    /**
     * Chooses the empty-state picture before checking for data, so it is correct whichever branch
     * is shown. The adapter is created only once and reused afterward, because it reads the shared
     * folders list directly.
     */
    private void updateView() {
        if (division == 1) {
            noFilesImage.setImageResource(R.drawable.no_images);
        } else if (division == 2) {
            noFilesImage.setImageResource(R.drawable.no_videos);
        }
        if (division == 3) {
            noFilesImage.setImageResource(R.drawable.no_docs);
        }
        if (folders != null && folders.size() > 0) {
            if (adapter == null) {
                adapter = new FolderAdapter(ImageListActivity.this);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            noFilesImage.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            noFilesImage.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one grid cell per folder, reading folders and the current columnWidth and spacing at
     * bind time.
     */
    private class FolderAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Typeface typeface;

        public FolderAdapter(Activity activity) {
            super();
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The typeface is loaded once per adapter from the assets folder, not on every bind.
            typeface = Typeface.createFromAsset(getAssets(),
                    "Roboto-Regular_0.ttf");
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int pos) {
            return folders.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0, so the grid cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new cell is inflated only when the grid has no recycled view. The holder is stored
            // as the view's tag, so recycled cells skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imagelist_items, null);
                holder.parentLayout = (RelativeLayout) convertView
                        .findViewById(R.id.overall_relative_parent);
                holder.imageContainer = (RelativeLayout) convertView
                        .findViewById(R.id.image_relative_parent);
                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.imageview1);
                holder.nameLabel = (TextView) convertView
                        .findViewById(R.id.folderNameDisplay);
                holder.moreButton = (ImageView) convertView
                        .findViewById(R.id.albumMoreBut);
                holder.moreButton.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ItemGroup item = folders.get(pos);
            // The label shows the folder name with its item count, for example "Camera (12)".
            holder.nameLabel.setText(item.getTitle() + " (" + item.getItems().size() + ")");
            holder.nameLabel.setTypeface(typeface, Typeface.NORMAL);
            holder.nameLabel.setSelected(true);
            // Sizes are applied on every bind rather than only at inflation, so recycled cells
            // take on a new columnWidth after rotation. With the 330 and 90 example, a cell is 330
            // wide and 398 tall: the square image plus label room of 90 - 22.
            holder.parentLayout.getLayoutParams().width = columnWidth;
            holder.parentLayout.getLayoutParams().height = columnWidth + (spacing - spacing / 4);
            holder.imageContainer.getLayoutParams().width = columnWidth;
            holder.imageContainer.getLayoutParams().height = columnWidth;
            holder.thumbnail.getLayoutParams().width = columnWidth;
            holder.thumbnail.getLayoutParams().height = columnWidth;
            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);
            // Images and videos use the folder's first item as the cover, so a folder with no
            // items would throw here. Images go through the universal image loader with a file
            // URI. Videos go through Picasso with the VideoThumbnailHandler scheme prefixed to the
            // path. Documents show an icon from FileIconResolver instead of loading a thumbnail.
            if (division == 1) {
                imageLoader.displayImage("file://" + item.getItems().get(0).getTitle(), holder.thumbnail, displayOptions);
            } else if (division == 2) {
                UILApplication.picasso.load(VideoThumbnailHandler.scheme + ":"
                        + item.getItems().get(0).getTitle()).fit().centerCrop()
                        .placeholder(R.drawable.album_placeholder)
                        .into(holder.thumbnail);
            } else {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.thumbnail.setImageResource(FileIconResolver.getFileIconResource(""));
            }
            // Only the thumbnail is clickable, and the listener captures the group bound at this
            // position. Because it is replaced on each bind, a recycled cell never opens a stale
            // folder.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFolder(item);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout parentLayout;
            RelativeLayout imageContainer;
            ImageView thumbnail;
            TextView nameLabel;
            ImageView moreButton;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1111 from a child screen closes this one as well. Result 1234 also closes it and
        // passes 1234 on to this screen's own caller.
        if (resultCode == 1111) {
            finish();
        }
        if (resultCode == 1234) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Widths are recomputed first, then rows are rebound so the new sizes apply. Before the
        // load has built the adapter there are no rows, and folders is still being filled.
        updateGridLayout();
        if (adapter != null)
            updateView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LockSetup.setActivityTheme(this, prefs);
        setContentView(R.layout.imagelist_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        gridView = (GridView) findViewById(R.id.imageGrid);
        noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
        noFilesImage.setImageResource(R.drawable.loading_placeholder);
        // Ads are requested only when the saved licence value equals "Success" is false. The ad
        // view becomes visible only after an ad has actually loaded.
        isLicensed = CommonUtils.loadSavedData(this).equals("Success");
        adView = (AdView) findViewById(R.id.adView);
        if (!isLicensed) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
        // Stub, empty-URI and failure states share one placeholder. Power-of-two sampling and
        // RGB_565 (two bytes per pixel) keep decoded thumbnails small in the memory cache.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(
                        R.drawable.album_placeholder_image)
                .showImageForEmptyUri(
                        R.drawable.album_placeholder_image)
                .showImageOnFail(R.drawable.album_placeholder_image)
                .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        division = getIntent().getIntExtra("currentDivision", 1);
        if (division == 1) {
            getSupportActionBar().setTitle(getString(R.string.phone_sdcard_images));
        } else if (division == 2) {
            getSupportActionBar().setTitle(getString(R.string.phone_sdcard_videos));
        } else if (division == 3) {
            getSupportActionBar().setTitle(getString(R.string.phone_sdcard_doc));
        }
        setupActionBar(getSupportActionBar());
        scanner = new MediaScanner();
        // updateGridLayout runs after execute is called, but onPostExecute is posted to the main
        // thread, so it cannot run before onCreate returns. Column sizes are therefore set before
        // the first cell binds.
        new LoadFoldersTask().execute();
        updateGridLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, yet true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed here so that it is not left attached to a paused window. Setting
        // it to null tells the task's completion step to skip the dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Leaving the screen other than by opening a folder closes it and tells the caller
        if (finishOnPause) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
        // Set again after the check, so a pause that follows a return from a folder screen
        // finishes this screen unless another folder is opened first.
        finishOnPause = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on first show and again when a child screen returns, so each visit starts
        // armed to finish on the next pause.
        finishOnPause = true;
    }
}
