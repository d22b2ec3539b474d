/*
 * Binds rows of recent chats from a cursor to row_recent_chat views. newView inflates a row and
 * stores a ViewHolder as its tag, and bindView reads that holder back. bindView then checks
 * whether the row's name belongs to a chat_group, and sets the shown name, photo or initial
 * letter, presence, unread indicator and quoted last message. For one-to-one chats,
 * setOnClickListener makes the photo open UserProfileActivity with a UserProfileBean as the
 * "user_profile" extra. The name, imageUrl and userPin fields are rewritten on every bind, so
 * setOnClickListener copies them into finals while the same row is being bound.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevik.R;
import com.cyvevik.UserProfileActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

/**
 * Adapter class to inflate individual row for recent chats also open the UserProfileActivity
 * if User click the contactPhoto of a one to one chat.
 */
public class ChatListAdapter extends CursorAdapter {

    // Field
    private ImageLoader mImageLoader;
    /**
     * Used to open the group lookup through AppDbHelper and to start the profile screen.
     */
    private Activity mActivity;
    /**
     * Font size for the initial letter drawn in the photo; computed once in the constructor
     * instead of on every bind.
     */
    private float mTextSize;
    /**
     * Scratch field written by bindView and read by setOnClickListener in the same bind; it holds
     * the values of whichever row was bound last.
     */
    private String name;
    private String imageUrl;
    private String userPin;

    /**
     * Flags 0 ask CursorAdapter for neither auto-requery nor a content observer on the cursor.
     */
    public ChatListAdapter(Activity activity, Fragment fragment, Cursor c) {
        super(activity, c, 0);
        mImageLoader = ImageLoader.getInstance(activity);
        mActivity = activity;
        mTextSize = AppUtilMethods.getFontSizeByScreenSize(
                activity, AppConstants.TEXT_SIZE_LIST);
    }

    /**
     * The lint suppression covers the toUpperCase calls below, which use the default locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        /**
         * Retrieve the view holder
         */
        ViewHolder viewCache = (ViewHolder) view.getTag();
        // A view whose tag is null is left as it is.
        if (viewCache != null) {

            /**
             * Getting index from cursor
             */
            final long userID = cursor.getLong(cursor
                    .getColumnIndexOrThrow("group_or_chat_id"));

            // The name is both the text shown and the key for the group lookup; a null name skips
            // both.
            name = cursor.getString(cursor
                    .getColumnIndexOrThrow("name"));
            imageUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("image_url"));
            userPin = cursor.getString(cursor
                    .getColumnIndexOrThrow("pin"));
            String showName = name;
            // A name matching a chat_group group_name marks the row as a group chat. The group's
            // image_url replaces the row's, and the shown name comes from GroupUtils with its
            // first character upper-cased. A row without a name is no group.
            String query = "SELECT image_url FROM chat_group WHERE group_name = ?";
            // The name is passed as a bound argument to the raw query, so quotes in it do not
            // change the SQL.
            Cursor groupCursor = name == null ? null
                    : AppDbHelper.getInstance(mActivity).fetchQuery(query, new String[]{name});
            boolean isGroupChat = false;
            if (groupCursor != null && groupCursor.moveToFirst()) {
                imageUrl = groupCursor.getString(groupCursor
                        .getColumnIndex("image_url"));
                isGroupChat = true;
                showName = GroupUtils.getGroupDisplayName(name);
                // Only the first character is upper-cased, e.g. "team a" becomes "Team a".
                showName = showName.substring(0, 1).toUpperCase() + showName.substring(1);

                //closing cursor
                if (!groupCursor.isClosed())
                    groupCursor.close();
            } else if (groupCursor != null)
                groupCursor.close();
            // Long names are cut to their first 36 characters, e.g. a 40-character name loses its
            // last 4.
            if (showName != null && showName.length() > 36)
                showName = showName.substring(0, 36);
            if (name != null) {

                /**
                 * Set contacts name as tag of the textview
                 */
                viewCache.mNameTV.setTag(name);

                /**
                 * Set contacts name into the textview
                 */
                viewCache.mNameTV.setText(showName);
            }
            /**
             * setting the user's presence image
             */
            viewCache.mChatPhotoIV.setPresence(cursor.getInt(cursor
                    .getColumnIndexOrThrow("presence")));
            /**
             * Setting the contact photo if it is available
             */
            viewCache.mChatPhotoIV.setImageBitmap(null);
            // Both branches pass the first letter of the shown name as draw parameters, with a
            // color code chosen by the row's cursor position.
            if (imageUrl != null && imageUrl.trim().length() > 0) {

                /**
                 * set draw param because image views draw at run time
                 */
                if (showName != null && showName.trim().length() > 0)
                    viewCache.mChatPhotoIV.setDrawParameter(AppUtilMethods
                                    .getColorCode(cursor.getPosition()),
                            showName.trim().substring(0, 1).toUpperCase(),
                            mTextSize);

                // The tag holds the URL this view now shows; the other branch sets it to null so a
                // recycled view keeps no earlier row's URL.
                viewCache.mChatPhotoIV.setTag(imageUrl);

                mImageLoader.displayImage(imageUrl, viewCache.mChatPhotoIV, true);

            } else {
                viewCache.mChatPhotoIV.setTag(null);
                if (showName != null && showName.trim().length() > 0) {
                    viewCache.mChatPhotoIV.setDrawParameter(AppUtilMethods
                                    .getColorCode(cursor.getPosition()),
                            showName.trim().substring(0, 1).toUpperCase(),
                            mTextSize);
                }
            }
            // The indicator is hidden before the query, so a row keeps it hidden unless an unseen
            // message is found.
            viewCache.mUnreadMessageIV.setVisibility(View.GONE);

            Cursor chatMessageCursor = null;
            // Any received message with time_seen 0 for this chat id shows the indicator;
            // moveToFirst only tests that one exists, so the count does not matter.
            try {

                // Looking for unseen messages of this one to one chat
                chatMessageCursor = mContext
                        .getContentResolver()
                        .query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                                new String[]{"time_seen"},
                                "time_seen = ? AND group_or_chat_id = ? AND conversation_type = ?",
                                new String[]{String.valueOf(0), String.valueOf(userID),
                                        String.valueOf(AppConstants.CT_RECEIVED)}, null);

                if (chatMessageCursor != null && chatMessageCursor.moveToFirst())
                    viewCache.mUnreadMessageIV.setVisibility(View.VISIBLE);
                else
                    viewCache.mUnreadMessageIV.setVisibility(View.GONE);
            } catch (Exception e) {
                // Query failures are printed and the indicator is hidden; the finally block closes
                // the cursor on both paths.
                e.printStackTrace();
                viewCache.mUnreadMessageIV.setVisibility(View.GONE);
            } finally {
                if (chatMessageCursor != null && !chatMessageCursor.isClosed())
                    chatMessageCursor.close();
            }
            // The last message is shown inside double quotes, e.g. hi becomes "hi".
            viewCache.mLastMessageTV.setText("\""
                    + cursor.getString(cursor
                    .getColumnIndexOrThrow("last_message"))
                    + "\"");

            /**
             * Set user's id as a tag
             */
            view.setTag(R.id.id_friendId, Long.valueOf(userID));

            /**
             * Set user's name as a tag
             */
            view.setTag(R.id.tv_name, name);

            // Only one-to-one chats get a profile-opening listener on the photo. A recycled view
            // bound to a group chat drops the one its earlier row set.
            if (!isGroupChat)
                setOnClickListener(cursor, viewCache, userID);
            else {
                // Clearing both the listener and the clickable flag stops a recycled photo from
                // opening an earlier row's profile.
                viewCache.mChatPhotoIV.setOnClickListener(null);
                viewCache.mChatPhotoIV.setClickable(false);
            }

        }
    }

    /**
     * Method to set OnClickListener to imageview
     */
    private void setOnClickListener(final Cursor cursor, ViewHolder viewCache,
                                    final long userID) {

        // Keeping this row's values, the fields and the cursor move on with later rows
        final int position = cursor.getPosition();
        final String rowName = name;
        final String rowImageUrl = imageUrl;
        final String rowPin = userPin;

        // Each click queries the contacts provider at that moment, so the status and number
        // reflect the data at click time, not at bind time.
        viewCache.mChatPhotoIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfileBean userProfileBean = new UserProfileBean();
                Cursor statusCursor = null;
                // The cursor is shared with the adapter and moves as other rows bind, so it is
                // returned to this row before contact_id is read.
                cursor.moveToPosition(position);
                // A contact_id of -1 sends the lookup to the pin contacts provider, which supplies
                // only the status; any other value uses phone contacts, which supply the number as
                // well.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("contact_id")) != -1) {
                    // The sort order "pin LIMIT 1" appends a limit to the ORDER BY, so at most one
                    // row comes back.
                    statusCursor = mContext.getContentResolver()
                            .query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                                    new String[]{
                                            "number",
                                            "status_message"},
                                    "user_id = ?",
                                    new String[]{String.valueOf(userID)},
                                    "pin LIMIT 1");

                    if (statusCursor != null && statusCursor.moveToFirst()) {
                        userProfileBean.setmPhoneNumber(statusCursor
                                .getString(statusCursor
                                        .getColumnIndexOrThrow("number")));
                        userProfileBean.setmStatusPost(statusCursor.getString(statusCursor.getColumnIndexOrThrow("status_message")));
                    }
                    if (statusCursor != null && !statusCursor.isClosed())
                        statusCursor.close();
                } else {
                    statusCursor = mContext.getContentResolver()
                            .query(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
                                    new String[]{
                                            "number",
                                            "status_message"},
                                    "user_id = ?",
                                    new String[]{String.valueOf(userID)},
                                    "pin LIMIT 1");

                    if (statusCursor != null && statusCursor.moveToFirst()) {
                        userProfileBean.setmStatusPost(statusCursor.getString(statusCursor.getColumnIndexOrThrow("status_message")));
                    }

                    if (statusCursor != null && !statusCursor.isClosed())
                        statusCursor.close();
                }

                // Pin, name and photo come from the copies taken at bind time, not from the shared
                // fields.
                userProfileBean.setmMyPin(rowPin);
                userProfileBean.setmUserID(userID);
                userProfileBean.setmName(rowName);
                userProfileBean.setmPhoto(rowImageUrl);

                Intent intent = new Intent(mActivity, UserProfileActivity.class);
                // The key must match the one UserProfileActivity reads, or the profile screen
                // shows no user data.
                intent.putExtra("user_profile", userProfileBean);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // Passing the parent with attach set to false lets the row use the parent's layout params
        // without being added to it here.
        View view = LayoutInflater.from(context).inflate(
                R.layout.row_recent_chat, viewGroup, false);
        ViewHolder viewCache = new ViewHolder(view, context);

        // bindView finds the holder through this tag; without it, bindView fills nothing.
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
        public final CircularImageViewWithBorder mChatPhotoIV;

        /**
         * To show name of the contacts
         */
        public final TextView mNameTV;

        /**
         * To show last chat of the contacts
         */
        public final TextView mLastMessageTV;

        /**
         * To check if chat is seen or not
         */
        public final TextView mUnreadMessageIV;

        /**
         * Views and typefaces are looked up once per inflated row, not on every bind.
         */
        public ViewHolder(View base, Context context) {
            mChatPhotoIV = (CircularImageViewWithBorder) base
                    .findViewById(R.id.iv_contact_photo);
            mNameTV = (TextView) base.findViewById(R.id.tv_name);

            mLastMessageTV = (TextView) base.findViewById(R.id.tv_last_chat);

            mUnreadMessageIV = (TextView) base
                    .findViewById(R.id.tv_unread_message_indicator_row_recent);

            // Setting TypeFace for the fields
            AppTypeFace appTypeFace = AppTypeFace
                    .getAppTypeface(context);
            Typeface helveticaNeueBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
            Typeface proximaNovaRegularTF = appTypeFace.getTypeFaceProximaNovaRegular();

            mNameTV.setTypeface(helveticaNeueBoldTF);
            mLastMessageTV.setTypeface(proximaNovaRegularTF);
        }

    }

}
