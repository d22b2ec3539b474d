/*
 * Drives a four-box verification-code screen inside the sign-up activity. getValidationView binds
 * the views and registers this one object as the click, key, editor, text and focus listener for
 * every box. Focus changes record which box is current in mWhichOneClicked. Text changes use that
 * index to keep one character per box and move focus forward, and delete keys clear the current
 * box or step back. afterTextChanged enables the login image only when all four boxes hold text.
 * Pressing login or the keyboard's done action compares the joined digits with the code stored in
 * preferences; on a match it records login and asks the activity to animate to the next screen.
 */
package com.cyvevik.signupflowhelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.xmpp.XMPPManager;

public class ValidationHelper implements View.OnClickListener, View.OnKeyListener,
		TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener {

	private Context mContext;
	private Activity mActivity;

	private EditText mCodePart1ET, mCodePart2ET, mCodePart3ET, mCodePart4ET;
	private ImageView mLoginIV;

	/**
	 * Index 1 to 4 of the box that last gained focus or was cleared by delete. onTextChanged
	 * relies on it because the shared text listener is not told which box changed.
	 */
	private int mWhichOneClicked = 1;

	/**
	 * Blocks repeated back or login handling once navigation has started. getValidationView and
	 * clearEditText reset it to false.
	 */
	private boolean mClicked;

	private AppPreferences mAppPreferences;

	/**
	 * Screen the view was opened from. A value of 1 shows the back button and the pin message and
	 * leads to the tab screen on success; any other value hides back and leads to the profile
	 * screen.
	 */
	private int mValidationViewType;

	public ValidationHelper(Context context, Activity activity) {
		this.mActivity = activity;
		this.mContext = context;
	}

	/**
	 * Must run before the user interacts, since every listener below reads the fields it sets.
	 */
	public void getValidationView(int isFromWhichScreen) {
		mClicked = false;
		mValidationViewType = isFromWhichScreen;
		initializeNormalVariables();
		initializeLayoutVariables();
	}

	private void initializeNormalVariables() {
		mAppPreferences = AppPreferences.getInstance(mContext);
	}

	private void initializeLayoutVariables() {

		AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(mContext);
		Typeface faceHelveticaNeueBold = appTypeFace
				.getTypeFaceHelveticaNeueBold();
		Typeface faceProximaNovaRegular = appTypeFace
				.getTypeFaceProximaNovaRegular();
		Typeface faceProximaNovaSemiBold = appTypeFace
				.getTypeFaceProximaNovaSemiBold();

		mCodePart1ET = (EditText) mActivity
				.findViewById(R.id.et_codedigit1_validation);
		mCodePart2ET = (EditText) mActivity
				.findViewById(R.id.et_codedigit2_validation);
		mCodePart3ET = (EditText) mActivity
				.findViewById(R.id.et_codedigit3_validation);
		mCodePart4ET = (EditText) mActivity
				.findViewById(R.id.et_codedigit4_validation);
		mLoginIV = (ImageView) mActivity.findViewById(R.id.iv_login_validation);
		mLoginIV.setOnClickListener(this);
		mLoginIV.setEnabled(false);

		mActivity.findViewById(R.id.iv_back_validation)
				.setOnClickListener(this);

		mCodePart1ET.setTypeface(faceProximaNovaSemiBold);
		mCodePart2ET.setTypeface(faceProximaNovaSemiBold);
		mCodePart3ET.setTypeface(faceProximaNovaSemiBold);
		mCodePart4ET.setTypeface(faceProximaNovaSemiBold);

		((TextView) mActivity.findViewById(R.id.tv_heading_validation))
				.setTypeface(faceHelveticaNeueBold);
		((TextView) mActivity.findViewById(R.id.tv_info_message_validation))
				.setTypeface(faceProximaNovaRegular);

		// Both branches set the same gravity; only the back button's visibility and the message
		// text differ.
		if (mValidationViewType == 1) {
			((TextView) mActivity.findViewById(R.id.tv_info_message_validation))
					.setText(mActivity
							.getString(R.string.txt_info_message_verification_pin));
			mActivity.findViewById(R.id.iv_back_validation).setVisibility(
					View.VISIBLE);
			((LinearLayout) mActivity.findViewById(R.id.ll_main_validation))
					.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		} else {
			mActivity.findViewById(R.id.iv_back_validation).setVisibility(
					View.GONE);
			((LinearLayout) mActivity.findViewById(R.id.ll_main_validation))
					.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		}

		mCodePart1ET.setOnFocusChangeListener(this);
		mCodePart2ET.setOnFocusChangeListener(this);
		mCodePart3ET.setOnFocusChangeListener(this);
		mCodePart4ET.setOnFocusChangeListener(this);

		mCodePart1ET.setOnKeyListener(this);
		mCodePart2ET.setOnKeyListener(this);
		mCodePart3ET.setOnKeyListener(this);
		mCodePart4ET.setOnKeyListener(this);

		mCodePart1ET.addTextChangedListener(this);
		mCodePart2ET.addTextChangedListener(this);
		mCodePart3ET.addTextChangedListener(this);
		mCodePart4ET.addTextChangedListener(this);

		mCodePart1ET.setOnEditorActionListener(this);
		mCodePart2ET.setOnEditorActionListener(this);
		mCodePart3ET.setOnEditorActionListener(this);
		mCodePart4ET.setOnEditorActionListener(this);

		// Focusing the first box fires onFocusChange, which sets mWhichOneClicked to 1 so typing
		// starts there.
		mCodePart1ET.requestFocus();

	}

	/**
	 * The startsWith check is case-sensitive. Example: manufacturer "samsung" with model "SM-X1"
	 * gives "Samsung SM-X1", and a model "samsung SM-X1" that already starts with the manufacturer
	 * is returned alone as "Samsung SM-X1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives an empty string.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_validation:
			// mClicked is set even when the type is not 1, so later back presses are ignored until
			// clearEditText resets it.
			if (!mClicked) {
				if (mValidationViewType == 1) {
					mAppPreferences.setCurrentScreen(AppConstants.SCREEN_ALREADY_PIN_VIEW);
					((SignUpFlowActivity) mActivity)
							.performAnimationOnBothInOppositeDirection(2,
									"validation");
				}
				mClicked = true;
			}
			break;

		case R.id.iv_login_validation:
			if (!mClicked) {
				performVerification();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Joins the four boxes into one string and compares it as a number with the stored code, so
	 * leading zeros do not matter. For example, boxes 0, 1, 2, 3 give "0123", which parses to 123
	 * and matches a stored 123.
	 */
	private void performVerification() {
		AppUtilMethods.hideKeyboard(mContext, mCodePart4ET);
		String enteredCode = mCodePart1ET.getText().toString()
				+ mCodePart2ET.getText().toString()
				+ mCodePart3ET.getText().toString()
				+ mCodePart4ET.getText().toString();
		int validationCode = mAppPreferences.getValidationCode();
		// Fewer than four characters after trimming means a box is empty, so the boxes are cleared
		// and focus returns to the first.
		if (enteredCode.trim().length() < 4) {
			Toast.makeText(mContext, R.string.val_enter_valid_code,
					Toast.LENGTH_SHORT).show();
			clearEditText();
		} else if (Integer.parseInt(enteredCode) == validationCode) {

			// The returned manager instance is not kept here.
			XMPPManager.getInstance(mContext);
			mAppPreferences.setLoginCompleted(true);
			if (mValidationViewType == 1) {
				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_TAB_ACTIVITY);
				((SignUpFlowActivity) mActivity).performAnimationOnBoth(5,
						"validation");
			} else {

				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_PROFILE_VIEW);
				((SignUpFlowActivity) mActivity).stopLogoAnimation();
				((SignUpFlowActivity) mActivity).performAnimationOnBoth(4,
						"validation");

			}
			// Set only on success, so later login or done presses do nothing. Failures go through
			// clearEditText, which leaves it false.
			mClicked = true;
		} else {
			Toast.makeText(mContext, R.string.val_entered_wrong_code,
					Toast.LENGTH_SHORT).show();
			clearEditText();
		}
	}

	/**
	 * Each setText("") fires onTextChanged with empty text, which moves nothing, and
	 * afterTextChanged, which disables the login image. Focusing the first box then lets
	 * onFocusChange set mWhichOneClicked back to 1.
	 */
	private void clearEditText() {
		mCodePart1ET.setText("");
		mCodePart2ET.setText("");
		mCodePart3ET.setText("");
		mCodePart4ET.setText("");
		mCodePart1ET.requestFocus();
		mClicked = false;
	}

	/**
	 * On delete, a box with text is cleared and stays current, while an empty box hands focus to
	 * the previous one, whose focus change updates mWhichOneClicked. Returning false lets the
	 * box's own key handling still run.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_DEL == keyCode) {
				switch (v.getId()) {
				case R.id.et_codedigit1_validation:
					mCodePart1ET.setText("");
					mWhichOneClicked = 1;
					break;
				case R.id.et_codedigit2_validation:
					if (mCodePart2ET.getEditableText().toString().length() > 0) {
						mCodePart2ET.setText("");
						mWhichOneClicked = 2;
					} else {
						mCodePart1ET.requestFocus();
					}
					break;
				case R.id.et_codedigit3_validation:
					if (mCodePart3ET.getEditableText().toString().length() > 0) {
						mCodePart3ET.setText("");
						mWhichOneClicked = 3;
					} else {
						mCodePart2ET.requestFocus();
					}
					break;
				case R.id.et_codedigit4_validation:
					if (mCodePart4ET.getEditableText().toString().length() > 0) {
						mCodePart4ET.setText("");
						mWhichOneClicked = 4;
					} else {
						mCodePart3ET.requestFocus();
					}
					break;
				default:
					break;
				}
			}
			Log.e("Key Code", "Down----" + mWhichOneClicked);
		}
		return false;
	}

	@Override
	public boolean onEditorAction(TextView view, int action, KeyEvent event) {
		if (action == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCodePart4ET.getWindowToken(), 0);
			// Goes through the login image's click listener, so the mClicked guard in onClick
			// still applies.
			mActivity.findViewById(R.id.iv_login_validation).performClick();
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {

		// Checks all four boxes, not just the one that changed, because the same listener serves
		// every box.
		if (mCodePart1ET.getText().toString().trim().length() > 0
				&& mCodePart2ET.getText().toString().trim().length() > 0
				&& mCodePart3ET.getText().toString().trim().length() > 0
				&& mCodePart4ET.getText().toString().trim().length() > 0) {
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
		Log.e("onTextChanged---", "onTextChanged" + mWhichOneClicked);
		Log.e("Start-->" + start, "before-->" + before + "Count----" + count);
		// Empty text, as from a delete or clearEditText, moves nothing.
		if (s.length() > 0) {
			// A single character moves focus to the next box. The fourth box has no next box, so
			// focus stays there.
			if (s.length() == 1) {
				if (mWhichOneClicked == 1) {
					mCodePart2ET.requestFocus();
				} else if (mWhichOneClicked == 2) {
					mCodePart3ET.requestFocus();
				} else if (mWhichOneClicked == 3) {
					mCodePart4ET.requestFocus();
				}
			} else {
				// More than one character is cut back to the last one: typing 7 into a box holding
				// 3 gives "37", which becomes "7". That setText re-enters this method with length
				// 1 and so moves focus forward.
				if (mWhichOneClicked == 1) {
					mCodePart1ET.setText(s.subSequence(s.length() - 1,
							s.length()));
				} else if (mWhichOneClicked == 2) {
					mCodePart2ET.setText(s.subSequence(s.length() - 1,
							s.length()));
				} else if (mWhichOneClicked == 3) {
					mCodePart3ET.setText(s.subSequence(s.length() - 1,
							s.length()));
				} else if (mWhichOneClicked == 4) {
					mCodePart4ET.setText(s.subSequence(s.length() - 1,
							s.length()));
				}
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.e("onFocusChange ", "onFocusChange ");
		// Only gaining focus updates the index. Losing focus leaves the value for the box that
		// takes focus next.
		if (hasFocus) {
			if (v.equals(mCodePart1ET)) {
				mWhichOneClicked = 1;
			} else if (v.equals(mCodePart2ET)) {
				mWhichOneClicked = 2;
			} else if (v.equals(mCodePart3ET)) {
				mWhichOneClicked = 3;
			} else if (v.equals(mCodePart4ET)) {
				mWhichOneClicked = 4;
			}
		}
	}
}
