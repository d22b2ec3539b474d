package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevik.R;
import com.cyvevik.UserProfileActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.ArrayList;

/**
 * Lists pin contacts in one of two modes: a favourite star per row, or a broadcast mode where the
 * same icon toggles a selection tick.
 */
public class PinContactAdapter extends CursorAdapter {
	private ImageLoader mImageLoader;
	/**
	 * Set the layout as boradcast type if this flag is true.
	 */
	private boolean isBroadcastView = false;
	private float mTextSize;
    private Activity mActivity;
	/** This array maintains the userId's of all the user selected under boradcast type */
	public ArrayList<Long> selectedUsers;

	/**
	 * @param activity the activity
	 * @param cursor the cursor object
	 * @param isBroadcastView  flag used for set layout type
	 */
	public PinContactAdapter (Activity activity, Cursor cursor, boolean isBroadcastView) {
		super(activity, cursor, 0);
		// The mode is fixed at construction. selectedUsers exists only in broadcast mode, so the
		// selection methods must only be used in that mode.
		this.isBroadcastView=isBroadcastView;
		if(this.isBroadcastView){
		    selectedUsers = new ArrayList<Long>();
		}
		mActivity = activity;
		mImageLoader = ImageLoader.getInstance(activity.getApplicationContext());
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(activity.getApplicationContext(), AppConstants.TEXT_SIZE_LIST);
	}
	
	/**
	 * @param activity the activity
	 * @param cursor the cursor object
	 */
	public PinContactAdapter (Activity activity, Cursor cursor) {
	    this(activity, cursor, false);
	}

	@SuppressLint("DefaultLocale") @Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// No view holder is used here, so views are looked up on every bind.
		CircularImageViewWithBorder mContactPhotoIV = (CircularImageViewWithBorder) view.findViewById(R.id.iv_contact_photo);
		TextView mNameTV = (TextView) view.findViewById(R.id.tv_name);
		TextView mNumberTV = (TextView) view.findViewById(R.id.tv_number);
		ImageView mFavoriteIV = (ImageView) view.findViewById(R.id.iv_favorite);

		final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		final long userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
		final String userPin=cursor.getString(cursor.getColumnIndexOrThrow("pin"));
		
		final String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
		String status = cursor.getString(cursor.getColumnIndexOrThrow("invitation_status"));
		Log.e("INVITATION_STATUS", "" + status);
		int favourite = cursor.getInt(cursor.getColumnIndexOrThrow("favourite"));
		// Read now: the cursor is moved to other rows by the time the photo is clicked
		final String statusPost = cursor.getString(cursor.getColumnIndexOrThrow("status_message"));
		
		mNameTV.setText(name);
		mNumberTV.setText(userPin);
		// A null or blank name gives no placeholder letter.
		String character = null;
		if (name != null && name.trim().length() > 0)
			character = name.toUpperCase().trim().substring(0, 1);
			view.setTag(R.id.id_friendId, userId);
			// In both branches the placeholder is drawn. Only the URL branch loads an image; the
			// other clears the bitmap a recycled view may still show.
			if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
				mContactPhotoIV.setDrawParameter(AppUtilMethods.getColorCode(cursor.getPosition()), character, mTextSize);
				mContactPhotoIV.setTag(imageUrl);
				mImageLoader.displayImage(imageUrl, mContactPhotoIV, false);
			} else {
				mContactPhotoIV.setTag(null);
				mContactPhotoIV.setDrawParameter(AppUtilMethods.getColorCode(cursor.getPosition()), character, mTextSize);
				mContactPhotoIV.setImageBitmap(null);
			}
		// In broadcast mode the tick reflects membership in selectedUsers and the favourite column
		// is ignored.
		if(isBroadcastView){
		    //For broadcast view set the tick(selected or un-selected ) image based on the id need to added.
		    //selectedUser array list contain only the currently selected user id
		    if(selectedUsers.contains(userId)) {
		        mFavoriteIV.setImageResource(R.drawable.selected_tick);
		        }
		    else {
		        mFavoriteIV.setImageResource(R.drawable.unselected_tick);
		       }
		    }
		else{
		        if (favourite == AppConstants.FAVORITE) {
		                mFavoriteIV.setImageResource(R.drawable.star_active);
		            } else {
			                mFavoriteIV.setImageResource(R.drawable.star_normal);
			            }
			        // The favourite flag is stored only in normal mode, the only mode whose click
			        // path reads it.
			        mFavoriteIV.setTag(R.id.id_favorite, favourite);
		    }
		// In both modes the plain tag holds the boxed user id, read back by the click handlers.
		mFavoriteIV.setTag(userId);
		//Adding click listener for favorite(broadcast and change the favorite flag in db)
		mFavoriteIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(isBroadcastView){
			        //Handle the broadcast selection on this flag is true
			        handleBroadCastClick(v);
			    }
			    else{
			        Long userId=(Long)v.getTag();
			          if(userId!=0){
			              ContentValues favoriteVal = new ContentValues();
			              if ((Integer)v.getTag(R.id.id_favorite) == AppConstants.FAVORITE) {
			                  favoriteVal.put("favourite", AppConstants.NOT_FAVORITE);
			                    } else {
			                    favoriteVal.put("favourite", AppConstants.FAVORITE);
			                    }
			              context.getContentResolver().update(AppContentProvider.CONTENT_URI_FAVORITE_CONTACTS, favoriteVal, "user_id= ? ", new String[]{String.valueOf(userId)}); 
			               }
			    }
			  }
		});

		mContactPhotoIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                //create a user profile bean object
				UserProfileBean userProfileBean = new UserProfileBean();
				userProfileBean.setmUserID(userId);
				userProfileBean.setmName(name);
				userProfileBean.setmMyPin(userPin);
				userProfileBean.setmMyPin(userPin);
				// Rows in this list carry a pin but no phone number, so the profile gets null.
				userProfileBean.setmPhoneNumber(null);
				userProfileBean.setmPhoto(imageUrl);
				userProfileBean.setmStatusPost(statusPost);
				//start activity
				Intent intent = new Intent(mActivity, UserProfileActivity.class);
				intent.putExtra("user_profile", userProfileBean);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * This will handle the selection on broadcast view type clicks.And, maintains the
	 * selected user id in an array List
	 * @param v the clicked view
	 */
	public void handleBroadCastClick(View v) {
        Long clickedUserId=(Long) v.getTag();
        if(clickedUserId!=null){
           // contains and remove compare Long values with equals, so a boxed id from a tag matches
           // the stored id by value.
           if(selectedUsers.contains(clickedUserId)){
                   unmarkSelected(clickedUserId);
            }
           else {
                markSelected(clickedUserId);
               }
         }
    }

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	    // The layout depends on the mode. Both layouts must contain tv_name and tv_number.
	    View view = null;
	    //Inflating the row view
	    if(isBroadcastView){
	        //Boradcast view
	        view = LayoutInflater.from(context).inflate(R.layout.row_broadcast_list, viewGroup, false);
	    }
	    else {
	        //single chat view type
	        view = LayoutInflater.from(context).inflate(R.layout.row_pin_list, viewGroup, false);
        }
		TextView mNameTV = (TextView) view.findViewById(R.id.tv_name);
		TextView mNumberTV = (TextView) view.findViewById(R.id.tv_number);
		//Set the font type to views
		AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context.getApplicationContext());
		Typeface proximaNovaBoldTF = appTypeFace.getTypeFaceProximaNovaBold();
 		Typeface proximaNovaSemiBoldTF = appTypeFace.getTypeFaceProximaNovaSemiBold();
 		mNameTV.setTypeface(proximaNovaBoldTF);
 		mNumberTV.setTypeface(proximaNovaSemiBoldTF);
		return view;
	}
	
	/**
	 * This method is to add the user Id to the selected users array and call notyfy data set changed
	 * @param friendId the id which need to be added to selectedUsers arrayList
	 */
	public void markSelected(Long friendId){
	    // Duplicates are avoided only because handleBroadCastClick checks contains first. A direct
	    // call can add the same id twice.
	    selectedUsers.add(friendId);
        // Rebinding the rows redraws their ticks.
        notifyDataSetChanged();
	}
	
	/**
     * This method is to remove the user Id from selectedUsers arrayList and call notyfy data set changed
     * @param friendId the id which need to be removed from selectedUsers arrayList
     */
	public void unmarkSelected(Long friendId){
        // A Long argument selects remove(Object), so this removes by value, not by index.
        selectedUsers.remove(friendId);
        notifyDataSetChanged();
    }
	
	/**
	 * This method returns the selected user array
	 * @return  the array contains selected users
	 */
	public ArrayList<Long>  getSelectedUsers(){
	    // This is the adapter's own list, so changes by the caller affect the ticks shown.
	    return selectedUsers;
	}
	
	/**
	 * This method will clean up the selected users from selectedUser array
	 */
	public void clearSelection(){
	    selectedUsers.clear();
	    notifyDataSetChanged();
	}

}
