/*
 * Lists launchable apps and lets the user mark packages as locked, either one row at a time or
 * through a multi-selection mode. On create, a background task queries launcher activities and
 * marks each row locked when its package appears in the array from LockedAppsStore. It also adds
 * the package installer row and sorts the list, and its completion step binds the adapter and, on
 * first run, sets service preferences and starts DetectorService. Tapping a row opens
 * ChooseDialogActivity, whose callbacks flip locks or enter multi-select, and saveToPreference
 * writes the included packages back. The click handlers and the adapter share applicationsList,
 * multiSelectOn and multiSelectTypeLock, and the adapter reads them on every redraw.
 */
package kk.applocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import inno.applocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kk.new_services.DetectorService;
import kk.utils.Common;

public class ApplicationListActivity extends Activity {
	/**
	 * Shared by the loader task, the click handlers and the adapter, which wraps this same list
	 * object, so after changing rows call loadItemsTolistview to redraw.
	 */
	public ArrayList<AppItem> applicationsList = new ArrayList<AppItem>();
	/**
	 * Stays null until the first loadItemsTolistview; later calls only notify it.
	 */
	ApplicationListChidAdapter adapter = null;
	ImageView appIcon;
	TextView appNameTxt;
	TextView appCountTxt;
	ListView listView;
	Button more_but, bottom_lock_button, close_but;
	/**
	 * isHomePress is set by onStart and cleared only before opening the settings screen, so
	 * onPause finishes this activity unless that screen is what covers it. multiSelectTypeLock
	 * holds the locked state of the row that started a selection, and only rows in that same state
	 * can be selected.
	 */
	boolean isHomePress, multiSelectOn = false, multiSelectTypeLock = true;
	/**
	 * Kept by the click handlers and reset to 0 only when multi-select closes; it is never
	 * recounted from the list.
	 */
	int selectedItemsCount = 0;
	/**
	 * Default shared preferences holding the first-run flag, the rating counters and the service
	 * settings.
	 */
	private SharedPreferences mPref;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applicationlist);

		appIcon = (ImageView) findViewById(R.id.homeIcon);
		appNameTxt = (TextView) findViewById(R.id.app_name_txt);
		listView = (ListView) findViewById(R.id.gridView);
		listView.setOnItemClickListener(new listItemClick());
		appCountTxt = (TextView) findViewById(R.id.app_count_txt);
		more_but = (Button) findViewById(R.id.more_button);
		close_but = (Button) findViewById(R.id.close_button);
		bottom_lock_button = (Button) findViewById(R.id.bottom_lock_button);
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		Typeface tf = Typeface.createFromAsset(getAssets(), "BebasNeue_0.otf");
		appNameTxt.setTypeface(tf, Typeface.NORMAL);
		// The task's onPostExecute reads mPref, which is still safe with the assignment below
		// because that step is posted to the main thread and runs after onCreate returns.
		new LoadApplicationTask().execute();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Each creation of this screen counts toward the rating prompt.
		manualRating();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isHomePress = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving by Home or Back ends the activity, so the list is rebuilt on the next launch.
		if (isHomePress) {
			Common.logI("ApplicationListActivity", "onPause");
			finish();
		}
	}

	/**
	 * onPreExecute clears the list and shows a progress dialog, doInBackground fills
	 * applicationsList off the main thread, and onPostExecute sorts it, binds it and runs the
	 * first-run setup.
	 */
	private class LoadApplicationTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog loading;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing on the main thread before the background fill keeps a re-run from
			// duplicating rows.
			applicationsList.clear();
			loading = ProgressDialog.show(ApplicationListActivity.this,
					"Please wait", "Gathering application... ");
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Uses AppItem.compareTo, which puts system apps first and then orders by label.
			Collections.sort(applicationsList);
			loading.dismiss();
			loadItemsTolistview();
			appCountTxt.setText("Total Apps - " + applicationsList.size());

			// The flag defaults to true when the key is absent, so this block runs on the very
			// first load only, then stores false.
			if (mPref.getBoolean("isFirstTime", true)) {
				mPref.edit().putBoolean("service_enabled", true).commit();
				mPref.edit()
						.putBoolean("start_service_after_boot", true)
						.commit();
				mPref.edit().putBoolean("isFirstTime", false).commit();
				Intent startService = new Intent(ApplicationListActivity.this,
						DetectorService.class);
				startService(startService);
				passwordRecoveryAlert();
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The query returns one entry per launcher activity, so a package with two such
			// activities yields two rows; setIncluded keeps their lock state in step.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> mApps = getPackageManager()
					.queryIntentActivities(mainIntent, 0);
			boolean included;
			// Each app is matched by a linear scan of this array, giving apps times
			// locked-packages comparisons.
			String[] list = LockedAppsStore.from(
					ApplicationListActivity.this).getLockedPackages();
			int len = list.length, j;
			for (int i = 0, count = mApps.size(); i < count; i++) {
				ResolveInfo info = mApps.get(i);
				// The app's own package is never listed.
				if (!info.activityInfo.packageName
						.equals("inno.applocker")){
					Drawable image = info.loadIcon(getPackageManager());
					included = false;
					for (j = 0; j < len; j++) {
						if (info.activityInfo.packageName.equals(list[j])) {
							included = true;
							break;
						}
					}
	
					AppItem appItem = new AppItem();
					appItem.setIcon(image);
					appItem.setIncluded(included);
					appItem.setLabel(info.activityInfo.loadLabel(getPackageManager())
							.toString());
					appItem.setName(info.activityInfo.name);
					appItem.setPackageName(info.activityInfo.packageName);

					// If the package lookup fails, the row keeps systemApp false and is still
					// added.
					try {
						ApplicationInfo appInfo = getPackageManager()
								.getApplicationInfo(info.activityInfo.packageName,
										0);
						appItem.setSystemApp(isSystemApp(appInfo));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					applicationsList.add(appItem);
				}
			}

			// The package installer is added outside the launcher query and always marked as a
			// system app; if it is not installed, the lookup throws and no row is added.
			included = false;
			for (j = 0; j < len; j++) {
				if ("com.android.packageinstaller".equals(list[j])) {
					included = true;
					break;
				}
			}
			try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(
						"com.android.packageinstaller", 0);

				AppItem appItem = new AppItem();
				appItem.setIcon(info.loadIcon(getPackageManager()));
				appItem.setSystemApp(true);
				appItem.setIncluded(included);
				appItem.setLabel(info.loadLabel(getPackageManager())
						.toString());
				appItem.setName(info.name);
				appItem.setPackageName(info.packageName);
				applicationsList.add(appItem);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return 0;
		}

		// True when the application carries the system flag
		private boolean isSystemApp(ApplicationInfo ai) {
			return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		}

		/**
		 * True only for the two package names listed here.
		 */
		private boolean checkImportance(String packageName) {
			if ("com.android.vending".equals(packageName)
					|| "com.android.settings".equals(packageName)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * The first call wraps the adapter in a SwingBottomInAnimationAdapter that animates rows in
	 * and attaches it; every later call just notifies the inner adapter, which redraws rows from
	 * the current flags.
	 */
	public void loadItemsTolistview() {
		if (adapter == null && listView.getAdapter() == null) {
			adapter = new ApplicationListChidAdapter(this, applicationsList);
			AnimationAdapter swipeAdapter = new SwingBottomInAnimationAdapter(
					adapter);
			swipeAdapter.setAbsListView(listView);
			listView.setAdapter(swipeAdapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1234 from the launched screen closes this list as well.
		if (resultCode == 1234) {
			finish();
		}
	}

	public void more_button_click(View view) {
		// Clearing the flag keeps onPause from finishing this list while settings is on top, so
		// onActivityResult can still arrive.
		isHomePress = false;
		Intent intent = new Intent(this, AppLockerPreferenceActivity.class);
		startActivityForResult(intent, 0);
	}

	public void colse_button_click(View view) {
		multiSelectOnOff(false);
	}

	/**
	 * Turning it off restores the normal header, clears every row's selection and the counter;
	 * turning it on shows the bulk button, titled UnLock when the selection began on a locked row.
	 * Both paths redraw the list.
	 */
	private void multiSelectOnOff(boolean state) {
		multiSelectOn = state;
		if (!state) {
			appIcon.setVisibility(ImageView.VISIBLE);
			bottom_lock_button.setVisibility(ImageView.INVISIBLE);
			appCountTxt.setVisibility(TextView.VISIBLE);
			more_but.setVisibility(Button.VISIBLE);
			close_but.setVisibility(Button.INVISIBLE);

			for (AppItem app : applicationsList) {
				app.setSelected(false);
			}
			selectedItemsCount = 0;
			appNameTxt.setText(getString(R.string.app_name));

		} else {
			appIcon.setVisibility(ImageView.GONE);
			bottom_lock_button.setVisibility(ImageView.VISIBLE);
			if (multiSelectTypeLock) {
				bottom_lock_button.setText("UnLock");
			} else {
				bottom_lock_button.setText("Lock");
			}
			appCountTxt.setVisibility(TextView.INVISIBLE);
			more_but.setVisibility(Button.INVISIBLE);
			close_but.setVisibility(Button.VISIBLE);
			appNameTxt.setText(selectedItemsCount + " App(s) selected");
		}
		loadItemsTolistview();
	}

	/**
	 * After confirmation, selected rows are unlocked when the selection began on locked rows
	 * (multiSelectTypeLock true) and locked otherwise. Multi-select is closed before saving, which
	 * is fine because saving reads only the included flags.
	 */
	public void bottom_lock_button_click(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Message");
		builder.setMessage("Do you want to Lock " + selectedItemsCount
				+ " Apps?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				for (AppItem app : applicationsList) {
					if (app.isSelected()) {
						if (multiSelectTypeLock) {
							app.setIncluded(false);
						} else {
							app.setIncluded(true);
						}
					}
				}
				multiSelectOnOff(false);
				saveToPreference();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * The counter starts at 1 and goes up by one per launch until the prompt is shown or rated.
	 * Example: launches read 1, 2, 3, 4 and store 2 to 5, and the fifth launch reads 5 and shows
	 * the dialog instead. Not Now resets it to 1, so the prompt returns four launches later, and
	 * dismissing the dialog any other way leaves 5, so it shows again next launch.
	 */
	private void manualRating() {
		boolean status = mPref.getBoolean("status", false);
		if (!status) {
			int value = mPref.getInt("value", 1);
			if (value == 5) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("If you like AppLocker, Share your comments for our reference. Thanks for your support!");
				dialog.setPositiveButton("Rate It",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final String appPackageName = getApplicationContext()
										.getPackageName();
								Intent marketIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse("market://details?id="
														+ appPackageName));
								// NO_HISTORY keeps the store page out of the back stack once the
								// user leaves it.
								marketIntent
										.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
												| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(marketIntent);
								// Once rated, status stays true and the prompt never shows again.
								mPref.edit().putBoolean("status", true)
										.commit();
							}

						});

				dialog.setNegativeButton("Not Now",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mPref.edit().putInt("value", 1).commit();
							}
						});
				dialog.show();
			} else {
				value++;
				mPref.edit().putInt("value", value).commit();
			}

		}
	}

	/**
	 * Shown only from the first-run block; Yes clears isHomePress so opening settings does not
	 * finish this list.
	 */
	private void passwordRecoveryAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Important");
		dialog.setMessage("We recommented to set password recovery options, it will help you when you forget your password. Would you like to set this function right now?");
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isHomePress = false;
				Intent intent = new Intent(ApplicationListActivity.this,
						AppLockerPreferenceActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		dialog.setNegativeButton("Later", null);
		dialog.show();
	}

	/**
	 * Inner, non-static class, so setIncluded can reach the activity's applicationsList.
	 */
	public class AppItem implements Comparable<AppItem> {
		private String label;
		private String name;
		private String packageName;
		private Drawable icon;
		private boolean included;
		private boolean systemApp;
		private boolean selected;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public boolean isIncluded() {
			return included;
		}

		/** The lock is per package, so every row of this package follows. */
		public void setIncluded(boolean included) {
			// The loop covers every row of the package, this one included once it is in the list;
			// the assignment below also covers an item not yet added, as during loading.
			for (AppItem app : applicationsList) {
				if (app.packageName.equals(packageName)) {
					app.included = included;
				}
			}
			this.included = included;
		}

		public boolean isSystemApp() {
			return systemApp;
		}

		public void setSystemApp(boolean systemApp) {
			this.systemApp = systemApp;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public int compareTo(AppItem another) {
			// Example: a system app labelled Settings sorts before a user app labelled Alpha;
			// labels compare case-sensitively, so Zoo comes before apple.
			if (systemApp && !another.systemApp) {
				return -1;
			} else if (!systemApp && another.systemApp) {
				return 1;
			}
			return label.compareTo(another.label);
		}

	}

	private class listItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			final AppItem appItem = applicationsList.get(position);
			// Only rows whose locked state matches the selection type toggle; greyed rows ignore
			// taps.
			if (multiSelectOn) {
				if (multiSelectTypeLock == appItem.isIncluded()) {
					appItem.setSelected(!appItem.isSelected());
					loadItemsTolistview();
					if (appItem.isSelected()) {
						selectedItemsCount++;
					} else {
						selectedItemsCount--;
					}
					appNameTxt.setText(String.valueOf(selectedItemsCount)
							+ " App(s) selected");
				}
			} else {
				// The tapped row's state becomes the selection type, and the dialog gets isLock as
				// its negation, so it offers Lock for unlocked rows and Unlock for locked ones.
				multiSelectTypeLock = appItem.isIncluded();
				new ChooseDialogActivity(ApplicationListActivity.this,
						!multiSelectTypeLock, new ChooseDialogActivity.ChooseDialogEvents() {

							@Override
							public void onMultiLockButtonClicked(View v) {
								// The row is selected before multi-select turns on, which writes
								// the old count into the header; the count is then updated and the
								// header rewritten.
								appItem.setSelected(!appItem.isSelected());
								multiSelectOnOff(true);
								loadItemsTolistview();
								if (appItem.isSelected()) {
									selectedItemsCount++;
								} else {
									selectedItemsCount--;
								}
								appNameTxt.setText(String
										.valueOf(selectedItemsCount)
										+ " Apps selected");
							}

							@Override
							public void onLockButtonClicked(View v) {
								// Locks every row of this package, then saves the whole list.
								appItem.setIncluded(true);
								saveToPreference();
							}

							@Override
							public void onInfoButtonClicked(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ApplicationListActivity.this);
								builder.setTitle("App Info");
								String s = "AppName        : "
										+ appItem.getLabel() + "\n"
										+ "Package Name   : "
										+ appItem.getPackageName() + "\n"
										+ "System App     : "
										+ (appItem.isSystemApp() ? "Yes" : "No")
										+ "\n" + "Locked         : "
										+ (appItem.isIncluded() ? "Yes" : "No");
								builder.setMessage(s);
								builder.setPositiveButton("Ok", null);
								builder.create().show();
							}

							@Override
							public void onUnLockButtonClicked(View v) {
								appItem.setIncluded(false);
								saveToPreference();
							}
						});
			}
		}

	}

	/**
	 * Collects one entry per included row, so a package with several rows appears once per row,
	 * and passes the array to LockedAppsStore before redrawing.
	 */
	private void saveToPreference() {
		ArrayList<String> allowed = new ArrayList<String>();
		for (AppItem app : applicationsList) {
			if (app.isIncluded()) {
				allowed.add(app.getPackageName());
			}
		}
		Log.i("test", "@@@@@@@@@@@@ allowed " + allowed.toString());
		LockedAppsStore.from(ApplicationListActivity.this)
				.setLockedPackages(allowed.toArray(new String[0]));
		loadItemsTolistview();
	}

	/**
	 * Holds the same list object as the activity, so changes to rows show after
	 * notifyDataSetChanged.
	 */
	private class ApplicationListChidAdapter extends ArrayAdapter<AppItem> {
		private LayoutInflater inflater;
		private ArrayList<AppItem> itemList;

		public ApplicationListChidAdapter(Context context,
				ArrayList<AppItem> itemList) {
			super(itemList);
			this.itemList = itemList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are found once per inflated row and reached later through the tag when the row
			// is recycled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.applicationlist_item, null);
				holder.icon_img = (ImageView) convertView
						.findViewById(R.id.icon_img);
				holder.lock_img = (ImageView) convertView
						.findViewById(R.id.lock_img);
				holder.title_txt = (TextView) convertView
						.findViewById(R.id.title_txt);
				holder.system_app_txt = (TextView) convertView
						.findViewById(R.id.system_app_txt);
				holder.multiselect_img = (ImageView) convertView
						.findViewById(R.id.multiselect_img);
				holder.disableLayer = convertView
						.findViewById(R.id.disable_layer);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppItem appItem = itemList.get(position);
			holder.icon_img.setImageDrawable(appItem.getIcon());
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the app is
			// locked.
			holder.lock_img.setVisibility(appItem.isIncluded() ? View.VISIBLE
					: View.INVISIBLE);
			holder.title_txt.setText(appItem.getLabel());
			if (appItem.isSystemApp()) {
				holder.system_app_txt.setText("System App");
			} else {
				holder.system_app_txt.setText("User App");
			}
			if (multiSelectOn && appItem.isSelected()) {
				holder.multiselect_img.setVisibility(View.VISIBLE);
			} else {
				holder.multiselect_img.setVisibility(View.GONE);
			}
			// A recycled row keeps its previous overlay and alpha, so every branch sets both. In
			// multi-select, rows whose state differs from the selection type get a grey overlay
			// and icon alpha 100 of 255.
			if (multiSelectOn) {
				Common.logI(
						"test",
						"@@@@@@@@@@@@ "
								+ (multiSelectTypeLock == appItem.isIncluded()));
				if (multiSelectTypeLock == appItem.isIncluded()) {
					holder.disableLayer.setBackgroundColor(Color.TRANSPARENT);
					holder.icon_img.setAlpha(255);
				} else {
					holder.disableLayer.setBackgroundColor(Color
							.parseColor("#C8C8C8"));
					holder.icon_img.setAlpha(100);
				}
			} else {
				holder.disableLayer.setBackgroundColor(Color.TRANSPARENT);
				holder.icon_img.setAlpha(255);
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView icon_img;
			ImageView lock_img;
			TextView title_txt;
			TextView system_app_txt;
			ImageView multiselect_img;
			View disableLayer;

		}
	}
}
