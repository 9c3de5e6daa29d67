/*
 * Shows the locked files of one media type as a grid of folders and lets the user open, delete or
 * unlock a whole folder. The media type comes from the "currentDivision" intent extra. On each
 * start, LoadTask runs queryFolders on a background thread against the lockedfiles table, and
 * displayFolders then binds the resulting groups to FolderAdapter. A tap on a cell opens a child
 * screen. A long press or the more button opens a popup; through handleFolderAction it starts
 * DeleteTask or UnlockTask, and both finish by calling reloadFolders. All three tasks share
 * progressDialog, and the adapter reads the cell sizes set by updateGridSizing. The finishOnPause
 * flag decides whether the next pause closes the screen with result 1234.
 */
package kk.new_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import inno.applocker.R;

import java.io.File;
import java.util.ArrayList;

import kk.ads.DeviceUtils;
import kk.ads.FileDeleter;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import kk.androidutils.InstanceMessageUtils;
import kk.applocker.UILApplication;
import app.helper.CommonUtils;
import app.helper.FileIconResolver;
import app.helper.FileLockDatabase;
import app.helper.ForegroundImageView;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;
import kk.model.Item;
import kk.model.ItemGroup;

/**
 * The tasks and the adapter are inner, non-static classes because they read and write this
 * activity's fields directly: mediaType, dbHelper, progressDialog, itemWidth and itemPadding.
 */
public class ImageListHiddenActivity extends BaseActivity {

	/**
	 * Only the database error path logs, and it uses its own "DB Error" tag rather than this one.
	 */
	private final String TAG = "ImageListHiddenActivity";

	/**
	 * Built once in onCreate and used only for image folder covers. RGB_565 stores two bytes per
	 * pixel, half of ARGB_8888, and the placeholder is shown while loading, for an empty URI and
	 * on failure.
	 */
	private DisplayImageOptions thumbnailOptions;
	private GridView gridView;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private FloatingActionButton addButton;

	private ImageView noFilesView;

	/**
	 * Refilled on every query with the non-empty stored names from column 2 of the matching rows.
	 */
	private ArrayList<String> fileNames;
	/**
	 * Distinct folder titles in first-seen order. Index i here always matches index i of the list
	 * queryFolders builds, and the list is passed to child screens as "allfolders".
	 */
	private ArrayList<String> folderNames;

	/**
	 * Kept so that reloadFolders can tell whether a query is still pending or running before it
	 * starts another.
	 */
	private LoadTask loadTask;
	/**
	 * Shared by all three tasks: each onPreExecute replaces it, and onPause dismisses and nulls
	 * it, so every later use checks for null first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created on the first non-empty load, then reused through setFolders so the grid keeps its
	 * adapter.
	 */
	private FolderAdapter folderAdapter;

	private FileLockDatabase dbHelper;

	/**
	 * Reset to true in onStart and at the end of every onPause. Each path that launches one of
	 * this app's screens or the system tree picker clears it first, so the pause that follows does
	 * not finish the activity.
	 */
	private boolean finishOnPause;
	private SharedPreferences prefs;

	// 1 = images, 2 = videos, 3 = documents
	private int mediaType = 1;

	/**
	 * Set from CommonUtils.getDpiLevel; only the values 1, 2 and 3 change itemWidth.
	 */
	private int screenSizeClass;
	private DisplayMetrics displayMetrics;
	/**
	 * Both values are recomputed by updateGridSizing and read by getView for every cell, so a
	 * change here resizes all cells on the next bind.
	 */
	private int itemWidth;
	private int itemPadding;

	private AdView adView;
	/**
	 * True when CommonUtils.loadSavedData returns "Success"; in that case no ad is requested and
	 * adView keeps its layout visibility.
	 */
	private boolean adsRemoved;

	// Picks the column count from media type, orientation and screen size class
	private void updateGridSizing() {
		// A class outside 1 to 3 matches no branch, so itemWidth keeps its previous value, which
		// is 0 before the first call.
		screenSizeClass = CommonUtils.getDpiLevel(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Images and videos get fewer, wider cells than documents. In portrait with class 1, a
		// photo cell is half the screen width and a document cell a third.
		if ((mediaType == 1) || (mediaType == 2)) {
			if (DeviceUtils.isLandscape()) {
				if (screenSizeClass == 1)
					itemWidth = displayMetrics.widthPixels / 3;
				else if (screenSizeClass == 2)
					itemWidth = displayMetrics.widthPixels / 4;
				else if (screenSizeClass == 3)
					itemWidth = displayMetrics.widthPixels / 4;
			} else {
				if (screenSizeClass == 1)
					itemWidth = displayMetrics.widthPixels / 2;
				else if (screenSizeClass == 2)
					itemWidth = displayMetrics.widthPixels / 3;
				else if (screenSizeClass == 3)
					itemWidth = displayMetrics.widthPixels / 3;
			}
		} else if (mediaType == 3) {
			if (DeviceUtils.isLandscape()) {
				if (screenSizeClass == 1)
					itemWidth = displayMetrics.widthPixels / 4;
				else if (screenSizeClass == 2)
					itemWidth = displayMetrics.widthPixels / 5;
				else if (screenSizeClass == 3)
					itemWidth = displayMetrics.widthPixels / 5;
			} else {
				if (screenSizeClass == 1)
					itemWidth = displayMetrics.widthPixels / 3;
				else if (screenSizeClass == 2)
					itemWidth = displayMetrics.widthPixels / 4;
				else if (screenSizeClass == 3)
					itemWidth = displayMetrics.widthPixels / 4;
			}
		}

		// For a portrait 1080 px screen, class 2 and images, itemWidth starts at 360, itemPadding
		// becomes 90, and itemWidth drops by 30 to 330. The vertical spacing is then 90 / 4 = 22
		// in integer math.
		itemPadding = itemWidth / 4;
		itemWidth -= itemPadding / 3;

		// getView sizes every cell to this same itemWidth, so the cell contents match the column
		// width set here.
		gridView.setColumnWidth(itemWidth);
		gridView.setVerticalSpacing(itemPadding / 4);
	}

	private void showFolderPopup(final View anchor, final ItemGroup folder) {
		// Used both for a long press on a thumbnail and for the more button; the anchor is
		// whichever view was touched.
		PopupMenu pop = new PopupMenu(this, anchor);
		pop.getMenuInflater().inflate(R.menu.popup_menu_album_cover,
				pop.getMenu());

		pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// These action strings must match the literals compared in handleFolderAction
				// exactly, or the click does nothing. Returning true marks every menu click as
				// handled.
				if (item.getItemId() == R.id.popup_m_unlock)
					handleFolderAction("UnLock Folder", folder);
				else if (item.getItemId() == R.id.popup_m_delete)
					handleFolderAction("Delete", folder);
				return true;
			}
		});

		pop.show();
	}

	private void handleFolderAction(String action, final ItemGroup folder) {
		if (action.equals("Delete")) {

			// The same storage gate guards delete and unlock. When a storage root is configured,
			// the folder has items, the first item's storage root starts with that configured
			// root, and no external storage permission is recorded, the action is held back and
			// the user is asked for access instead. Only the first item's root is tested.
			if (StorageChecks.isRootConfigured()
					&& folder.getItems().size() > 0
					&& MediaScanner.findStorageRoot(
							folder.getItems().get(0).getUrl()).startsWith(
							StorageChecks.getStorageRoot())
					&& !StorageChecks.hasExternalStoragePermission()) {
				if (DeviceUtils.isKitKat()) {
					InstanceMessageUtils.showMessage(this,
							getString(R.string.Info),
							getString(R.string.kitkat_external_memory_msg),
							getString(R.string.Ok));
				} else {
					// The access dialog leads to the system tree picker, which pauses this screen;
					// clearing the flag keeps that pause from finishing it. The picker's answer
					// comes back as request 42 in onActivityResult.
					finishOnPause = false;
					StorageChecks.showSdCardAccessDialog(this);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.warnig));
				builder.setMessage(String.format(
						getString(R.string.confirm_delete), folder.getTitle()));
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// DeleteTask gets the folder's item list for the file deletions
								// and its title for the database deletion.
								new DeleteTask(folder.getItems(), folder
										.getTitle()).execute();
							}
						});
				builder.setNegativeButton(getString(R.string.no), null);
				builder.show();
			}
		} else if (action.equals("UnLock Folder")) {

			// Same gate as the delete branch, so an unlock on storage without granted access also
			// ends in the message or the access dialog.
			if (StorageChecks.isRootConfigured()
					&& folder.getItems().size() > 0
					&& MediaScanner.findStorageRoot(
							folder.getItems().get(0).getUrl()).startsWith(
							StorageChecks.getStorageRoot())
					&& !StorageChecks.hasExternalStoragePermission()) {
				if (DeviceUtils.isKitKat()) {
					InstanceMessageUtils.showMessage(this,
							getString(R.string.Info),
							getString(R.string.kitkat_external_memory_msg),
							getString(R.string.Ok));
				} else {
					finishOnPause = false;
					StorageChecks.showSdCardAccessDialog(this);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.warnig));
				builder.setMessage(String.format(
						getString(R.string.are_you_sure_you_want_to_unLock),
						folder.getTitle()));
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A folder with no items, which queryFolders creates for rows
								// whose stored name is empty, starts no unlock.
								if ((folder != null)
										&& (folder.getItems().size() > 0))
									new UnlockTask(folder.getItems())
											.execute();
							}
						});
				builder.setNegativeButton(getString(R.string.no), null);
				builder.show();
			}
		}
	}

	private void displayFolders(ArrayList<ItemGroup> folders,
			boolean isOrientationChange) {

		// The empty-state image depends on media type and replaces the loading placeholder set in
		// onCreate; it is set even when the grid will be shown.
		if (mediaType == 1)
			noFilesView.setImageResource(R.drawable.no_images);
		else if (mediaType == 2)
			noFilesView.setImageResource(R.drawable.no_videos);
		if (mediaType == 3)
			noFilesView.setImageResource(R.drawable.no_docs);

		if (!isOrientationChange) {
			if ((folders != null) && (folders.size() > 0)) {
				// A new adapter is made when none exists or the grid has none. Otherwise the
				// existing one gets the new list, so scroll state and views are kept.
				if ((folderAdapter == null) || (gridView.getAdapter() == null)) {
					folderAdapter = new FolderAdapter(this, folders);
					gridView.setAdapter(folderAdapter);
				} else {
					folderAdapter.setFolders(folders);
					folderAdapter.notifyDataSetChanged();
				}

				noFilesView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);

				YoYo.with(Techniques.FadeIn).duration(500).playOn(gridView);
			} else {
				// A null or empty list shows the empty-state image and hides the grid.
				noFilesView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
		} else {
			// On a rotation the folders argument is ignored (onConfigurationChanged passes null);
			// rebinding the current rows makes getView apply the new itemWidth without querying
			// the database again.
			if (folderAdapter != null) {
				folderAdapter.notifyDataSetChanged();
			}

			YoYo.with(Techniques.FadeIn).duration(500).playOn(gridView);
		}
	}

	/**
	 * Every branch clears finishOnPause and starts its child with request code 0, passing the
	 * folder title and the full folder list. The screen class is the only difference between
	 * branches.
	 */
	private void openFolder(ItemGroup folder) {
		if (mediaType == 1) {
			finishOnPause = false;
			Intent intent = new Intent(ImageListHiddenActivity.this,
					ImageChildListHiddenActivity.class);
			intent.putExtra("foldername", folder.getTitle());
			intent.putStringArrayListExtra("allfolders", folderNames);
			startActivityForResult(intent, 0);
		} else if (mediaType == 2) {
			finishOnPause = false;
			Intent intent = new Intent(ImageListHiddenActivity.this,
					VideoChildListHiddenActivity.class);
			intent.putExtra("foldername", folder.getTitle());
			intent.putStringArrayListExtra("allfolders", folderNames);
			startActivityForResult(intent, 0);
		} else if (mediaType == 3) {
			finishOnPause = false;
			Intent intent = new Intent(ImageListHiddenActivity.this,
					DocChildListHiddenActivity.class);
			intent.putExtra("foldername", folder.getTitle());
			intent.putStringArrayListExtra("allfolders", folderNames);
			startActivityForResult(intent, 0);
		}
	}

	// Groups the locked files of the current media type by folder name
	private ArrayList<ItemGroup> queryFolders() {
		fileNames.clear();
		folderNames.clear();
		ArrayList<ItemGroup> folders = new ArrayList<ItemGroup>();

		// The query, the cursor reads and the shared lists all run on the LoadTask background
		// thread.
		SQLiteDatabase database = dbHelper.dbHelper.getReadableDatabase();
		try {
			Cursor c = null;

			// Only rows whose type column equals the current media type's word are read, so each
			// screen shows one media type.
			if (mediaType == 1) {
				c = database
						.rawQuery(
								"select * from lockedfiles where type='image'",
								null);
			} else if (mediaType == 2) {
				c = database
						.rawQuery(
								"select * from lockedfiles where type='video'",
								null);
			} else if (mediaType == 3) {
				c = database.rawQuery(
						"select * from lockedfiles where type='doc'", null);
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Item item = new Item();
					// Columns are read by position: 0 is the path under the hidden ".innoapplock"
					// directory, 1 the folder title, 2 the stored file name, 3 the cover.
					item.setUrl(c.getString(0));
					item.setTitle(c.getString(1));
					item.setDetail(c.getString(2));
					item.setCover(c.getString(3));

					// A row with an empty stored name still creates its folder but adds no item.
					// For example, rows (A, "x.jpg"), (A, "") and (B, "") give folder A with 1
					// item and folder B with 0, folderNames [A, B] and fileNames [x.jpg].
					if (!TextUtils.isEmpty(c.getString(2)))
						fileNames.add(c.getString(2));

					if (!folderNames.contains(c.getString(1))) {
						folderNames.add(c.getString(1));

						ItemGroup folder = new ItemGroup();
						folder.setTitle(c.getString(1));

						ArrayList<Item> items = new ArrayList<Item>();
						if (!TextUtils.isEmpty(c.getString(2)))
							items.add(item);
						folder.setItems(items);

						folders.add(folder);
					} else {
						// This index lookup is valid only because folderNames and folders are
						// appended together, one entry each, for every new title.
						int folderIndex = folderNames.indexOf(c.getString(1));
						ItemGroup existingFolder = folders.get(folderIndex);
						ArrayList<Item> items = existingFolder.getItems();
						if (!TextUtils.isEmpty(c.getString(2)))
							items.add(item);
					}
				} while (c.moveToNext());
			}

			c.close();
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}

		return folders;
	}

	private void reloadFolders() {
		// An AsyncTask instance can run only once, so a new one is made. A call made while the
		// previous task is pending or running is simply dropped.
		if (loadTask == null) {
			loadTask = new LoadTask();
			loadTask.execute();
		} else if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 42: SD card tree picked for write access
		if (requestCode == 42) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked tree is accepted only when its resolved path equals the configured
				// storage root.
				Uri treeUri = data.getData();
				String path = UriUtils.getPath(treeUri);
				if (StorageChecks.getStorageRoot().equals(path)) {
					// Taking the persistable grant keeps read and write access after restarts. The
					// two preference writes then record the tree URI and a granted flag under the
					// keys shown.
					getContentResolver().takePersistableUriPermission(treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					prefs.edit()
							.putString("storage_test_external_uri",
									treeUri.toString()).commit();
					prefs.edit()
							.putBoolean(
									"storage_test_external_storage_permission",
									true).commit();
				} else {
					// A wrong tree was picked; continuing reopens the picker with the same request
					// code 42, so this loop repeats until the right tree is chosen or the user
					// cancels.
					InstanceMessageUtils.showMessage(
							this,
							getString(R.string.Info),
							getString(R.string.please_select_only_sdcard),
							getString(R.string.continue_txt),
							getString(R.string.cancel),
							new InstanceMessageUtils.OkClickListener() {
								@Override
								public void onClick() {
									finishOnPause = false;
									Intent intent = new Intent(
											Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, 42);
								}
							});
				}
			} else {
				// The picker was cancelled; the same retry offer is shown, with its own message.
				InstanceMessageUtils.showMessage(this,
						getString(R.string.Info),
						getString(R.string.must_select_only_sdcard),
						getString(R.string.continue_txt),
						getString(R.string.cancel),
						new InstanceMessageUtils.OkClickListener() {
							@Override
							public void onClick() {
								finishOnPause = false;
								Intent intent = new Intent(
										Intent.ACTION_OPEN_DOCUMENT_TREE);
								startActivityForResult(intent, 42);
							}
						});
			}
		} else if (resultCode == 1234) {
			// A child screen asked to close the whole stack
			Intent anIntent = new Intent();
			// The 1234 result is passed on unchanged so each screen above this one in the stack
			// also closes.
			setResult(1234, anIntent);
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The sizes are recomputed first so that the rebind in displayFolders uses the new width.
		updateGridSizing();

		displayFolders(null, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are loaded first because the theme call needs them, and the theme is applied
		// before the layout is inflated.
		LockSetup.setActivityTheme(this, prefs);
		setContentView(R.layout.imagelist_hidden_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		setupActionBar(getSupportActionBar());

		gridView = (GridView) findViewById(R.id.imageGrid);
		noFilesView = (ImageView) findViewById(R.id.imgNoFiles);
		addButton = (FloatingActionButton) findViewById(R.id.fab_add_new);

		// The loading image stays until the first LoadTask result makes displayFolders set the
		// empty-state image or show the grid.
		noFilesView.setImageResource(R.drawable.loading_placeholder);

		dbHelper = new FileLockDatabase(this);

		thumbnailOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.album_placeholder_image)
				.showImageForEmptyUri(R.drawable.album_placeholder_image)
				.showImageOnFail(R.drawable.album_placeholder_image)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		fileNames = new ArrayList<String>();
		folderNames = new ArrayList<String>();

		// Defaults to 1, images, when the extra is missing.
		mediaType = getIntent().getIntExtra("currentDivision", 1);

		if (mediaType == 1)
			getSupportActionBar().setTitle(getString(R.string.hide_photos));
		else if (mediaType == 2)
			getSupportActionBar().setTitle(getString(R.string.hide_videos));
		else if (mediaType == 3)
			getSupportActionBar().setTitle(getString(R.string.hide_doc));

		// Must follow the gridView lookup and the mediaType read, since it uses both.
		updateGridSizing();
		adsRemoved = (CommonUtils.loadSavedData(this).equals("Success"));
		adView = (AdView) findViewById(R.id.adView);
		if (adsRemoved == false) {
			// The ad view is revealed only after an ad actually loads.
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

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared so that opening the picker screen does not finish this one. Request code
				// 0 means a 1234 result from that screen also closes this one.
				finishOnPause = false;

				if (mediaType == 1) {
					Intent intent = new Intent(ImageListHiddenActivity.this,
							ImageListActivity.class);
					intent.putExtra("currentDivision", 1);
					startActivityForResult(intent, 0);
				} else if (mediaType == 2) {
					Intent intent = new Intent(ImageListHiddenActivity.this,
							ImageListActivity.class);
					intent.putExtra("currentDivision", 2);
					startActivityForResult(intent, 0);
				} else if (mediaType == 3) {
					Intent intent = new Intent(ImageListHiddenActivity.this,
							ImageListActivity.class);
					intent.putExtra("currentDivision", 3);
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's home button behaves like back. The method returns true for every item,
		// including ones it ignores.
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
		// Dismissing here keeps the dialog from outliving the window. Nulling it makes any running
		// task's progress and finish steps skip the dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		// Leaving the app (not to an own screen) closes the locked area
		if (finishOnPause) {
			Intent anIntent = new Intent();
			setResult(1234, anIntent);
			finish();
		}
		// Re-armed after each pause, so only the single pause right after a flag-clearing launch
		// is spared.
		finishOnPause = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		finishOnPause = true;

		// Reloads each time the screen becomes visible, so changes made in child screens show on
		// return.
		reloadFolders();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The folder at CommonUtils.shareDir is deleted recursively on its own thread, so onStop
		// returns without waiting for the deletion.
		Thread shareThread = new Thread() {
			@Override
			public void run() {
				File shareDir = new File(CommonUtils.shareDir);
				if (shareDir.exists()) {
					FileDeleter fileDeleter = new FileDeleter();
					fileDeleter.delete(shareDir);
				}
			}
		};

		shareThread.start();
	}

	/**
	 * The query runs in doInBackground. onPreExecute and onPostExecute run on the main thread,
	 * showing the dialog and then handing the result to displayFolders.
	 */
	class LoadTask extends AsyncTask<Void, Void, ArrayList<ItemGroup>> {

		@Override
		protected ArrayList<ItemGroup> doInBackground(Void... params) {
			return loadFolders(params);
		}

		protected ArrayList<ItemGroup> loadFolders(Void... params) {
			return queryFolders();
		}

		@Override
		protected void onPostExecute(ArrayList<ItemGroup> result) {
			finishLoad(result);
		}

		protected void finishLoad(ArrayList<ItemGroup> result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			displayFolders(result, false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ImageListHiddenActivity.this,
					null, getString(R.string.loading));
		}

	}

	class DeleteTask extends AsyncTask<Void, String, Void> {

		private ArrayList<Item> items;
		/**
		 * Starts at 1 so the first progress message reads item 1 of N rather than 0.
		 */
		private int itemIndex = 1;
		private String folderName;

		public DeleteTask(ArrayList<Item> items, String folderName) {
			this.items = items;
			this.folderName = folderName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return deleteItems(params);
		}

		protected Void deleteItems(Void... params) {

			if (mediaType == 1) {
				// Database rows for the whole folder and type are removed before any file is
				// deleted.
				dbHelper.deleteByPathAndType("lockedfiles", folderName,
						"image");
			} else if (mediaType == 2) {
				dbHelper.deleteByPathAndType("lockedfiles", folderName,
						"video");
			} else if (mediaType == 3) {
				dbHelper.deleteByPathAndType("lockedfiles", folderName,
						"doc");
			}

			for (Item item : items) {

				// Shows the current index and the total; for the third of five files the message
				// gets 3 and 5.
				publishProgress(String.format(
						getString(R.string.deleting_items), itemIndex++,
						items.size()));

				// Each locked file lives at the storage root of its path, followed by
				// "/.innoapplock/" and the stored path.
				FileUtils.deleteFile(MediaScanner.findStorageRoot(item.getUrl())
						+ "/.innoapplock/" + item.getUrl());

			}
			// Called once, after every file in the loop has been handled.
			LockerConfigManager.getInstance(ImageListHiddenActivity.this)
					.exportDatabaseToConfig();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDelete(result);
		}

		protected void finishDelete(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Toast.makeText(ImageListHiddenActivity.this,
					getString(R.string.successfully_deleted),
					Toast.LENGTH_LONG).show();

			// Reloading drops the deleted folder from the grid.
			reloadFolders();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ImageListHiddenActivity.this,
					null, getString(R.string.deleting));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showDeleteProgress(values);
		}

		protected void showDeleteProgress(String... values) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}
	}

	class UnlockTask extends AsyncTask<Void, String, Void> {

		private ArrayList<Item> items;
		private int itemIndex = 1;
		/**
		 * Counts items that were skipped; the final toast reports this count.
		 */
		private int failed;

		public UnlockTask(ArrayList<Item> items) {
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return unlockItems(params);
		}

		// Moves each locked file back to a visible folder and rescans it
		protected Void unlockItems(Void... params) {

			for (Item item : items) {

				publishProgress(String.format(
						getString(R.string.unlocking_items), itemIndex++,
						items.size()));
				File targetFile;

				// The destination stays on the same storage root as the locked file. With root
				// "/storage/emulated/0", title "Trip" and stored name "a.jpg", the file goes to
				// "/storage/emulated/0/AppLock_unlocked_files/Trip/a.jpg".
				String storageRoot = MediaScanner.findStorageRoot(item.getUrl());

				targetFile = new File(storageRoot + "/AppLock_unlocked_files/"
						+ item.getTitle());
				if (!targetFile.exists()) {
					// The shared parent directory is made first, then the folder's own directory
					// inside it.
					FileUtils.ensureDirectory(new File(storageRoot
							+ "/AppLock_unlocked_files"));
					FileUtils.ensureDirectory(new File(storageRoot
							+ "/AppLock_unlocked_files/" + item.getTitle()));
				}

				// If the destination directory still does not exist, its name is taken there or the
				// move fails, the item is skipped. Its database row and locked file are left as
				// they are. The file keeps its stored name (detail) inside the destination folder.
				if (targetFile.exists() && !new File(targetFile, item.getDetail()).exists()
						&& FileUtils.moveFile(storageRoot + "/.innoapplock/"
						+ item.getUrl(), storageRoot
						+ "/AppLock_unlocked_files/" + item.getTitle()
						+ "/" + item.getDetail())) {
					// The row is removed by file id only after a successful move, so a failed item
					// stays locked and listed.
					dbHelper.deleteByFileId("lockedfiles", item.getUrl());

					// A scan is requested so media apps can find the restored file; the completion
					// callback does nothing.
					MediaScannerConnection.scanFile(
							ImageListHiddenActivity.this,
							new String[] { storageRoot
									+ "/AppLock_unlocked_files/"
									+ item.getTitle() + "/" + item.getDetail() },
							null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							});
				} else {
					failed++;
				}

			}
			LockerConfigManager.getInstance(ImageListHiddenActivity.this)
					.exportDatabaseToConfig();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			finishUnlock(result);
		}

		protected void finishUnlock(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// With no failures the plain success text is shown; otherwise the failure count fills
			// the message, for example 2 when two items were skipped.
			Toast.makeText(ImageListHiddenActivity.this, failed == 0
					? getString(R.string.successfully_unlocked)
					: String.format(getString(R.string.not_all_unlocked), failed),
					Toast.LENGTH_LONG).show();

			reloadFolders();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ImageListHiddenActivity.this,
					null, getString(R.string.loading));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showUnlockProgress(values);
		}

		protected void showUnlockProgress(String... values) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}
	}

	/**
	 * Binds each folder to a grid cell sized from itemWidth and itemPadding, with a cover taken
	 * from the folder's first item.
	 */
	private class FolderAdapter extends BaseAdapter {

		private ArrayList<ItemGroup> folders;
		private LayoutInflater inflater;
		private Typeface typeface;

		public FolderAdapter(Activity activity,
                             ArrayList<ItemGroup> folders) {
			this.folders = folders;
			this.inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The font is loaded from assets once per adapter and applied to each name view.
			this.typeface = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular_0.ttf");
		}

		public void setFolders(ArrayList<ItemGroup> folders) {
			this.folders = folders;
		}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder;
			// A layout is inflated only when no recycled view is offered; the holder in the tag
			// saves the lookups on reuse.
			if (convertView == null) {
				holder = new FolderViewHolder();
				convertView = inflater
						.inflate(R.layout.imagelist_items, null);
				holder.overallLayout = (RelativeLayout) convertView
						.findViewById(R.id.overall_relative_parent);
				holder.imageLayout = (RelativeLayout) convertView
						.findViewById(R.id.image_relative_parent);
				holder.thumbnail = (ForegroundImageView) convertView
						.findViewById(R.id.imageview1);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.folderNameDisplay);
				holder.moreButton = (ImageView) convertView
						.findViewById(R.id.albumMoreBut);
				convertView.setTag(holder);
			} else
				holder = (FolderViewHolder) convertView.getTag();

			final ItemGroup folder = folders.get(position);
			// The label shows the title and item count, for example "Trip (3)". Rows with an empty
			// stored name add nothing to the count.
			holder.nameView.setText(folder.getTitle() + " ("
					+ folder.getItems().size() + ")");
			holder.nameView.setTypeface(typeface, Typeface.NORMAL);
			holder.nameView.setSelected(true);

			holder.overallLayout.getLayoutParams().width = itemWidth;
			// With itemWidth 330 and itemPadding 90, the cell is 330 + (90 - 22) = 398 px tall,
			// leaving 68 px under the square image for the name.
			holder.overallLayout.getLayoutParams().height = itemWidth
					+ (itemPadding - (itemPadding / 4));

			holder.imageLayout.getLayoutParams().width = itemWidth;
			holder.imageLayout.getLayoutParams().height = itemWidth;

			holder.thumbnail.getLayoutParams().width = itemWidth;
			holder.thumbnail.getLayoutParams().height = itemWidth;

			holder.thumbnail.setMaxHeight(itemWidth);
			holder.thumbnail.setMaxWidth(itemWidth);

			// Each branch sets the thumbnail on every bind, so a recycled cell never keeps another
			// folder's cover.
			if (mediaType == 1) {
				String storageRoot = "";
				if (folder.getItems().size() > 0) {
					storageRoot = MediaScanner.findStorageRoot(folder.getItems()
							.get(0).getUrl());

					// Photo covers are loaded through the image loader from a file URI.
					imageLoader.displayImage("file://" + storageRoot
							+ "/.innoapplock/"
							+ folder.getItems().get(0).getUrl(),
							holder.thumbnail, thumbnailOptions);
				} else {
					holder.thumbnail
							.setImageResource(R.drawable.album_placeholder_image);
				}
			} else if (mediaType == 2) {
				String storageRoot = "";
				if (folder.getItems().size() > 0) {
					storageRoot = MediaScanner.findStorageRoot(folder.getItems()
							.get(0).getUrl());
					// Video covers go through Picasso, using the scheme defined by
					// VideoThumbnailHandler.
					UILApplication.picasso
							.load(VideoThumbnailHandler.scheme + ":"
									+ storageRoot
									+ "/.innoapplock/"
									+ folder.getItems().get(0).getUrl())
							.fit()
							.centerCrop()
							.placeholder(R.drawable.album_placeholder)
							.into(holder.thumbnail);
				} else {
					holder.thumbnail
							.setImageResource(R.drawable.album_placeholder);
				}
			} else if (mediaType == 3) {
				// Document folders all get the same icon, resolved for an empty file name.
				holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumbnail.setImageResource(FileIconResolver
						.getFileIconResource(""));
			}

			// Listeners are set again on each bind so a recycled cell acts on its current folder,
			// not the one it first showed.
			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFolder(folder);
				}
			});

			holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showFolderPopup(v, folder);
					return true;
				}
			});

			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFolderPopup(v, folder);
				}
			});

			return convertView;
		}

		/**
		 * Holds the child views of one cell so getView finds them without searching the layout
		 * again.
		 */
		private class FolderViewHolder {
			RelativeLayout overallLayout;
			RelativeLayout imageLayout;
			ForegroundImageView thumbnail;
			TextView nameView;
			ImageView moreButton;
		}

	}

}
