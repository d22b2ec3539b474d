/*
 * Binds cursor rows with the columns name, pin, user_id and image_url to contact rows, each with a
 * circular photo or letter placeholder, the pin, and a tick. newView inflates a row and stores a
 * ViewHolder in its tag, and bindView then fills that holder from the cursor's current row. The
 * tick is selected when the row's user id is a key in the map given to the constructor. That map
 * is stored, not copied, so each bind reads its contents at that moment.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.ContactMessageBean;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.HashMap;

public class PinContactAttachmentAdapter extends CursorAdapter{

	/**
	 * Only key presence is read: the key is the row's user id, and the bean values are never used
	 * here.
	 */
	private HashMap<Long, ContactMessageBean> mContactBeanMap;
	/**
	 * Computed once in the constructor from the screen size, then reused as the placeholder letter
	 * size for every row.
	 */
	private float mTextSize;
	private ImageLoader mImageLoader;
	
	public PinContactAttachmentAdapter(Activity activity, Cursor cursor,
			HashMap<Long, ContactMessageBean> contactBeanMap){
		super(activity, cursor, 0);		
		mContactBeanMap = contactBeanMap;
		mImageLoader = ImageLoader.getInstance(activity.getApplicationContext());
	    mTextSize = AppUtilMethods.getFontSizeByScreenSize(activity.getApplicationContext(), AppConstants.TEXT_SIZE_LIST);
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void bindView(View view, Context context, final Cursor cursor) {
		// This is the holder set in newView; a view with no holder is returned unbound, keeping
		// whatever it showed before.
		ViewHolder viewCache = (ViewHolder) view.getTag();

		if(viewCache!=null){
			String name = cursor.getString(cursor
					.getColumnIndexOrThrow("name"));
			
			viewCache.mNameTV.setText(name);
			viewCache.mNumberTV.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("pin")));
			long userID = cursor.getLong(cursor
					.getColumnIndexOrThrow("user_id"));
			// Stored under a separate key so that the default tag still holds the ViewHolder that
			// bindView reads back.
			view.setTag(R.id.id_friendId, userID);
			String imageUrl = cursor.getString(cursor
					.getColumnIndexOrThrow("image_url"));
			// A recycled row still shows the previous contact's photo and background, so both are
			// cleared before a new source is chosen.
			viewCache.mContactPhotoIV.setImageBitmap(null);
			viewCache.mContactPhotoIV.setBackgroundResource(0);
			
	       if (imageUrl != null && imageUrl.trim().length() > 0) {
               viewCache.mContactPhotoIV.setTag(imageUrl);
               mImageLoader.displayImage(imageUrl,	viewCache.mContactPhotoIV, true);
           }else {
               viewCache.mContactPhotoIV.setTag(null);
               
                 // No photo: draw the first letter of the name on a coloured circle
                 if(name!=null && name.trim().length()>0)
                 {
               	// The colour depends on the cursor position, not the contact, so row 3 always gets
               	// getColorCode(3).
               	int colorCode = AppUtilMethods.getColorCode(cursor.getPosition());
               	// For a name of "  alice", trimming and taking one character gives "a", which
               	// becomes "A".
               	String character = name.trim().substring(0,1).toUpperCase();
               	viewCache.mContactPhotoIV.setDrawParameter(colorCode,	character, mTextSize);
                 }
           }

			// The long user id is boxed to a Long to match the map's key type.
			if(mContactBeanMap.containsKey(userID)){
				viewCache.mFavoriteIV.setImageResource(R.drawable.selected_tick);
			}
			else{
				viewCache.mFavoriteIV.setImageResource(R.drawable.unselected_tick);
			}
		}
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing false for attachToRoot lets the list attach the row itself.
		View view = inflater.inflate(R.layout.row_pin_contacts_attachment, parent, false);
		ViewHolder viewCache = new ViewHolder(view, context);
		view.setTag(viewCache);
		return view;
	}
	
	/**
	 * Looks up the four child views once per inflated row and sets their fonts, so bindView never
	 * has to search the layout.
	 */
	private static class ViewHolder{

		public TextView mNameTV;
		public TextView mNumberTV;
		public ImageView mFavoriteIV;
		public CircularImageViewWithBorder mContactPhotoIV;
		
		public ViewHolder(View base, Context context) {
			mContactPhotoIV = (CircularImageViewWithBorder) base.findViewById(R.id.iv_contact_photo);
			mNameTV = (TextView) base.findViewById(R.id.tv_name);
			mNumberTV = (TextView) base.findViewById(R.id.tv_number);
			mFavoriteIV = (ImageView) base.findViewById(R.id.iv_favorite);
			
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context.getApplicationContext());
			
			Typeface tfNameFont = appTypeFace.getTypeFaceProximaNovaBold();
			Typeface tfNumberFont = appTypeFace.getTypeFaceProximaNovaSemiBold();
			
			mNameTV.setTypeface(tfNameFont);			
			mNumberTV.setTypeface(tfNumberFont);
		}
	}

}
