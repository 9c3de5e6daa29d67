/*
 * Shows a numeric keypad that either checks a typed code against the stored password or, when no
 * password is stored yet, creates one. onCreate sizes the keys from the screen width, builds the
 * 4x3 keypad, and loads the saved password and the recovery questions from the database.
 * ButtonClick collects digits in passwordEntries and calls validateLogin on OK. A correct entry
 * broadcasts the blocked package name and finishes. A confirmed new password is saved and the
 * application list opened. Repeated wrong entries offer recovery when recovery answers exist.
 */
package kk.applocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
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
import java.util.List;

import kk.datasources.ForgetPwdBean;
import kk.new_ui.InfoActivity;
import kk.utils.Common;
import kk.utils.DBCommunicator;

public class LockScreenActivity extends Activity {

	/** Allows interface with the activity manager in order to grab recent tasks. */
	private ActivityManager mAm;//takes care of activities

	// Public intents dispatched by this activity.
	/** Indicates that the user has passed the test successfully. */
	public static final String ACTION_APPLICATION_PASSED = "com.gueei.applocker.applicationpassedtest";
	
	// Extras on the ACTION_APPLICATION_PASSED
	/** The package name that has been passed. */
	public static final String EXTRA_PACKAGE_NAME = "com.gueei.applocker.extra.package.name";

	/** Indicates whether the user has passed the test yet. */
	public boolean Passed = false;	
	public static final String BlockedActivityName = "locked activity name";
	public static final String BlockedPackageName = "locked package name";
	float companythemepercentage=.3f;
	/**
	 * Background drawables in keypad order; createButton picks entry tagValues-1, so the order
	 * must match the row-major order in which createKeys adds the buttons (digits 1-9, then
	 * backspace, zero, OK).
	 */
	int[] numbers=new int []{R.drawable.one_button,R.drawable.two_button,R.drawable.three_button,R.drawable.four_button,R.drawable.five_button,R.drawable.six_button,R.drawable.seven_button,R.drawable.eight_button,R.drawable.nine_button,R.drawable.backspace_button,R.drawable.zero_button,R.drawable.ok_button};
	kk.utils.DBCommunicator dbcom;
	AdView adView;
	RelativeLayout keyContainer;
	EditText editPwd;
	TextView txtDisplay,appNameDisplay;
	/**
	 * firstEntry holds the first typing of a new password until it is confirmed; while it is null
	 * or empty, the next OK is taken as that first typing.
	 */
	String password,firstEntry;
	String passwordEntries;
	/**
	 * Counts wrong entries since the activity was created; it is never reset here.
	 */
	int noOfAttempt;
	boolean isPasswordCreated;
	int butWidth,butHeight;
	DisplayMetrics metrics;
	ArrayList<ForgetPwdBean> beans;
	/**
	 * tagValues is the tag given to the next button and starts at 1; spaceValue is the pixel gap
	 * left before every column and row.
	 */
	int spaceValue,tagValues;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		/*
		 * Initilialisation Code
		 * 
		 */
		keyContainer=(RelativeLayout)findViewById(R.id.keyContainer);
		editPwd=(EditText)findViewById(R.id.editPwd);
		txtDisplay=(TextView)findViewById(R.id.txtDisplay);
		appNameDisplay=(TextView)findViewById(R.id.appNameDisplay);
		// Look up the AdView as a resource and load a request.
		 adView = (AdView)this.findViewById(R.id.adView);
		 AdRequest adRequest = new AdRequest();
		 adView.loadAd(adRequest);
		//set fonts
		Typeface tf = Typeface.createFromAsset(getAssets(),"BebasNeue_0.otf");
		appNameDisplay.setTypeface(tf,Typeface.NORMAL);
		dbcom=new DBCommunicator(this);
		metrics = getResources().getDisplayMetrics();
		mAm = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		spaceValue=0;
		String dpiString=getResources().getString(R.string.dpi_indicator);
		// Key width is a quarter of the screen width for indicator values 1 and 2, otherwise width
		// divided by 3.5; for example a 720 px wide screen with value 3 gives 205 px keys. Height
		// always follows the drawable's aspect ratio.
		if(dpiString.equals("1")||dpiString.equals("2"))
		{
			spaceValue=3;
			butWidth=(int)(displayMetrics.widthPixels/4.0f);
			butHeight=getHeightWithRatio(butWidth);
			companythemepercentage=.5f;
		}else if(dpiString.equals("3"))
		{
			spaceValue=4;
			butWidth=(int)(displayMetrics.widthPixels/3.5f);
			butHeight=getHeightWithRatio(butWidth);
		}else if(dpiString.equals("4")){
			butWidth=(int)(displayMetrics.widthPixels/3.5f);
			butHeight=getHeightWithRatio(butWidth);
			spaceValue=4;
		}else if(dpiString.equals("5")){
			butWidth=(int)(displayMetrics.widthPixels/3.5f);
			butHeight=getHeightWithRatio(butWidth);
			spaceValue=4;
		}
		
		passwordEntries="";
		// Must be 1 before createKeys runs, because createButton indexes the numbers array with
		// tagValues-1.
		tagValues=1;
		noOfAttempt=0;
		createKeys();
		// Whether a password row exists decides between check mode and create mode for the whole
		// session.
		if(getPasswordFromDB())
		{
			txtDisplay.setText("Enter password");
			isPasswordCreated=true;
		}else
		{
			txtDisplay.setText("Create Password [Length 4-8]");
			isPasswordCreated=false;
		}
		// Loaded once here; validateLogin only offers recovery when this list is not empty.
		beans=getForgotPwdData();
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of returning to the locked app, and this
		// screen is closed.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void info_but_click(View view){
		Intent in=new Intent(LockScreenActivity.this,InfoActivity.class);
		startActivity(in);
	}
	
	public void more_apps_but_click(View view)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(marketIntent);
	}

	/**
	 * Get the name of the currently running package
	 */
	private String getRunningPackage() {
		List <ActivityManager.RunningTaskInfo> taskList =
				mAm.getRunningTasks(1);
		if (taskList.size() < 1) {
			return null;
		} else {
			ActivityManager.RunningTaskInfo task = taskList.get(0);
			return task.topActivity.getPackageName();
		}
	}
	private void test_passed() {
		// The package name comes from the extra put on the intent that launched this screen and is
		// passed on with the broadcast; the activity then closes.
		sendBroadcast(new Intent()
		.setAction(ACTION_APPLICATION_PASSED)
		.putExtra(EXTRA_PACKAGE_NAME, 
				getIntent().getStringExtra(BlockedPackageName)));
		// Immediately finish this activity
		finish();
	}

	private boolean getPasswordFromDB() {
		SQLiteDatabase db = dbcom.dbhelper.getReadableDatabase();
		boolean state=false;
		try {
			// Only the first column of the first row is read as the password; state stays false on
			// an empty table or when the query throws.
			Cursor c = db.rawQuery("select * from logininfo", null);
			if(c.getCount()>0){
				c.moveToFirst();
				password=c.getString(0);
				state=true;
			}
			c.close();
			db.close();
		} catch (Exception e) {
			Log.i("Error", e.toString());
		}
		return state;
	}
	
	private ArrayList<ForgetPwdBean> getForgotPwdData() {
		ArrayList<ForgetPwdBean> beans=new ArrayList<ForgetPwdBean>();
		beans.clear();
		 SQLiteDatabase db=dbcom.dbhelper.getReadableDatabase();
		 try {
			
			 // Each row becomes one bean with column 0 as the question and column 1 as the answer;
			 // an empty table or a failed query leaves the list empty, never null.
			 Cursor c = db.rawQuery("select * from passwordrecovery", null);
				if(c.getCount()>0){
					c.moveToFirst();
					do{
						ForgetPwdBean bean=new ForgetPwdBean();
						bean.setQuestion(c.getString(0));
						bean.setAnswer(c.getString(1));
						beans.add(bean);
						Common.logI("Login", "@@@@@@@@@@@@@ recovery entry loaded");
					}while(c.moveToNext());
				}
				c.close();
				db.close();
		} catch (Exception e) {
			Log.i("Error", e.toString());
		}
		 return beans;
	}

	// Lays out the 4x3 keypad
	private void createKeys() {
		for(int i=0;i<4;i++)
			for(int j=0;j<3;j++)
			{
				// Each key is offset by the widths of the keys before it plus one gap per column
				// and row; for example with butWidth 120 and spaceValue 4, the key at row 1,
				// column 2 gets x = 240 + 12 = 252 and y = butHeight + 8.
				int x=(butWidth*j)+((j+1)*spaceValue);
				int y=(butHeight*i)+((i+1)*spaceValue);
				createButton(x, y, i+","+j);
			}
		
	}


	private void createButton(int x, int y, String value) {
		Button keyButton=new Button(this);
		// Tags run 1 to 12 in creation order, so row 3 receives 10, 11 and 12, which ButtonClick
		// treats as backspace, zero and OK.
		keyButton.setTag(tagValues);
		keyButton.setBackgroundResource(numbers[tagValues-1]);
		keyButton.setOnClickListener(new ButtonClick());
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(butWidth,butHeight);
		layoutParams.leftMargin=x;
		layoutParams.topMargin=y;
		keyButton.setLayoutParams(layoutParams);
		keyContainer.addView(keyButton);
		tagValues++;
	}
	
	 private int getHeightWithRatio(int newWidth)
	{
	      BitmapFactory.Options ops = new BitmapFactory.Options();
	      // Only the bounds are decoded, so the image size is read without loading any pixels.
	      ops.inJustDecodeBounds = true;
	      BitmapFactory.decodeResource(getResources(),R.drawable.one,ops);
	      int originalWidth = ops.outWidth;
	      int originalHeight = ops.outHeight;
	      // Keeps the drawable's aspect ratio; for example an image 100 wide and 80 high scaled to
	      // width 180 gives height 144.
	      int newHeight = (int)(((float)originalHeight)/originalWidth * newWidth);
	      return newHeight;
    }

	// Tags 1-9 are digits, 10 is backspace, 11 is zero, 12 is OK
	class ButtonClick implements View.OnClickListener
	{

		@Override
		public void onClick(View view) {
			// The tag is an Integer set in createButton; it is turned into a string and parsed
			// back.
			int tag=Integer.parseInt(view.getTag().toString());
			switch (tag) {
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
				// Entries are capped at 8 digits; a further digit only plays a fade animation and
				// returns before the display is updated.
				if(passwordEntries.length()>=8){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
					editPwd.startAnimation(anim);
					return;
				}
				if(tag==11)
					passwordEntries+="0";
				else passwordEntries+=tag;
				break;
			case 10:
				if(passwordEntries.length()>0)
					passwordEntries=passwordEntries.substring(0,(passwordEntries.length()-1));
				break;
			case 12:
				// Entries of 3 or fewer digits are discarded rather than checked, which enforces
				// the 4-digit minimum.
				if(passwordEntries.length()<=3){
					passwordEntries="";
					editPwd.setText(passwordEntries);
					if(!isPasswordCreated)
						txtDisplay.setText("Create Password [Length 4-8]");
					break;
				}
				if(passwordEntries.length()>8){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
					editPwd.startAnimation(anim);
					return;
				}
				validateLogin();
				break;
			default:
				break;
			}
			// Every path that reaches here shows the current entry, so backspace and digit presses
			// become visible at once.
			editPwd.setText(passwordEntries);
		}
		
	}
	private void validateLogin() {
		if(isPasswordCreated)
		{
			// Comparison is a plain string match with the password read in onCreate.
			if(password.equals(passwordEntries))
			{
				test_passed();			
			}else{
				passwordEntries="";
				editPwd.setText(passwordEntries);
				noOfAttempt++;
				txtDisplay.setText("Wrong Password");
				// From the third wrong entry on, every further miss shows the recovery prompt
				// again, as long as recovery questions were loaded.
				if(noOfAttempt>=3&&beans.size()!=0)
					showWarningMessage();
			}
		}else
		{
			// First OK in create mode stores the entry and asks for it again; the second OK must
			// match it.
			if(TextUtils.isEmpty(firstEntry))
			{
				firstEntry=passwordEntries;
				passwordEntries="";
				editPwd.setText(passwordEntries);
				txtDisplay.setText("Re-Enter Password");
			}else{
				if(firstEntry.equals(passwordEntries))
				{
					String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
					// The old login row is deleted before the new one is inserted, so
					// getPasswordFromDB always finds exactly the latest password in the first row.
					dbcom.deleteTable("logininfo");
					ContentValues cv=new ContentValues();
					cv.put("password",passwordEntries);
					cv.put("datetxt",currentDateTimeString);
					dbcom.insertvalues(cv,"logininfo");
					Toast.makeText(this, "Password Saved", Toast.LENGTH_LONG).show();
					
					Intent in=new Intent(LockScreenActivity.this,ApplicationListActivity.class);
					startActivity(in);
					finish();
				}else{
					Toast.makeText(this, "Incorrect", Toast.LENGTH_LONG).show();
					// Resetting firstEntry to empty makes the next OK count as a first typing
					// again.
					firstEntry="";
					passwordEntries="";
					editPwd.setText(passwordEntries);
					txtDisplay.setText("Create Password [Length 4-8]");
				}
			}
			
		}
	}
	

	private void showWarningMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Help");
		builder.setMessage("Are you forgot your password? Do you want password recovery?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The loaded questions and the current password are handed to ForgotDialog, which
				// is created only when the user confirms.
				new ForgotDialog(LockScreenActivity.this, beans, password);
			}
		});
		builder.setNegativeButton("No", null);
		builder.show();
	}

}
