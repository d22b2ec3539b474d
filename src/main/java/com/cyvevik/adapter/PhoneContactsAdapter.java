/*
 * Shows phone contacts from a cursor as list rows and lets the user send an SMS invitation, mark a
 * friend as favourite, or open a friend's profile. newView inflates a row and caches its child
 * views in a ViewHolder. bindView fills the row from the cursor and picks its look from the
 * invitation_status column. Tapping "send invite" opens a confirm dialog; OK calls sendSMS, which
 * waits for the sent broadcast and marks matching contacts pending. The favourite toggle and the
 * sent result write through the content resolver, so rows show new values only after bindView runs
 * again on a refreshed cursor.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.UserProfileActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

@SuppressLint("DefaultLocale")
public class PhoneContactsAdapter extends CursorAdapter {
	/**
	 * Kept besides the application context given to super, because dialogs, the profile intent,
	 * receiver registration and toasts all go through it.
	 */
	private Activity mActivity;
	/**
	 * Holds only the most recently built confirm dialog; its click listener dismisses whatever
	 * this field points to when the click happens.
	 */
	private Dialog mDialog;
	/**
	 * Replaced on every sendSMS call; each receiver unregisters itself after its first result.
	 */
	private BroadcastReceiver mSmsResultReceiver;
	/**
	 * Screen-scaled size for the placeholder letter drawn on contacts, computed once here rather
	 * than per row.
	 */
	private float mTextSize;
	private ImageLoader mImageLoader;
	
	public PhoneContactsAdapter (Activity activity, Cursor cursor) {
		super(activity.getApplicationContext(), cursor, 0);
		mActivity = activity;
		mImageLoader = ImageLoader.getInstance(activity.getApplicationContext());
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(activity.getApplicationContext(), AppConstants.TEXT_SIZE_LIST);
	}

	/**
	 * Runs only when the list has no recycled row to reuse, so the findViewById lookups and
	 * typeface setup in ViewHolder happen once per row view.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//Inflating the row view
		View view = LayoutInflater.from(context).inflate(R.layout.row_contact_list, parent, false);
		// Creating a ViewHolder object with the inflated xml view
		ViewHolder viewCache = new ViewHolder(view, context);
		// Setting the ViewHolder Object as the tag of the inflated view,
		// That we can set the different views states of the xml
		view.setTag(viewCache);
		return view;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		//Getting the information from the cursor.
		ViewHolder viewCache = (ViewHolder) view.getTag();
		// A view without a holder tag is left unbound rather than failing on a cast.
		if (viewCache != null) {
			// Every column is looked up by name, so a cursor lacking any of them throws
			// IllegalArgumentException here.
			final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String number;
			// A null number becomes the empty string, which sendSMS treats as having no
			// destination.
			if (cursor.getString(cursor.getColumnIndexOrThrow("number")) == null) {
				number = "";
			} else {
				number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			}
			final String phoneNumber = number;
			final String userPin=cursor.getString(cursor.getColumnIndexOrThrow("pin"));
			final String statusPost = cursor.getString(cursor.getColumnIndexOrThrow("status_message"));
			viewCache.mNameTV.setText(name);
			viewCache.mNumberTV.setText(number);
			final long userID = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
			// A keyed tag sits beside the plain ViewHolder tag and does not replace it.
			view.setTag(R.id.id_friendId, userID);
			final String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
			//loading the images using image loader
			viewCache.mContactPhotoIV.setImageBitmap(null);
			viewCache.mPhoneContactRL.setBackgroundResource(0);
			// A blank or whitespace-only URL counts as no photo. The placeholder letter is set in
			// both branches, using the trimmed name's first character in upper case, for example "
			// maria " gives "M", with a colour chosen from the row position.
			if (imageUrl != null && imageUrl.trim().length() > 0) {
				if (name != null && name.trim().length() > 0) {
					viewCache.mContactPhotoIV.setDrawParameter(AppUtilMethods.getColorCode(cursor.getPosition()), name.trim().substring(0, 1).toUpperCase(), mTextSize);
				}
				// The photo view is tagged with the URL it should show; in the else branch the tag
				// is cleared so the view no longer carries an earlier row's URL.
				viewCache.mContactPhotoIV.setTag(imageUrl);
				mImageLoader.displayImage(imageUrl, viewCache.mContactPhotoIV, false);
			} else {
				viewCache.mContactPhotoIV.setTag(null);
				if (name != null && name.trim().length() > 0) {
					viewCache.mContactPhotoIV.setDrawParameter(AppUtilMethods.getColorCode(cursor.getPosition()), name.trim().substring(0, 1).toUpperCase(), mTextSize);
				}
			}
			//set the view from different invitation status
			viewCache.mSendInviteTV.setEnabled(true);
			// Status 0 shows a disabled "pending" label, 1 shows the favourite star and a
			// selectable background, and 4 shows an enabled "send invite" button. Any other value
			// changes neither the button's visibility nor its text.
			final int invitationStatus = cursor.getInt(cursor.getColumnIndexOrThrow("invitation_status"));
			switch (invitationStatus) {
				case 0:
					viewCache.mSendInviteTV.setVisibility(View.VISIBLE);
					viewCache.mFavoriteIV.setVisibility(View.GONE);
					viewCache.mSendInviteTV.setText(R.string.txt_pending);
					viewCache.mSendInviteTV.setEnabled(false);
					viewCache.mSendInviteTV.setBackgroundResource(R.drawable.pending_bg);
					viewCache.mSendInviteTV.setTextColor(context.getResources().getColor(R.color.c_tab_divider));
					break;

				case 1:
					viewCache.mSendInviteTV.setVisibility(View.GONE);
					viewCache.mSendInviteTV.setEnabled(false);
					viewCache.mFavoriteIV.setVisibility(View.VISIBLE);
					viewCache.mPhoneContactRL.setBackgroundResource(R.drawable.xml_sd_list_selector);
					// The keyed id_favorite tag records the flag now shown, and the click handler
					// reads it to decide which way to toggle.
					if (cursor.getInt(cursor.getColumnIndexOrThrow("favourite")) == AppConstants.FAVORITE) {
						viewCache.mFavoriteIV.setImageResource(R.drawable.star_active);
						viewCache.mFavoriteIV.setTag(R.id.id_favorite, AppConstants.FAVORITE);
					} else {
						viewCache.mFavoriteIV.setImageResource(R.drawable.star_normal);
						viewCache.mFavoriteIV.setTag(R.id.id_favorite, AppConstants.NOT_FAVORITE);
					}
					viewCache.mSendInviteTV.setTextColor(context.getResources().getColor(R.color.c_blue));
					break;

				case 4:
					viewCache.mSendInviteTV.setVisibility(View.VISIBLE);
					viewCache.mFavoriteIV.setVisibility(View.GONE);
					viewCache.mSendInviteTV.setText(R.string.txt_send_invite);
					viewCache.mSendInviteTV.setBackgroundResource(R.drawable.send_invite_bg);
					viewCache.mSendInviteTV.setTextColor(mActivity.getResources().getColorStateList(R.color.xml_cd_blue_text));
					break;
			}

			// The plain tag on the star is the user id; the favourite flag sits under a separate
			// key, so the two do not overwrite each other.
			viewCache.mFavoriteIV.setTag(userID);

			viewCache.mSendInviteTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// phoneNumber is captured for this bind, so the dialog targets the row's
					// current contact even after the view is recycled.
					getSendSmsConfirmDialog(phoneNumber).show();
				}
			});

			viewCache.mFavoriteIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id comes from the view's tag rather than the captured userID. A zero id
					// skips the update.
					Long userId=(Long)v.getTag(); 
					if(userId!=0){
						ContentValues favoriteVal = new ContentValues();
						if ((Integer)v.getTag(R.id.id_favorite) == AppConstants.FAVORITE) {
							favoriteVal.put("favourite", AppConstants.NOT_FAVORITE);
						} else {
							favoriteVal.put("favourite", AppConstants.FAVORITE);
						}
						// Only the stored flag is changed. The star image changes when the row is
						// bound again from a requeried cursor.
						context.getContentResolver().update(AppContentProvider.CONTENT_URI_FAVORITE_CONTACTS, favoriteVal, "user_id= ? ", new String[]{String.valueOf(userId)});
					}
				}
			});

			viewCache.mContactPhotoIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Profiles open only for status 1 rows; taps on pending or invite rows do
					// nothing.
					if (invitationStatus == 1) {
						//create a user profile bean object
						UserProfileBean userProfileBean = new UserProfileBean();
						userProfileBean.setmUserID(userID);
						userProfileBean.setmName(name);
						userProfileBean.setmMyPin(userPin);
						userProfileBean.setmPhoneNumber(phoneNumber);
						userProfileBean.setmStatusPost(statusPost);
						userProfileBean.setmPhoto(imageUrl);
						//start activity
						Intent intent = new Intent(mActivity, UserProfileActivity.class);
						intent.putExtra("user_profile", userProfileBean);
						mActivity.startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * A new dialog is built on each call. OK and Cancel both dismiss it, but only the tv_ok id
	 * goes on to sendSMS.
	 */
	private Dialog getSendSmsConfirmDialog(final String number) {
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				switch (v.getId()) {
					case R.id.tv_ok:
						sendSMS(number);
						break;
				}
			}
		};
		mDialog = new Dialog(mActivity, R.style.ThemeDialogCustom);
		mDialog.setContentView(R.layout.dialog_sms_confirm);
		TextView okTV = (TextView) mDialog.findViewById(R.id.tv_ok);
		TextView cancelTV = (TextView) mDialog.findViewById(R.id.tv_cancel);
		//Setting up the type face to dialog elements
		Typeface normalTF = AppTypeFace.getAppTypeface(mActivity).getTypeFaceProximaNovaRegular();
		((TextView) mDialog.findViewById(R.id.tv_heading)).setTypeface(normalTF, Typeface.BOLD);
		((TextView) mDialog.findViewById(R.id.tv_dialog_message)).setTypeface(normalTF);
		okTV.setTypeface(normalTF);
		cancelTV.setTypeface(normalTF);
		okTV.setOnClickListener(clickListener);
		cancelTV.setOnClickListener(clickListener);
		return mDialog;
	}

	/**
	 * Shows a non-cancelable progress dialog, sends the invitation text, and waits for the sent
	 * broadcast before dismissing it.
	 */
	private void sendSMS(final String phoneNumber) {
		// A contact without a number has no destination for the SMS.
		if (phoneNumber.length() == 0) {
			Toast.makeText(mActivity, R.string.err_sms_sending_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		//Creating the progress dialog that shows sms sending.
		//And, setting up the content view, canceled false and text
		final Dialog progressDialog = new Dialog(mActivity);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.dialog_progress_indicator);
		((TextView) progressDialog.findViewById(R.id.tv_text)).setText(R.string.txt_sending_message);
		progressDialog.setCancelable(false);
		progressDialog.show();
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// With request code 0 and no flags, repeated calls with the same action return the same
		// PendingIntent rather than a new one.
		PendingIntent sentPI = PendingIntent.getBroadcast(mActivity, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(mActivity, 0, new Intent(DELIVERED), 0);
		mSmsResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// One result per send: this receiver goes once it has its result, so it neither
				// leaks the activity nor answers a later send.
				mActivity.unregisterReceiver(this);
				//Dismiss the progress dialog and show the toast depending on the message sent.
				progressDialog.dismiss();
				// Only RESULT_OK counts as success; every other result code, including radio or
				// null-PDU errors, shows the failure toast.
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(mActivity, R.string.txt_sms_sent, Toast.LENGTH_SHORT).show();

						ContentValues contentValues = new ContentValues();
						// Setting status 0 makes bindView draw those contacts as pending the next
						// time they are bound.
						contentValues.put("invitation_status", 0);
						// Matches by LIKE on a pattern from getCorrectLikeQueryNumber, so several
						// rows can be updated by one send.
						mActivity.getContentResolver().update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, contentValues, "number LIKE ?", new String[]{AppUtilMethods.getCorrectLikeQueryNumber(phoneNumber)});

						break;

					default:
						Toast.makeText(mActivity, R.string.err_sms_sending_failed, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		// Registered before sendTextMessage so the sent result cannot arrive before anything is
		// listening; only the SENT action is listened for.
		mActivity.registerReceiver(mSmsResultReceiver, new IntentFilter(SENT));
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, mActivity.getString(R.string.txt_sms_invitation), sentPI, deliveredPI);
	}

	/**
	 * Creating a ViewHoder class in order to decrease the number of findViewById into listView adapter
	 * Because of findViewById is slow operation than the set.Text
	 *
	 */
	private static class ViewHolder {
		public final CircularImageViewWithBorder mContactPhotoIV;
		public final TextView mNameTV;
		public final TextView mNumberTV;
		public final ImageView mFavoriteIV;
		public final TextView mSendInviteTV;
		private RelativeLayout mPhoneContactRL;

		/**
		 * Looks up each child view once and applies the fixed typefaces, so bindView only sets
		 * content and state.
		 */
		public ViewHolder (View base, Context context) {
			mContactPhotoIV = (CircularImageViewWithBorder) base.findViewById(R.id.iv_contact_photo);
			mNameTV = (TextView) base.findViewById(R.id.tv_name);
			mNumberTV = (TextView) base.findViewById(R.id.tv_number);
			mFavoriteIV = (ImageView) base.findViewById(R.id.iv_favorite);
			mSendInviteTV = (TextView) base.findViewById(R.id.tv_send_invite);
			mPhoneContactRL = (RelativeLayout) base.findViewById(R.id.rl_contact);
			//Setting up the type face to list Views
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context.getApplicationContext());
			Typeface helveticaBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
			Typeface proximaNovaBoldTF = appTypeFace.getTypeFaceProximaNovaBold();
			Typeface proximaNovaSemiBoldTF = appTypeFace.getTypeFaceProximaNovaSemiBold();
			mNameTV.setTypeface(proximaNovaBoldTF);
			mNumberTV.setTypeface(proximaNovaSemiBoldTF);
			mSendInviteTV.setTypeface(helveticaBoldTF);
		}
	}
}
