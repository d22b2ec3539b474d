/*
 * Shows the stored settings in four checkboxes and writes each click straight back to
 * AppPreferences. Turning the passcode on opens a dialog that needs the same four digits twice;
 * the box is only checked once both match. Turning Nearby on starts AppLocationClass, and its
 * receiveCurrentLocation callback sends the first position to the Nearby search on a separate
 * thread. mIsLocationRequested links the click to that callback. Leaving the account closes the
 * XMPP connection, stops both services, clears preferences, database and notifications, then
 * finishes.
 */
package com.cyvevik;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppLocationClass;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.Solr;
import com.cyvevik.service.OfflineMessageSentService;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

/**
 * Settings: passcode lock, vibration, media auto-download, visibility in Nearby and leaving the
 * account. RESULT_OK means the account was left.
 */
public class SettingsActivity extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener {

	/**
	 * Notification status values read by AppUtilMethods.showNotification (1 or 2 vibrate)
	 */
	private static final int NOTIFICATION_VIBRATE = 2;
	/**
	 * Any stored value other than 1 or 2 leaves the vibrate box unchecked, and checking it always
	 * writes 2, never 1.
	 */
	private static final int NOTIFICATION_NO_VIBRATE = 0;

	private CheckBox mPasscodeCB, mVibrateCB, mAutoDownloadCB, mNearbyCB;
	/**
	 * A new dialog is built each time the passcode box is checked; it is dismissed only when both
	 * entries match.
	 */
	private Dialog mPasscodeDialog;
	private TextView mPasscodeTV;
	/**
	 * The four digit fields in typing order; the array index is the index each
	 * PasscodeDigitWatcher uses.
	 */
	private EditText[] mPasscodeET;
	/**
	 * Passcode typed first, waiting for the confirmation
	 */
	private String mFirstPasscode;
	private AppPreferences mAppPreferences;
	/**
	 * Stays null until Nearby is first checked, hence the null check in onPause.
	 */
	private AppLocationClass mAppLocationClass;
	/**
	 * True while a location is wanted for Nearby
	 */
	private boolean mIsLocationRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mAppPreferences = AppPreferences.getInstance(getApplicationContext());
		initializeLayoutVariables();
		setHeaderView();
	}

	private void initializeLayoutVariables() {
		mPasscodeCB = (CheckBox) findViewById(R.id.cb_passcode);
		mVibrateCB = (CheckBox) findViewById(R.id.cb_vibrate);
		mAutoDownloadCB = (CheckBox) findViewById(R.id.cb_auto_download);
		mNearbyCB = (CheckBox) findViewById(R.id.cb_nearby);

		// Unchecking only clears the active flag, so the stored passcode and stage 1 remain while
		// the box shows unchecked.
		mPasscodeCB.setChecked(mAppPreferences.getpasscodeStage() == 1
				&& mAppPreferences.ispasscodeActive());
		int notificationStatus = mAppPreferences.getNotificationStatus();
		// For example, a stored 2 gives a checked box and a stored 0 an unchecked one.
		mVibrateCB.setChecked(notificationStatus == 1 || notificationStatus == 2);
		mAutoDownloadCB.setChecked(mAppPreferences.getWifiDownloadStatus());
		mNearbyCB.setChecked(mAppPreferences.getIsNearByshow());

		mPasscodeCB.setOnClickListener(this);
		mVibrateCB.setOnClickListener(this);
		mAutoDownloadCB.setOnClickListener(this);
		mNearbyCB.setOnClickListener(this);
		findViewById(R.id.tv_leave_account).setOnClickListener(this);
	}

	private void setHeaderView() {
		TextView headerTV = (TextView) findViewById(R.id.tv_header);
		headerTV.setText(R.string.txt_settings);
		// Clears the header background set in the layout.
		headerTV.setBackgroundResource(0);
		findViewById(R.id.tv_common).setVisibility(View.GONE);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.cb_passcode:
			// A CheckBox has already toggled when onClick runs, so isChecked is the state the user
			// just asked for.
			if (mPasscodeCB.isChecked()) {
				// stays off until a passcode is set
				mPasscodeCB.setChecked(false);
				openSetPasscodeDialog();
			} else {
				// Only the active flag changes; turning the passcode back on always goes through
				// the dialog again.
				mAppPreferences.setPasscodeState(false);
			}
			break;

		case R.id.cb_vibrate:
			mAppPreferences.setNotificationStatus(mVibrateCB.isChecked() ? NOTIFICATION_VIBRATE
					: NOTIFICATION_NO_VIBRATE);
			break;

		case R.id.cb_auto_download:
			mAppPreferences.setWifiDownloadStatus(mAutoDownloadCB.isChecked());
			break;

		case R.id.cb_nearby:
			// The preference is saved at once, even if no location is found later.
			mAppPreferences.setIsNearByshow(mNearbyCB.isChecked());
			if (mNearbyCB.isChecked()) {
				// the position goes out in receiveCurrentLocation
				mIsLocationRequested = true;
				mAppLocationClass = AppLocationClass.getInstance(getApplicationContext(), this);
				// Passing this makes AppLocationClass report to receiveCurrentLocation.
				mAppLocationClass.startServices(getApplicationContext(), this);
			} else {
				mIsLocationRequested = false;
				// Clearing the flag first makes a late callback from an earlier request do
				// nothing, so it cannot send a real position after the user opted out.
				updateNearbyLocation("0.0,0.0");
			}
			break;

		case R.id.tv_leave_account:
			showLeaveAccountDialog();
			break;
		}
	}

	/**
	 * Location callback from AppLocationClass (also called with null when no fix exists).
	 */
	public void receiveCurrentLocation(Location location) {
		// Ignores callbacks after Nearby was unchecked or after a fix was already sent.
		if (!mIsLocationRequested) {
			return;
		}
		// Cleared before sending, so one request sends at most one position.
		mIsLocationRequested = false;
		if (location != null) {
			// Doubles concatenate as decimal text, e.g. 52.5 and 13.4 give "52.5,13.4".
			updateNearbyLocation(location.getLatitude() + "," + location.getLongitude());
		} else {
			Toast.makeText(getApplicationContext(), R.string.err_location_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the position to the Nearby search; "0.0,0.0" takes the user out of it. Offline, the
	 * next profile update sends it.
	 */
	private void updateNearbyLocation(final String latLng) {
		// Offline the method returns without a message.
		if (!NetworkStatus.isNetworkConnected(getApplicationContext())) {
			return;
		}
		final long userId = mAppPreferences.getUserId();
		// The request runs off the UI thread; its result and any failure are not reported back.
		new Thread(new Runnable() {

			@Override
			public void run() {
				new Solr(userId, latLng).update_location();
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAppLocationClass != null) {
			// Stops location updates when the screen is left.
			mAppLocationClass.stopServices();
		}
	}

	/* ----------------------- Passcode ----------------------- */

	/**
	 * Asks for a 4 digit passcode twice in the set_security_passcode layout.
	 */
	private void openSetPasscodeDialog() {
		mPasscodeDialog = new Dialog(this, android.R.style.Theme_Light);
		mPasscodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPasscodeDialog.setContentView(R.layout.set_security_passcode);
		TextView headerTV = (TextView) mPasscodeDialog.findViewById(R.id.tv_header);
		headerTV.setText(R.string.txt_set_passcode);
		headerTV.setBackgroundResource(0);
		mPasscodeDialog.findViewById(R.id.tv_common).setVisibility(View.GONE);
		mPasscodeDialog.findViewById(R.id.iv_back).setVisibility(View.GONE);
		mPasscodeTV = (TextView) mPasscodeDialog.findViewById(R.id.tv_passcode_validation);
		// The array order sets the digit order of the passcode built in passcodeEntered.
		mPasscodeET = new EditText[] {
				(EditText) mPasscodeDialog.findViewById(R.id.et_passcode_one),
				(EditText) mPasscodeDialog.findViewById(R.id.et_passcode_two),
				(EditText) mPasscodeDialog.findViewById(R.id.et_passcode_three),
				(EditText) mPasscodeDialog.findViewById(R.id.et_passcode_four) };
		for (int i = 0; i < mPasscodeET.length; i++) {
			mPasscodeET[i].addTextChangedListener(new PasscodeDigitWatcher(i));
			mPasscodeET[i].setOnEditorActionListener(this);
		}
		// Each opening of the dialog starts again at the first entry.
		mFirstPasscode = null;
		mPasscodeTV.setText(R.string.txt_enter_new_passcode);
		mPasscodeET[0].requestFocus();
		mPasscodeDialog.show();
	}

	/**
	 * Keeps one digit per field and moves to the next field; the fourth digit completes the code.
	 */
	private class PasscodeDigitWatcher implements TextWatcher {

		private final int mIndex;

		PasscodeDigitWatcher(int index) {
			mIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A second digit typed into a filled field, e.g. "3" then "7", gives "37";
			// setText("7") calls this method again with length 1, which then moves the focus.
			if (s.length() > 1) {
				// keeps the newest digit, which comes back here with length 1
				mPasscodeET[mIndex].setText(s.subSequence(s.length() - 1, s.length()));
			} else if (s.length() == 1) {
				// Only the last field, index 3, submits; an emptied field (length 0) does nothing.
				if (mIndex < mPasscodeET.length - 1) {
					mPasscodeET[mIndex + 1].requestFocus();
				} else {
					passcodeEntered();
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on any field also submits, and an incomplete code is rejected by the check in
		// passcodeEntered.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			passcodeEntered();
			return true;
		}
		return false;
	}

	/**
	 * First entry is kept, the second must match it; then the passcode is stored in typing order.
	 */
	private void passcodeEntered() {
		StringBuilder passcode = new StringBuilder();
		for (EditText passcodeET : mPasscodeET) {
			passcode.append(passcodeET.getText().toString());
		}
		// Exactly four digits are needed; with one field empty the text has three characters and
		// the call returns with no message.
		if (!passcode.toString().matches("\\d{4}")) {
			return;
		}
		if (mFirstPasscode == null) {
			mFirstPasscode = passcode.toString();
			mPasscodeTV.setText(R.string.txt_confirm_passcode);
			// Clearing sets each field to "", which its watcher ignores as length 0.
			clearPasscodeFields();
		} else if (mFirstPasscode.equals(passcode.toString())) {
			// Stage 1 plus an active state are what initializeLayoutVariables needs to show the
			// box checked.
			mAppPreferences.setPassCode(mFirstPasscode);
			mAppPreferences.setpasscodeStage(1);
			mAppPreferences.setPasscodeState(true);
			mPasscodeCB.setChecked(true);
			AppUtilMethods.hideKeyboard(this, mPasscodeET[3]);
			mPasscodeDialog.dismiss();
			Toast.makeText(this, R.string.txt_passcode_set, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.txt_passcode_mismatch, Toast.LENGTH_SHORT).show();
			// A mismatch drops the first entry, so both entries must be typed again.
			mFirstPasscode = null;
			mPasscodeTV.setText(R.string.txt_enter_new_passcode);
			clearPasscodeFields();
		}
	}

	private void clearPasscodeFields() {
		for (EditText passcodeET : mPasscodeET) {
			passcodeET.setText("");
		}
		mPasscodeET[0].requestFocus();
	}

	/* ----------------------- Leave account ----------------------- */

	private void showLeaveAccountDialog() {
		// Reuses the delete message layout with the leave account texts.
		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_delete_message);
		((TextView) dialog.findViewById(R.id.tv_heading)).setText(R.string.txt_leave_account);
		((TextView) dialog.findViewById(R.id.tv_dialog_message))
				.setText(R.string.txt_leave_account_message);
		dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before leaveAccount finishes the activity.
				dialog.dismiss();
				leaveAccount();
			}
		});
		dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Logs out: closes the XMPP connection as NetworkChangeReceiver does, wipes preferences and
	 * the local database. MoreFragment then opens the sign-up flow.
	 */
	private void leaveAccount() {
		// The connection and both services are stopped first; then the stored preferences and
		// database are wiped.
		XMPPManager.getInstance(getApplicationContext()).cleanUpConnection();
		stopService(new Intent(getApplicationContext(), XMPPMainSerivce.class));
		stopService(new Intent(getApplicationContext(), OfflineMessageSentService.class));
		mAppPreferences.clearPreferences();
		AppDbHelper.getInstance(getApplicationContext()).clearDatabase();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		setResult(RESULT_OK);
		finish();
	}
}
