package com.cyvevik.signupflowhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
import com.cyvevik.databases.ContryListDbHelper;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.ForgotPinAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ForgotPinHelper implements ResponseListener, OnClickListener,
		OnEditorActionListener, TextWatcher {

	/**
	 * Index into the alphabetical country list, used when no country matches.
	 */
	final private int DEFAULT_COUNTRY_SELECTION = 3;

	private Context mContext;
	private Activity mActivity;

	/**
	 * EditText country code and phone number variables
	 */
	private EditText mCountryCodeET, mPhoneNumberET;

	/**
	 * enter registered country name labels
	 */
	private TextView mCountryCodeListTV;

	/**
	 * follow dialog is pop-up of country list
	 */
	private Dialog mCountryListDialog;

	/**
	 * follow wheel view is show country list and give option to selected country
	 */
	private WheelView mCountryListWV;

	/**
	 * follow list country name, country code and country code to show in the
	 * country list
	 */
	private ArrayList<CountryBean> mAllCountryList;
	private List<String> mCountryCodeList;

	/**
	 * follow boolean check the when user click any view then perform and at a
	 * time we can perform only one activity so we used this flag
	 */
	private boolean mClicked;

	private AppPreferences mAppPreferences;

	/**
	 * follow value is used for current selected item position in wheel list
	 */
	private int mCurrentItem = DEFAULT_COUNTRY_SELECTION;

	/**
	 * follow iso code of the SIM country like in, us, uk
	 */
	private String mIsoCode;
	
	/**
	 * follow string represent the country code and country name
	 */
	private String mCountryCode;
	private String mCountryName;

	/**
	 * follow ImageView button to submit the forgot pin request
	 */
	private ImageView mLoginIV;

	/**
	 * followe boolean flag to check the dialog is open or not
	 */
	private boolean mDialogOpenFlag;

	/**
	 * follow constructor initialize the context and current activity
	 * 
	 * @param context
	 * @param activity
	 */
	public ForgotPinHelper(Context context, Activity activity) {
		this.mActivity = activity;
		this.mContext = context;
	}

	/**
	 * follow is main method to initialize the layout nad normal variables
	 */
	public void getForgotPinView() {
		mClicked = false;
		// Layout must come first: it loads the saved code and name and finds the views that
		// initCountryList fills through setCountryCode.
		initializeLayoutVariables();
		initializeNormalVariables();
	}

	/**
	 * follow method to initialize the all layout variables and set the click
	 * listener to all
	 */
	private void initializeLayoutVariables() {

		mAllCountryList = new ArrayList<CountryBean>();
		mCountryCodeList = new ArrayList<String>();

		AppTypeFace appTypeFace = AppTypeFace
				.getAppTypeface(mContext);
		Typeface helveticaBoldTF = appTypeFace
				.getTypeFaceHelveticaNeueBold();
		Typeface proximaNovaRegularTF = appTypeFace
				.getTypeFaceProximaNovaRegular();
		Typeface proximaNovaSemiBoldTF = appTypeFace
				.getTypeFaceProximaNovaSemiBold();

		this.mAppPreferences = AppPreferences.getInstance(mContext);
		
		this.mPhoneNumberET = (EditText) mActivity
				.findViewById(R.id.et_phone_number_forgot);
		this.mCountryCodeET = (EditText) mActivity
				.findViewById(R.id.et_country_code_forgot);
		this.mCountryCodeListTV = (TextView) mActivity
				.findViewById(R.id.tv_country_list_forgot);
		
		/**
		 * follow condition to check the prev. number is saved by user or not if
		 * number is not exists then not show the number
		 */
		String prefNumber = mAppPreferences
				.getNumber();

		/**
		 * follow condition to check the prev. country code is exist then show
		 * country code otherwise set country code according to country
		 */
		mCountryCode = mAppPreferences.getCountryCode();
		mCountryName = mAppPreferences.getCountryName();
		mLoginIV = ((ImageView) mActivity.findViewById(R.id.iv_login_forgot));
		
		Log.e("Pref cc=>"+mCountryName, ""+mCountryCode);
		
		if (prefNumber != null) {
			mPhoneNumberET.setText(prefNumber);
		}

		if (mCountryCode != null) {
			// The saved code is kept without '+'. The prefix matches the field format and the
			// "+"-prefixed codes compared in initCountryList.
			mCountryCode = "+" + mCountryCode;
			// This text is set before the text watchers are attached below, so it does not
			// trigger onTextChanged.
			mCountryCodeET.setText(mCountryCode);
		}

		mCountryCodeListTV.setOnClickListener(this);
		mLoginIV.setOnClickListener(this);
		// Kept disabled until afterTextChanged sees both fields non-empty.
		mLoginIV.setEnabled(false);
		mActivity.findViewById(R.id.iv_back_forgot).setOnClickListener(this);

		mCountryCodeET.setOnEditorActionListener(this);
		mPhoneNumberET.setOnEditorActionListener(this);

		mCountryCodeET.addTextChangedListener(this);
		mPhoneNumberET.addTextChangedListener(this);
		
		mCountryCodeListTV.setTypeface(proximaNovaSemiBoldTF);
		mCountryCodeET.setTypeface(proximaNovaSemiBoldTF);
		mPhoneNumberET.setTypeface(proximaNovaSemiBoldTF);
		((TextView) mActivity
				.findViewById(R.id.tv_heading_forgot))
				.setTypeface(helveticaBoldTF);
		((TextView) mActivity
				.findViewById(R.id.tv_country_code_label_forgot))
				.setTypeface(proximaNovaSemiBoldTF);
		((TextView) mActivity
				.findViewById(R.id.tv_phone_number_label_forgot))
				.setTypeface(proximaNovaSemiBoldTF);
		((TextView) mActivity
				.findViewById(R.id.tv_info_message_forgot))
				.setTypeface(proximaNovaRegularTF);
	}

	/**
	 * follow method initialized the class normal variables
	 */
	private void initializeNormalVariables() {
		mIsoCode = getIso();
		// This fallback runs before the list is built, so the list selects the India row and
		// fills the code field from it.
		if (mIsoCode == null || mIsoCode.length() == 0) {
			/**
			 * follow condition to check the iso code, if we are unable to get
			 * any iso code then set default ISO code is IN (indian)
			 */
			mIsoCode = "in";
		}
		initCountryList();
	}

	/**
	 * follow method is over ride method all clicks, all clicks are handle here
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_forgot:
			/**
			 * follow case to go back to the registration screen when user
			 * click to back button
			 */
			if (!mClicked) {
				startRegistrationActivity();
				// The back tap is taken only once. Nothing here clears the flag again.
				this.mClicked = true;
			}
			break;
		case R.id.tv_country_list_forgot:
			/**
			 * follow case to show all country list in wheel view in the dialog
			 * pop up
			 */
			mCountryListDialog = getCountryListDialog();
			// The flag is set before showing, so the watcher ignores the code written when Done is
			// pressed.
			mDialogOpenFlag = true;
			mCountryListDialog.show();
			break;
		case R.id.iv_login_forgot:
			/**
			 * follow case to validate the all fields and prepare the request
			 */
			if (!mClicked) {
				/**
				 * Initializing Country code and PhoneNumber from the page and
				 * trim it for no white spaces
				 */
				
				AppUtilMethods.hideKeyboard(mContext, mPhoneNumberET);
				
				String phoneNumber = mPhoneNumberET.getText()
						.toString().trim();
				String countryCode = mCountryCodeET.getText()
						.toString().trim();

				// A code of just "+" counts as empty.
				if (AppTextUtil.isEmpty(removePlusFromString(countryCode))) {
					Toast.makeText(mContext, R.string.val_country_code_empty,
							Toast.LENGTH_SHORT).show();
					// The flag is cleared on every validation failure so the user can tap again.
					mClicked = false;
					break;
				}

				if (AppTextUtil.isEmpty(phoneNumber)) {
					Toast.makeText(mContext, R.string.val_phone_number_empty,
							Toast.LENGTH_SHORT).show();
					mClicked = false;
					break;
				}

				// The joined code and number are checked with their "+", so the selected country
				// decides, not the SIM ISO code.
				if (!AppUtilMethods.isValidNumber("+" + AppTextUtil.removeExtraParameterFromNumber(countryCode + phoneNumber), mIsoCode)) {
					Toast.makeText(mContext, R.string.val_phone_invalid,
							Toast.LENGTH_SHORT).show();
					mClicked = false;
					break;
				}
				if (NetworkStatus.isNetworkConnected(mContext)) {
					callForgotPinWebService(countryCode, phoneNumber);
					// Blocks repeat submits until onResponse reports an error.
					this.mClicked = true;
				} else {
					Toast.makeText(mContext, R.string.err_network_connection,
							Toast.LENGTH_SHORT).show();
					this.mClicked = false;
				}
			}
			break;
		}
	}

	/**
	 * follow method saves the entered number, builds the forgot pin
	 * request with specific parameter and sends it
	 * 
	 * @param countryCode
	 * @param phoneNumber
	 */
	private void callForgotPinWebService(String countryCode, String phoneNumber) {
		JSONObject jsonObject = new JSONObject();
		try {
			// The code is sent without its leading '+'.
			jsonObject.put(ParserConstant.countryCode.toString(),
					removePlusFromString(countryCode));
			jsonObject.put(ParserConstant.phoneNumber.toString(), phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Saved here so the next visit pre-fills the number, country and code.
		mAppPreferences.setNumber(phoneNumber);
		mAppPreferences.setCountryName(mCountryCodeListTV.getText().toString());
		mAppPreferences.setCountryCode(removePlusFromString(countryCode));
		
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(true);
		requestBean.setActivity(mActivity);
		requestBean.setJsonObject(jsonObject);
		new ForgotPinAsyncTask(requestBean).execute();
	}

	/**
	 * follow method is use to remove the Plus(+) from any passed string and
	 * return as given formate
	 * 
	 * @param string
	 */
	private String removePlusFromString(String string) {
		// Only one leading '+' is removed. Null or blank input comes back unchanged. Example:
		// "+44" becomes "44".
		if (string != null && string.trim().length() > 0) {
			if (string.charAt(0) == '+') {
				string = string.substring(1);
			}
		}
		return string;
	}

	/**
	 * <p>
	 * follow method to set the maximum length of entered phone number according
	 * to selected country.
	 * </p>
	 * 
	 * @param maxLength
	 */
	private void setMaxLengthOfPhoneEditText(int maxLength) {
		// setFilters replaces any existing filters, so only this length limit applies.
		mPhoneNumberET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		// Re-enables entry that the text watcher may have disabled for an unknown code.
		mPhoneNumberET.setEnabled(true);
	}

	/**
	 * <p>
	 * follow method is the get users ISO code from the SIM country
	 * </p>
	 */
	@SuppressLint("DefaultLocale")
	private String getIso() {
		String iso = "in";
		try {
			iso = ((TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimCountryIso();
			// If the SIM country comes back null, iso is already null when toLowerCase throws, so
			// null is returned. The "in" default survives only when the service lookup itself
			// throws.
			iso = iso.toLowerCase();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return iso;
	}

	private void initCountryList() {
		mAllCountryList = new ArrayList<CountryBean>();
		mCountryCodeList = new ArrayList<String>();
		String query = "SELECT CountryEnglishName,ISOCode,CountryCode,Max_NSN,Min_NSN FROM country ORDER BY CountryEnglishName ASC";

		Cursor cursor = null;
		try {
			cursor = ContryListDbHelper.getInstance(mContext).fetchQuery(query);
			if (null == cursor || !cursor.moveToFirst()) {
				return;
			}
			CountryBean flgBean = null;
			do {
				flgBean = new CountryBean();
				flgBean.mCountryCode = cursor.getString(cursor
						.getColumnIndexOrThrow("CountryCode"));
				flgBean.mCountryName = cursor.getString(cursor
						.getColumnIndexOrThrow("CountryEnglishName"));
				flgBean.mFlagName = cursor.getString(cursor
						.getColumnIndexOrThrow("ISOCode"));
				// A null or non-numeric length throws here. The catch below stops the load and
				// keeps only the rows read so far.
				flgBean.mMaxLength = Integer.parseInt(cursor.getString(cursor
						.getColumnIndexOrThrow("Max_NSN")));
				flgBean.mMinLength = Integer.parseInt(cursor.getString(cursor
						.getColumnIndexOrThrow("Min_NSN")));

				/**
				 * follow condition to get same eligible ISO code for device and
				 * setup for the list and store the default location iso code in
				 * current items
				 */
				if (mCountryCode != null && mCountryName != null) {
					if (flgBean.mCountryCode.equalsIgnoreCase(
							mCountryCode)
							&& flgBean.mCountryName.equalsIgnoreCase(
									mCountryName)) {
						setCountryCode(flgBean);
						// The size before the add is this row's index in the list.
						mCurrentItem = mAllCountryList.size();
					}
				} else if (mIsoCode != null) {
					if (flgBean.mFlagName.equalsIgnoreCase(mIsoCode)) {
						mCountryCode = flgBean.mCountryCode;
						setCountryCode(flgBean);
						mCurrentItem = mAllCountryList.size();
						Log.e("If condition", "is true =>" + mCountryCode);
					}
				}
				mAllCountryList.add(flgBean);
				mCountryCodeList.add(mCountryCode);
			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every path, including the early return for an empty result.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * <p>
	 * follow method for creating dialog for country list
	 * </p>
	 */
	public Dialog getCountryListDialog() {
		Typeface tfProximaNovaRegular = AppTypeFace.getAppTypeface(mContext)
				.getTypeFaceProximaNovaRegular();

		final Dialog dialog = new Dialog(mActivity, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_countrylist);
		WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lWindowParams.copyFrom(window.getAttributes());

		lWindowParams.width = LayoutParams.MATCH_PARENT;
		lWindowParams.height = LayoutParams.WRAP_CONTENT;

		window.setAttributes(lWindowParams);

		/**
		 * Getting views
		 */
		mCountryListWV = (WheelView) dialog.findViewById(R.id.wv_country);
		
		/**
		 * Initializing wheel view adapter
		 */

		mCountryListWV.setVisibleItems(7);
		mCountryListWV.setWheelBackground(R.drawable.wheel_bg_holo);
		mCountryListWV.setWheelForeground(R.drawable.wheel_val_holo);
		mCountryListWV.setShadowColor(0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
		mCountryListWV.setViewAdapter(new CountryAdapter(mActivity, mAllCountryList));
		mCountryListWV.setCurrentItem(mCurrentItem);

		final TextView doneTV = (TextView) dialog.findViewById(R.id.tv_done);
		TextView tvDialogHeading = (TextView) dialog
				.findViewById(R.id.tv_dialog_heading);
		tvDialogHeading.setTypeface(tfProximaNovaRegular, Typeface.BOLD);
		doneTV.setTypeface(tfProximaNovaRegular);

		/**
		 * Implementing click listener
		 */
		doneTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The wheel position is read after dismiss. setCountryCode then clears
				// mDialogOpenFlag.
				mCurrentItem = mCountryListWV.getCurrentItem();
				setCountryCode(mAllCountryList.get(mCurrentItem));
				mDialogOpenFlag = false;
			}
		});

		/**
		 * setting click listener on back button of dialog
		 */
		dialog.findViewById(R.id.iv_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Back leaves the previous selection and mCurrentItem unchanged.
						mDialogOpenFlag = false;
						dialog.dismiss();
					}
				});
		
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Outside taps and the system back key close the dialog without changing the
				// selection.
				mDialogOpenFlag = false;
			}
		});

		/**
		 * Setting dialog animation
		 */
		window.getAttributes().windowAnimations = R.style.AnimationDialog;
		return dialog;
	}

	/**
	 * follow method is set the country code in the country code edit text as
	 * well as setup the length of phone number
	 * 
	 * @param countryBean
	 */
	private void setCountryCode(CountryBean countryBean) {
		mCountryCodeET.setText(countryBean.mCountryCode);
		mCountryCodeET.setSelection(mCountryCodeET.getText().length());
		mCountryCodeListTV.setText(countryBean.mCountryName);
		setMaxLengthOfPhoneEditText(countryBean.mMaxLength);
		mDialogOpenFlag = false;
	}

	/**
	 * follow method is handle the keyboard done action clicks
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			AppUtilMethods.hideKeyboard(mContext, mPhoneNumberET);
			// Done on either field goes through the submit click, so the same validation and
			// mClicked guard apply.
			mActivity.findViewById(R.id.iv_login_forgot).performClick();
			handled = true;
		}
		return handled;
	}

	/**
	 * follow method is use to go back to the registration page with out
	 * requesting services
	 */
	private void startRegistrationActivity() {
		mAppPreferences
				.setCurrentScreen(AppConstants.SCREEN_REGISTRATION_VIEW);
		((SignUpFlowActivity) mActivity).performAnimationOnBothInOppositeDirection(1, "forgot");
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mCountryCodeET.getText().toString().trim().length() > 0
				&& mPhoneNumberET.getText().toString().trim().length() > 0) {
			mLoginIV.setEnabled(true);
		} else {
			mLoginIV.setEnabled(false);
		}
		// Length 1 means the code field holds only the auto-added '+', so phone entry is blocked
		// until a code is typed.
		if (mCountryCodeET.getText().length() == 1 && mPhoneNumberET.getText().length() == 0) {
			mPhoneNumberET.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// While the country dialog is open, text set from the wheel selection must not be
		// re-parsed here. setCountryCode writes the field first and only then clears
		// mDialogOpenFlag, so that write is skipped.
		if(!mDialogOpenFlag) {
			
			String changedString = mCountryCodeET.getText().toString().trim();
			CountryBean changedBean = null;
			if(changedString.length() == 0 || changedString.charAt(0) != '+') {
				// setText re-enters onTextChanged once. The nested call sees the leading '+' and
				// does not prepend again. Example: typing "9" into an empty field gives "+9".
				mCountryCodeET.setText("+"+mCountryCodeET.getText());
			} 
				
			final int listSize = mAllCountryList.size();
			changedString = mCountryCodeET.getText().toString().trim();
			Log.e("Lenght of String =>"+changedString.length(),"Lenght of String =>"+changedString);
			if(changedString.length() > 1) {
				// Rows are in alphabetical order, so when several countries share a code the first
				// name alphabetically wins.
				for (int index = 0; index < listSize; index++) {
					CountryBean bean = mAllCountryList.get(index);
					if(bean.mCountryCode.equalsIgnoreCase(changedString)) {
						mCurrentItem = index;
						changedBean = bean;
						break;
					}
				}
				
				// "+1" is resolved to the "United States" row by searching from the end. If that
				// row is found, its own mMaxLength replaces the 10 set here.
				if(mCountryCodeET.getText().toString().trim().equals("+1")) {
					for (int index = listSize-1; index >= 0; index--) {
						CountryBean bean = mAllCountryList.get(index);
						if(bean.mCountryName.trim().equalsIgnoreCase("United States")) {
							mCurrentItem = index;
							changedBean = bean;
							break;
						}
					}
					mCountryCodeListTV.setText("United States");
					setMaxLengthOfPhoneEditText(10);
				}
				
				if(changedBean != null) {
					mCountryCodeListTV.setText(changedBean.mCountryName);
					setMaxLengthOfPhoneEditText(changedBean.mMaxLength);
				} 
			} 
			// An unmatched or bare "+" code resets the label, the wheel position and disables
			// phone entry. The field is enabled again only through setMaxLengthOfPhoneEditText on
			// a match.
			if (changedBean == null) {
				mCountryCodeListTV.setText(R.string.txt_country);
				mPhoneNumberET.setEnabled(false);
				mCurrentItem = DEFAULT_COUNTRY_SELECTION;
			}
			// setText moves the cursor to the start, so it is put back at the end to keep typing
			// natural.
			mCountryCodeET.setSelection(mCountryCodeET.getText().length());
		}
	}

	/**
	 * <p>
	 * follow overridden method to manage the response of network request. it
	 * will called after receiving the response from server.
	 * </p>
	 * 
	 * @param serviceBean
	 */
	@Override
	public void onResponse(BaseServiceBean serviceBean) {
		/**
		 * Condition for checking any exception occurred during get response
		 * from web services
		 */
		if (serviceBean.getmExceptionName() == null) {
			/**
			 * condition, if response is succuess then navigate to verify code
			 * page
			 */
			mAppPreferences
					.setCurrentScreen(AppConstants.SCREEN_ALREADY_PIN_VIEW);
			((SignUpFlowActivity) mActivity).performAnimationOnBoth(1, "forgot");
		} else {
			Toast.makeText(mContext, serviceBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
			// Clearing the flag after a failed request lets the user submit again.
			mClicked = false;
		}
	}
}
