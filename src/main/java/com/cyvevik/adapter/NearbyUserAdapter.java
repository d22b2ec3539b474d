/*
 * Shows nearby users as rows with a name, a formatted distance, a photo or lettered placeholder,
 * and a request button whose look follows each user's invitation status. The adapter keeps the
 * list passed to its constructor and reads rows from it by position. Each bind sets fresh click
 * listeners. The button sends a friend request through AddPinAsyncTask when the network is up, and
 * tapping the photo of an accepted friend opens UserProfileActivity with that user's details.
 * ViewHolder looks up a row's views and sets their fonts once per inflated row.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.UserProfileActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.NearbyUsersBean;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.AddPinAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.List;

/**
 * 
 * The Class NearbyUserAdapter use to create the nearby list at who's nearby
 * layout and setting values for those view
 * 
 */
public class NearbyUserAdapter extends BaseAdapter {

	/** The m activity. */
	private Activity mActivity;

	/** The m people nearby bean list. */
	private List<NearbyUsersBean> mNearbyUsersBeanList;

	/** The m image loader. */
	private ImageLoader mImageLoader;

	/** The m text size. */
	private float mTextSize;

	public NearbyUserAdapter(Activity activity,
			List<NearbyUsersBean> nearbyUsersBeansList) {
		mActivity = activity;
		// Stored by reference, not copied, so getCount and getView read whatever the caller's list
		// holds at that moment.
		mNearbyUsersBeanList = nearbyUsersBeansList;
		mImageLoader = ImageLoader.getInstance(activity);
		// Size used for the placeholder initial.
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(activity, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mNearbyUsersBeanList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mNearbyUsersBeanList.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/*
	 * (non-Javadoc) Gets the view.
	 * 
	 * @param position the position
	 * 
	 * @param convertView the convert view
	 * 
	 * @param parent the parent
	 * 
	 * @return the view
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewCache;
		final NearbyUsersBean nearbyUserBean = mNearbyUsersBeanList
				.get(position);

		if (convertView == null) {
			// Inflated against the parent without attaching, so the row gets layout parameters
			// suited to the parent; a recycled view reuses the holder stored in its tag.
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.row_nearby_user, parent, false);

			viewCache = new ViewHolder(convertView, mActivity);
			convertView.setTag(viewCache);
		} else {

			viewCache = (ViewHolder) convertView.getTag();
		}

		viewCache.mNameTV.setText(nearbyUserBean.getmName());
		viewCache.mDistanceTV.setText(AppUtilMethods.formatDistance(mActivity,
				nearbyUserBean.getmDistance()));

		String imageUrl = nearbyUserBean.getmPhoto();

		// A null or empty URL counts as no photo.
		if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
			// The URL is stored as the view's tag here and cleared in the other branch, so a
			// recycled image view never carries a stale URL.
			viewCache.mContactPhotoIV.setTag(imageUrl);
			mImageLoader.displayImage(imageUrl, viewCache.mContactPhotoIV, true);

		} else {
			viewCache.mContactPhotoIV.setTag(null);
			String character = null;
			// The initial is the first letter of the trimmed name, upper-cased; a null or blank
			// name leaves it null.
			if (nearbyUserBean.getmName() != null
					&& nearbyUserBean.getmName().trim().length() > 0) {
				character = nearbyUserBean.getmName().trim().substring(0, 1)
						.toUpperCase();
			}
			viewCache.mContactPhotoIV.setDrawParameter(
					AppUtilMethods.getColorCode(position), character,
					mTextSize);
			// Clears any bitmap left over from the row this view showed before.
			viewCache.mContactPhotoIV.setImageBitmap(null);
		}

		// invitation status: 0 pending, 1 accepted, 4 new
		switch (nearbyUserBean.getmInvitationStatus()) {
		// Each handled status sets the button, the row background and the row's id_friendId tag,
		// because the view may be recycled from a user with another status; any other status
		// leaves all three as the previous row left them.
		case AppConstants.REQUEST_SEND:
			viewCache.mSendInviteTV.setVisibility(View.VISIBLE);
			viewCache.mSendInviteTV.setEnabled(false);
			viewCache.mSendInviteTV.setBackgroundResource(R.drawable.pending_bg);
			viewCache.mSendInviteTV.setTextColor(mActivity.getResources()
					.getColor(R.color.c_tab_divider));
			viewCache.mSendInviteTV.setText(R.string.txt_pending);
			viewCache.mNearbyRL.setBackgroundResource(0);
			// Only accepted friends carry their user id in the id_friendId tag; the other cases
			// clear it.
			convertView.setTag(R.id.id_friendId, null);

			break;
		case AppConstants.REQUEST_ACCEPTED:
			viewCache.mSendInviteTV.setVisibility(View.VISIBLE);
			viewCache.mSendInviteTV.setText(R.string.txt_friend);
			viewCache.mSendInviteTV.setBackgroundResource(R.drawable.pending_bg);
			viewCache.mSendInviteTV
					.setTextColor(mActivity.getResources().getColor(R.color.c_tab_divider));
			viewCache.mSendInviteTV.setEnabled(false);
			// Only friend rows get the list selector background; the other cases remove the
			// background with 0.
			viewCache.mNearbyRL.setBackgroundResource(R.drawable.xml_sd_list_selector);
			convertView.setTag(R.id.id_friendId,
					Long.valueOf(nearbyUserBean.getmUserID()));

			break;
		case AppConstants.REQUEST_FRESH:
			viewCache.mSendInviteTV.setVisibility(View.VISIBLE);
			viewCache.mSendInviteTV.setEnabled(true);
			viewCache.mSendInviteTV.setText(R.string.txt_send_request);

			viewCache.mSendInviteTV
					.setBackgroundResource(R.drawable.send_invite_bg);
			viewCache.mSendInviteTV.setTextColor(mActivity.getResources()
					.getColorStateList(R.color.xml_cd_blue_text));
			viewCache.mNearbyRL.setBackgroundResource(0);
			convertView.setTag(R.id.id_friendId, null);

			break;
		default:
			break;
		}
		// The listener is replaced on every bind and reads the pin from the list at click time
		// using the bound position; pending and friend rows disable the button, so clicks come
		// only from fresh rows.
		viewCache.mSendInviteTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection no request is sent, and a short toast reports the network
				// error instead.
				if (NetworkStatus.isNetworkConnected(mActivity
						.getApplicationContext()))
					callForAddPinWebService(
							mNearbyUsersBeanList.get(position).getmMyPin(),
							position);

				else
					Toast.makeText(mActivity, R.string.err_network_connection,
							Toast.LENGTH_SHORT).show();

			}
		});
		viewCache.mContactPhotoIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The status is read from the bean at tap time, so only users who are accepted
				// friends when tapped open a profile.
				if (nearbyUserBean.getmInvitationStatus() == AppConstants.REQUEST_ACCEPTED) {
						// Copies only the fields the profile screen receives; the bean travels in
						// the intent under "user_profile".
						UserProfileBean userProfileBean = new UserProfileBean();
						userProfileBean.setmUserID(nearbyUserBean.getmUserID());
						userProfileBean.setmName(nearbyUserBean.getmName());
						userProfileBean.setmMyPin(nearbyUserBean.getmMyPin());
						userProfileBean.setmCountryCode(nearbyUserBean
								.getmCountryCode());
						userProfileBean.setmPhoneNumber(nearbyUserBean
								.getmPhoneNumber());
						userProfileBean.setmPhoto(nearbyUserBean.getmPhoto());
						userProfileBean.setmStatusPost(nearbyUserBean.getmStatusPost());

						Intent intent = new Intent(mActivity,
								UserProfileActivity.class);
						intent.putExtra("user_profile", userProfileBean);
						mActivity.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	/**
	 * Built once per inflated row and reused through the view tag, so lookups and font setup are
	 * not repeated on each bind.
	 */
	private static class ViewHolder {

		public final CircularImageViewWithBorder mContactPhotoIV;

		/** The m name tv. */
		public final TextView mNameTV;

		/** The m distance tv. */
		public final TextView mDistanceTV;

		/** The m send invite tv. */
		public final TextView mSendInviteTV;

		public final RelativeLayout mNearbyRL;

		/**
		 * Instantiates a new view holder.
		 * 
		 * @param base
		 *            the base
		 */
		public ViewHolder(View base, Context context) {

			mContactPhotoIV = (CircularImageViewWithBorder) base
					.findViewById(R.id.iv_contact_photo);

			mNameTV = (TextView) base.findViewById(R.id.tv_name);
			mDistanceTV = (TextView) base.findViewById(R.id.tv_disatance);
			mSendInviteTV = (TextView) base.findViewById(R.id.tv_send_request);
			mNearbyRL = (RelativeLayout) base.findViewById(R.id.rl_nearby);

			// set type of font
			AppTypeFace appTypeFace = AppTypeFace
					.getAppTypeface(context.getApplicationContext());
			Typeface helveticaBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
			Typeface proximaNovaBoldTF = appTypeFace.getTypeFaceProximaNovaBold();
			Typeface proximaNovaSemiBoldTF = appTypeFace.getTypeFaceProximaNovaSemiBold();
			

			mNameTV.setTypeface(proximaNovaBoldTF);
			mDistanceTV.setTypeface(proximaNovaSemiBoldTF);
			mSendInviteTV.setTypeface(helveticaBoldTF);

		}

	}

	/**
	 * CALL FOR THE ADD PIN AND SEND REQUEST INVITATION TO OTHERS USER.
	 * 
	 * @param friend_pin
	 */
	private void callForAddPinWebService(String friend_pin, int position) {

		// The request is flagged with setLoader(true) and carries the activity; the task receives
		// the row position and the friend's pin.
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(true);
		requestBean.setActivity(mActivity);
		new AddPinAsyncTask(requestBean, position, friend_pin).execute();

	}

}
