/*
 * Lists the documents the locker has hidden for one folder, read from the lockedfiles table, and
 * lets the user open, share, unlock or delete them. onStart reloads the shared items list from the
 * database and resets selection; FileAdapter draws that list, while the click listeners and menu
 * switch between browsing and a selection mode whose choices live in selectedItems. Share, unlock
 * and delete run as AsyncTasks that share one progressDialog and work on files under each storage
 * root's .innoapplock folder; unlock and delete then export the database to the locker config and
 * close the screen. finishOnPause makes the screen finish with result 1234 when it is paused,
 * unless an action it started cleared the flag first.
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
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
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

import kk.androidutils.InstanceMessageUtils;
import kk.ads.DeviceUtils;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.ads.StorageChecks;
import kk.ads.UriUtils;
import kk.model.Item;
import app.helper.CommonUtils;
import app.helper.FileIconResolver;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;

public class DocChildListHiddenActivity extends BaseActivity {

	private ListView docList;
	private ImageView noFilesImage;
	private FileAdapter adapter;
	/**
	 * Rows of the current folder; the adapter and the listeners index straight into this list by
	 * position.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Holds the same Item objects as items, so removing an entry drops the row that is shown.
	 */
	private ArrayList<Item> selectedItems = new ArrayList<Item>();
	private Button shareBut, unlockBut, delete_but;
	private boolean selectionMode;
	private MenuItem editItem, selectAllItem, cancelItem;
	/**
	 * Folder names passed in by the caller; onCreate removes the current folder from it.
	 */
	private ArrayList<String> allFolders = new ArrayList<String>();

	private String folderName;
	private ProgressDialog progressDialog;
	private AdView adView;
	private FileLockDatabase dbHelper;
	/**
	 * Set to true in onStart and at the end of onPause, and cleared just before this screen starts
	 * its own viewer, dialog, chooser or picker, so that only that one pause skips finishing.
	 */
	private boolean finishOnPause, isPremium;

	private SharedPreferences prefs;
	private final String TAG = DocChildListHiddenActivity.class.getSimpleName();

	private Intent createOpenIntent(File filePath, String extension) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + filePath),
				getMimeType(extension));
		return intent;
	}

	private String getMimeType(String extension) {
		if (extension.length() > 0) {
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);

			if (mimeType != null) {
				return mimeType;
			}
		}

		return "*/*";
	}

	/**
	 * The adapter is created on the first non-empty load and reused after that. When the list
	 * becomes empty, an existing adapter is still notified so old rows disappear, and the
	 * empty-state image is shown instead.
	 */
	private void refreshList() {
		if (items != null && items.size() > 0) {
			if (adapter == null) {
				adapter = new FileAdapter(DocChildListHiddenActivity.this);
				docList.setAdapter(adapter);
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

	/**
	 * Picks its action from the menu item's title: "Select all" clears selectedItems first, so
	 * nothing is added twice, and then selects every row; any other title unselects every row.
	 */
	private void toggleSelectAll(MenuItem selectAllItem) {
		if (selectAllItem.getTitle().toString().equals("Select all")) {
			selectedItems.clear();
			for (Item item : items) {
				item.setSelected(true);
				selectedItems.add(item);
			}

			selectAllItem.setTitle("Unselect all");
			selectAllItem.setIcon(R.drawable.unselect_all);
		} else {
			for (Item item : items) {
				item.setSelected(false);
				selectedItems.remove(item);
			}

			selectAllItem.setTitle("Select all");
			selectAllItem.setIcon(R.drawable.select_all);
		}

		refreshList();
		updateTitle();
	}

	/**
	 * Returns early until onCreateOptionsMenu has looked up the menu items, which is why
	 * onCreateOptionsMenu calls it again. Switching off also clears every selection and hides the
	 * action buttons.
	 */
	private void setSelectionMode(boolean on) {
		if (editItem == null)
			return;

		if (on) {
			selectionMode = true;
			editItem.setVisible(false);
			selectAllItem.setVisible(true);
			cancelItem.setVisible(true);

			shareBut.setVisibility(View.VISIBLE);
			unlockBut.setVisibility(View.VISIBLE);
			delete_but.setVisibility(View.VISIBLE);
		} else {
			selectionMode = false;
			// The edit item is offered only when there is at least one row to select.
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

			shareBut.setVisibility(View.GONE);
			unlockBut.setVisibility(View.GONE);
			delete_but.setVisibility(View.GONE);

			getSupportActionBar().setTitle(folderName);

			for (Item item : items) {
				item.setSelected(false);
				selectedItems.remove(item);
			}
		}

		refreshList();
		updateTitle();
	}

	private void enterSelectionMode() {
		setSelectionMode(true);
	}

	private void exitSelectionMode() {
		setSelectionMode(false);
	}

	/**
	 * Columns are read by position: 0 is the file id, also used as its name inside .innoapplock; 1
	 * is the folder name used when unlocking; 2 is the shown file name; 5 is the size text. On a
	 * database error the exception is logged and items keeps whatever rows were read before it.
	 */
	private void loadItems() {
		items.clear();

		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(
					"select * from lockedfiles where type='doc' and filepath='"
							+ CommonUtils.escapeSql(folderName) + "'", null);
			// Checked first because the do-while would otherwise read a row from an empty cursor.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Item item = new Item();
					item.setUrl(cursor.getString(0));
					item.setTitle(cursor.getString(1));
					item.setDetail(cursor.getString(2));
					item.setTag(cursor.getString(5));

					// Rows without a file name are skipped, so they never appear and cannot be
					// selected.
					if (!TextUtils.isEmpty(cursor.getString(2)))
						items.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}

	private void unlockSelected() {
		if (selectedItems.size() > 0) {

			// The storage check looks only at the first selected item. If it sits on the
			// configured root and write access has not been granted, KitKat only shows a message,
			// and later versions ask for SD card access instead of unlocking.
			if (StorageChecks.isRootConfigured()
					&& MediaScanner.findStorageRoot(
							selectedItems.get(0).getUrl()).startsWith(
							StorageChecks.getStorageRoot())
					&& !StorageChecks.hasExternalStoragePermission()) {
				if (DeviceUtils.isKitKat()) {
					InstanceMessageUtils.showMessage(
							DocChildListHiddenActivity.this,
							getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
				} else {
					finishOnPause = false;
					StorageChecks
							.showSdCardAccessDialog(DocChildListHiddenActivity.this);
				}
			} else {
				// The confirmation text is formatted with the number of selected files.
				String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_unlock),
						selectedItems.size());

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.unlock));
				builder.setMessage(message);

				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener() {
			        	 @Override
			        	 public void onClick(DialogInterface dialog, int which) {
			        		 // The task starts only after confirmation; the flag is then cleared
			        		 // so the next pause, while the task runs, does not finish the screen
			        		 // early.
			        		 new UnlockTask().execute();

			        		 finishOnPause = false;
			        	 }
			         });

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	private void deleteSelected() {
		if (selectedItems.size() == 0)
			return;

		// Same storage-access gate as unlocking, again decided by the first selected item only.
		if (StorageChecks.isRootConfigured()
				&& MediaScanner.findStorageRoot(
						selectedItems.get(0).getUrl()).startsWith(
						StorageChecks.getStorageRoot())
				&& !StorageChecks.hasExternalStoragePermission()) {
			if (DeviceUtils.isKitKat()) {
				InstanceMessageUtils.showMessage(DocChildListHiddenActivity.this,
						getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
			} else {
				finishOnPause = false;
				StorageChecks
						.showSdCardAccessDialog(DocChildListHiddenActivity.this);
			}
		} else {
			String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete),
					selectedItems.size());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete));
			builder.setMessage(message);

			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 new DeleteTask().execute();
				 }
			 });

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * In selection mode the title shows the selection count; with nothing chosen it uses the
	 * select_image text formatted with 0.
	 */
	private void updateTitle() {
		if (selectionMode) {
			if (selectedItems.size() > 0)
				getSupportActionBar().setTitle(String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
			else
				getSupportActionBar().setTitle(String.format(getString(R.string.select_image), selectedItems.size()));
		} else {
			getSupportActionBar().setTitle(folderName);
		}
	}

	/**
	 * On selecting action bar icons
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, including ones not listed here.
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
		default:
			break;
		}

		return true;
	}

	/**
	 * Draws rows straight from the outer items list; getItemId returns 0 for every row, so the
	 * listeners rely on position only.
	 */
	public class FileAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public FileAdapter(Activity activityIn) {
			this.inflater = (LayoutInflater) activityIn
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private class FileViewHolder {
			ImageView iconView, indicatorView;
			TextView titleView, sizeView;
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
			FileViewHolder viewHolder = null;
			// A new row view is inflated only when no recycled view is offered; its child views
			// are stored in the tag so they are not looked up again.
			if (convertView == null) {
				viewHolder = new FileViewHolder();

				convertView = inflater.inflate(R.layout.videochildlist_items,
						null);

				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.imageview1);
				viewHolder.indicatorView = (ImageView) convertView
						.findViewById(R.id.indicatorImg);

				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.titleTxt);
				viewHolder.sizeView = (TextView) convertView
						.findViewById(R.id.filesizeTxt);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FileViewHolder) convertView.getTag();
			}

			Item entry = items.get(position);
			// The file name is shown as the title and the stored size text below it; selecting the
			// title view lets long names scroll.
			viewHolder.titleView.setText(entry.getDetail());
			viewHolder.titleView.setSelected(true);
			viewHolder.sizeView.setText(entry.getTag());

			String path = MediaScanner.findStorageRoot(entry.getUrl()) + "/.innoapplock/"
					+ entry.getUrl();
			// The icon is chosen from the file name in detail, not from the hidden file's
			// contents.
			viewHolder.iconView.setImageResource(FileIconResolver.getFileIconResource(entry
					.getDetail()));

			// The indicator is set on every bind because recycled views may still show the
			// previous row's selection.
			if (selectionMode) {
				if (entry.isSelected())
					viewHolder.indicatorView.setVisibility(View.VISIBLE);
				else
					viewHolder.indicatorView.setVisibility(View.GONE);
			} else {
				viewHolder.indicatorView.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 42 is the document-tree picker. A result is accepted only when the chosen tree
		// resolves to the configured storage root; the grant is then made persistent and its URI
		// and a granted flag are saved to preferences.
		if (requestCode == 42) {
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				String selectedRoot = UriUtils.getPath(treeUri);

				if (StorageChecks.getStorageRoot().equals(selectedRoot)) {
					getContentResolver().takePersistableUriPermission(treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					prefs.edit()
							.putString("storage_test_external_uri",
									treeUri.toString()).commit();
					prefs.edit()
							.putBoolean("storage_test_external_storage_permission",
									true).commit();
				} else {
					// A different tree was picked: the user is asked to pick again, and the flag
					// is cleared so the picker's pause does not finish this screen.
					InstanceMessageUtils.showMessage(DocChildListHiddenActivity.this,
							getString(R.string.Info), getString(R.string.please_select_only_sdcard),
							getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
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
				// The picker was cancelled, so the same prompt offers to open it again.
				InstanceMessageUtils.showMessage(DocChildListHiddenActivity.this,
						getString(R.string.Info), getString(R.string.must_select_only_sdcard),
						getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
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
			setResult(1234, new Intent());
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences are loaded first because the theme depends on them, and the theme must be
		// set before setContentView.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		LockSetup.setActivityTheme(this, prefs);

		setContentView(R.layout.videochildlist_hidden_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		docList = (ListView) findViewById(R.id.imageList);
		docList.setOnItemClickListener(new ItemClickListener());
		docList.setOnItemLongClickListener(new ItemLongClickListener());

		unlockBut = (Button) findViewById(R.id.unlockimages_but);
		delete_but = (Button) findViewById(R.id.delete_but);
		shareBut = (Button) findViewById(R.id.shareBut);

		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);

		// Ads load only when the saved data equals "Success"; the ad view is made visible only
		// once an ad has loaded.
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

			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}

		dbHelper = new FileLockDatabase(this);

		// Both extras come from the starting intent; the folder name also serves as the toolbar
		// title and the database filter.
		allFolders = getIntent().getStringArrayListExtra("allfolders");
		folderName = getIntent().getStringExtra("foldername");

		getSupportActionBar().setTitle(folderName);

		ActionBar actionBar = getSupportActionBar();
		setupActionBar(actionBar);

		allFolders.remove(folderName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_childlist_hidden_activity_menu,
				menu);

		editItem = menu.findItem(R.id.clh_edit);
		selectAllItem = menu.findItem(R.id.clh_selectall);
		cancelItem = menu.findItem(R.id.clh_cancel);

		// onStart's earlier call returned early because the menu items were still null, so the
		// browse state is applied here.
		setSelectionMode(false);

		return true;
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A long press starts selection mode with the pressed row selected; in selection mode
			// it does nothing. Returning true consumes the press, so no click follows.
			if (!selectionMode) {
				enterSelectionMode();

				Item entry = items.get(position);

				ImageView indicatorImageView = (ImageView) view
						.findViewById(R.id.indicatorImg);
				// Set directly on the pressed view, after enterSelectionMode has refreshed the
				// list.
				indicatorImageView.setVisibility(View.VISIBLE);

				entry.setSelected(true);
				selectedItems.add(entry);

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
			ImageView indicatorImageView = (ImageView) view
					.findViewById(R.id.indicatorImg);

			// In selection mode a tap toggles the row and the title count; a newly selected row's
			// indicator zooms in.
			if (selectionMode) {
				if (item.isSelected()) {
					item.setSelected(false);
					indicatorImageView.setVisibility(View.GONE);
					selectedItems.remove(item);
					
					updateTitle();
				} else {
					item.setSelected(true);
					indicatorImageView.setVisibility(View.VISIBLE);

					indicatorImageView.setAnimation(AnimationUtils
							.loadAnimation(DocChildListHiddenActivity.this, R.anim.zoom_in));

					selectedItems.add(item);
					
					updateTitle();
				}
			} else {
				// Opening an external viewer pauses this screen, so the flag is cleared first.
				finishOnPause = false;

				String path = MediaScanner.findStorageRoot(item.getUrl()) + "/.innoapplock/"
						+ item.getUrl();

				File f = new File(path);
				String ext = item.getDetail().substring(
						item.getDetail().lastIndexOf(".") + 1,
						item.getDetail().length());

				Intent intent = createOpenIntent(f, ext);
				startActivity(intent);
			}
		}

	}

	/**
	 * Dismissing and dropping the dialog means the tasks' later callbacks find it null and skip
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;

		// Leaving the screen any other way finishes it with 1234 so the locked content is not left
		// open; the flag is then reset so a cleared flag covers only one pause.
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}

		finishOnPause = true;
	}

	/**
	 * Items are reloaded on every start so changes made while away are shown, and any selection is
	 * dropped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		finishOnPause = true;

		loadItems();

		refreshList();

		setSelectionMode(false);
	}

	/**
	 * Copies each selected hidden file into the share folder under its shown name and passes file
	 * URIs for the copies to a multi-send chooser.
	 */
	private class ShareTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
		protected ArrayList<Uri> prepareFiles(Void... params) {
			ArrayList<Uri> uris = new ArrayList<Uri>();

			for(Item item : selectedItems) {
				String dir = MediaScanner.findStorageRoot(item.getUrl());
				File shareDirFile = new File(CommonUtils.shareDir);
				// mkdirs returns false when the folder already exists, so isDirectory covers that
				// case; if neither holds, the item is left out of the share.
				if (shareDirFile.mkdirs() || shareDirFile.isDirectory()) {
					FileUtils.copyFile(dir + "/.innoapplock/" + item.getUrl(),
							CommonUtils.shareDir + "/" + item.getDetail());

					final Uri shareUri = Uri.fromFile(new File(CommonUtils.shareDir
							+ "/" + item.getDetail()));

					uris.add(shareUri);
				}
			}

			return uris;
		}

		protected void shareFiles(ArrayList<Uri> shareUris) {
			super.onPostExecute(shareUris);

			if (progressDialog != null)
				progressDialog.dismiss();

			// The chooser pauses this screen, so the flag is cleared to keep it open.
			finishOnPause = false;

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
			shareIntent.setType("*/*");

			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(
					DocChildListHiddenActivity.this, null, getString(R.string.loading));
		}

		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			return prepareFiles(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			shareFiles(result);
		}

	}

	/**
	 * Does nothing when nothing is selected.
	 */
	public void shareButClicked(View v) {
		if (selectedItems.size() == 0)
			return;

		new ShareTask().execute();
	}

	/**
	 * Deletes each selected file's database row and then the hidden file itself, then closes the
	 * screen; counter starts at 1 so progress reads from the first item.
	 */
	private class DeleteTask extends AsyncTask<Void, String, Void> {
		int counter = 1;

		protected Void deleteItems(Void... params) {
			for (Item item : selectedItems) {
				// With three selected items the progress text is formatted with 1, 2 and 3 against
				// a total of 3.
				publishProgress(String.format(getString(R.string.deleting_items), counter++, selectedItems.size()));

				dbHelper.deleteByFileId("lockedfiles", item.getUrl());

				String dir = MediaScanner.findStorageRoot(item.getUrl());
				FileUtils.deleteFile(dir + "/.innoapplock/" + item.getUrl());
			}

			// The config is exported once after the loop, so it reflects all deletions.
			LockerConfigManager.getInstance(DocChildListHiddenActivity.this)
					.exportDatabaseToConfig();

			return null;
		}

		protected void onDeleteFinished(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null)
				progressDialog.dismiss();

			Toast.makeText(DocChildListHiddenActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG)
					.show();

			// Finishes without setting a result, so the caller sees the default one.
			finish();
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(
					DocChildListHiddenActivity.this, null, getString(R.string.deleting));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showProgressMessage(values);
		}

		protected void showProgressMessage(String... values) {
			if (progressDialog != null)
				progressDialog.setMessage(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return deleteItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteFinished(result);
		}

	}

	/**
	 * Goes through deleteSelected so the storage check and the confirmation run first.
	 */
	public void deleteClick(View v) {
		deleteSelected();
	}

	private class UnlockTask extends AsyncTask<Void, String, Void> {
		/**
		 * Counts items that could not be moved; the final toast reports this number.
		 */
		int counter = 1;
		int failed;
		// Taken when Unlock is pressed: onStart empties selectedItems if the user comes back
		// while the task runs.
		final ArrayList<Item> batch = new ArrayList<Item>(selectedItems);

		protected Void unlockItems(Void... params) {
			for(Item item : batch) {
				// Progress is counted against the batch size, so it stays right even if
				// selectedItems changes meanwhile.
				publishProgress(String.format(getString(R.string.unlocking_items), counter++, batch.size()));

				String dir = MediaScanner.findStorageRoot(item.getUrl());
				// Unlocked files go to AppLock_unlocked_files under the file's own storage root,
				// in a subfolder named after the stored folder name.
				String uDir = dir + "/AppLock_unlocked_files/" 
						+ item.getTitle();

				File uDirFile = new File(uDir);

				if (!uDirFile.exists()) {
					// create folder
					FileUtils.ensureDirectory(new File(dir
							+ "/AppLock_unlocked_files"));
					FileUtils.ensureDirectory(new File(dir
							+ "/AppLock_unlocked_files/" + item.getTitle()));

				}

				// The file is moved out of the hidden folder only if the target folder exists,
				// whether it existed before or was just created, and its name is free there; the
				// row is deleted only once it has moved. Otherwise the item stays locked.
				if (uDirFile.exists() && !new File(uDirFile, item.getDetail()).exists()
						&& FileUtils.moveFile(dir + "/.innoapplock/" + item.getUrl(),
							dir + "/AppLock_unlocked_files/"
									+ item.getTitle() + "/" + item.getDetail())) {

					// The row is deleted only after the move has succeeded.
					dbHelper.deleteByFileId(
							"lockedfiles", item.getUrl());

					// Let the media scanner index the unlocked file
					MediaScannerConnection.scanFile(
							DocChildListHiddenActivity.this,
							new String[] {
									dir + "/AppLock_unlocked_files/"
											+ item.getTitle() + "/" + item.getDetail()
							},
							null, new MediaScannerConnection.OnScanCompletedListener() {

								@Override
								public void onScanCompleted(
										String path, Uri uri) {

								}
							});
				} else {
					failed++;
				}
			}

			// Exported once after all moves, failed ones included, so the config matches the
			// remaining rows.
			LockerConfigManager.getInstance(DocChildListHiddenActivity.this)
					.exportDatabaseToConfig();

			return null;
		}

		protected void onUnlockFinished(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null)
				progressDialog.dismiss();

			// With no failures the success text is shown; otherwise, for example with 2 failures,
			// not_all_unlocked is formatted with 2.
			Toast.makeText(DocChildListHiddenActivity.this, failed == 0 ? getString(R.string.successfully_unlocked)
					: String.format(getString(R.string.not_all_unlocked), failed), Toast.LENGTH_LONG).show();

			finish();
		}

		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(
					DocChildListHiddenActivity.this, null, getString(R.string.loading));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showProgressMessage(values);
		}

		/**
		 * The dialog is null once onPause has run, so progress updates are dropped from then on.
		 */
		protected void showProgressMessage(String... values) {
			if (progressDialog != null)
				progressDialog.setMessage(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return unlockItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onUnlockFinished(result);
		}

	}

	/**
	 * Routes through unlockSelected so the storage check and confirmation come before any files
	 * are moved.
	 */
	public void unLockButtonClick(View v) {
		unlockSelected();
	}

}
