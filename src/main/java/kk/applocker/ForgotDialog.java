/*
 * Shows a password recovery dialog with three security questions and reveals the stored password
 * once all three typed answers match the stored answers. The constructor fills the questions,
 * wires the buttons and shows the dialog itself, so callers never need to call show().
 */
package kk.applocker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import inno.applocker.R;

import java.util.ArrayList;

import kk.datasources.ForgetPwdBean;

public class ForgotDialog extends Dialog {
	TextView recovery1,recovery2,recovery3;
	Button save,cancel;
	EditText answer1,answer2,answer3;
	/**
	 * Must hold at least three entries, since indexes 0 to 2 supply the question and answer pairs;
	 * fewer entries make get throw in the constructor.
	 */
	ArrayList<ForgetPwdBean> beans;
	String password;
	/**
	 * Kept so showPassword can build its alert after the constructor has returned.
	 */
	Context cont;

	public ForgotDialog(Context context,ArrayList<ForgetPwdBean> beans,String password) {
		super(context);
		this.beans=beans;
		this.password=password;
		this.cont=context;
		setContentView(R.layout.forgot_dialog);
		save=(Button)findViewById(R.id.save_click);
		cancel=(Button)findViewById(R.id.cancel_click);
		answer1=(EditText)findViewById(R.id.recover_txt1);
		answer2=(EditText)findViewById(R.id.recover_txt2);
		answer3=(EditText)findViewById(R.id.recover_txt3);
		this.setCanceledOnTouchOutside(true);
		this.setTitle("Password Recovery");
		recovery1=(TextView)findViewById(R.id.recovery1);
		recovery1.setText(beans.get(0).getQuestion());
		recovery2=(TextView)findViewById(R.id.recovery2);
		recovery2.setText(beans.get(1).getQuestion());
		recovery3=(TextView)findViewById(R.id.recovery3);
		recovery3.setText(beans.get(2).getQuestion());
		cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
				
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Blank fields are checked first so they get their own message instead of a
				// mismatch.
				if(!TextUtils.isEmpty(answer1.getText())&&!TextUtils.isEmpty(answer2.getText())&&!TextUtils.isEmpty(answer3.getText()))
				{
					// The comparison is exact and case-sensitive with no trimming, so "Blue " does
					// not match "Blue".
					if(answer1.getText().toString().equals(beans.get(0).getAnswer())&&answer2.getText().toString().equals(beans.get(1).getAnswer())&&answer3.getText().toString().equals(beans.get(2).getAnswer()))
							{
						// The alert is built on cont rather than on this dialog, so it stays
						// visible after the dismiss below.
						showPassword();
						dismiss();
						Toast.makeText(context, "Saved", Toast.LENGTH_LONG).show();
							}
					else
					{
						Toast.makeText(context, "Sorry mismatch", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(context, "Answers should not be Empty", Toast.LENGTH_LONG).show();
				}
			}
		});
		this.show();
	}
	
	private void showPassword()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(cont);
		builder.setTitle("Message");
		builder.setMessage("Your password is "+password);
		builder.setPositiveButton("Ok", null);
		builder.create().show();
	}
}
