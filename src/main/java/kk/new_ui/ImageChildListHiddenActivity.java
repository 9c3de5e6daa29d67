/*
 * Shows the hidden images of one folder as a grid and lets the user view, unlock, delete or share
 * them. onStart loads the folder's rows from the lockedfiles table into items, and refreshGrid
 * binds them through ImageAdapter. A tap opens the viewer, while a long press or the edit item
 * enters selection mode, where selectedItems collects the picks that the unlock, delete and share
 * buttons hand to background tasks. Hidden files live at <storage root>/.innoapplock/<url>. Each
 * start sets finishOnPause, and it is cleared only before this screen opens another one (SD card
 * access, viewer, share chooser); any other pause sets result 1234 and closes the screen.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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

import kk.androidutils.InstanceMessageUtils;
import kk.ads.DeviceUtils;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import kk.model.Item;

public class ImageChildListHiddenActivity extends BaseActivity {

	
	private final String TAG = ImageChildListHiddenActivity.class
			.getSimpleName();
	private GridView imageGrid;
	private Button unlockButton;
	private Button deleteButton;
	private Button shareButton;
	private ImageView emptyView;
	private FileLockDatabase dbHelper;

	/**
	 * True while the grid is in multi-select mode; getView, both click listeners and updateTitle
	 * all branch on it.
	 */
	private boolean selectionMode;
	private MenuItem editItem;
	private MenuItem selectAllItem;
	private MenuItem cancelItem;
	private RelativeLayout bottomLayout;
	private SharedPreferences prefs;
	
	// Finish the activity when it is paused, unless another screen is opened on purpose
	private boolean finishOnPause;

	private ImageAdapter adapter;
	/**
	 * Shared loader instance; how each cell's image is cached and decoded comes from
	 * displayOptions.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	private String folderName;
	/**
	 * Images of the current folder, rebuilt by loadLockedFiles on every start; the adapter and
	 * both listeners index it directly by grid position.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Items the user has ticked, kept alongside each Item's own selected flag; the code sets and
	 * clears the two together.
	 */
	private ArrayList<Item> selectedItems = new ArrayList<Item>();
	/**
	 * Folder names handed on to the image viewer; onCreate removes the current folder from it.
	 */
	private ArrayList<String> allFolders = new ArrayList<String>();
	/**
	 * Side length in pixels of each square cell, set by updateColumnWidth and applied to every
	 * cell in getView.
	 */
	private int columnWidth;
	private int screenType;
	private DisplayMetrics metrics;
	private boolean isPurchased;
	private AdView adView;

	/**
	 * Shared by the unlock, delete and share tasks; onPause dismisses and nulls it, which is why
	 * their progress updates check for null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Splits the screen width into 3 or 4 columns in portrait and 5 or 6 in landscape, by density
	 * level: a 1080-pixel-wide portrait screen at level 1 gives 1080 / 3 = 360 pixels per cell. A
	 * level other than 1, 2 or 3 leaves columnWidth at its previous value, which is 0 before the
	 * first call.
	 */
	private void updateColumnWidth() {
		// Update column width
		screenType = CommonUtils.getDpiLevel(this);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (DeviceUtils.isLandscape()) {	
			if (screenType == 1) {
				columnWidth = metrics.widthPixels / 5;
			} else if (screenType == 2) {
				columnWidth = metrics.widthPixels / 6;
			} else if (screenType == 3) {
				columnWidth = metrics.widthPixels / 6;
			}
		} else {
			if (screenType == 1) {
				columnWidth = metrics.widthPixels / 3;
			} else if (screenType == 2) {
				columnWidth = metrics.widthPixels / 4;
			} else if (screenType == 3) {
				columnWidth = metrics.widthPixels / 4;
			}
		}
		
		imageGrid.setColumnWidth(columnWidth);
	}

	/**
	 * The menu item's title acts as the switch: "Select all" ticks every item and flips the title,
	 * any other title unticks them. The list is cleared before refilling so items picked one by
	 * one are not added twice; with 2 of 5 already chosen, selectedItems ends with exactly 5
	 * entries.
	 */
	private void toggleSelectAll(MenuItem item) {
		if (item.getTitle().toString().equals("Select all")) {
			// Select all items
			selectedItems.clear();
			for (Item elem : items) {
				elem.setSelected(true);
				selectedItems.add(elem);
			}
			item.setTitle("Unselect all");
			item.setIcon(R.drawable.unselect_all);
		} else {
			// Unselect all items
			for (Item elem : items) {
				elem.setSelected(false);
				selectedItems.remove(elem);
			}
			item.setTitle("Select all");
			item.setIcon(R.drawable.select_all);
		}

		refreshGrid();
		updateTitle();
	}

	/**
	 * A call made before onCreateOptionsMenu has stored the menu items does nothing; the menu's
	 * own call applies the state once they exist. Turning it on shows select all, cancel and the
	 * three action buttons; turning it off hides them, shows edit only when the folder has images,
	 * and clears every selection.
	 */
	private void setSelectionMode(boolean on) {
		if (editItem != null) {
			if (on) {
				selectionMode = true;
				editItem.setVisible(false);
				selectAllItem.setVisible(true);
				cancelItem.setVisible(true);

				shareButton.setVisibility(View.VISIBLE);
				unlockButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				selectionMode = false;
				bottomLayout.setVisibility(View.VISIBLE);
				if (items.size() > 0) {
					editItem.setVisible(true);
				} else {
					editItem.setVisible(false);
				}

				selectAllItem.setVisible(false);
				// The toggle goes by its title, so the next selection starts at select all.
				selectAllItem.setTitle("Select all");
				selectAllItem.setIcon(R.drawable.select_all);
				cancelItem.setVisible(false);

				shareButton.setVisibility(View.GONE);
				unlockButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);

				getSupportActionBar().setTitle(folderName);
				for (Item elem : items) {
					elem.setSelected(false);
					selectedItems.remove(elem);
				}
			}

			refreshGrid();
			updateTitle();
		}
	}

	private void refreshGrid() {
		// The adapter is created on the first non-empty load and only notified after that. An
		// empty list shows the placeholder image.
		if (items != null && items.size() > 0) {
			if (adapter == null) {
				adapter = new ImageAdapter(this);
				imageGrid.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			emptyView.setVisibility(View.GONE);
		} else {
			// When the list has become empty the adapter still has to be told, so the grid drops
			// the old cells.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void enterSelectionMode() {
		setSelectionMode(true);
	}

	private void exitSelectionMode() {
		setSelectionMode(false);
	}

	/**
	 * Returns true to consume the long press, so the grid does not also deliver an item click.
	 * Outside selection mode it enters it and ticks the pressed item, drawing the tick straight on
	 * the pressed cell; inside selection mode it does nothing.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (selectionMode == false) {
				enterSelectionMode();

				Item elem = items.get(position);
				ImageView indicator = (ImageView) view
						.findViewById(R.id.multiselect_indicatorImg);
				indicator.setVisibility(View.VISIBLE);
				elem.setSelected(true);
				indicator.setImageResource(R.drawable.multiselect_tic);
				selectedItems.add(elem);
				updateTitle();
			}
			return true;
		}
	}

	/**
	 * Reads the folder's image rows from lockedfiles. Column 0 becomes the url (hidden file name
	 * and the key used when deleting the row), 1 the title (the folder used when unlocking), 2 the
	 * detail (the file name restored on unlock or share) and 3 the cover. Rows whose column 2 is
	 * null or empty are dropped. An exception is only logged, leaving items as far as it got.
	 */
	private void loadLockedFiles() {
		items.clear();
		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
		try {
			String sql = "select * from lockedfiles where type='image' and filepath='"
					+ CommonUtils.escapeSql(folderName) + "'";

			Cursor cursor = db.rawQuery(sql, null);
			// A new cursor sits before the first row, so moveToFirst is needed, and the count
			// check keeps the do-while from reading an empty result.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Item item = new Item();
					item.setUrl(cursor.getString(0));
					item.setTitle(cursor.getString(1));
					item.setDetail(cursor.getString(2));
					item.setCover(cursor.getString(3));
					if(!TextUtils.isEmpty(cursor.getString(2))){
						items.add(item);
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}


	/**
	 * Only the first selected item's storage root is checked. When an external root is configured,
	 * that item lies under it and access has not been granted, KitKat gets an info message and
	 * later versions get the SD card access dialog in place of the unlock. Otherwise a
	 * confirmation naming the count starts UnlockTask. Nothing happens when no item is selected.
	 */
	private void unlockSelected() {

		// Show alert
		String message;
		if (selectedItems.size() > 0 ) {

			if(StorageChecks.isRootConfigured() && MediaScanner.findStorageRoot(selectedItems.get(0).getUrl()).startsWith(StorageChecks.getStorageRoot()) && !StorageChecks.hasExternalStoragePermission()){
				if (DeviceUtils.isKitKat()) {
					InstanceMessageUtils.showMessage(ImageChildListHiddenActivity.this, getString(R.string.Info),
							getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
				}else{
					// Cleared so the pause caused by the SD card access flow does not close this
					// screen.
					finishOnPause = false;
					StorageChecks.showSdCardAccessDialog(ImageChildListHiddenActivity.this);
				}
			}else {


				message = String.format(
						getString(R.string.you_are_selected_file_do_you_want_to_unlock),
						selectedItems.size());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.unlock));
				builder.setMessage(message);

				builder.setNegativeButton(getString(R.string.cancel), null);

				builder.setPositiveButton(getString(R.string.unlock),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Unlock the selected items if user clicks unlock

								new UnlockTask().execute();
								finishOnPause = false;

							}
						});
				builder.create().show();
			}
		}
	}  
		/**
		 * Same storage check as unlockSelected, on the first selected item only; when it passes, a
		 * confirmation starts DeleteTask. Unlike unlock, confirming here leaves finishOnPause set.
		 */
		private void deleteSelected() {
			// Show alert
			String message;

			if (selectedItems.size() == 0) {
				return;
			}

		if(StorageChecks.isRootConfigured() && MediaScanner.findStorageRoot(selectedItems.get(0).getUrl()).startsWith(StorageChecks.getStorageRoot()) && !StorageChecks.hasExternalStoragePermission()){
			if (DeviceUtils.isKitKat()) {
				InstanceMessageUtils.showMessage(ImageChildListHiddenActivity.this, getString(R.string.Info),
						getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
			}else{
				finishOnPause = false;
				StorageChecks.showSdCardAccessDialog(ImageChildListHiddenActivity.this);
			}
		}else {

			message = String.format(
					getString(R.string.you_are_selected_file_do_you_want_to_delete),
					selectedItems.size());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete));
			builder.setMessage(message);

			builder.setNegativeButton(getString(R.string.cancel), null);

			builder.setPositiveButton(getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Delete the items from list after user clicks
							// delete
							new DeleteTask().execute();
						}
					});
			builder.create().show();
		}
	}


	/**
	 * In selection mode the title shows the number of selected items, or the select_image prompt
	 * when none are ticked; otherwise it shows the folder name.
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
		} else {
			getSupportActionBar().setTitle(folderName);
		}

	}

	/**
	 * In selection mode a tap toggles the item and redraws only the tapped cell's indicator,
	 * without refreshing the grid. Otherwise it opens ImageViewerActivity with the whole items
	 * list, the other folders and the tapped position, under request code 0.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Item item = items.get(position);

			ImageView indicator = (ImageView) view
					.findViewById(R.id.multiselect_indicatorImg);
			if (selectionMode == true) {
				indicator.setVisibility(View.VISIBLE);
				if (item.isSelected()) {
					item.setSelected(false);
					indicator.setImageResource(R.drawable.multiselect_untic);
					selectedItems.remove(item);
					updateTitle();
				} else {
					item.setSelected(true);
					indicator.setImageResource(R.drawable.multiselect_tic);
					selectedItems.add(item);
					updateTitle();
				}
			} else {

				// Open image viewer activity
				finishOnPause = false;
				Intent intent = new Intent(ImageChildListHiddenActivity.this,
						ImageViewerActivity.class);
				intent.putExtra("childlist", items);
				intent.putStringArrayListExtra("allfolders", allFolders);
				intent.putExtra("position", position);
				startActivityForResult(intent,0);

			}
		}

	}

	/**
	 * Request code 42 is the document-tree picker this class launches for SD card access. A picked
	 * tree whose path equals the storage root gets persistable read and write permission, and its
	 * URI and a granted flag are saved in preferences. A different tree or a cancel shows a
	 * message whose continue button clears finishOnPause and relaunches the picker. Any other
	 * request that returns 1234 passes 1234 on to this activity's caller and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==42) {
			if (resultCode == RESULT_OK) {
				Uri selectedUri = data.getData();
				String selectedPath = UriUtils.getPath(selectedUri);
				if (StorageChecks.getStorageRoot().equals(selectedPath)) {

					// Taking the persistable grant keeps access to the tree after the app process
					// ends, not just for this session.
					getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					prefs.edit().putString("storage_test_external_uri", selectedUri.toString()).commit();
					prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
				}else{
					InstanceMessageUtils.showMessage(ImageChildListHiddenActivity.this, getString(R.string.Info),
							getString(R.string.please_select_only_sdcard),
							getString(R.string.continue_txt),
							getString(R.string.cancel),
							new InstanceMessageUtils.OkClickListener() {
								@Override
								public void onClick() {
									finishOnPause = false;
									Intent requestSdCardIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(requestSdCardIntent, 42);

								}
							});
				}
			} else {
				InstanceMessageUtils.showMessage(ImageChildListHiddenActivity.this, getString(R.string.Info),
						getString(R.string.must_select_only_sdcard),
						getString(R.string.continue_txt),
						getString(R.string.cancel),
						new InstanceMessageUtils.OkClickListener() {
							@Override
							public void onClick() {
								finishOnPause = false;
								Intent requestSdCardIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								startActivityForResult(requestSdCardIntent, 42);
							}
						});

			}
		}else{
			if (resultCode == 1234) {
				setResult(1234, new Intent());
				finish();
			}
		}
	}


	/**
	 * Public with a single View parameter, the form Android uses for click handlers named in a
	 * layout.
	 */
	public void deleteClick(View v) {
		deleteSelected();
	}
	/**
	 * Back first leaves selection mode; only a second press leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			exitSelectionMode();
		} else {
			super.onBackPressed();
		}
	};

	/**
	 * Recomputes the cell size for the new width and rebinds the cells so getView applies it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateColumnWidth();
		refreshGrid();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		LockSetup.setActivityTheme(this, prefs);

		setContentView(R.layout.imagechildlist_hidden_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		imageGrid = (GridView) findViewById(R.id.imageGrid);
		imageGrid.setOnItemClickListener(new ItemClickListener());
		imageGrid.setOnItemLongClickListener(new ItemLongClickListener());

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		unlockButton = (Button) findViewById(R.id.unlockimages_but);
		deleteButton = (Button) findViewById(R.id.delete_but);
		shareButton = (Button)findViewById(R.id.shareBut);
		emptyView = (ImageView) findViewById(R.id.imgNoFiles);

		// Ads are requested only when the saved purchase status is not "Success", and the banner
		// is made visible only once an ad has loaded.
		String purchase_status = CommonUtils.loadSavedData(this);
		isPurchased = purchase_status.equals("Success");
		adView = (AdView) findViewById(R.id.adView);
		if (!isPurchased) {
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
			});
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}

		dbHelper = new FileLockDatabase(this);
		// The placeholder shows while loading, for empty URIs and on failure; power-of-two
		// sampling and RGB_565 (2 bytes per pixel against 4 for ARGB_8888) keep grid thumbnails
		// small in memory.
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.album_placeholder_image)
				.showImageForEmptyUri(R.drawable.album_placeholder_image)
				.showImageOnFail(R.drawable.album_placeholder_image)
				.cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.allFolders = getIntent().getStringArrayListExtra("allfolders");
		Intent intent = getIntent();
		folderName = intent.getStringExtra("foldername");
		getSupportActionBar().setTitle(folderName);
		setupActionBar(getSupportActionBar());
		// The viewer gets only the other folders, so the current one is removed from the list
		// passed in.
		allFolders.remove(folderName);

		// Must follow the lookup of imageGrid, since the computed width is set on it.
		updateColumnWidth();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_childlist_hidden_activity_menu,
				menu);
		editItem = menu.findItem(R.id.clh_edit);
		selectAllItem = menu.findItem(R.id.clh_selectall);
		cancelItem = menu.findItem(R.id.clh_cancel);

		// Applies normal mode now that the menu items exist; earlier calls to setSelectionMode
		// were skipped.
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
		return true;
	}

	/**
	 * Dismisses any progress dialog so it is not left on a leaving window. If nothing cleared
	 * finishOnPause since the last start or pause, the screen sets result 1234 and closes; either
	 * way the flag goes back to true, so each clearance covers a single pause.
	 */
	protected void onPause() {
		super.onPause();
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		progressDialog = null;
		if(finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause=true;
	}

	/**
	 * Reloads the folder from the database on every start, so changes made in the viewer show on
	 * return, and resets to normal mode, clearing selections.
	 */
	protected void onStart() {
		super.onStart();
		finishOnPause=true;
		loadLockedFiles();
		refreshGrid();
		setSelectionMode(false);
	}

	/**
	 * Reads the activity's items directly, so notifyDataSetChanged is all that is needed after
	 * that list changes.
	 */
	public class ImageAdapter extends BaseAdapter {

		public LayoutInflater inflater;

		public ImageAdapter(Activity activity) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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
				convertView = inflater.inflate(R.layout.imagechildlist_items,
						null);
				holder.parentLayout = (RelativeLayout) convertView
						.findViewById(R.id.parent_layout);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageview1);
				holder.multiselectIndicator = (ImageView) convertView
						.findViewById(R.id.multiselect_indicatorImg);
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.indicatorImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Item item = items.get(position);

			holder.parentLayout.getLayoutParams().width = columnWidth;
			holder.parentLayout.getLayoutParams().height = columnWidth;
			holder.imageView.setMaxHeight(columnWidth);
			holder.imageView.setMaxWidth(columnWidth);

			String storage = MediaScanner.findStorageRoot(item.getUrl());
			imageLoader.displayImage("file://" + storage + "/.innoapplock/" + item.getUrl(),
					holder.imageView, displayOptions);

			if (selectionMode == true) {
				holder.multiselectIndicator.setVisibility(View.VISIBLE);
				if (item.isSelected() == true) {
					holder.multiselectIndicator
							.setImageResource(R.drawable.multiselect_tic);
				} else {
					holder.multiselectIndicator
							.setImageResource(R.drawable.multiselect_untic);
				}
			} else {
				// In normal mode both overlays are hidden; this adapter only ever hides the plain
				// indicator.
				holder.indicator.setVisibility(View.GONE);
				holder.multiselectIndicator.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			RelativeLayout parentLayout;
			ImageView imageView;
			ImageView multiselectIndicator;
			ImageView indicator;
		}
	}

	/**
	 * Public with a single View parameter, the form Android uses for click handlers named in a
	 * layout.
	 */
	public void unLockButtonClick(View view) {
		unlockSelected();
	}

	/**
	 * Moves each hidden file back to a visible folder, counts the items that cannot be moved,
	 * reports the result and closes the screen.
	 */
	private class UnlockTask extends AsyncTask<Void, String, Void> {

		int counter = 1;
		int failed;
		// Taken when Unlock is pressed: onStart empties selectedItems if the user comes back
		// while the task runs.
		final ArrayList<Item> batch = new ArrayList<Item>(selectedItems);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.loading));
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (Item elem : batch) {
				// counter starts at 1, so for 5 items the format arguments run from (1, 5) to (5,
				// 5).
				publishProgress(String.format(
						getString(R.string.unlocking_items), counter++,
						batch.size()));
				String storage = MediaScanner.findStorageRoot(elem.getUrl());
 					File unlDir = new File(storage + "/AppLock_unlocked_files/"
							+ elem.getTitle());
					// The parent folder is created before the title folder inside it.
					if (!unlDir.exists()) {
						FileUtils.ensureDirectory(new File(storage
								+ "/AppLock_unlocked_files"));
						FileUtils.ensureDirectory(new File(storage
								+ "/AppLock_unlocked_files/"
								+ elem.getTitle()));
					}

					// Items whose target folder still doesn't exist, whose name is taken there or
					// whose move fails are skipped, so their database row and hidden file stay as
					// they were. The destination is <storage
					// root>/AppLock_unlocked_files/<title>/<detail>; the row is removed once the
					// file is there, and the scan afterwards makes it visible to the media store.
					if (unlDir.exists() && !new File(unlDir, elem.getDetail()).exists()
							&& FileUtils.moveFile(storage
								+ "/.innoapplock/" + elem.getUrl(),
								storage + "/AppLock_unlocked_files/"
										+ elem.getTitle() + "/"
										+ elem.getDetail())) {
						dbHelper.deleteByFileId("lockedfiles", elem.getUrl());

 						MediaScannerConnection.scanFile(ImageChildListHiddenActivity.this, new String[] {
								storage + "/AppLock_unlocked_files/"
										+ elem.getTitle() + "/"+ elem.getDetail() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {}
								});
					} else {
						failed++;
					}

			}
			// Runs once after the loop, so the exported config reflects every row removed in this
			// batch.
			LockerConfigManager.getInstance(ImageChildListHiddenActivity.this).exportDatabaseToConfig();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Show unlock progress
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// With 2 of 5 items failing, not_all_unlocked is formatted with 2; finish runs
			// whatever the outcome.
			Toast.makeText(ImageChildListHiddenActivity.this, failed == 0
					? getString(R.string.successfully_unlocked)
					: String.format(getString(R.string.not_all_unlocked), failed),
					Toast.LENGTH_LONG).show();

			finish();
		}
	}

	/**
	 * Removes each selected item's database row and then its hidden file, exports the config once
	 * after the loop, shows a success message and closes the screen.
	 */
	private class DeleteTask extends AsyncTask<Void, String, Void> {

		int counter = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.deleting));
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (Item elem : selectedItems) {
				// Same counting as the unlock: the arguments run from (1, n) to (n, n) for n
				// selected items.
				publishProgress(String.format(
						getString(R.string.deleting_items), counter++,
						selectedItems.size()));
 				 dbHelper.deleteByFileId("lockedfiles", elem.getUrl());
				String storage = MediaScanner.findStorageRoot(elem.getUrl());
					FileUtils.deleteFile(storage
							+ "/.innoapplock/" + elem.getUrl());
			}
			LockerConfigManager.getInstance(ImageChildListHiddenActivity.this).exportDatabaseToConfig();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Show deletion progress
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Toast.makeText(ImageChildListHiddenActivity.this,
					getString(R.string.successfully_deleted), Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}

	/**
	 * Sharing starts only when at least one item is selected.
	 */
	public void shareButClicked(View v) {
		if (selectedItems.size() != 0) {
			new ShareTask().execute();
		}
	}

	/**
	 * Copies each selected hidden file to CommonUtils.shareDir under its detail name and shares
	 * the copies as file URIs.
	 */
	private class ShareTask extends AsyncTask<Void, String, ArrayList<Uri>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this,
					null, getString(R.string.loading));
		}

		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (Item elem : selectedItems) {
				String storage = MediaScanner.findStorageRoot(elem.getUrl());
				File dir = new File(CommonUtils.shareDir);
				// mkdirs returns false when the folder already exists, so isDirectory covers that
				// case; if neither holds, the item is skipped and gets no URI.
				if (dir.mkdirs() || dir.isDirectory()) {
					FileUtils.copyFile(storage + "/.innoapplock/" + elem.getUrl(),
							CommonUtils.shareDir + "/" + elem.getDetail());

					File newFile = new File(CommonUtils.shareDir + "/"
							+ elem.getDetail());
					uris.add(Uri.fromFile(newFile));
				}
			}
			return uris;
		}

		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The chooser takes the user to another screen; clearing the flag keeps this one open
			// behind it.
			finishOnPause = false;
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
			shareIntent.setType("*/*");
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share)));
		}

	}

}
