/*
 * Drives the sign-in screen where an existing user enters a PIN and an email. getAlreadyPinView
 * must run first: it loads AppPreferences, binds the views, prefills saved values and starts
 * AppLocationClass. A login tap validates the input, saves the PIN and email, and sends them with
 * location and device data through AlreadyPinAsyncTask. onResponse then stores the returned
 * profile and moves SignUpFlowActivity on to the validation screen. The mClicked flag is shared by
 * both buttons and the response handler to block repeated submits.
 */
package com.cyvevik.signupflowhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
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
import com.cyvevik.beans.AlreadyPinBean;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.AlreadyPinAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AlreadyPinHelper implements ResponseListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private Context mContext;
    private AppPreferences mAppPreferences;

    private ImageView mLoginIV;
    private EditText mPinET, mEmailET;
    private Activity mActivity;

    /**
     * Set to true once a navigation or request is under way; every failure path resets it so the
     * user can try again.
     */
    private boolean mClicked;
    private AppLocationClass mAppLocationClass;

    public AlreadyPinHelper(Context context, Activity activity) {
        super();
        mActivity = activity;
        mContext = context;
    }

    public void getAlreadyPinView() {
        // Reset each time the view is set up, so a return to this screen accepts taps again.
        mClicked = false;
        // Must be set before the layout step, which reads the saved email and PIN from it.
        mAppPreferences = AppPreferences.getInstance(mContext);
        initializeLayoutVariables();
        initializeNormalVariables();
    }

    private void initializeLayoutVariables() {
        AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(mContext);
        Typeface boldHNeue = appTypeFace.getTypeFaceHelveticaNeueBold(), semiPNova = appTypeFace.getTypeFaceProximaNovaSemiBold(), regularPNova = appTypeFace.getTypeFaceProximaNovaRegular();
        // ----------------------find view by id---------------------------------

        mPinET = (EditText) mActivity.findViewById(R.id.et_pin_already_pin);
        mEmailET = (EditText) mActivity.findViewById(R.id.et_email_already_pin);

        mLoginIV = (ImageView) mActivity.findViewById(R.id.iv_login_already_pin);
        // ---------------------setting listener and focus etc--------------------------

        mPinET.requestFocus();

        mActivity.findViewById(R.id.iv_back_already_pin).setOnClickListener(this);
        mLoginIV.setOnClickListener(this);

        // Stays disabled until afterTextChanged finds both fields non-empty.
        mLoginIV.setEnabled(false);
        mLoginIV.setSelected(false);
        // -------------------------setting typeface---------------------------------
        mPinET.setTypeface(semiPNova);
        mEmailET.setTypeface(semiPNova);
        ((TextView) mActivity.findViewById(R.id.tv_heading_already_pin)).setTypeface(boldHNeue);
        ((TextView) mActivity.findViewById(R.id.tv_info_message_already_pin)).setTypeface(regularPNova);
        // --------------------------set listener-------------------------------------

        mPinET.addTextChangedListener(this);
        // Both fields report to afterTextChanged, which turns the login button on or off.
        mEmailET.addTextChangedListener(this);

        // Only the email field handles the IME Done action, which submits the form.
        mEmailET.setOnEditorActionListener(this);

        //setting previous values

        String email = mAppPreferences.getEmail(), pin = mAppPreferences.getUserPin();
        // The text watchers are already attached, so filling both fields here also enables the
        // login button through afterTextChanged.
        if (email != null)
            mEmailET.setText(email);

        if (pin != null)
            mPinET.setText(pin);
    }

    private void initializeNormalVariables() {
        mAppLocationClass = AppLocationClass.getInstance(mContext, mActivity);
        // Location updates start now, so a fix may be ready by the time the request is built.
        mAppLocationClass.startServices(mContext, mActivity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_already_pin:
                // mClicked stays true after going back, so further taps on either button do
                // nothing until getAlreadyPinView runs again.
                if (!mClicked) {
                    startRegistrationActivity();
                    mClicked = true;
                }
                break;


            case R.id.iv_login_already_pin:
                if (!mClicked) {
                    AppUtilMethods.hideKeyboard(mContext, mEmailET);

                    // The PIN is trimmed but the email is not, so spaces around the email make it
                    // fail the pattern below.
                    String pin = mPinET.getText().toString().trim(), email = String.valueOf(mEmailET.getText());

                    if (AppTextUtil.isEmpty(pin)) {
                        Toast.makeText(mContext, R.string.val_pin_empty, Toast.LENGTH_SHORT).show();
                        mClicked = false;
                    } else if (AppTextUtil.isEmpty(email)) {
                        Toast.makeText(mContext, R.string.val_email_empty, Toast.LENGTH_SHORT).show();
                        mClicked = false;
                    } else if (!email.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}[\\@]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}([\\.]{1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
                        Toast.makeText(mContext, R.string.val_email_invalid, Toast.LENGTH_SHORT).show();
                        mClicked = false;
                    } else {
                        // Saved before the network check, so the values are kept even when offline
                        // and refill the fields next time.
                        mAppPreferences.setUserPin(pin);
                        mAppPreferences.setEmail(email);
                        if (NetworkStatus.isNetworkConnected(mContext)) {

                            callVerifyPinWebService(pin, email);

                            // Set only once the request has been sent; onResponse clears it again
                            // on a server error.
                            mClicked = true;
                        } else {
                            Toast.makeText(mActivity, R.string.err_network_connection, Toast.LENGTH_SHORT).show();
                            mClicked = false;
                        }
                    }
                }
                break;
        }
    }

    // method to build and send the verify pin and email request
    private void callVerifyPinWebService(String pin, String email) {
        // setting data for verify pin request
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ParserConstant.email.toString(), email);
            jsonObject.put(ParserConstant.myPin.toString(), pin);
            // userID is the value stored before this sign-in; onResponse overwrites it with the
            // server's.
            jsonObject.put(ParserConstant.userID.toString(), mAppPreferences.getUserId());

            // Without a location fix, the coordinates are sent as the string 0.0 rather than as
            // numbers.
            if (mAppLocationClass.getLocation() != null) {
                jsonObject.put(ParserConstant.latitude.toString(), mAppLocationClass.getLocation().getLatitude());
                jsonObject.put(ParserConstant.longitude.toString(), mAppLocationClass.getLocation().getLongitude());
            } else {
                jsonObject.put(ParserConstant.latitude.toString(), "0.0");
                jsonObject.put(ParserConstant.longitude.toString(), "0.0");
            }

            jsonObject.put(ParserConstant.deviceType.toString(), AppConstants.DEVICE_TYPE);
            jsonObject.put(ParserConstant.deviceToken.toString(), AppConstants.DEVICE_TOKEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBean requestBean = new RequestBean();
        requestBean.setLoader(true);
        requestBean.setActivity(mActivity);
        requestBean.setJsonObject(jsonObject);
        new AlreadyPinAsyncTask(requestBean).execute();
        // Location updates stop right after the task is started, because the coordinates are
        // already in the JSON.
        mAppLocationClass.stopServices();
    }

    private void startRegistrationActivity() {
        // The target screen is saved to preferences before the animation starts.
        mAppPreferences.setCurrentScreen(AppConstants.SCREEN_REGISTRATION_VIEW);
        ((SignUpFlowActivity) mActivity).performAnimationOnBothInOppositeDirection(1, "already");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; it reuses the login button's click path, so the same
        // checks run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtilMethods.hideKeyboard(mContext, mEmailET);
            mActivity.findViewById(R.id.iv_login_already_pin).performClick();
            handled = true;
        }
        return handled;
    }

    @SuppressLint("DefaultLocale")
    private String getIso() {
        // Starts as in and is replaced by the SIM country ISO in lower case; an exception during
        // the lookup leaves whatever value was last assigned.
        String iso = "in";
        try {
            iso = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

            iso = iso.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iso;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are trimmed here, so text that is only whitespace keeps the login button
        // disabled.
        if (mPinET.getText().toString().trim().length() > 0 && mEmailET.getText().toString().trim().length() > 0)
            mLoginIV.setEnabled(true);
        else
            mLoginIV.setEnabled(false);
    }

    @Override
    public void onResponse(BaseServiceBean baseBean) {

        // Responses of any other bean type are ignored.
        if (baseBean instanceof AlreadyPinBean) {

            AlreadyPinBean alreadyPinBean = (AlreadyPinBean) baseBean;

            // A null exception name marks success. Otherwise the name itself is shown as the error
            // text and mClicked is cleared so the user can retry.
            if (alreadyPinBean.getmExceptionName() == null) {

                // ------saving and setting data to preferences

                // ------saving verification code to preferences

                if (alreadyPinBean.getmNewPhoneNumber() != 0)
                    mAppPreferences.setNewPhoneNumber(String.valueOf(alreadyPinBean.getmNewPhoneNumber()));
                // The new phone number above is stored only when it is non-zero, while the
                // verification code is saved every time.
                mAppPreferences.setValidationCode(alreadyPinBean.getmVerificationCode());

                // ------saving user id and name to preferences
                mAppPreferences.setUserId(alreadyPinBean.getmUserId());
                mAppPreferences.setName(alreadyPinBean.getmName());
                // Country code and number are stored as strings through String.valueOf.
                mAppPreferences.setCountryCode(String.valueOf(alreadyPinBean.getmCountryCode()));
                mAppPreferences.setNumber(String.valueOf(alreadyPinBean.getmPhoneNumber()));

                mAppPreferences.setEmail(alreadyPinBean.getmEmail());

                mAppPreferences.setStatusPost(alreadyPinBean.getmStatusPost());

                mAppPreferences.setUserPhoto(alreadyPinBean.getmPhoto());
                // The validation screen is recorded before animating to position 3, so preferences
                // match the view being shown.
                mAppPreferences.setCurrentScreen(AppConstants.SCREEN_VALIDATION_VIEW_ALREADY_PIN);

                ((SignUpFlowActivity) mActivity).performAnimationOnBoth(3, "already");
            } else {
                Toast.makeText(mActivity, alreadyPinBean.getmExceptionName(), Toast.LENGTH_SHORT).show();
                mClicked = false;
            }
        }
    }

}
