/*
 * Lets the user pick one of six lock-screen backgrounds, preview it, and save it. Themes 1 to 4
 * are image files in CommonUtils.themeDir. Each is downloaded over HTTP the first time it is
 * needed and shown in its thumbnail with Picasso. Theme 5 uses a built-in drawable, and theme 6
 * uses a user image that is picked and cropped into the same directory. Every choice goes through
 * applyTheme, which updates the tick marks, the preview and the shared imagePath field. Only the
 * done menu item calls saveTheme, which stores selectedTheme and imagePath through LockSetup
 * before leaving by way of onBackPressed.
 */
package kk.new_ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;

import inno.applocker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kk.androidutils.InstanceMessageUtils;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import kk.applocker.UILApplication;
import kk.ads.LockSetup;
import app.helper.CommonUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("deprecation")
public class ThemeActivity extends BaseActivity{

	private ImageView mainImage, backgroundImage;
	private View overlayView;
	private ImageView theme1Button, theme2Button, theme3Button, theme4Button, theme5Button, theme6Button, theme1Background, theme2Background, theme3Background, theme4Background, theme5Background, theme6Background;
	private SharedPreferences preferences;
	/**
	 * Theme numbers run from 1 to 6, and onCreate replaces this default with the saved theme
	 * before any tap can happen.
	 */
	private int selectedTheme = 1;
	/**
	 * Holds the file behind the current preview: themes 1 to 4 map to 1.jpg to 4.jpg, theme 6 maps
	 * to 5.jpg, and theme 5 maps to an empty string.
	 */
	private String imagePath = CommonUtils.themeDir + "/" + "1" + ".jpg";
	private int backgroundColor;
	private String callerActivity;
	/**
	 * downloadTheme clears this when a download is needed but no network is reported, and onCreate
	 * reads it right after the four download checks. It stays true when all four files already
	 * exist, because no check is then made.
	 */
	private boolean hasNetwork = true;

	/**
	 * Clears the tick from all six buttons first so that only the chosen one carries it, then
	 * shows that theme in the preview. A value outside 1 to 6 leaves every tick cleared and leaves
	 * the preview and imagePath unchanged.
	 */
	private void applyTheme(int theme) {
		theme1Button.setImageBitmap(null);
		theme2Button.setImageBitmap(null);
		theme3Button.setImageBitmap(null);
		theme4Button.setImageBitmap(null);
		theme5Button.setImageBitmap(null);
		theme6Button.setImageBitmap(null);
		switch (theme) {
		case 1:
			theme1Button.setImageResource(R.drawable.theme_tic);
			overlayView.setVisibility(View.VISIBLE);
			imagePath = CommonUtils.themeDir + "/" + "1" + ".jpg";
			UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(backgroundImage);
			break;
		case 2:
			theme2Button.setImageResource(R.drawable.theme_tic);
			overlayView.setVisibility(View.VISIBLE);
			imagePath = CommonUtils.themeDir + "/" + "2" + ".jpg";
			UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(backgroundImage);
			break;
		case 3:
			theme3Button.setImageResource(R.drawable.theme_tic);
			overlayView.setVisibility(View.VISIBLE);
			imagePath = CommonUtils.themeDir + "/" + "3" + ".jpg";
			UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(backgroundImage);
			break;
		case 4:
			theme4Button.setImageResource(R.drawable.theme_tic);
			overlayView.setVisibility(View.VISIBLE);
			imagePath = CommonUtils.themeDir + "/" + "4" + ".jpg";
			UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(backgroundImage);
			break;
		case 5:
			theme5Button.setImageResource(R.drawable.theme_tic);
			// Theme 5 has no file, so the overlay is hidden, the path is emptied, and the built-in
			// drawable is set as the background. The image bitmap is cleared so that no earlier
			// theme image covers the drawable.
			overlayView.setVisibility(View.GONE);
			imagePath = "";
			backgroundImage.setBackgroundResource(R.drawable.lock_screen_bg);
			backgroundImage.setImageBitmap(null);
			break;
		case 6:
			theme6Button.setImageResource(R.drawable.theme_tic);
			overlayView.setVisibility(View.VISIBLE);
			imagePath = CommonUtils.themeDir + "/" + "5" + ".jpg";
			// The custom image may have been replaced by a new crop, so drop the cached copy
			UILApplication.picasso.invalidate(new File(imagePath));
			UILApplication.picasso.load(new File(imagePath)).centerCrop().fit().noFade().config(Bitmap.Config.RGB_565).into(backgroundImage);
			break;
		}
	}

	/**
	 * Fetches one theme image asynchronously into themeDir under fileName and shows it in
	 * imageView once it arrives, with the download icon standing in until then. Without a network
	 * it only clears hasNetwork, which lets onCreate react after all four checks.
	 */
	private void downloadTheme(String url, final String fileName, final ImageView imageView) {
		if (CommonUtils.isNetworkAvailable(ThemeActivity.this)) {
			hasNetwork = true;
			imageView.setImageResource(R.drawable.theme_download);
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new okhttp3.Callback() {

				@Override
				public void onResponse(Call call, final Response response) {
					try {
						if (response.isSuccessful()) {
							// The directory may not exist on first start, and mkdirs does nothing
							// when it already does.
							new File(CommonUtils.themeDir).mkdirs();
							// The false flag opens the file for overwriting, so a repeated
							// download replaces the file instead of appending to it.
							FileOutputStream output = new FileOutputStream(CommonUtils.themeDir + "/" + fileName, false);
							try {
								output.write(response.body().bytes());
								output.flush();
							} finally {
								output.close();
							}
							ThemeActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UILApplication.picasso.load(new File(CommonUtils.themeDir + "/" + fileName)).fit().centerCrop().placeholder(R.drawable.theme_download).into(imageView);
								}
							});
						} else {
							// A non-success status is thrown as an IOException so that it takes
							// the same delete path as a failed write.
							throw new IOException("Unexpected code " + response);
						}
					} catch (IOException exc) {
						// A broken download leaves no part of the file, so the next start fetches
						// it again.
						new File(CommonUtils.themeDir + "/" + fileName).delete();
						exc.printStackTrace();
					} finally {
						// Closes the response on every path, including after an exception, so the
						// connection is released.
						response.close();
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
				}
			});
		} else {
			hasNetwork = false;
		}
	}

	/**
	 * selectedTheme starts at the saved theme and changes on a tap (theme 6 once its crop arrives),
	 * while imagePath follows the last applyTheme call; theme 5 saves an empty path.
	 */
	public void saveTheme() {
		LockSetup.saveTheme(selectedTheme, imagePath, preferences);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Request code 2 matches the one passed to Crop.pickImage by the sixth button. Theme 6 is
		// chosen only once a crop arrives, so a cancelled pick or crop keeps the theme before.
		if (requestCode == 2 && resultCode == RESULT_OK && result != null) {
			Uri sourceUri = result.getData();
			new File(CommonUtils.themeDir).mkdirs();
			// Crops the picked image into 5.jpg in themeDir. The crop result returns under
			// Crop.REQUEST_CROP and is handled by the next branch.
			Crop.of(sourceUri, Uri.fromFile(new File(CommonUtils.themeDir + "/" + "5" + ".jpg"))).start(this);
		} else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
			selectedTheme = 6;
			applyTheme(selectedTheme);
		}
	}

	@Override
	public void onBackPressed() {
		// Returns to whichever lock screen opened this one, chosen by the activity extra. Any
		// other value just finishes.
		if(callerActivity.equals("pin_lock"))
		{
			startActivity(new Intent(ThemeActivity.this, LocalLockPINActivity.class));
		}
		else if(callerActivity.equals("pattern_lock"))
		{
			startActivity(new Intent(ThemeActivity.this, LocalLockPatternActivity.class));
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The activity theme is set before setContentView so that the layout inflates with it.
		LockSetup.setActivityTheme(this, preferences);
		setContentView(R.layout.theme_activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setupActionBar(getSupportActionBar());
		callerActivity = getIntent().getStringExtra("activity");
		mainImage = (ImageView) findViewById(R.id.imageview1);
		backgroundImage = (ImageView) findViewById(R.id.imageview_background1);
		overlayView = findViewById(R.id.imageview_overlay);
		theme1Button = (ImageView) findViewById(R.id.theme1_but);
		theme1Background = (ImageView) findViewById(R.id.theme_background1_but);
		theme2Button = (ImageView) findViewById(R.id.theme2_but);
		theme2Background = (ImageView) findViewById(R.id.theme_background2_but);
		theme3Button = (ImageView) findViewById(R.id.theme3_but);
		theme3Background = (ImageView) findViewById(R.id.theme_background3_but);
		theme4Button = (ImageView) findViewById(R.id.theme4_but);
		theme4Background = (ImageView) findViewById(R.id.theme_background4_but);
		theme5Button = (ImageView) findViewById(R.id.theme5_but);
		theme5Background = (ImageView) findViewById(R.id.theme_background5_but);
		theme6Button = (ImageView) findViewById(R.id.theme6_but);
		theme6Background = (ImageView) findViewById(R.id.theme_background6_but);
		// The preview and its overlay take the intrinsic size of the theme_image drawable, which
		// gives Picasso's fit() in applyTheme a fixed target size.
		Drawable image = getResources().getDrawable(R.drawable.theme_image);
		int height = image.getIntrinsicHeight();
		int width = image.getIntrinsicWidth();
		backgroundImage.getLayoutParams().width = width;
		backgroundImage.getLayoutParams().height = height;
		overlayView.getLayoutParams().width = width;
		overlayView.getLayoutParams().height = height;

		// Each of the first four themes uses its stored file if present and otherwise downloads
		// it. The local name n.jpg is fetched from a remote file numbered one higher, for example
		// 1.jpg from 2.jpg.
		File imageFile1 = new File(CommonUtils.themeDir + "/" + "1" + ".jpg");
		if (imageFile1.exists()) {
			UILApplication.picasso.load(imageFile1).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme1Background);
		} else {
			downloadTheme("http://www.themes-host.example/Themes/App_Locker/2.jpg", "1.jpg", theme1Background);
		}
		File imageFile2 = new File(CommonUtils.themeDir + "/" + "2" + ".jpg");
		if (imageFile2.exists()) {
			UILApplication.picasso.load(imageFile2).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme2Background);
		} else {
			downloadTheme("http://www.themes-host.example/Themes/App_Locker/3.jpg", "2.jpg", theme2Background);
		}
		File imageFile3 = new File(CommonUtils.themeDir + "/" + "3" + ".jpg");
		if (imageFile3.exists()) {
			UILApplication.picasso.load(imageFile3).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme3Background);
		} else {
			downloadTheme("http://www.themes-host.example/Themes/App_Locker/4.jpg", "3.jpg", theme3Background);
		}
		File imageFile4 = new File(CommonUtils.themeDir + "/" + "4" + ".jpg");
		if (imageFile4.exists()) {
			UILApplication.picasso.load(imageFile4).fit().centerCrop().placeholder(R.drawable.theme_download).into(theme4Background);
		} else {
			downloadTheme("http://www.themes-host.example/Themes/App_Locker/5.jpg", "4.jpg", theme4Background);
		}
		// Only the first four buttons rely on downloads, so only they are disabled. Themes 5 and 6
		// need no network.
		if (!hasNetwork) {
			InstanceMessageUtils.showToast(ThemeActivity.this, getString(R.string.internet_required));
			theme1Button.setEnabled(false);
			theme2Button.setEnabled(false);
			theme3Button.setEnabled(false);
			theme4Button.setEnabled(false);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		backgroundColor = LockSetup.getThemeColor(this);
		// The theme 5 button shows the theme colour instead of an image.
		theme5Button.setBackgroundColor(backgroundColor);
		// Shows the saved theme with its tick on entry, so selectedTheme and imagePath match what
		// is stored until the user makes another choice.
		selectedTheme = LockSetup.getSelectedTheme(preferences);
		applyTheme(selectedTheme);

		theme1Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTheme = 1;
				applyTheme(selectedTheme);
			}
		});

		theme2Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTheme = 2;
				applyTheme(selectedTheme);
			}
		});

		theme3Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTheme = 3;
				applyTheme(selectedTheme);
			}
		});

		theme4Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTheme = 4;
				applyTheme(selectedTheme);
			}
		});

		theme5Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedTheme = 5;
				applyTheme(selectedTheme);
			}
		});

		theme6Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only opens the picker. selectedTheme is left alone here and changes only after a
				// crop succeeds in onActivityResult.
				Crop.pickImage(ThemeActivity.this, 2);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInf = getMenuInflater();
		// The recovery email menu is reused here to supply the done item.
		menuInf.inflate(R.menu.recovery_email_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Saves the current choice, then leaves through the same navigation as the back button.
		case R.id.action_done:
			saveTheme();
			onBackPressed();
			break;
		// The up arrow leaves without saving, so any tapped theme is discarded.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}
}
