/*
 * Dialog where the user picks three security questions and types an answer for each. All three
 * spinners share one adapter over the fixed question list. Saving replaces every row in
 * passwordrecovery with the three question and answer pairs, which the lock screen later loads to
 * offer recovery, and records the save time in shared preferences. The dialog builds and shows
 * itself in its constructor.
 */
package kk.applocker;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import inno.applocker.R;

import java.text.DateFormat;
import java.util.Date;

import kk.utils.Common;
import kk.utils.DBCommunicator;

public class RecoveryOptionDialog extends Dialog {
	/**
	 * Spinner positions index straight into this array when saving, so the adapter and this lookup
	 * must use the same list.
	 */
	String [] items={"What is your best friends name?",
			"What is your shoe size?",
			"where did you finish your school?",
			"What is your favorite food?",
			"which is your favorite game?",
			"which is your native place?",
			"who is your idol?",
			"what is your vehicle color?"
	};
	Button cancel,save;
	EditText answer1,answer2,answer3;
	Spinner recovery1,recovery2,recovery3;
	DBCommunicator dbcom;
	SharedPreferences prefs;
	@Override
	protected void onStart() {
		super.onStart();
		Common.logI("RecoveryOptionDialog", "@@@@@@@@@@@@@@@@ onStart");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Common.logI("RecoveryOptionDialog", "@@@@@@@@@@@@@@@@ onStop");
	}
	/**
	 * The context must be an AppLockerPreferenceActivity, because both buttons cast it to clear
	 * its isHomePress flag; any other context fails with a ClassCastException on click.
	 */
	public RecoveryOptionDialog(final Context context) {
		super(context);
		setContentView(R.layout.recovery_option_dialog);
		save=(Button) findViewById(R.id.save_click);
		cancel=(Button) findViewById(R.id.cancel_click);
		answer1=(EditText)findViewById(R.id.recover_txt1);
		answer2=(EditText)findViewById(R.id.recover_txt2);
		answer3=(EditText)findViewById(R.id.recover_txt3);
		setCanceledOnTouchOutside(true);
		setTitle("Password Recovery");
		dbcom=new DBCommunicator(context);
		prefs=context.getSharedPreferences("kk", Context.MODE_PRIVATE);
		recovery1=(Spinner)findViewById(R.id.recovery1);
		recovery2=(Spinner)findViewById(R.id.recovery2);
		recovery3=(Spinner)findViewById(R.id.recovery3);
		// One adapter serves all three spinners; nothing prevents the same question being chosen
		// more than once.
		ArrayAdapter adapter=new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recovery1.setAdapter(adapter);
		recovery2.setAdapter(adapter);
		recovery3.setAdapter(adapter);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AppLockerPreferenceActivity)context).isHomePress=false;
				RecoveryOptionDialog.this.dismiss();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three answers are required; if any is empty the dialog stays open and
				// nothing is written.
				if(TextUtils.isEmpty(answer1.getText())||TextUtils.isEmpty(answer2.getText())||TextUtils.isEmpty(answer3.getText()))
				{
					Toast.makeText(context, "Answers should not be Empty", Toast.LENGTH_LONG).show();
					return;
				}
				// Replace any previously stored recovery questions
				dbcom.deleteTable("passwordrecovery");
				String q1=items[recovery1.getSelectedItemPosition()];
				String q2=items[recovery2.getSelectedItemPosition()];
				String q3=items[recovery3.getSelectedItemPosition()];
				String a1=answer1.getText().toString();
				String a2=answer2.getText().toString();
				String a3=answer3.getText().toString();
				ContentValues row1=new ContentValues();
				row1.put("question",q1);
				row1.put("answer", a1);
				dbcom.insertvalues(row1,"passwordrecovery");
				ContentValues row2=new ContentValues();
				row2.put("question",q2);
				row2.put("answer", a2);
				dbcom.insertvalues(row2,"passwordrecovery");
				ContentValues row3=new ContentValues();
				row3.put("question",q3);
				row3.put("answer", a3);
				dbcom.insertvalues(row3,"passwordrecovery");
				
				String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
				// The save time is kept under the key rvdate in the private preferences file named
				// kk.
				prefs.edit().putString("rvdate", currentDateTimeString).commit();
				((AppLockerPreferenceActivity)context).isHomePress=false;
				RecoveryOptionDialog.this.dismiss();
				Toast.makeText(context, "Saved", Toast.LENGTH_LONG).show();
			}
		});
		
		// Calling show here means constructing the dialog is enough to display it.
		this.show();
	}

}
