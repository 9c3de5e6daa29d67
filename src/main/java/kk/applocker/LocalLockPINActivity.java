/*
 * PIN lock screen the user must pass before AppLockMainActivity opens. onCreate restores saved
 * settings when LockerConfigManager asks for it and hands off to the pattern lock when that is
 * chosen. Otherwise it draws the theme background, builds a 4 by 3 keypad in keyContainer, and
 * reads the saved password and recovery questions through DBCommunicator. Key taps build
 * passwordEntries. OK checks it against the saved password or, when none is saved, runs a
 * create-then-confirm flow that stores it in logininfo. After three wrong entries, if recovery
 * questions exist, ForgotDialog is offered.
 */
package kk.applocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import inno.applocker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.helper.LockerConfigManager;
import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.datasources.ForgetPwdBean;
import kk.new_ui.InfoActivity;
import kk.new_ui.ThemeActivity;
import kk.utils.DBCommunicator;

public class LocalLockPINActivity extends Activity {

	/**
	 * Holds the keypad buttons, each placed by absolute margins in createKeys.
	 */
	RelativeLayout keyContainer;
	DBCommunicator dbcom;
	EditText editPwd;
	TextView txtDisplay,appNameDisplay;
	/**
	 * password is the saved PIN from logininfo. firstEntry holds the first entry while a new PIN
	 * is being created and confirmed.
	 */
	String password,firstEntry;
	boolean isPasswordCreated;
	/**
	 * Counts wrong entries since this screen opened. It is never reset, so every miss from the
	 * third on offers recovery again.
	 */
	int noOfAttempt;
	ArrayList<ForgetPwdBean> beans;
	// Layout Configuration

	DisplayMetrics metrics;			// Metrics
	private ActivityManager mAm;	// Activity Manager
	/**
	 * tagValues numbers the buttons 1 to 12 as they are created and indexes numbers. spaceValue is
	 * the gap in pixels between keys.
	 */
	int butWidth,butHeight,tagValues,spaceValue;
	/**
	 * The digits typed so far, at most 8 characters.
	 */
	String passwordEntries;
	public boolean Passed=false; 
	float companythemepercentage=(float)0.3;
	AdView adView;
	
	// Numbers
	int numbers[]={R.drawable.one_button,R.drawable.two_button,R.drawable.three_button,
			R.drawable.four_button,R.drawable.five_button,R.drawable.six_button,
			R.drawable.seven_button,R.drawable.eight_button,R.drawable.nine_button,
			R.drawable.backspace_button,R.drawable.zero_button,
			R.drawable.ok_button};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the config into the database before anything reads the password from it.
		if (LockerConfigManager.getInstance(this).needsRestore()) {
			LockerConfigManager.getInstance(this).importConfigToDatabase();
		}
		// The pattern lock replaces this one when it is on and a pattern is saved
		if (getString(R.string.enable).equals(prefs.getString("locktype", ""))
				&& FileUtils.loadPattern(this) != null) {
			startActivity(new Intent(this, LocalLockPatternActivity.class));
			// Returning straight after finish skips building a screen that will never be shown.
			finish();
			return;
		}
		setContentView(R.layout.lockscreen); // Lock Screen
		String themeImage = LockSetup.getThemeImagePath(prefs);
		// The first child of the content frame is the root of the lockscreen layout, which carries
		// the theme background.
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (TextUtils.isEmpty(themeImage)) {
			root.setBackgroundResource(R.drawable.lock_screen_bg);
		} else {
			// createFromPath returns null for a file it cannot decode, which leaves the root with
			// no background.
			root.setBackgroundDrawable(Drawable.createFromPath(themeImage));
		}
		View themeBut = findViewById(R.id.theme_but);
		themeBut.setVisibility(View.VISIBLE);
		themeBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ThemeActivity reopens this lock on back
				startActivity(new Intent(LocalLockPINActivity.this, ThemeActivity.class)
						.putExtra("activity", "pin_lock"));
				// Finishing here means the lock is rebuilt from scratch, with an empty entry, when
				// ThemeActivity brings it back.
				finish();
			}
		});
		
		keyContainer	= (RelativeLayout)findViewById(R.id.keyContainer);
		editPwd			= (EditText)findViewById(R.id.editPwd);
		txtDisplay		= (TextView)findViewById(R.id.txtDisplay);
		appNameDisplay  = (TextView)findViewById(R.id.appNameDisplay);
		adView			= (AdView)findViewById(R.id.adView);
		
		// Google add coding
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest) ;
		
		Typeface tf		= Typeface.createFromAsset(getAssets(), "BebasNeue_0.otf");
		appNameDisplay.setTypeface(tf, Typeface.NORMAL);
		dbcom			= new DBCommunicator(this);

		// Metrics
		metrics			= getResources().getDisplayMetrics();
		mAm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		// Get Current width and height
		Display display	= getWindowManager().getDefaultDisplay();
        // The real screen width in pixels, which sets the key sizes below.
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
		
		// Get Theme Dpi
		spaceValue = 0;
		// dpi_indicator is a resource string chosen per screen configuration. Its values 1 to 5
		// pick the key width and gap.
		String dpiString = getResources().getString(R.string.dpi_indicator);
		
		if(dpiString.equals("1") || dpiString.equals("2")){
			spaceValue = 3;
			// For values 1 and 2 the key width is a quarter of the screen, with 3-pixel gaps: a
			// 720 px screen gives 180 px keys.
			butWidth = (int)(outMetrics.widthPixels/(float)4);
			butHeight = getHeightWithRatio(butWidth);
			companythemepercentage =(float)0.5;
		}else if(dpiString.equals("3")){
			spaceValue = 4;
			// For values 3 to 5, 3.5 key widths span the screen, with 4-pixel gaps: a 1080 px
			// screen gives 308 px keys.
			butWidth = (int)(outMetrics.widthPixels/(float)3.5);
			butHeight = getHeightWithRatio(butWidth);
		}else if(dpiString.equals("4")){
			butWidth = (int)(outMetrics.widthPixels/(float)3.5);
			butHeight = getHeightWithRatio(butWidth);
			spaceValue = 4;
		}if(dpiString.equals("5")){
			butWidth = (int)(outMetrics.widthPixels/(float)3.5);
			butHeight = getHeightWithRatio(butWidth);
			spaceValue = 4;
		}
		
		// Variable Declarations
		passwordEntries = "";
		// Starts at 1 so the first button gets tag 1 and the picture numbers[0].
		tagValues = 1;
		noOfAttempt=0;
		
		// Key Board Creation
		createKeys();
		
		// Fetch Password from DB
		boolean passwordFetched = getPasswordFromDB();

		// With a saved row the screen asks for the password. Otherwise it starts creating one, and
		// OK takes the create path in validateLogin.
		if(passwordFetched){
			// Check for existing password
			txtDisplay.setText("Enter password");
			isPasswordCreated = true;
		}else{
			// password is not created
			txtDisplay.setText("Create Password [Length 4-8]");
			isPasswordCreated = false;
		}
		// Loaded here so the wrong-password path can decide whether to offer recovery.
		beans=getForgotPwdData();
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Need to go to home screen..
		Intent intent = new Intent();
		// Back goes to the home screen instead of the previous activity, and finish removes the
		// lock from the task.
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
		startActivity(intent);
		finish();
	}

	public void info_but_click(View view){
		Intent in=new Intent(this,InfoActivity.class);
		startActivity(in);
	}
	
	public void more_apps_but_click(View view){
		Intent intents = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
		// NO_HISTORY keeps the store page out of the back stack once the user leaves it.
		intents.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		startActivity(intents);
	}
	
	/**
	 * Opens the main screen and drops the lock, so Back from the main screen does not return here.
	 */
	private void test_passed(){
		Intent in=new Intent(this,AppLockMainActivity.class);
		startActivity(in);
		finish();
	}
		
	private boolean getPasswordFromDB(){
		SQLiteDatabase db	= dbcom.dbhelper.getReadableDatabase();
		boolean state		= false;
		try {
			// Only the first column of the first row is read as the password. The table is cleared
			// before each save, so it holds at most that one row.
			Cursor c		= db.rawQuery("select * from logininfo", null);
			if(c.getCount()>0){
				c.moveToFirst();
				password=c.getString(0);
				state=true;
			}
			c.close();
			db.close();
		}catch (Exception e) {
			Log.i("Error", e.toString());
		}
		// Also false when the query fails, which the caller treats as no saved password.
		return state;
	}
	
	private ArrayList<ForgetPwdBean> getForgotPwdData()
	{
		ArrayList<ForgetPwdBean> beans=new ArrayList<ForgetPwdBean>();
		beans.clear();
		SQLiteDatabase db=dbcom.dbhelper.getReadableDatabase();
		try{
			Cursor c=db.rawQuery("select * from passwordrecovery",null);
			if(c.getCount()>0)
			{
				c.moveToFirst();
				do{
					ForgetPwdBean bean=new ForgetPwdBean();
					// By position in passwordrecovery, column 0 is the question and column 1 is
					// the answer.
					bean.setQuestion(c.getString(0));
					bean.setAnswer(c.getString(1));
					beans.add(bean);
				}while(c.moveToNext());
			}
			c.close();
			db.close();
		}catch (Exception e) {
			Log.i("Error", e.toString());
		}
		return beans;
	}
	/**
	 * Create Keys
	 */
	private void createKeys(){
		// Rows are filled left to right, so the tags run 1-3, 4-6 and 7-9, then 10 (backspace), 11
		// (zero) and 12 (OK).
		for(int i = 0; i < 4;i++){
			for(int j=0 ; j < 3;j++){
				// Column j starts after j key widths and j+1 gaps, and row i likewise. With 180 px
				// keys and 3 px gaps, row 1 column 2 sits at x=369, y=butHeight+6.
				int x = (butWidth*j) + ((j+1)*spaceValue);
				int y = (butHeight*i) + ((i+1)*spaceValue);
				createButton(x, y, (i+","+j));
			}
		}
	}

	/**
	 * Create Buttons
	 * @param x
	 * @param y
	 * @param value
	 */
	private void createButton(int x,int y,String value){
		Button keyButton = new Button(this);
		keyButton.setTag(tagValues);

		// Tag n shows numbers[n-1], so the order of that array fixes what each key means.
		keyButton.setBackgroundResource(numbers[tagValues-1]);
		keyButton.setOnClickListener(new ButtonClick());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(butWidth,butHeight);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;

		keyButton.setLayoutParams(layoutParams);
		keyContainer.addView(keyButton);
		// Advances to the next key. createKeys must run only once, because a second run would
		// index past numbers.
		tagValues++;
	}

	/**
	 * Calculate Aspect Ratio and Height of button
	 * @param newWidth
	 * @return
	 */
	private int getHeightWithRatio(int newWidth){
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		// A bounds-only decode reads the size of R.drawable.one without loading its pixels. That
		// picture sets the ratio for every key.
		BitmapFactory.decodeResource(getResources(), R.drawable.one,ops);
		int originalWidth = ops.outWidth;
		int originalHeight =  ops.outHeight;
		int newHeight =0;
		// The height keeps the picture's ratio: a 200 by 150 picture with a 180 px key gives 135
		// px. Dividing as floats before the multiply keeps the fraction.
		newHeight = (int)((float)originalHeight / originalWidth * newWidth ); 
	return newHeight;
	}


	/**
	 * Button Click
	 */
	class ButtonClick implements View.OnClickListener{

		public void onClick(View view) {
			// The tag is the Integer set in createButton, read back through its text.
			int tag = Integer.parseInt(view.getTag().toString());
			switch(tag){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
				// Entry stops at 8 digits. A further tap only flashes the entry field.
				if(passwordEntries.length()>=8){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
					editPwd.startAnimation(anim);
					return;
				}
				// Tag 11 is the zero key, so it appends "0". The other digit tags append their own
				// number.
				passwordEntries = ((tag==11)? (passwordEntries+"0") : passwordEntries+tag);
				break;
			case 10:
				// Backspace on an empty entry does nothing.
				if(passwordEntries.length()>0)
				passwordEntries = passwordEntries.substring(0, (passwordEntries.length()-1));
				break;
			case 12:

				// ok button
				if(passwordEntries.length()<=3){
					//	clear screen
					passwordEntries = "";
					// OK with fewer than 4 digits discards the entry.
					editPwd.setText(passwordEntries);
					if(isPasswordCreated==false){
						txtDisplay.setText("Create Password [Length 4-8]");
					}

					return;
				}else if(passwordEntries.length()>8){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
					editPwd.startAnimation(anim);
					return;
				}

				// validate the password
				validateLogin();
				break;
			}

			// Runs after the digit, backspace and OK cases, so the field always shows the current
			// entry.
			editPwd.setText(passwordEntries);
		}
	}

	private void validateLogin(){
		if(isPasswordCreated==true){
			// A plain string comparison with the stored password.
			if(password.equals(passwordEntries)){
			// password correct
				test_passed();
			}else{
			// wrong password
			passwordEntries="";
			editPwd.setText(passwordEntries);
			// Only wrong entries are counted. Recovery is offered on the third miss and each later
			// one, and only when recovery questions were loaded.
			noOfAttempt+=1;
			txtDisplay.setText("Wrong Password");
			if(noOfAttempt>=3 && beans.size()!=0)
			{
			  showWarningMessage();	
			}
			}
		}else{
			// An empty firstEntry means this OK is the first entry of a new password. It is kept,
			// and the user is asked to type it again.
			if(TextUtils.isEmpty(firstEntry)){
				firstEntry=passwordEntries;
				passwordEntries="";
				editPwd.setText(passwordEntries);
				txtDisplay.setText("Re-Enter Password");
			}else{
				if(firstEntry.equals(passwordEntries)){
					//	Get Date and Time .. 
					String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
				
					// Insert Password and date into database
					dbcom.deleteTable("logininfo");
					ContentValues cv= new ContentValues();
					cv.put("password",passwordEntries);
					cv.put("datetxt", currentDateTimeString);
					dbcom.insertvalues(cv, "logininfo");
					Toast.makeText(this, "Password Saved", Toast.LENGTH_LONG).show();
					
					Intent in=new Intent(this,AppLockMainActivity.class);
					startActivity(in);
					finish();
				}else{
					Toast.makeText(this, "Incorrect", Toast.LENGTH_LONG).show();
					
					// A mismatch restarts creation from the first entry.
					firstEntry="";
					passwordEntries="";
					editPwd.setText(passwordEntries);
					txtDisplay.setText("Create Password [Length 4-8]");
					
				}
			}
		}
	}
		private void showWarningMessage()
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setTitle("Help");
			builder.setMessage("Are you forgot your password? Do you want password recovery?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// ForgotDialog receives the loaded recovery questions and the saved password.
					new ForgotDialog(LocalLockPINActivity.this, beans,password);
					
				}
			});
			builder.setNegativeButton("No", null);
			builder.create();
			builder.show();
		}
}
