/*
 * Runs the phone-number registration screen of a sign-up activity: it binds existing views,
 * restores a saved number and country, and loads a country list from a local database so the
 * country field, phone length limit and wheel picker agree. getRegistrationView must be called
 * first, because loading the country rows writes into the bound widgets. Typing in either field
 * runs the text watcher, which looks up the typed code in the loaded list, while the wheel dialog
 * sets the country directly. The login button validates input and starts an async registration
 * request, and onResponse stores the returned user data and moves the activity on, or shows the
 * error.
 */
package com.cyvevik.signupflowhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.adapter.CountryAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppTextUtil;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.beans.CountryBean;
import com.cyvevik.beans.RegistrationBean;
import com.cyvevik.databases.ContryListDbHelper;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.RegistrationAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens to clicks, keyboard actions and text changes for all its views, so the text
 * and editor callbacks read both fields directly rather than the view or text passed in.
 */
@SuppressLint("DefaultLocale") public class RegistrationHelper implements ResponseListener,View.OnClickListener, TextView.OnEditorActionListener,TextWatcher {
	private Context mContext;
	private Activity mActivity;
	private EditText mCountryCodeET,mPhoneNumberET;
	private TextView mCountryCodeListTV;
	private ArrayList<CountryBean> mAllCountryList;
	private ImageView mLoginIV;
	private AppPreferences mAppPreferences;
	private List<String> mCountryCodeList;
	/**
	 * Wheel index used when no country matches; it indexes the name-sorted database rows.
	 */
	private final int DEFAULT_COUNTRY_SELECTION = 3;
	/**
	 * Index of the selected country in mAllCountryList; database matching, the watcher and the
	 * Done button update it, and the wheel opens at it.
	 */
	private int mCurrentItem = DEFAULT_COUNTRY_SELECTION;
	private Dialog mCountryListDialog;
	private WheelView mCountryListWV;
	/**
	 * True while the country dialog is open; onTextChanged skips its lookup while it is set, so
	 * applying the wheel choice does not rerun the search.
	 */
	private boolean mDialogOpenFlag;
	private String mIsoCode;
	/**
	 * Blocks repeated taps: set once a request or screen change starts, and cleared again on each
	 * validation, network or server failure so the user can retry.
	 */
	private boolean mClicked = false;
	/**
	 * mCountryCode starts as the saved code with a "+" prepended, or as the code of a row matched
	 * by ISO; mCountryName is the saved name and is used only for matching.
	 */
	private String mCountryCode,mCountryName;
	
	public RegistrationHelper(Context context, Activity activity) {
		Log.e("activity", ""+activity);
		mActivity = activity;
		mContext = context;
	}
	public void getRegistrationView(){
		// Re-arms the buttons each time the view is shown. The layout is bound before the country
		// list loads because a matching row writes into the edit texts.
		mClicked = false;
		initializeLayoutVariables();
		initializeNormalVariables();
	}
	private void initializeLayoutVariables() {
		mAllCountryList = new ArrayList<CountryBean>();
		mCountryCodeList = new ArrayList<String>();
		AppTypeFace typeFace = AppTypeFace.getAppTypeface(mContext);
		Typeface typeFaceHelveticaNeueBold = typeFace.getTypeFaceHelveticaNeueBold();
		Typeface typeFaceProximaNovaRegular = typeFace.getTypeFaceProximaNovaRegular();
		Typeface typeFaceProximaNovaSemiBold = typeFace.getTypeFaceProximaNovaSemiBold();
				
		mAppPreferences = AppPreferences.getInstance(mContext);
		mPhoneNumberET = (EditText)mActivity.findViewById(R.id.et_phone_number_registration);
		mCountryCodeET = (EditText)mActivity.findViewById(R.id.et_country_code_registration);
		mCountryCodeListTV = (TextView)mActivity.findViewById(R.id.tv_country_list_registration);
		TextView pinExistTV = (TextView)mActivity.findViewById(R.id.tv_pin_exists_registration);
		TextView forgotPinTV = (TextView)mActivity.findViewById(R.id.tv_forgot_pin_registration);
		mLoginIV = (ImageView)mActivity.findViewById(R.id.iv_login_registration);
		// A null saved code leaves the field empty and later makes matching fall back to the SIM
		// country.
		String prefNumber = mAppPreferences.getNumber();
		mCountryCode = mAppPreferences.getCountryCode();
		mCountryName = mAppPreferences.getCountryName();
		Log.e("Pref cc=>"+mCountryName, ""+mCountryCode);
		if(prefNumber!=null)
			mPhoneNumberET.setText(prefNumber);
		if(mCountryCode!=null){
			// Example: a saved "91" is shown as "+91". The watcher is attached only afterwards, so
			// this does not trigger a lookup.
			mCountryCode="+"+mCountryCode;
			mCountryCodeET.setText(mCountryCode);
		}
		
		mCountryCodeListTV.setOnClickListener(this);
		pinExistTV.setOnClickListener(this);
		forgotPinTV.setOnClickListener(this);
		mLoginIV.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees both fields non-empty.
		mLoginIV.setEnabled(false);
		
		mCountryCodeET.setOnEditorActionListener(this);
		mPhoneNumberET.setOnEditorActionListener(this);
		
		// The same watcher serves both fields, so editing the phone number also reruns the
		// country-code lookup in onTextChanged.
		mCountryCodeET.addTextChangedListener(this);
		mPhoneNumberET.addTextChangedListener(this);
		
		mCountryCodeListTV.setTypeface(typeFaceProximaNovaSemiBold);
		mCountryCodeET.setTypeface(typeFaceProximaNovaSemiBold);
		mPhoneNumberET.setTypeface(typeFaceProximaNovaSemiBold);
		pinExistTV.setTypeface(typeFaceProximaNovaSemiBold);
		forgotPinTV.setTypeface(typeFaceProximaNovaSemiBold);
		((TextView)mActivity.findViewById(R.id.tv_heading_registration)).setTypeface(typeFaceHelveticaNeueBold);
		((TextView)mActivity.findViewById(R.id.tv_country_code_label_registration)).setTypeface(typeFaceProximaNovaSemiBold);
		((TextView)mActivity.findViewById(R.id.tv_phone_number_label_registration)).setTypeface(typeFaceProximaNovaSemiBold);
		((TextView)mActivity.findViewById(R.id.tv_info_message_registration)).setTypeface(typeFaceProximaNovaRegular);
	}

	private void initializeNormalVariables() {
		mIsoCode = getIso();
		// Without a SIM country (null or empty) India is preselected; its row sets the code.
		if (mIsoCode == null || mIsoCode.length() == 0) {
			mIsoCode = "in";
		}
		initCountryList();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.tv_country_list_registration:
			mCountryListDialog = getCountryListDialog();
			mDialogOpenFlag = true;
			mCountryListDialog.show();
			break;
		case R.id.iv_login_registration:
			// Checks run in order: country code without its plus, phone number, then full-number
			// validity for mIsoCode; only the first failure is shown.
			if(!mClicked){
			AppUtilMethods.hideKeyboard(mContext,mPhoneNumberET);
			String phoneNumber = mPhoneNumberET.getText().toString().trim();
			String countryCode = mCountryCodeET.getText().toString().trim();
			
			Log.e("Phone number =>"+phoneNumber, "CC =>"+countryCode);
			if (AppTextUtil.isEmpty(removePlusFromString(countryCode))) {
				Toast.makeText(mContext, R.string.val_country_code_empty, Toast.LENGTH_SHORT).show();
				mClicked = false;
			}
			else if(AppTextUtil.isEmpty(phoneNumber)){
				Toast.makeText(mContext, R.string.val_phone_number_empty, Toast.LENGTH_SHORT).show();
				mClicked = false;
			}
			else if(!AppUtilMethods.isValidNumber("+" + AppTextUtil.removeExtraParameterFromNumber(countryCode+phoneNumber), mIsoCode)){
				Toast.makeText(mContext, R.string.val_phone_invalid, Toast.LENGTH_SHORT).show();
				mClicked = false;
			}
			else{
				if (NetworkStatus.isNetworkConnected(mContext)) {
					callRegistrationWebService(countryCode, phoneNumber);
					// mClicked stays true until onResponse reports an error, blocking duplicate
					// submissions while the request runs.
					mClicked = true;
				}
				else{
					Toast.makeText(mContext, R.string.err_network_connection, Toast.LENGTH_SHORT).show();
					mClicked = false;
				}
			}
		}
			break;
		case R.id.tv_pin_exists_registration:
			if(!mClicked){
				// Stores the target screen before switching; the forgot-pin branch below switches
				// without storing one.
				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_ALREADY_PIN_VIEW);
				((SignUpFlowActivity)mActivity).performAnimationOnBoth(1,"reg");
				mClicked = true;
				}
			break;
		case R.id.tv_forgot_pin_registration:
			if(!mClicked){
				((SignUpFlowActivity)mActivity).performAnimationOnBoth(2,"reg");
				mClicked = true;
				}
			break;
		default:
			break;
		}
	}
	/**
	 * Calls the webservice to register at the server with the phone number and country code.
	 */
	private void callRegistrationWebService(String countryCode,String phoneNumber) {
		if(countryCode!=null && phoneNumber!=null){
        JSONObject jsonObject = new JSONObject();
        try {
            // The code is sent without its plus, e.g. "+91" becomes "91".
            jsonObject.put(ParserConstant.countryCode.toString(), removePlusFromString(countryCode));
            jsonObject.put(ParserConstant.phoneNumber.toString(), phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Number, country label and plain code are saved before the request is sent, so the next
        // call to getRegistrationView restores them even if registration fails.
        mAppPreferences.setNumber(phoneNumber);
        mAppPreferences.setCountryName(mCountryCodeListTV.getText().toString());
        mAppPreferences.setCountryCode(removePlusFromString(countryCode));
        RequestBean requestBean = new RequestBean();
        requestBean.setLoader(true);
        requestBean.setActivity(mActivity);
        requestBean.setJsonObject(jsonObject);
        new RegistrationAsyncTask(requestBean).execute();
		}
	}
	private String removePlusFromString(String string) {
		// Only one plus is removed, and only as the first character of the untrimmed string: "+44"
		// gives "44", " +44" is returned unchanged, and null or blank input is returned as is.
		if(string!=null && string.trim().length() > 0 && string.charAt(0) == '+'){
			string = string.substring(1);
		}
		return string;
	}
	private void setMaxLengthOfPhoneEditText(int length){
		// Replaces every existing filter on the field with one length filter, and re-enables the
		// field the watcher disables when no country matches.
		mPhoneNumberET.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
		mPhoneNumberET.setEnabled(true);
	}
	@SuppressLint("DefaultLocale") private String getIso() {
		String iso = "in";
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service throws here and leaves the default "in"; a null SIM
			// country sets iso to null before toLowerCase throws, so null is returned and the
			// caller falls back.
			iso = tm.getSimCountryIso();
			iso = iso.toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iso;
	}
	/**
	 * To fetch the country details from DB.
	 */
	private void initCountryList() {
		Cursor cursor = null;
		// Both lists are rebuilt on each call, so repeated calls do not duplicate rows.
		mAllCountryList = new ArrayList<CountryBean>();
		mCountryCodeList = new ArrayList<String>();
		try {
			cursor = ContryListDbHelper.getInstance(mContext)
					.fetchQuery("SELECT CountryEnglishName,ISOCode,CountryCode,Max_NSN,Min_NSN FROM country ORDER BY CountryEnglishName ASC");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CountryBean flgBean = new CountryBean();
						flgBean.mCountryCode = cursor.getString(cursor.getColumnIndexOrThrow("CountryCode"));
						flgBean.mCountryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryEnglishName"));
						flgBean.mFlagName = cursor.getString(cursor.getColumnIndexOrThrow("ISOCode"));
						// Max_NSN becomes the phone field's length limit when this country is
						// chosen; a non-numeric value throws and ends the loop, keeping only the
						// rows read so far.
						flgBean.mMaxLength = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("Max_NSN")));
						flgBean.mMinLength = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("Min_NSN")));
						// A saved code and name together take priority; only when either is
						// missing does the SIM ISO code pick the country.
						if(mCountryCode!=null && mCountryName!=null){
							if (flgBean.mCountryCode.equalsIgnoreCase(mCountryCode) && flgBean.mCountryName.equalsIgnoreCase(mCountryName)) {
								setCountryCode(flgBean);
								// The list size before adding is this row's index: if the third
								// row matches, size is 2 and mCurrentItem becomes 2.
								mCurrentItem = mAllCountryList.size();
							}
						}
						else if (mIsoCode != null) {
							if (flgBean.mFlagName.equalsIgnoreCase(mIsoCode)) {
								// If several rows share the ISO code, each match overwrites the
								// selection, so the last one wins.
								mCountryCode = flgBean.mCountryCode;
								setCountryCode(flgBean);
								mCurrentItem = mAllCountryList.size();
								Log.e("If condition", "is true =>"+mCountryCode);
							}
						}
						mAllCountryList.add(flgBean);
						mCountryCodeList.add(mCountryCode);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Closed in finally so the cursor is released even when parsing throws partway.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	
	public Dialog getCountryListDialog() {
		// Setting up typefaces
		Typeface typefaceProximaNovaRegular = AppTypeFace.getAppTypeface(mContext)
				.getTypeFaceProximaNovaRegular();
		final Dialog dialog = new Dialog(mActivity, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_countrylist);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		mCountryListWV = (WheelView) dialog.findViewById(R.id.wv_country);
		mCountryListWV.setVisibleItems(7);
		mCountryListWV.setWheelBackground(R.drawable.wheel_bg_holo);
		mCountryListWV.setWheelForeground(R.drawable.wheel_val_holo);
		// Fully transparent white shadows
		mCountryListWV.setShadowColor(0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
		// The adapter renders the same list that mCurrentItem indexes, so the wheel opens on the
		// current country.
		mCountryListWV.setViewAdapter(new CountryAdapter(mActivity,mAllCountryList));
		mCountryListWV.setCurrentItem(mCurrentItem);

		TextView doneTV = (TextView) dialog.findViewById(R.id.tv_done);
		((TextView)dialog.findViewById(R.id.tv_dialog_heading)).setTypeface(typefaceProximaNovaRegular,Typeface.BOLD);
		doneTV.setTypeface(typefaceProximaNovaRegular);

		doneTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The flag is still true while setCountryCode writes the code, so onTextChanged
				// skips its lookup; setCountryCode then clears it.
				mCurrentItem = mCountryListWV.getCurrentItem();
				setCountryCode(mAllCountryList.get(mCurrentItem));
				mDialogOpenFlag = false;
			}
		});

		dialog.findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back and cancel only clear the flag; the previous country stays
						// selected.
						mDialogOpenFlag = false;
						dialog.dismiss();
					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDialogOpenFlag = false;
			}
		});

		window.getAttributes().windowAnimations = R.style.AnimationDialog;
		return dialog;
	}
	private void setCountryCode(CountryBean flgBean) {
		mCountryCodeET.setText(flgBean.mCountryCode);
		// Moves the cursor to the end so further typing appends to the code.
		mCountryCodeET.setSelection(mCountryCodeET.getText().length());
		mCountryCodeListTV.setText(flgBean.mCountryName);
		setMaxLengthOfPhoneEditText(flgBean.mMaxLength);
		mDialogOpenFlag = false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The Done key on either field submits through the login button's click handler, so it
		// passes the same validation and mClicked guard.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			AppUtilMethods.hideKeyboard(mContext,mPhoneNumberET);
			mActivity.findViewById(R.id.iv_login_registration).performClick();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only input counts as empty, so the button stays disabled.
		if (mCountryCodeET.getText().toString().trim().length() > 0 && mPhoneNumberET.getText().toString().trim().length() > 0) {
			mLoginIV.setEnabled(true);
		}
		else{
			mLoginIV.setEnabled(false);
		}
		// A code of just "+" with no number disables the phone field; only
		// setMaxLengthOfPhoneEditText re-enables it.
		if (mCountryCodeET.getText().length()==1 && mPhoneNumberET.getText().length()==0) {
			mPhoneNumberET.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(!mDialogOpenFlag){
			String changedString = mCountryCodeET.getText().toString().trim();
			CountryBean countryBean = null;
			// Forces a leading plus; setText re-enters this method once, and that nested call sees
			// the plus and does not set the text again.
			if (changedString.length() == 0 || changedString.charAt(0)!='+') {
				mCountryCodeET.setText("+" + mCountryCodeET.getText());
			}
			int listSize = mAllCountryList.size();
			changedString = mCountryCodeET.getText().toString().trim();
			Log.e("Lenght of String =>"+changedString.length(), "Lenght of String =>"+changedString);
			// A lone "+" skips the lookup and falls into the no-match branch below.
			if (changedString.length() > 1) {
				for (int i = 0; i < listSize; i++) {
					CountryBean bean = mAllCountryList.get(i);
					// Takes the first row in name order whose code equals the typed text, ignoring
					// case.
					if (bean.mCountryCode.equalsIgnoreCase(changedString)) {
						countryBean = bean;
						mCurrentItem = i;
						break;
					}
				}
				// "+1" is searched again from the end for United States with a 10-digit limit;
				// whenever some row was found, the block below overwrites the label and limit with
				// that row's values.
				if (mCountryCodeET.getText().toString().trim().equals("+1")) {
					for (int i = listSize - 1; i >= 0; i--) {
						CountryBean bean = mAllCountryList.get(i);
						if (bean.mCountryName.trim().equalsIgnoreCase("United States")) {
							countryBean = bean;
							mCurrentItem = i;
							break;
						}
					}
					mCountryCodeListTV.setText("United States");
					setMaxLengthOfPhoneEditText(10);
				}
				if (countryBean != null) {
					mCountryCodeListTV.setText(countryBean.mCountryName);
					setMaxLengthOfPhoneEditText(countryBean.mMaxLength);
				}
			}
			// No match resets the label, disables the phone field and returns the wheel to
			// DEFAULT_COUNTRY_SELECTION.
			if (countryBean == null) {
				mCountryCodeListTV.setText(R.string.txt_country);
				mPhoneNumberET.setEnabled(false);
				mCurrentItem = DEFAULT_COUNTRY_SELECTION;
			}
			// Puts the cursor after the last character, including after a plus inserted above.
			mCountryCodeET.setSelection(mCountryCodeET.getText().length());
		}
	}
	@Override
	public void onResponse(BaseServiceBean baseBean) {
		if(baseBean instanceof RegistrationBean){
			RegistrationBean registrationBean = (RegistrationBean)baseBean;
			// A null exception name means success: the user id and verification code are stored,
			// the pin only when one is returned, before the activity animates to step 3.
			if(registrationBean.getmExceptionName()==null){
				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_VALIDATION_VIEW_REGISTRATION);
				if(registrationBean.getmMyPin()!=null)
					mAppPreferences.setUserPin(registrationBean.getmMyPin());
				mAppPreferences.setUserId(registrationBean.getmUserId());
				mAppPreferences.setValidationCode(registrationBean.getmVerificationCode());
				((SignUpFlowActivity)mActivity).performAnimationOnBoth(3,"reg");
			}
			else{
				// The server's exception name is shown as the message, and mClicked is cleared so
				// the user can submit again.
				Toast.makeText(mContext, registrationBean.getmExceptionName(), Toast.LENGTH_SHORT).show();
				mClicked = false;
			}
		}
	}
	
}
