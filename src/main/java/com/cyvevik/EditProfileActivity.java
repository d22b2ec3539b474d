package com.cyvevik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppLocationClass;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.beans.ProfileBean;
import com.cyvevik.croper.TakeImageClass;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.ProfileAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user change the name and replace or delete the profile image. The number is only shown.
 * Save sends a request only when the name changed, an image was picked or deletion was asked for.
 */
public class EditProfileActivity extends Activity implements View.OnClickListener,ResponseListener, View.OnLongClickListener{
	/**
	 * Image circular view
	 */
	private CircularImageViewWithBorder mProfilePicIV;
	/**
	 * Take image variable
	 */
	private TakeImageClass mTakeImageClass;
	/**
	 * Location variable
	 */
	private AppLocationClass mAppLocationClass;
	/**
	 * Preference variable
	 */
	private AppPreferences mAppPreferences;
	/**
	 * Whether the user asked to delete the profile image
	 */
	protected boolean mIsDelete=false;
	/**
	 * Name field, sent on save
	 */
	private EditText mNameET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		// Must run before the layout setup, which reads mAppPreferences set here.
		initializeNormalVariables();
		initializeLayoutVariables();
	}
	
	/**
	 * Initialize all the variables
	 */
	private void initializeNormalVariables() {
		/*Store user location for future use*/
		mAppLocationClass=AppLocationClass.getInstance(getApplicationContext(), this);
		// Location updates start here so a fix may be ready when the request adds latitude and
		// longitude. They are stopped after the first save attempt, or in onDestroy.
		mAppLocationClass.startServices(getApplicationContext(), this);
		
		/*Get the app preference object*/
		mAppPreferences=AppPreferences.getInstance(getApplicationContext());

		/*Initialize take Image object*/
		mTakeImageClass=new TakeImageClass(this, AppConstants.SCREEN_OTHER);
		mTakeImageClass.setmIsUseCropper(true);
		// a picture picked earlier on another screen is no change here
		TakeImageClass.sImagePath=null;
	}

	/**
	 * Initialize all views
	 */
	private void initializeLayoutVariables() {
		AppTypeFace appTypeFace=AppTypeFace.getAppTypeface(this);
		Typeface mTypefaceMedium = appTypeFace.getTypeFaceHelveticaNeueMedium();

		/*Set up profile picture*/
		mProfilePicIV=(CircularImageViewWithBorder)findViewById(R.id.iv_profile_pic);
	
		/*Display user image picture*/
		String imageUrl=mAppPreferences.getUserPhoto();
		Log.d("MYPIC", imageUrl+"");
		
		// The stored photo may be a local file path. Decoding it first decides between a file
		// preview, a remote load and the initial-letter placeholder.
		Bitmap bitMap=null;
		try
		{
			// A null photo value makes new File throw NullPointerException. The catch below
			// absorbs it and bitMap stays null.
			File file=new File(imageUrl);
			bitMap=BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// A non-empty value that did not decode as a file is handed to ImageLoader instead.
		if(bitMap==null && imageUrl != null && imageUrl.trim().length()>0)
		{
			mProfilePicIV.setTag(imageUrl);
			ImageLoader.getInstance(EditProfileActivity.this).displayImage(imageUrl,mProfilePicIV, true);
		}
		else if(bitMap!=null)
		{
			findViewById(R.id.iv_overlay).setVisibility(View.GONE);
			mProfilePicIV.setImageBitmap(bitMap);
			mProfilePicIV.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else
		{
			mProfilePicIV.setTag(null);
			// The placeholder shows the upper-cased first letter of the stored name, e.g. " anna"
			// gives "A". The trimmed name must not be empty, or substring throws.
			String name=mAppPreferences.getName().trim().substring(0, 1).toUpperCase();
			mProfilePicIV.setDrawParameter(AppUtilMethods.getColorCode(0),name, AppUtilMethods.getFontSizeByScreenSize(EditProfileActivity.this, 1));
		}

		mNameET=(EditText)findViewById(R.id.et_name);
		EditText numberET=(EditText)findViewById(R.id.et_phone_number);

		/*Set Name and number text*/
		mNameET.setText(mAppPreferences.getName());
		// The number is shown with a plus and the country code in front, e.g. code 44 and number
		// 7700900123 give "+447700900123".
		numberET.setText("+"+mAppPreferences.getCountryCode()+mAppPreferences.getNumber());

		mNameET.setTypeface(mTypefaceMedium);
		numberET.setTypeface(mTypefaceMedium);

		setHeaderView(mTypefaceMedium);
		mProfilePicIV.setOnClickListener(this);
		mProfilePicIV.setOnLongClickListener(this);
	}

	/**
	 * Initialize Header view
	 * @param mTypefaceMedium
	 */
	private void setHeaderView(Typeface mTypefaceMedium)
	{
		TextView headerTV=(TextView)findViewById(R.id.tv_header);
		ImageView backIV=(ImageView)findViewById(R.id.iv_back);
		TextView saveTV=(TextView)findViewById(R.id.tv_common);
		/*Initializing Header view*/
		headerTV.setText(R.string.txt_edit_profile);
		headerTV.setBackgroundResource(0);
		headerTV.setTypeface(mTypefaceMedium);
		/*Initializing Save view*/
		saveTV.setBackgroundResource(0);
		saveTV.setVisibility(View.VISIBLE);
		saveTV.setText(R.string.txt_save);
		saveTV.setOnClickListener(this);
		/*Initialising back view*/
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.iv_profile_pic:
			mTakeImageClass.getImagePickerDialog(EditProfileActivity.this).show();
			break;
			
		case R.id.iv_back:
			finish();
			break;
			
		case R.id.tv_common:
			// A new name, a picked image or a delete request counts as a change.
			String name=mNameET.getText().toString().trim();
			if(name.length()==0)
				Toast.makeText(getApplicationContext(),R.string.val_name_empty, Toast.LENGTH_SHORT).show();
			else if(mIsDelete || TakeImageClass.sImagePath!=null || !name.equals(mAppPreferences.getName()))
				callEditProfileWebService();
			else
				Toast.makeText(getApplicationContext(),R.string.txt_nothing_to_update, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Call WebService to edit user profile
	 */
	private void callEditProfileWebService() {
		/*Check internet connectivity*/
		if(NetworkStatus.isNetworkConnected(getApplicationContext()))
		{
			// The name comes from its field, number and the other fields from preferences.
			// Location updates are stopped at the end of this method whether or not the request
			// goes out.
			JSONObject changeProfileJsonObject=new JSONObject();
			try {
				changeProfileJsonObject.put(ParserConstant.userID.toString(), mAppPreferences.getUserId());
				changeProfileJsonObject.put(ParserConstant.name.toString(), mNameET.getText().toString().trim());
				changeProfileJsonObject.put(ParserConstant.email.toString(),mAppPreferences.getEmail());
				changeProfileJsonObject.put(ParserConstant.countryCode.toString(),mAppPreferences.getCountryCode());
				changeProfileJsonObject.put(ParserConstant.number.toString(), mAppPreferences.getNumber());
				changeProfileJsonObject.put(ParserConstant.myPin.toString(), mAppPreferences.getUserPin());
				changeProfileJsonObject.put(ParserConstant.update.toString(), "");
				
				// A delete request carries no image key. Otherwise the image key is added only for
				// a non-empty picked path.
				if(mIsDelete)
					changeProfileJsonObject.put(ParserConstant.deleteImage.toString(), true);
				else
				{
					changeProfileJsonObject.put(ParserConstant.deleteImage.toString(), false);
					if(TakeImageClass.sImagePath!= null && TakeImageClass.sImagePath.length()>0)
						changeProfileJsonObject.put(ParserConstant.image.toString(), TakeImageClass.sImagePath);
				}
				if(mAppLocationClass.getLocation()!= null)
				{
					changeProfileJsonObject.put(ParserConstant.latitude.toString(),mAppLocationClass.getLocation().getLatitude());
					changeProfileJsonObject.put(ParserConstant.longitude.toString(),mAppLocationClass.getLocation().getLongitude());
				}
				else
				{
					// Without a fix, both coordinates are sent as the string "0.0", while a real
					// fix sends numbers.
					changeProfileJsonObject.put(ParserConstant.latitude.toString(),"0.0");
					changeProfileJsonObject.put(ParserConstant.longitude.toString(),"0.0");
				}
				changeProfileJsonObject.put(ParserConstant.deviceType.toString(),AppConstants.DEVICE_TYPE);
				changeProfileJsonObject.put(ParserConstant.deviceToken.toString(), AppConstants.DEVICE_TOKEN);
			} catch (JSONException e) {
				// After a JSONException the request still goes out with whatever keys were added
				// before it.
				e.printStackTrace();
			}
			/*Execute ChangeProfile AsyncTask*/
			RequestBean requestBean=new RequestBean();
			requestBean.setLoader(true);
			requestBean.setActivity(EditProfileActivity.this);
			requestBean.setJsonObject(changeProfileJsonObject);
			new ProfileAsyncTask(requestBean).execute();
		}
		else
		{
			Toast.makeText(EditProfileActivity.this,R.string.err_network_connection, Toast.LENGTH_SHORT).show();		
		}
		/*Stop services*/
		mAppLocationClass.stopServices();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TakeImageClass handles the result first, so sImagePath holds the new pick before it is
		// decoded below.
		mTakeImageClass.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Only request code 3 refreshes the preview. Other codes only pass through
			// TakeImageClass.
			if(requestCode == TakeImageClass.REQUEST_CODE_CROP_IMAGE){
				if(TakeImageClass.sImagePath!=null)
				{
					// a new picture replaces a deletion asked for before
					mIsDelete=false;
					Bitmap bitMap=BitmapFactory.decodeFile(TakeImageClass.sImagePath);
					if(bitMap!=null)
					{
						findViewById(R.id.iv_overlay).setVisibility(View.GONE);
						mProfilePicIV.setImageBitmap(bitMap);
						mProfilePicIV.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// leaving without a save stops the location updates too
		mAppLocationClass.stopServices();
		super.onDestroy();
	}
	
	@Override
	public void onResponse(BaseServiceBean baseBean) {
		if(baseBean instanceof ProfileBean)
		{
			ProfileBean profileBean=(ProfileBean)baseBean;
			// A null exception name means success. Any other value is shown to the user as the
			// message.
			if(profileBean.getmExceptionName()==null)
			{
				mAppPreferences.setCurrentScreen(AppConstants.SCREEN_TAB_ACTIVITY);
				mAppPreferences.setName(profileBean.getmName());
				mAppPreferences.setUserId(profileBean.getmUserID());
				mAppPreferences.setEmail(profileBean.getmEmail());
				mAppPreferences.setNumber(profileBean.getmPhoneNumber());
				// After a delete, sImagePath was cleared, so the stored photo becomes null and the
				// next visit draws the initial-letter placeholder. A name change keeps the photo.
				if(mIsDelete || TakeImageClass.sImagePath!=null)
					mAppPreferences.setUserPhoto(TakeImageClass.sImagePath);
				
				Toast.makeText(EditProfileActivity.this,R.string.txt_profile_updated, Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the caller the profile changed.
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
				Toast.makeText(EditProfileActivity.this,profileBean.getmExceptionName(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Deleting is offered only when a non-blank photo is stored.
		if((mAppPreferences.getUserPhoto() != null && mAppPreferences.getUserPhoto().trim().length()>0))
		{
			showDeleteImageDialog();
			// consumed, so the click handler does not also open the image picker
			return true;
		}
		// Without a stored photo, returning false leaves the long press unconsumed, so the click
		// handler, which opens the image picker, runs when the touch is released.
		return false;
	}
	
	/**
	 * Delete user image dialog
	 */
	private void showDeleteImageDialog() {
		final Typeface mTypefaceRegular=AppTypeFace.getAppTypeface(getApplicationContext()).getTypeFaceProximaNovaRegular();
		final Dialog dialog=new Dialog(EditProfileActivity.this, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_delete_user_image);
		TextView okTV=(TextView)dialog.findViewById(R.id.tv_ok);
		TextView cancelTV=(TextView)dialog.findViewById(R.id.tv_cancel);
		((TextView)dialog.findViewById(R.id.tv_heading)).setTypeface(mTypefaceRegular,Typeface.BOLD);
		((TextView)dialog.findViewById(R.id.tv_dialog_message)).setTypeface(mTypefaceRegular);
		okTV.setTypeface(mTypefaceRegular);
		cancelTV.setTypeface(mTypefaceRegular);
		((TextView)dialog.findViewById(R.id.tv_dialog_message)).setTypeface(mTypefaceRegular);
		okTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the picked path keeps the image key out of the request, and a
				// successful response then stores a null photo. mIsDelete stays set until a new
				// image is picked, so later saves on this screen also ask for deletion.
				TakeImageClass.sImagePath=null;
				mIsDelete=true;
				dialog.dismiss();
				callEditProfileWebService();
			}
		});
		cancelTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
