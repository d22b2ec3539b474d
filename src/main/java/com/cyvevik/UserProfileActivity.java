package com.cyvevik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

/**
 * Activity for displaying user's detail
 */
public class UserProfileActivity extends FragmentActivity implements
        View.OnClickListener {

    // Fields
    private TextView mPinTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // The profile extra is read and the header built only after setContentView, because both
        // look up views in this layout.
        initializeLayoutVariables();
        setHeaderView();
    }

    /**
     * Method to initialize variables and set default values to components.
     */
    private void initializeLayoutVariables() {
        // Getting intent
        Intent intent = getIntent();

        // Calling AppTypeFace for all typefaces
        Typeface helveticaNeueMediumTF = AppTypeFace.getAppTypeface(
                getApplicationContext()).getTypeFaceHelveticaNeueMedium();

        // Initializing UserProfileBean;
        UserProfileBean userProfileBean = null;
        // The extra is a serialized UserProfileBean stored under "user_profile", the key both
        // adapters use. If it is absent, only the typefaces and the copy listener are set, and
        // every field keeps its layout content.
        if (intent != null && intent.getSerializableExtra("user_profile") != null)
            userProfileBean = (UserProfileBean) intent
                    .getSerializableExtra("user_profile");

        // User display photo, set image and draw parameter
        CircularImageViewWithBorder profileIV = (CircularImageViewWithBorder) findViewById(R.id.iv_profile_pic);
        // User name
        TextView nameTV = (TextView) findViewById(R.id.tv_name);
        // User phone number
        TextView numberTV = (TextView) findViewById(R.id.tv_number);
        // User pin
        mPinTV = (TextView) findViewById(R.id.tv_pin);
        //User Status post
        TextView statusTV = (TextView) findViewById(R.id.tv_status_post);

        // Setting TypeFace
        nameTV.setTypeface(helveticaNeueMediumTF);
        numberTV.setTypeface(helveticaNeueMediumTF);
        mPinTV.setTypeface(helveticaNeueMediumTF);
        statusTV.setTypeface(helveticaNeueMediumTF);

        //Setting click listener to copy pin textview
        findViewById(R.id.tv_copy).setOnClickListener(this);

        if (userProfileBean != null) {
            nameTV.setText(userProfileBean.getmName());
            mPinTV.setText(userProfileBean.getmMyPin());

            //null check for status message
            if (userProfileBean.getmStatusPost() != null && userProfileBean.getmStatusPost().trim().length() > 0) {
                // txt_status_post is used as a format string that receives the status text. A
                // null, empty or whitespace-only status hides the view instead.
                String statusMessage = String.format(
                        getResources().getString(
                                R.string.txt_status_post),
                        userProfileBean.getmStatusPost());
                statusTV.setVisibility(View.VISIBLE);
                statusTV.setText(statusMessage);
            } else
                statusTV.setVisibility(View.GONE);

            //Checking contact number via user id
            Cursor cursor = getContentResolver().query(
                    AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
                    new String[]{"user_id"},
                    "user_id = ? ",
                    new String[] { String.valueOf(userProfileBean.getmUserID())},
                    null);

            // The query only checks whether user_id has a phone-contacts row. The number row shows
            // only when that row exists and the bean carries a number; otherwise rl_number is
            // hidden.
            if (cursor != null && cursor.moveToFirst()) {
                //Null check for phone number
                if (userProfileBean.getmPhoneNumber() != null)
                    numberTV.setText(userProfileBean.getmPhoneNumber());
                else
                    findViewById(R.id.rl_number).setVisibility(View.GONE);

            } else
                findViewById(R.id.rl_number).setVisibility(View.GONE);

            //Closing cursor
            if (cursor != null && !cursor.isClosed())
                cursor.close();


            String imageUrl = userProfileBean.getmPhoto();

            //check for image url
            if (imageUrl != null && imageUrl.trim().length() > 0) {

                //setting imageurl as tag with profile image
                profileIV.setTag(imageUrl);

                //check if image needs to load through the image loader or from a local file
                if (imageUrl.startsWith("profile")) {
                    ImageLoader.getInstance(this).displayImage(imageUrl, profileIV, true);
                } else {
                    Bitmap bm = BitmapFactory.decodeFile(imageUrl);
                    profileIV.setImageBitmap(bm);
                }
            } else {
                //no photo, drawing the first letter of the name instead
                profileIV.setTag(null);
                // With no photo, the tag and bitmap are cleared so the view draws the upper-cased
                // first letter of the name on color code 0. A null or blank name draws no letter.
                profileIV.setImageBitmap(null);
                String character = null;
                if (userProfileBean.getmName() != null && userProfileBean.getmName().trim().length() > 0)
                    character = userProfileBean.getmName().trim().substring(0, 1).toUpperCase();
                profileIV.setDrawParameter(AppUtilMethods.getColorCode(0),
                        character,
                        AppUtilMethods.getFontSizeByScreenSize
                                (this, AppConstants.TEXT_SIZE_PROFILE));

            }

        }

    }

    /**
     * Method to set header view
     */
    private void setHeaderView() {
        TextView headerTextView = (TextView) findViewById(R.id.tv_header);
        headerTextView.setText(R.string.txt_profile);
        // A resource id of 0 removes the header's background.
        headerTextView.setBackgroundResource(0);
        // Setting visibility of normal text view to gone
        findViewById(R.id.tv_common).setVisibility(View.GONE);
        // Back button
        findViewById(R.id.iv_back).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The copy text and the back arrow share this listener. They are registered in
        // initializeLayoutVariables and setHeaderView.
        switch (v.getId()) {
            case R.id.tv_copy:
                copyToClipBoard();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * to copy text into clipboard of the device
     */
    @SuppressLint("NewApi")
    private void copyToClipBoard() {
        // Below API 11 only android.text.ClipboardManager exists. The NewApi suppression covers
        // the ClipData branch, which runs only behind this check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // android version less then 3.0
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(mPinTV.getText());

        } else {
            // android version is 3.0 or above
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip is labelled with label_my_pin and holds the pin text as currently
            // displayed.
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText(getString(R.string.label_my_pin),
                            mPinTV.getText());
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(getApplicationContext(),
                R.string.txt_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
}
