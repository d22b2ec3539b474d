/*
 * Runs the sign-up and login flow as one activity that stacks five panels (registration, existing
 * PIN, forgotten PIN, validation and profile) and swaps them with 3D slide animations. onCreate
 * finds the views and builds one helper per panel, then a 2-second delayed task measures and hides
 * every panel and starts the logo's exit animation, whose start calls setCurrentVisibleScreen to
 * show the panel saved in preferences. Clicks and back presses move between panels through
 * performAnimationOnBoth (forward) and performAnimationOnBothInOppositeDirection (backward), and
 * each move records mCurrentVisibleScreen, which onBackPressed reads. Helpers get service
 * responses back through responseComplete, keyed by screen code. While the static device token is
 * empty, onResume polls GCM registration once a second on mTimer until an id is found.
 */
package com.cyvevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.cyvevik.animationutils.AppAnimationUtil;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.service.ContentObserverService;
import com.cyvevik.signupflowhelper.AlreadyPinHelper;
import com.cyvevik.signupflowhelper.ForgotPinHelper;
import com.cyvevik.signupflowhelper.LockScreenHelper;
import com.cyvevik.signupflowhelper.ProfileHelper;
import com.cyvevik.signupflowhelper.RegistrationHelper;
import com.cyvevik.signupflowhelper.ValidationHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Class for signup flow of the application.
 * From Splash activity to till login flow this is the main class.
 * This class handle all the activity like Registration,Already Pin,Forgot Pin,Validation,Profile and LockScreen.
 * Settings preferences are saved in preferences to know the current visible screen.
 * */

@SuppressLint("SimpleDateFormat")
public class SignUpFlowActivity extends Activity implements View.OnClickListener{

	/**
	 * Background Animation Views
	 * */
	private ImageView backgroundIV1,backgroundIV2;

	/**
	 * Logo Views
	 * */
	private ImageView mPinIV,mMsgIV,mLogoIV;
	
	/**
	 * Container of the splash logo, shown at start-up and set to GONE once its exit animation
	 * ends.
	 */
	private LinearLayout mlogoLL;
	
	/**
	 * Registration RelativeLayout.
	 * It contains the register view.
	 * */
	private RelativeLayout mRegRL;
	
	/**
	 * Already Pin RelativeLayout.
	 * It contains the Already pin View.
	 * */
	private RelativeLayout mAlreadyRL;
	
	/**
	 * Forgot Pin RelativeLayout.
	 * It contains the Forgot Pin View.
	 * */
	private RelativeLayout mForgotRL;
	
	/**
	 * Validation RelativeLayout.
	 * It contains the Validation View.
	 * */
	private RelativeLayout mValidationRL;
	
	/**
	 * Profile Pin RelativeLayout.
	 * It contains the Create Profile View.
	 * */
	private RelativeLayout mProfileRL;
	
	/**
	 * AppPreferences object to access the preferences of application.
	 * */
	private AppPreferences mApppreferences;
	
	/**
	 * RegistrationHelper object for registration flow
	 * */
	private RegistrationHelper mRegistrationHelper;
	
	/**
	 * AlreadyPinHelper object to handle already pin screen
	 * */
	private AlreadyPinHelper mAlreadyPinHelper;
	
	/**
	 * ForgotPinHelper object to handle all activity for forget pin
	 * */
	private ForgotPinHelper mForgotPinHelper;
	
	/**
	 * ValidationHelper object to get all validation views .
	 * */
	private ValidationHelper mValidationHelper;
	
	/**
	 * ProfileHelper object to handle all activity for Create Profile flow.
	 * */
	private ProfileHelper mProfileHelper;
	
	/**
	 * Timer for calling the gcm registration method every second.
	 * This is used for register device in gcm server.
	 * */
	private Timer mTimer;
	
	/**
	 * Registration view width and height after view measure.
	 * */
	private int mRegWidth,mRegHeight;
	
	/**
	 * Already PIN  view width and height after view measure.
	 * */
	private int mAlreadyWidth,mAlreadyHeight;
	
	/**
	 * Forgot  view width and height after view measure.
	 * */
	private int mForgotWidth,mForgotHeight;
	
	/**
	 * Validation view width and height after view measure.
	 * */
	private int mValidationWidth,mValidationHeight;
	
	/**
	 * Profile view width and height after view measure.
	 * */
	private int mProfileWidth,mProfileHeight;
	
	/**
	 * Views are looked up before the normal variables are set because the delayed task started in
	 * initializeNormalVariables reads the panel fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call in initializeLayoutVariables.
		setContentView(R.layout.activity_signup_flow);
		mApppreferences = AppPreferences.getInstance(getApplicationContext());
		initializeLayoutVariables();
		initializeNormalVariables();
		try {
			// A failed database copy is only printed; start-up carries on without it.
			AppDbHelper.copyDatabaseToPrivateFolder();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method initialize all layout Views of the activity .
	 * All layout views are defined here .
	 * */
	private void initializeLayoutVariables(){
		mPinIV = (ImageView) findViewById(R.id.iv_pin);
		mMsgIV = (ImageView) findViewById(R.id.iv_msg);
		mlogoLL = (LinearLayout) findViewById(R.id.ll_logo);
		backgroundIV1 = (ImageView) findViewById(R.id.iv_background1);
		backgroundIV2 = (ImageView) findViewById(R.id.iv_background2);
		mLogoIV = (ImageView) findViewById(R.id.iv_logo_image_validation);
		// The background and logo animations start right away, while the panels are still laid
		// out, so that their sizes can be read two seconds later.
		backgroundIV1.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bubble_invisible_up_animation));
		backgroundIV2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bubble_visible_up_animation));
		mPinIV.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_logo_left_to_right));
		mMsgIV.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_logo_right_to_left));
		mlogoLL = (LinearLayout) findViewById(R.id.ll_logo);
		// The logo container stays visible for the splash phase and is hidden in the delayed
		// task's animation listener.
		mlogoLL.setVisibility(View.VISIBLE);
		// The panels are not hidden here; the delayed task reads their laid-out sizes first and
		// only then sets them to GONE.
		mRegRL = (RelativeLayout) findViewById(R.id.rl_registration);
		mForgotRL = (RelativeLayout) findViewById(R.id.rl_forgot);
		mAlreadyRL = (RelativeLayout) findViewById(R.id.rl_already_pin);
		mValidationRL = (RelativeLayout) findViewById(R.id.rl_validation);
		mProfileRL = (RelativeLayout) findViewById(R.id.rl_profile);
	}
	
	/**
	 * This method initialize all the normal variables .
	 * */
	private void initializeNormalVariables(){
		AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
		/*It is used for update the contact book when contact book is updated and all phoneNo saving method is not called.
		 * so we have to update here in databases.*/
		if(appPreferences.isContactBookUpdated() && !appPreferences.isSaveAllPhoneNumberMethodCalled()){
			AppUtilMethods.saveAllPhoneNumberInDatabase(getApplicationContext());
		}
		
		// Started on every creation; a second startService call on a running service delivers
		// another start command and does not create a second instance.
		startService(new Intent(getApplicationContext(),ContentObserverService.class));
		// Each helper receives both the application context and this activity.
		mRegistrationHelper = new RegistrationHelper(getApplicationContext(), this);
		mAlreadyPinHelper = new AlreadyPinHelper(getApplicationContext(), this);
		mForgotPinHelper = new ForgotPinHelper(getApplicationContext(), this);
		mValidationHelper = new ValidationHelper(getApplicationContext(), this);
		mProfileHelper = new ProfileHelper(getApplicationContext(), this);
		// One timer serves the whole activity: onResume schedules polling on it, and
		// callForGCMRegistration or onDestroy cancel it. Scheduling on a cancelled timer throws
		// IllegalStateException, which onResume catches.
		mTimer = new Timer();

		/**
		 * below code run after some time when the any layout like registration,already pin etc are visible and measure.
		 * */
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Sizes are captured before the panels are hidden below; every 3D entry and exit
				// animation built later uses these stored values.
				mRegWidth = mRegRL.getWidth();
				mRegHeight = mRegRL.getHeight();
				mForgotWidth = mForgotRL.getWidth();
				mForgotHeight = mForgotRL.getHeight();
				mAlreadyWidth = mAlreadyRL.getWidth();
				mAlreadyHeight = mAlreadyRL.getHeight();
				mValidationWidth = mValidationRL.getWidth();
				mValidationHeight = mValidationRL.getHeight();
				mProfileWidth = mProfileRL.getWidth();
				mProfileHeight = mProfileRL.getHeight();
				// All five panels are hidden so that only the one chosen by
				// setCurrentVisibleScreen reappears.
				mRegRL.setVisibility(View.GONE);
				mForgotRL.setVisibility(View.GONE);
				mValidationRL.setVisibility(View.GONE);
				mAlreadyRL.setVisibility(View.GONE);
				mProfileRL.setVisibility(View.GONE);
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_visible_to_up_z_bottom);
				mlogoLL.startAnimation(animation);
				// startAnimation only begins the animation on the next drawn frame, so a listener
				// attached after it still receives onAnimationStart.
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The saved panel starts sliding in at the same moment the logo starts
						// leaving.
						setCurrentVisibleScreen();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The logo is removed only after its exit animation ends, so the animation
						// is not cut short.
						mlogoLL.setVisibility(View.GONE);
					}
				});
			}
		}, 2000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * This is used for register the device in the gcm server .
		 * */
		if(AppConstants.DEVICE_TOKEN.length() == 0){
			try {
				// Runs at once and then every 1000 ms on the timer's own thread until
				// callForGCMRegistration sees a registration id and cancels the timer.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						callForGCMRegistration();
					}
				}, 0, 1000);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * This method gets called when the logo animation starts.
	 * It checks the current screen saved in preferences and loads the same.
	 * */
	private void setCurrentVisibleScreen(){
		// Maps the screen code saved in preferences to a panel. Each case makes that panel
		// visible, plays the bottom-up 3D animation sized from the measured values, asks the
		// panel's helper to fill its view and records the code for onBackPressed. Unknown codes
		// fall back to registration.
		AnimationSet animationSet;
		switch (mApppreferences.getCurrentScreen()) {
		case AppConstants.SCREEN_REGISTRATION_VIEW:
			mRegRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
			mRegRL.startAnimation(animationSet);
			mRegistrationHelper.getRegistrationView();
			mCurrentVisibleScreen = AppConstants.SCREEN_REGISTRATION_VIEW;
			break;

		case AppConstants.SCREEN_ALREADY_PIN_VIEW:
			mAlreadyRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
			mAlreadyRL.startAnimation(animationSet);
			mAlreadyPinHelper.getAlreadyPinView();
			mCurrentVisibleScreen = AppConstants.SCREEN_ALREADY_PIN_VIEW;
			break;

		case AppConstants.SCREEN_FORGOT_PIN_VIEW:
			mForgotRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mForgotWidth, mForgotHeight);
			mForgotRL.startAnimation(animationSet);
			mForgotPinHelper.getForgotPinView();
			mCurrentVisibleScreen = AppConstants.SCREEN_FORGOT_PIN_VIEW;
			break;

		case AppConstants.SCREEN_PROFILE_VIEW:
			mProfileRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mProfileWidth, mProfileHeight);
			mProfileRL.startAnimation(animationSet);
			mProfileHelper.getProfileView();
			mCurrentVisibleScreen = AppConstants.SCREEN_PROFILE_VIEW;
			break;

		// On the registration path of validation, the validation logo drops in 400 ms after the
		// panel starts. Its visibility later tells onClick to go on to the profile panel.
		case AppConstants.SCREEN_VALIDATION_VIEW_REGISTRATION:
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startLogoAnimation();
				}
			}, 400);
			mValidationRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
			mValidationRL.startAnimation(animationSet);
			// Argument 0 is passed on the registration path and 1 on the existing-PIN path,
			// matching the calls in performAnimationOnBoth case 3.
			mValidationHelper.getValidationView(0);
			mCurrentVisibleScreen = AppConstants.SCREEN_VALIDATION_VIEW_REGISTRATION;
			break;

		case AppConstants.SCREEN_VALIDATION_VIEW_ALREADY_PIN:
			mValidationRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
			mValidationRL.startAnimation(animationSet);
			mValidationHelper.getValidationView(1);
			mCurrentVisibleScreen = AppConstants.SCREEN_VALIDATION_VIEW_ALREADY_PIN;
			break;
			
		case AppConstants.SCREEN_TAB_ACTIVITY:
			/**
			 * if pass-code is on then first request for pass-code confirmation 
			 * once confirmed then go to main screen.
			 * Else opens the main screen directly.
			 * */
			if(mApppreferences.getpasscodeStage()==1 && mApppreferences.ispasscodeActive()){
				new LockScreenHelper(this, this).openPasscodeScreen();
				// SCREEN_LOCK_SCREEN is outside the panel codes, so back on the passcode screen
				// closes the activity.
				mCurrentVisibleScreen = AppConstants.SCREEN_LOCK_SCREEN;
			}else{
				// With no active passcode at stage 1, the main screen opens directly with option
				// 1. finish removes this activity, so back from TabActivity does not return to it.
				Intent intent = new Intent(getApplicationContext(), TabActivity.class);
				intent.putExtra(AppConstants.TAG_WHICH_OPTION, 1);
				startActivity(intent);
				finish();
			}
			break;

		default:
			mRegRL.setVisibility(View.VISIBLE);
			animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
			mRegRL.startAnimation(animationSet);
			mRegistrationHelper.getRegistrationView();
			mCurrentVisibleScreen = AppConstants.SCREEN_REGISTRATION_VIEW;
			break;
		}
	}
	
	/**
	 * Backward moves. Number 1 returns to registration, from the existing-PIN panel when fromWhere
	 * is "already" and from the forgotten-PIN panel otherwise. Number 2 with "validation" returns
	 * from validation to the existing-PIN panel. Both panels are made visible so the old one
	 * slides out to the right while the new one slides in, and the old one is hidden when its
	 * animation ends. Called from onClick and onBackPressed.
	 */
	public void performAnimationOnBothInOppositeDirection(int number,String fromWhere){
		AnimationSet animationRightOut = null;
		AnimationSet animationRightIn;
		// The validation logo is hidden on every backward move, so a later validation click no
		// longer counts as the registration path.
		mLogoIV.setVisibility(View.GONE);
		switch (number) {
		case 1:
			if(fromWhere.equalsIgnoreCase("already")){
				mRegRL.setVisibility(View.VISIBLE);
				mAlreadyRL.setVisibility(View.VISIBLE);
				animationRightIn = AppAnimationUtil.rightIn3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
				animationRightOut = AppAnimationUtil.rightOut3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
				mRegRL.startAnimation(animationRightIn);
				mAlreadyRL.startAnimation(animationRightOut);
			}else{
				mRegRL.setVisibility(View.VISIBLE);
				mForgotRL.setVisibility(View.VISIBLE);
				animationRightIn = AppAnimationUtil.rightIn3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
				animationRightOut = AppAnimationUtil.rightOut3DAnimation(getApplicationContext(), mForgotWidth, mForgotHeight);
				mRegRL.startAnimation(animationRightIn);
				mForgotRL.startAnimation(animationRightOut);
			}
			mRegistrationHelper.getRegistrationView();
			mCurrentVisibleScreen = AppConstants.SCREEN_REGISTRATION_VIEW;
			break;
		case 2:
			if(fromWhere.equalsIgnoreCase("validation")){
				mValidationRL.setVisibility(View.VISIBLE);
				mAlreadyRL.setVisibility(View.VISIBLE);
				animationRightIn = AppAnimationUtil.rightIn3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
				animationRightOut = AppAnimationUtil.rightOut3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
				mAlreadyRL.startAnimation(animationRightIn);
				mValidationRL.startAnimation(animationRightOut);
				mAlreadyPinHelper.getAlreadyPinView();
				mCurrentVisibleScreen = AppConstants.SCREEN_ALREADY_PIN_VIEW;
			}
			break;

		default:
			break;
		}
		// The listener goes on the outgoing animation only; the incoming panel stays visible while
		// the outgoing one is set to GONE at the end.
		animationRightOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// number and fromWhere are tested again here to choose which outgoing panel to
				// hide.
				switch (number) {
				case 1:
					if(fromWhere.equalsIgnoreCase("already")){
						// Logs the panel's height and visibility before and after it is hidden.
						Log.e("already pin height==>>", ""+mAlreadyRL.getHeight());
						mAlreadyRL.setVisibility(View.GONE);
						Log.e("already pin height==>>", ""+mAlreadyRL.getHeight());
						Log.e("malready pin visiblity==", ""+(mAlreadyRL.getVisibility() == View.GONE));
					}else{
						mForgotRL.setVisibility(View.GONE);
					}
					break;

				case 2:
					mValidationRL.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Replays the bottom-up entry of the registration panel. It neither calls the registration
	 * helper nor changes mCurrentVisibleScreen.
	 */
	public void performClick(){
		mRegRL.setVisibility(View.VISIBLE);
		AnimationSet animationSet = AppAnimationUtil.bottomUp3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
		mRegRL.startAnimation(animationSet);
	}
	
	/**
	 * Forward moves, keyed by number: 0 and 2 go from registration to forgotten PIN; 1 goes to
	 * existing PIN from forgotten PIN ("forgot") or registration; 3 goes to validation from
	 * existing PIN ("already") or registration; 4 goes from validation to profile; 5 leaves the
	 * flow for TabActivity. In each case both panels are shown, the outgoing one slides out to the
	 * left and the incoming one slides in, and when the outgoing animation ends every panel except
	 * the incoming one is set to GONE.
	 */
	public void performAnimationOnBoth(int number,String fromWhere){
		AnimationSet animationLeftIn,animationLeftOut;
		// Number 4 leaves the logo alone because onClick calls it just after stopLogoAnimation has
		// started the logo's exit animation, which hides the logo itself when it ends.
		if(number != 4)
		mLogoIV.setVisibility(View.GONE);
		switch (number) {
		// Cases 0 and 2 make the same registration-to-forgotten-PIN swap and differ only in the
		// order of the last two steps.
		case 0:
			mRegRL.setVisibility(View.VISIBLE);
			mForgotRL.setVisibility(View.VISIBLE);
			animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mForgotWidth, mForgotHeight);
			animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
			mRegRL.startAnimation(animationLeftOut);
			mForgotRL.startAnimation(animationLeftIn);
			
			animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Every panel except the forgotten-PIN one is hidden, including panels not
					// part of this swap, so no earlier panel stays visible.
					mRegRL.setVisibility(View.GONE);
					mAlreadyRL.setVisibility(View.GONE);
					mValidationRL.setVisibility(View.GONE);
					mProfileRL.setVisibility(View.GONE);
				}
			});
			mForgotPinHelper.getForgotPinView();
			mCurrentVisibleScreen = AppConstants.SCREEN_FORGOT_PIN_VIEW;
			break;
			
		case 1:
			if(fromWhere.equalsIgnoreCase("forgot")){
				mForgotRL.setVisibility(View.VISIBLE);
				mAlreadyRL.setVisibility(View.VISIBLE);
				animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mForgotWidth, mForgotHeight);
				mForgotRL.startAnimation(animationLeftOut);
				mAlreadyRL.startAnimation(animationLeftIn);
				
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mValidationRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
			}else{
				mRegRL.setVisibility(View.VISIBLE);
				mAlreadyRL.setVisibility(View.VISIBLE);
				// Logs whether both panels are visible before the animation starts.
				Log.e("reg screen visible=="+(mRegRL.getVisibility() == View.VISIBLE) , "Already screen visible==" + (mAlreadyRL.getVisibility() == View.VISIBLE?true:false));
				animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
				mRegRL.startAnimation(animationLeftOut);
				mAlreadyRL.startAnimation(animationLeftIn);
				
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mValidationRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
			}
			mAlreadyPinHelper.getAlreadyPinView();
			mCurrentVisibleScreen = AppConstants.SCREEN_ALREADY_PIN_VIEW;
			break;
			
		case 2:
			mForgotRL.setVisibility(View.VISIBLE);
			mRegRL.setVisibility(View.VISIBLE);
			animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mForgotWidth, mForgotHeight);
			animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
			mForgotRL.startAnimation(animationLeftIn);
			mRegRL.startAnimation(animationLeftOut);
			
			animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mRegRL.setVisibility(View.GONE);
					mAlreadyRL.setVisibility(View.GONE);
					mValidationRL.setVisibility(View.GONE);
					mProfileRL.setVisibility(View.GONE);
				}
			});
			mCurrentVisibleScreen = AppConstants.SCREEN_FORGOT_PIN_VIEW;
			mForgotPinHelper.getForgotPinView();
			break;

		case 3:
			if(fromWhere.equalsIgnoreCase("already")){
				mAlreadyRL.setVisibility(View.VISIBLE);
				mValidationRL.setVisibility(View.VISIBLE);
				// The back arrow shows only when validation is reached from the existing-PIN
				// panel; on the registration path, back falls to the default branch of
				// onBackPressed and finishes the activity.
				findViewById(R.id.iv_back_validation).setVisibility(View.VISIBLE);
				animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mAlreadyWidth, mAlreadyHeight);
				mAlreadyRL.startAnimation(animationLeftOut);
				mValidationRL.startAnimation(animationLeftIn);
				
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mAlreadyRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
				mValidationHelper.getValidationView(1);
				mCurrentVisibleScreen = AppConstants.SCREEN_VALIDATION_VIEW_ALREADY_PIN;
			}else{
				mRegRL.setVisibility(View.VISIBLE);
				mValidationRL.setVisibility(View.VISIBLE);
				// On the registration path the back arrow is hidden and the validation logo drops
				// in. onClick later reads its visibility to send this path on to the profile
				// panel.
				findViewById(R.id.iv_back_validation).setVisibility(View.GONE);
				startLogoAnimation();
				animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mRegWidth, mRegHeight);
				mRegRL.startAnimation(animationLeftOut);
				mValidationRL.startAnimation(animationLeftIn);
				
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mAlreadyRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
				mValidationHelper.getValidationView(0);
				mCurrentVisibleScreen = AppConstants.SCREEN_VALIDATION_VIEW_REGISTRATION;
			}
			break;

		// Validation to profile. The logo is still running its exit animation from
		// stopLogoAnimation, which is why the check at the top skips number 4.
		case 4:
			mProfileRL.setVisibility(View.VISIBLE);
			mValidationRL.setVisibility(View.VISIBLE);
			animationLeftIn = AppAnimationUtil.leftIn3DAnimation(getApplicationContext(), mProfileWidth, mProfileHeight);
			animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
			mValidationRL.startAnimation(animationLeftOut);
			mProfileRL.startAnimation(animationLeftIn);
			
			animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mRegRL.setVisibility(View.GONE);
					mForgotRL.setVisibility(View.GONE);
					mValidationRL.setVisibility(View.GONE);
					mAlreadyRL.setVisibility(View.GONE);
				}
			});
			mProfileHelper.getProfileView();
			mCurrentVisibleScreen = AppConstants.SCREEN_PROFILE_VIEW;
			break;
			
		// Slides out the profile panel, or the validation panel for any other fromWhere, then
		// records the login time and starts TabActivity at once. finish does not wait for the
		// slide to end.
		case 5:
			if(fromWhere.equalsIgnoreCase("profile")){
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mProfileWidth, mProfileHeight);
				mProfileRL.setVisibility(View.VISIBLE);
				mProfileRL.startAnimation(animationLeftOut);
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mValidationRL.setVisibility(View.GONE);
						mAlreadyRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
			}else{
				animationLeftOut = AppAnimationUtil.leftOut3DAnimation(getApplicationContext(), mValidationWidth, mValidationHeight);
				mValidationRL.setVisibility(View.VISIBLE);
				mValidationRL.startAnimation(animationLeftOut);
				animationLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mRegRL.setVisibility(View.GONE);
						mForgotRL.setVisibility(View.GONE);
						mValidationRL.setVisibility(View.GONE);
						mAlreadyRL.setVisibility(View.GONE);
						mProfileRL.setVisibility(View.GONE);
					}
				});
			}
			// The login time is stored before the flow is left, so it is saved on both the profile
			// path and the validation path.
			setLoginDate();
			startActivity(new Intent(this, TabActivity.class));
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Setting login date to current time.
	 * */
	private void setLoginDate() {
		// The pattern gives a two-digit day, the full month name in the default locale and a
		// four-digit year, separated by colons, then a 24-hour time and a trailing space.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd:MMMM:yyyy HH:mm:ss ");
		mApppreferences.setLoginDate(sdf
				.format(c.getTime()));
	}

	/**
	 * Click ids from every panel are handled here, and the number and origin passed follow the
	 * table in performAnimationOnBoth. Unknown ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login_registration:
			performAnimationOnBoth(3,"reg");
			break;
			
		case R.id.tv_pin_exists_registration:
			performAnimationOnBoth(1,"reg");
			break;

		case R.id.tv_forgot_pin_registration:
			performAnimationOnBoth(2,"reg");
			break;
			
		case R.id.iv_back_forgot:
			performAnimationOnBothInOppositeDirection(1,"forgot");
			break;
			
		case R.id.iv_login_forgot:
			performAnimationOnBoth(1,"forgot");
			break;
			
		case R.id.iv_back_already_pin:
			performAnimationOnBothInOppositeDirection(1,"already");
			break;

		case R.id.iv_login_already_pin:
			performAnimationOnBoth(3,"already");
			break;
			
		case R.id.iv_back_validation:
			performAnimationOnBothInOppositeDirection(2,"validation");
			break;
			
		// The logo is visible only on the registration path (set by startLogoAnimation), which
		// goes on to the profile panel. Otherwise validation goes straight to TabActivity through
		// number 5.
		case R.id.iv_login_validation:
			if(mLogoIV.getVisibility() == View.VISIBLE)
			{
				stopLogoAnimation();
				performAnimationOnBoth(4,"validation");
			}
			else
			performAnimationOnBoth(5,"validation");
			break;
			
		case R.id.iv_login_profile:
			performAnimationOnBoth(5, "profile");
			break;

		default:
			break;
		}
	}

	/**
	 * Plays the logo's exit animation and sets it to GONE when the animation ends. Until then
	 * getVisibility still returns VISIBLE.
	 */
	public void stopLogoAnimation() {

		mLogoIV.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.anim_validation_logo_up);
		mLogoIV.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLogoIV.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Shows the validation logo with its entry animation. It stays VISIBLE until stopLogoAnimation
	 * or a backward move hides it.
	 */
	public void startLogoAnimation() {
		mLogoIV.setVisibility(View.VISIBLE);
		mLogoIV.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_invisible_to_down_z_top));
	}
	
	/**
	 * Converting dp to pixel.
	 * */
	public static int dpToPx(Context context, int dp)
	{
	    // Pixels are dp × xdpi / 160, since DENSITY_DEFAULT is 160, and the result is rounded. For
	    // example, with xdpi 320 and dp 10: 10 × 2.0 = 20 px. xdpi is a float, so the division
	    // keeps fractions until the rounding.
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * <p> This is used for receive all api call responses here.
	 * @param baseBean BaseServiceBean response which is received from api call.
	 * @param whichScreen int screen whose helper handles the response.
	 * */
	public void responseComplete(BaseServiceBean baseBean, int whichScreen){
		// Hands a response to the helper of the given screen. The validation codes and any other
		// code reach the default branch, where the response is dropped.
		switch (whichScreen) {
		case AppConstants.SCREEN_REGISTRATION_VIEW:
			mRegistrationHelper.onResponse(baseBean);
			break;

		case AppConstants.SCREEN_ALREADY_PIN_VIEW:
			mAlreadyPinHelper.onResponse(baseBean);
			break;
			
		case AppConstants.SCREEN_FORGOT_PIN_VIEW:
			mForgotPinHelper.onResponse(baseBean);
			break;
			
		case AppConstants.SCREEN_PROFILE_VIEW:
			mProfileHelper.onResponse(baseBean);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the profile helper whatever its requestCode, and the helper
		// decides whether it is a profile picture.
		mProfileHelper.setProfilePic(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Code of the panel currently shown, set by setCurrentVisibleScreen and by both animation
	 * methods; onBackPressed switches on it.
	 */
	private int mCurrentVisibleScreen;
	
	@Override
	public void onBackPressed() {
		Log.e("current visible Screen", ""+mCurrentVisibleScreen);
		// The existing-PIN and forgotten-PIN panels go back to registration, and existing-PIN
		// validation goes back to the existing-PIN panel. The lock screen and every other code,
		// including registration, registration validation and profile, finish the activity.
		// super.onBackPressed is never called, so finish is explicit.
		switch (mCurrentVisibleScreen) {
		case AppConstants.SCREEN_ALREADY_PIN_VIEW:
			performAnimationOnBothInOppositeDirection(1, "already");
			break;
		
		case AppConstants.SCREEN_FORGOT_PIN_VIEW:
			performAnimationOnBothInOppositeDirection(1, "forgot");
			break;
			
		case AppConstants.SCREEN_VALIDATION_VIEW_ALREADY_PIN:
			performAnimationOnBothInOppositeDirection(2, "validation");
			break;
			
		case AppConstants.SCREEN_LOCK_SCREEN:
			finish();
			break;

		default:
			finish();
			break;
		}
	}
	
	/**
	 * <p>This method is called every second from the timer started in onResume.
	 * <p>This method is used to check whether device is already registered on the gcm server or not.
	 * If not then we have to register it firstly before start the request for registration.
	 * */
	private void callForGCMRegistration(){
		// Runs on the timer's thread. checkDevice and checkManifest throw if the device or the
		// manifest does not support GCM, which ends that run.
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		Log.e("", "register id" + (regId.trim().length() == 0 ? " empty" : " present"));
		// A blank or whitespace-only id counts as not registered.
		if (regId.trim().length() == 0) {
			// register starts registration without waiting for it, so the id read just after may
			// still be empty. DEVICE_TOKEN then stays empty, and a later tick of the timer stores
			// the id in the else branch.
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
			regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			Log.e("if", "register id" + (regId.trim().length() == 0 ? " empty" : " present"));
			AppConstants.DEVICE_TOKEN = regId;
			
		} else {
			AppConstants.DEVICE_TOKEN = regId;
			Log.v("aaaaaaaa", "Already registered");
			// Cancelling from inside a running task is allowed: the current run finishes and no
			// more runs start. purge removes the cancelled tasks from the queue.
			if(mTimer != null){
				mTimer.cancel();
				mTimer.purge();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any polling still scheduled so the timer thread does not outlive the activity.
		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
		}
		
	}
}
