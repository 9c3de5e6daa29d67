/*
 * Popup with three actions on one app row: lock or unlock, start multi-select, or show info.
 */
package kk.applocker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import inno.applocker.R;

public class ChooseDialogActivity extends Dialog {

	public interface ChooseDialogEvents {
		public void onLockButtonClicked(View v);

		public void onUnLockButtonClicked(View v);

		public void onMultiLockButtonClicked(View v);

		public void onInfoButtonClicked(View v);

	}

	/**
	 * The constructor builds the dialog and shows it at once, and each button fires its callback
	 * and then dismisses.
	 */
	public ChooseDialogActivity(Context context, final boolean isLock,
			final ChooseDialogEvents chooseDialogEvents) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_dailog_activity);
		Button firstButton = (Button) findViewById(R.id.popup_first_button);
		Button multiselectButton = (Button) findViewById(R.id.popup_multiselect_button);
		Button infoButton = (Button) findViewById(R.id.popup_info_button);
		// isLock picks the button images and which callback the first button fires.
		if (isLock) {
			firstButton.setBackgroundResource(R.drawable.popup_lock_button);
			multiselectButton
					.setBackgroundResource(R.drawable.popup_multiselect_button);
		} else {
			firstButton.setBackgroundResource(R.drawable.popup_unlock_button);
			multiselectButton
					.setBackgroundResource(R.drawable.popup_multiselect_unlock_button);
		}
		firstButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLock) {
					chooseDialogEvents.onLockButtonClicked(v);
				} else {
					chooseDialogEvents.onUnLockButtonClicked(v);
				}
				dismiss();
			}
		});

		multiselectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDialogEvents.onMultiLockButtonClicked(v);
				dismiss();
			}
		});
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDialogEvents.onInfoButtonClicked(v);
				dismiss();
			}
		});
		// Touching outside closes the dialog without firing any callback.
		this.setCanceledOnTouchOutside(true);
		this.show();
	}

}
