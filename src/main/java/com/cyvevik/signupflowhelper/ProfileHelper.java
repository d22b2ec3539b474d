/*
 * Drives the profile step of sign-up: it collects a name, an optional email and an optional
 * cropped photo, then submits them together with the stored user details and the current location.
 * getProfileView must run first, because it creates the preferences, location and image helpers
 * and looks up the views that every callback uses. The login button stays disabled until either
 * text field is edited. A click validates the name, checks the network and sends a JSON request
 * through ProfileAsyncTask. The ProfileBean answer is saved to preferences before the sign-up
 * activity animates onward.
 */
package com.cyvevik.signupflowhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppLocationClass;
import com.cyvevik.apputils.AppTextUtil;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.beans.ProfileBean;
import com.cyvevik.croper.TakeImageClass;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.ProfileAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHelper implements ResponseListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher
{
	private Activity		mActivity;
	private Context			mContext;
	private AppPreferences	mAppPreferences;

	private EditText		mNameET;
	private EditText		mEmailET;
	private ImageView		mProfilePicIV;
	/**
	 * Login button; afterTextChanged enables it on the first edit of the name or email field.
	 */
	private ImageView		mLoginIV;
	
	
	/**
	 * Picks and crops the photo; its result is read through the static TakeImageClass.sImagePath,
	 * not through this instance.
	 */
	private TakeImageClass	mTakeImageClass;

	AppLocationClass		mAppLocationClass;

	public ProfileHelper(Context context, Activity activity)
	{
		this.mActivity = activity;
		this.mContext = context;
	}

	public void getProfileView()
	{

		initializeNormalVariables();
		initializeLayoutVariables();
	}

	/**
	 * @desc Initialize all layout type variable
	 */
	private void initializeLayoutVariables()
	{
		AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(mContext);
		Typeface helveticaBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
		Typeface proximaNovaRegularTF = appTypeFace.getTypeFaceProximaNovaRegular();
		Typeface proximaNovaSemiBoldTF = appTypeFace.getTypeFaceProximaNovaSemiBold();

		mNameET = (EditText) mActivity.findViewById(R.id.et_name_profile);
		mEmailET = (EditText) mActivity.findViewById(R.id.et_email_profile);
		mProfilePicIV = (ImageView) mActivity.findViewById(R.id.iv_profile_pic_profile);
		mLoginIV = (ImageView) mActivity.findViewById(R.id.iv_login_profile);

		mProfilePicIV.setOnClickListener(this);
		mLoginIV.setOnClickListener(this);

        // Starts disabled until the first edit.
        mLoginIV.setEnabled(false);
        
		mEmailET.setOnEditorActionListener(this);
		mNameET.addTextChangedListener(this);
		mEmailET.addTextChangedListener(this);
		
		mNameET.setTypeface(proximaNovaSemiBoldTF);
		mEmailET.setTypeface(proximaNovaSemiBoldTF);
		((TextView) mActivity.findViewById(R.id.tv_heading_profile)).setTypeface(helveticaBoldTF);
		((TextView) mActivity.findViewById(R.id.tv_info_message_profile)).setTypeface(proximaNovaRegularTF);
	}

	/**
	 * @desc initialize all normal types global variables.
	 */
	private void initializeNormalVariables()
	{
		mAppPreferences = AppPreferences.getInstance(mActivity);
		mAppLocationClass = AppLocationClass.getInstance(mActivity, mActivity);
		// Location updates start here so that a fix may exist at submit time;
		// callForProfileWebService stops them.
		mAppLocationClass.startServices(mActivity, mActivity);

		mTakeImageClass = new TakeImageClass(mActivity, -1);

		// Cropping is on and multi-select gallery is off, so one cropped image results, and
		// setProfilePic waits for the crop request code.
		mTakeImageClass.setmIsUseCropper(true);
		mTakeImageClass.setmIsUseMultiSelectGallery(false);

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.iv_profile_pic_profile:
				// open dialog to capture image
				mTakeImageClass.getImagePickerDialog(mActivity).show();
				break;
			// login Event
			case R.id.iv_login_profile:
				
				AppUtilMethods.hideKeyboard(mContext, mEmailET);
				// The name is trimmed first, so leading and trailing spaces never fail the checks
				// below.
				String name = mNameET.getText().toString().trim();

				if (AppTextUtil.isEmpty(name))
				{
					Toast.makeText(mContext, R.string.val_name_empty, Toast.LENGTH_SHORT).show();
				}
				else if (name.matches("^[0-9].*|.*\\s{2,}.*"))
				{
					Toast.makeText(mContext, R.string.val_name_invalid, Toast.LENGTH_SHORT).show();
				}
				
				else
				{
					if (NetworkStatus.isNetworkConnected(mContext))
					{
						// Only the name is validated; the email is sent trimmed, and it may be
						// empty.
						callForProfileWebService(name, mEmailET.getText().toString().trim());
					}
					else
					{
						Toast.makeText(mContext, R.string.err_network_connection, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * call to server for profile
	 */
	private void callForProfileWebService(String name, String email)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Every value goes into one JSON object for ProfileAsyncTask. A null image path leaves
			// the image key out, because JSONObject.put with null removes the mapping.
			jsonObject.put(ParserConstant.userID.toString(), mAppPreferences.getUserId());
			jsonObject.put(ParserConstant.name.toString(), name);
			jsonObject.put(ParserConstant.email.toString(), email);
			jsonObject.put(ParserConstant.update.toString(), "");
			jsonObject.put(ParserConstant.countryCode.toString(), mAppPreferences.getCountryCode());
			jsonObject.put(ParserConstant.number.toString(), mAppPreferences.getNumber());
			jsonObject.put(ParserConstant.image.toString(), TakeImageClass.sImagePath);
			
			// deleteImage is true when no path is set or it is only whitespace, for example null
			// or "  ", and false for any other path.
			if (TakeImageClass.sImagePath == null || TakeImageClass.sImagePath.trim().length() == 0)
			{
				jsonObject.put(ParserConstant.deleteImage.toString(), true);
			}
			else
			{
				jsonObject.put(ParserConstant.deleteImage.toString(), false);
			}
			
			
			
			// Without a location fix, the coordinates are sent as the strings "0.0" instead of
			// numbers.
			if (mAppLocationClass.getLocation() != null)
			{
				jsonObject.put(ParserConstant.latitude.toString(), mAppLocationClass.getLocation().getLatitude());
				jsonObject.put(ParserConstant.longitude.toString(), mAppLocationClass.getLocation().getLongitude());
			}
			else
			{
				jsonObject.put(ParserConstant.latitude.toString(), "0.0");
				jsonObject.put(ParserConstant.longitude.toString(), "0.0");
			}
			jsonObject.put(ParserConstant.deviceType.toString(), AppConstants.DEVICE_TYPE);
			jsonObject.put(ParserConstant.deviceToken.toString(), AppConstants.DEVICE_TOKEN);
			jsonObject.put(ParserConstant.myPin.toString(), mAppPreferences.getUserPin());

		} catch (JSONException exception)
		{
			// A JSON error is only printed; the request below is still sent with whatever keys
			// were added before the error.
			exception.printStackTrace();
		}
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(true);
		requestBean.setActivity(mActivity);
		requestBean.setJsonObject(jsonObject);
		// Location is stopped as soon as the task is started, whatever the server later answers.
		new ProfileAsyncTask(requestBean).execute();

		// stopping location service.
		mAppLocationClass.stopServices();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Done on the email field acts like tapping the login button, so the same validation and
		// request path runs.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			AppUtilMethods.hideKeyboard(mContext, mEmailET);
			mActivity.findViewById(R.id.iv_login_profile).performClick();
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Nothing in this class disables the button again, even if both fields are emptied, so
		// onClick checks the name itself.
		mLoginIV.setEnabled(true);
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void onResponse(BaseServiceBean baseBean)
	{
		// Responses of other bean types are ignored.
		if (baseBean instanceof ProfileBean)
		{
			ProfileBean profileBean = (ProfileBean)baseBean;
			// A null exception name is the success case; otherwise that name is shown as the error
			// message.
			if (profileBean.getmExceptionName() == null)
			{
				// The next screen is recorded and the profile values are saved before the sign-up
				// activity is asked to animate to step 5.
				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_TAB_ACTIVITY);
				mAppPreferences.setName(profileBean.getmName());
				mAppPreferences.setUserId(profileBean.getmUserID());
				mAppPreferences.setEmail(profileBean.getmEmail());
				mAppPreferences.setNumber(profileBean.getmPhoneNumber());
				mAppPreferences.setStatusPost(profileBean.getmStatusPost());
				mAppPreferences.setUserPhoto(TakeImageClass.sImagePath);
				// This call comes after setName with the server's name, so the typed field text is
				// the value passed last.
				mAppPreferences.setName(mNameET.getText().toString());
				mAppPreferences.setUserPin(profileBean.getmMyPin());

				((SignUpFlowActivity) mActivity).performAnimationOnBoth(5, "profile");
			}
			else
			{
				Toast.makeText(mContext, profileBean.getmExceptionName(), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * To set user profile pic
	 */
	public void setProfilePic(int requestCode, int resultCode, Intent data)
	{
		// Every result is forwarded to the picker first, which is what sets sImagePath before the
		// check below reads it.
		mTakeImageClass.onActivityResult(requestCode, resultCode, data);// Handling
																		// activity
																		// result
																		// of
																		// image
																		// capture
																		// and
																		// cropping

		// Set Final image on image view for profile pic
		if (resultCode == Activity.RESULT_OK && requestCode == TakeImageClass.REQUEST_CODE_CROP_IMAGE
			&& TakeImageClass.sImagePath != null)
		{

			// Only a successful crop with a path updates the view; the image is decoded with 100
			// and 100 as size arguments, and the view stays unchanged if decoding returns null.
			Bitmap bitmap = AppUtilMethods.getDecodedBitmap(TakeImageClass.sImagePath, 100, 100);
			if (bitmap != null)
			{
				mProfilePicIV.setImageBitmap(bitmap);
				mProfilePicIV.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	}
}
