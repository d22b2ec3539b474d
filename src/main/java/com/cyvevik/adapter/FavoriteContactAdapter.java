/*
 * Binds favorite contacts to row_favorite_list views. A ViewHolder built in newView is read back
 * in bindView. bindView shows the name and either the phone number or, when contact_id is -1, the
 * pin; it then sets the photo or initial letter and an active star. Clicking the star sets the
 * contact's favourite column to NOT_FAVORITE through the content provider. Clicking the photo
 * builds a UserProfileBean and starts UserProfileActivity with it. The cursor is shared with these
 * click handlers, so the photo handler moves it back to its row before reading.
 */
package com.cyvevik.adapter;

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

/**
 * Adapter class to inflate individual row for Favorite contacts also open the UserProfileActivity
 * if User click the contactPhoto.
 */
public class FavoriteContactAdapter extends CursorAdapter {

    // Field
    private ImageLoader mImageLoader;
    private Activity mActivity;
    private float mTextSize;

    public FavoriteContactAdapter(Activity activity, Cursor cursor) {
        // The application context given here is the one CursorAdapter later passes to newView and
        // bindView.
        super(activity.getApplicationContext(), cursor,
                FLAG_REGISTER_CONTENT_OBSERVER);

        /**
         * Get activity
         */
        mActivity = activity;

        mImageLoader = ImageLoader.getInstance(activity
                .getApplicationContext());
        mTextSize = AppUtilMethods.getFontSizeByScreenSize(activity
                .getApplicationContext(), AppConstants.TEXT_SIZE_LIST);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        /**
         * Retrieve the view holder
         */
        ViewHolder viewCache = (ViewHolder) view.getTag();
        if (viewCache != null) {

            /**
             * Getting index from cursor
             */
            final long userID = cursor.getLong(cursor
                    .getColumnIndexOrThrow("user_id"));

            final String name = cursor.getString(cursor
                    .getColumnIndexOrThrow("name"));
            final String imageUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("image_url"));

            final String number = cursor.getString(cursor
                    .getColumnIndexOrThrow("number"));

            final String userPin = cursor.getString(cursor
                    .getColumnIndexOrThrow("pin"));
            // A contact_id of -1 marks a contact known only by pin; it decides both the second
            // line of text and whether the profile gets a number.
            final long contactId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("contact_id"));

            /**
             * Set contacts name into the textview
             */
            viewCache.mNameTV.setText(name);

            if (contactId != -1) {

                /**
                 * Set contacts number into the textview
                 */
                viewCache.mNumberTV.setText(number);

            } else {

                /**
                 * Set contacts pin into the textview
                 */
                viewCache.mNumberTV.setText(userPin);
            }

            /**
             * Setting the contact photo if it is available
             */
            viewCache.mContactPhotoIV.setImageBitmap(null);
            // Both branches pass the first letter of the name as draw parameters, with a color
            // code chosen by the row's cursor position.
            if (imageUrl != null && imageUrl.trim().length() > 0) {

                /**
                 * set draw param because image views draw at run time
                 */
                if (name != null && name.trim().length() > 0)
                    viewCache.mContactPhotoIV.setDrawParameter(AppUtilMethods
                                    .getColorCode(cursor.getPosition()),
                            name.trim().substring(0, 1).toUpperCase(),
                            mTextSize);

                // The tag holds the URL this view now shows; the other branch sets it to null so a
                // recycled view keeps no earlier row's URL.
                viewCache.mContactPhotoIV.setTag(imageUrl);

                mImageLoader.displayImage(imageUrl, viewCache.mContactPhotoIV, true);

            } else {
                viewCache.mContactPhotoIV.setTag(null);
                if (name != null && name.trim().length() > 0) {
                    viewCache.mContactPhotoIV.setDrawParameter(AppUtilMethods
                                    .getColorCode(cursor.getPosition()),
                            name.trim().substring(0, 1).toUpperCase(),
                            mTextSize);
                }
            }

            /**
             * Setting property of favorite image
             */
            viewCache.mFavoriteIV
                    .setImageResource(R.drawable.star_active);

            /**
             * put the user's id in the tag
             */
            viewCache.mFavoriteIV.setTag(Long.valueOf(userID));

            /**
             * Set user's id as a tag
             */
            view.setTag(R.id.id_friendId, Long.valueOf(userID));

            // Logs the name and id at error level on every bind.
            Log.e("Name => " + name, "UserId =>" + userID);

            viewCache.mFavoriteIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The id is read back from the star's tag set during bind, so a recycled star
                    // always acts on the row it was last bound to.
                    Long userId = (Long) v.getTag();

                    // The Long is unboxed for the comparison; an id of 0 skips the update.
                    if (userId != 0) {

                        /**
                         * Updating database by making favourite column entry as
                         * 0
                         */

                        ContentValues values = new ContentValues();
                        // The update affects every favorite row with this user_id.
                        values.put("favourite", AppConstants.NOT_FAVORITE);

                        context.getContentResolver()
                                .update(AppContentProvider.CONTENT_URI_FAVORITE_CONTACTS,
                                        values,
                                        "user_id= ? ",
                                        new String[]{String.valueOf(userId)});
                    }
                }
            });

            setOnClickListener(viewCache, userID, name, imageUrl, number,
                    userPin, contactId, cursor);
        }
    }

    /**
     * Method to set OnClickListener to imageview
     */
    private void setOnClickListener(ViewHolder viewCache, final long userID,
                                    final String name, final String imageUrl, final String number,
                                    final String userPin, final long contactId, final Cursor cursor) {

        // Keeping this row's position, the cursor moves on with later rows
        final int position = cursor.getPosition();

        viewCache.mContactPhotoIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfileBean userProfileBean = new UserProfileBean();
                userProfileBean.setmUserID(userID);
                userProfileBean.setmName(name);
                userProfileBean.setmMyPin(userPin);
                // Pin-only contacts get a null number, which makes the profile screen hide its
                // number row.
                if (contactId != -1)
                    userProfileBean.setmPhoneNumber(number);
                else
                    userProfileBean.setmPhoneNumber(null);

                // The status is read from the cursor when the click happens, after moving back to
                // this row; the other fields were captured at bind time.
                cursor.moveToPosition(position);
                userProfileBean.setmStatusPost(cursor.getString(cursor
                        .getColumnIndex("status_message")));
                userProfileBean.setmPhoto(imageUrl);

                Intent intent = new Intent(mActivity, UserProfileActivity.class);
                intent.putExtra("user_profile", userProfileBean);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.row_favorite_list, viewGroup, false);
        // The holder is stored as the view's tag; bindView reads it back and fills nothing when it
        // is absent.
        ViewHolder viewCache = new ViewHolder(view, context);

        view.setTag(viewCache);
        return view;
    }

    /**
     * Static class ViewHolder hold the view
     */
    private static class ViewHolder {

        /**
         * Contacts photo
         */
        public CircularImageViewWithBorder mContactPhotoIV;

        /**
         * To show name of the contacts
         */
        public TextView mNameTV;

        /**
         * To show number of the contacts, or the pin if it is not a phone contact
         */
        public TextView mNumberTV;

        /**
         * To show whether the user favourite or not
         */
        public ImageView mFavoriteIV;

        /**
         * Views and typefaces are looked up once per inflated row; the application context is used
         * for the shared typeface instance.
         */
        public ViewHolder(View base, Context context) {
            mContactPhotoIV = (CircularImageViewWithBorder) base
                    .findViewById(R.id.iv_contact_photo);
            mNameTV = (TextView) base.findViewById(R.id.tv_name);
            mNumberTV = (TextView) base.findViewById(R.id.tv_number);
            mFavoriteIV = (ImageView) base
                    .findViewById(R.id.iv_favorite);

            // Setting TypeFace for the fields
            AppTypeFace appTypeFace = AppTypeFace
                    .getAppTypeface(context.getApplicationContext());
            Typeface proximaNovaBoldTF = appTypeFace.getTypeFaceProximaNovaBold();
            Typeface proximaNovaSemiBoldTF = appTypeFace.getTypeFaceProximaNovaSemiBold();

            mNameTV.setTypeface(proximaNovaBoldTF);
            mNumberTV.setTypeface(proximaNovaSemiBoldTF);
        }

    }

}
