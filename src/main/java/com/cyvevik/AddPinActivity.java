/*
 * Lets the user enter another user's pin and send an add request for it. The submit button is
 * enabled only while the trimmed input has at least MIN_PIN_LENGTH characters, and the keyboard's
 * done action presses the same button. On submit the pin is upper-cased and checked against the
 * user's own pin and the local pin-contacts table before AddPinAsyncTask starts; its outcome
 * returns through addPinServiceComplete.
 */
package com.cyvevik;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppTextUtil;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.AddPinBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.AddPinAsyncTask;
import com.cyvevik.network.beans.RequestBean;

public class AddPinActivity extends FragmentActivity implements
		View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

	/**
	 * Normal Variable
	 */
	private EditText mPinET;
	/**
	 * Submit button, disabled at start and toggled by afterTextChanged.
	 */
	private ImageView mLoginIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_pin);
		// initializeNormalVariables is empty, so only layout and header setup do work here.
		initializeNormalVariables();
		initializeLayoutVariables();
		setHeaderView();
	}

	private void initializeLayoutVariables() {
		mPinET = (EditText) findViewById(R.id.et_pin);
		mLoginIV = (ImageView) findViewById(R.id.iv_login);
		mPinET.addTextChangedListener(this);
		mLoginIV.setOnClickListener(this);
		// Disabled explicitly because afterTextChanged has not run yet for the empty field.
		mLoginIV.setEnabled(false);
		mPinET.setOnEditorActionListener(this);
	}

	private void initializeNormalVariables() {
	}

	private void setHeaderView() {
		TextView headerTV = (TextView) findViewById(R.id.tv_header);
		headerTV.setText(R.string.txt_add_pin);
		// Removes the header background and hides the common action text, leaving only the title
		// and back button.
		headerTV.setBackgroundResource(0);
		findViewById(R.id.tv_common).setVisibility(View.GONE);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_back:
			// The keyboard is hidden before finishing so it does not stay open over the previous
			// screen.
			AppUtilMethods.hideKeyboard(this,mPinET);

			finish();
			break;

		case R.id.iv_login:
			// Normalising means input typed as " ab12 " is compared and sent as "AB12".
			String pin = mPinET.getText().toString().trim().toUpperCase();
			if (AppTextUtil.isEmpty(pin)) {
				Toast.makeText(this, R.string.val_pin_empty, Toast.LENGTH_SHORT)
						.show();
			} else if (pin.equals(AppPreferences.getInstance(this).getUserPin())) {
				// Entering one's own stored pin is rejected before any lookup or network call.
				Toast.makeText(this, R.string.txt_same_loginId, Toast.LENGTH_SHORT)
						.show();
			} else {
				Cursor cursor = null;
				try {
					String selection = "pin = ? ";
					// An existing row for this pin blocks the web request whatever its status.
					cursor = getContentResolver().query(
							AppContentProvider.CONTENT_URI_PIN_CONTACTS,
							new String[] { "pin",
									"invitation_status" },
							selection, new String[] { pin }, null);
					if (cursor != null && cursor.moveToFirst()) {
						int invitationStatus = cursor.getInt(cursor
								.getColumnIndexOrThrow("invitation_status"));
						// Only status 1 shows a message; any other status found returns silently
						// without sending a request.
						if (invitationStatus == 1) {
							Toast.makeText(this,
									R.string.val_already_a_pin_friend,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// The request is sent only when the pin is unknown locally and a network
						// connection exists.
						if (NetworkStatus
								.isNetworkConnected(getApplicationContext())) {
							callForAddPinWebService(pin);
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.err_network_connection,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closed in finally so the cursor is released even if the query or column
					// lookup throws.
					if (null != cursor && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			break;
		}
	}

	/**
	 * <p>
	 * This method is used to call the AddPin service for the request send pin
	 * </p>
	 * 
	 * @param pin
	 *            :- Pin that have to be send in the request for add pin
	 */
	private void callForAddPinWebService(String pin) {
		// The request bean carries this activity and the loader flag; the pin arrives already
		// trimmed and upper-cased by onClick.
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(true);
		requestBean.setActivity(this);
		new AddPinAsyncTask(requestBean, -1, pin).execute();
	}

	/**
	 * <p>
	 * Method is called on AddPin Service Complete.. its update the UI in case
	 * of success or its show's the error message that occur during service
	 * call.
	 * </p>
	 * 
	 * @param addPinBean
	 *            :- Result of the Add Pin service call.
	 */
	public void addPinServiceComplete(AddPinBean addPinBean) {
		// A null exception name is treated as success and closes the screen; otherwise the field
		// is cleared, which re-runs afterTextChanged, and the error text is toasted.
		if (addPinBean.getmExceptionName() == null) {
			Toast.makeText(this, R.string.txt_request_sent, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			mPinET.setText("");
			Toast.makeText(this, addPinBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed before measuring, so leading or trailing spaces never count toward the minimum.
		if (mPinET.getText().toString().trim().length() >= AppConstants.MIN_PIN_LENGTH) {
			mLoginIV.setEnabled(true);
		} else {
			mLoginIV.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Acts only on done or IME_NULL from the pin field and only when the input is long enough;
	 * returning false otherwise leaves the event to default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean isHandled = false;
		if (v.getId() == R.id.et_pin) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_NULL) {
				if (mPinET.getText().toString().trim().length() >= AppConstants.MIN_PIN_LENGTH) {
					AppUtilMethods.hideKeyboard(getApplicationContext(),
							mPinET);
					// performClick goes through onClick, so the same validation and lookup apply
					// as for a tap.
					mLoginIV.performClick();
					isHandled = true;
				}
			}
		}
		return isHandled;
	}
}
