/*
 * Presents a menu of attachment kinds (photo, video, voice, location, contact) and hands the
 * chosen one back to the calling activity through setResult and finish. Photos go through
 * TakeImageClass's picker dialog, videos through VideoCaptureActivity and contacts through
 * PickContactActivity, and each of these returns in onActivityResult, which repackages the data
 * into a result Intent tagged with a "message_type" extra. Voice finishes at once with only a
 * type, while location waits for AppLocationClass to call receiveCurrentLocation. Location updates
 * are stopped in onPause.
 */
package com.cyvevik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppLocationClass;
import com.cyvevik.apputils.CheckGps;
import com.cyvevik.croper.TakeImageClass;
import com.cyvevik.croper.VideoCaptureActivity;
import com.cyvevik.typeface.AppTypeFace;

public class AddAttachmentActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set up in initializeNormalVariables with cropping off and multi-select gallery on; it builds
	 * the photo picker dialog and also processes image results in onActivityResult.
	 */
	private TakeImageClass mTakeImageClass;
	/**
	 * Shown while a location fix is awaited and dismissed in receiveCurrentLocation.
	 */
	private ProgressDialog mLocationProgressDialog;
	/**
	 * Shared instance obtained with this activity passed in; started from the location option or a
	 * GPS check result and stopped in onPause.
	 */
	private AppLocationClass mAppLocationClass;
	/**
	 * Rebuilt from mTakeImageClass each time the photo option is tapped.
	 */
	private Dialog mImagePickerDailog;

	/**
	 * Normal Variables
	 */
	private final int RC_INTENT_PICK_CONTACT = 100;
	/**
	 * Read from the launching Intent's "friendId" extra, -1 when the extra is absent, and
	 * forwarded unchanged to PickContactActivity.
	 */
	private long mFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_attachment);
		// Normal variables are set up before the layout, so mTakeImageClass and mAppLocationClass
		// exist before any click listener can fire.
		initializeNormalVariables();
		initializeLayoutVariables();
	}

	private void initializeLayoutVariables() {
		Typeface typeFace = AppTypeFace.getAppTypeface(getApplicationContext())
				.getTypeFaceProximaNovaSemiBold();
		TextView mPhotoTV = (TextView) findViewById(R.id.tv_photos);
		TextView mVideoTV = (TextView) findViewById(R.id.tv_videos);
		TextView mVoiceTV = (TextView) findViewById(R.id.tv_voice);
		TextView mLocationTV = (TextView) findViewById(R.id.tv_location);
		TextView mContactTV = (TextView) findViewById(R.id.tv_contacts);
		// Created here but shown only when a location request actually starts.
		mLocationProgressDialog = new ProgressDialog(this);

		LinearLayout mParentLL = (LinearLayout) findViewById(R.id.ll_parent);
		Animation appearAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_invisible_to_up_z_top);
		// A second instance of the same animation is loaded so it can carry a 200 ms start offset;
		// one shared Animation object would apply the same offset to every view running it.
		Animation delayedAppearAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_invisible_to_up_z_top);
		appearAnimation.setInterpolator(new LinearInterpolator());
		appearAnimation.setDuration(800);
		delayedAppearAnimation.setInterpolator(new LinearInterpolator());
		delayedAppearAnimation.setStartOffset(200);
		delayedAppearAnimation.setDuration(800);
		// The same appearAnimation object runs on four containers, so they animate together over
		// 800 ms, while the video and location labels begin 200 ms later.
		findViewById(R.id.ll_main).startAnimation(appearAnimation);
		findViewById(R.id.ll_chidl1).startAnimation(appearAnimation);
		findViewById(R.id.ll_child2).startAnimation(appearAnimation);
		findViewById(R.id.ll_child3).startAnimation(appearAnimation);
		mVideoTV.startAnimation(delayedAppearAnimation);
		mLocationTV.startAnimation(delayedAppearAnimation);

		mPhotoTV.setTypeface(typeFace);
		mVideoTV.setTypeface(typeFace);
		mVoiceTV.setTypeface(typeFace);
		mLocationTV.setTypeface(typeFace);
		mContactTV.setTypeface(typeFace);

		mPhotoTV.setOnClickListener(this);
		mVideoTV.setOnClickListener(this);
		mVoiceTV.setOnClickListener(this);
		mLocationTV.setOnClickListener(this);
		mContactTV.setOnClickListener(this);
		// onClick has no case for ll_parent, so a tap there returns without any action.
		mParentLL.setOnClickListener(this);
		findViewById(R.id.iv_cross).setOnClickListener(this);
	}

	private void initializeNormalVariables() {
		Intent intent = getIntent();
		if (intent != null) {
			mFriendId = intent.getLongExtra("friendId", -1);
		}
		mTakeImageClass = new TakeImageClass(this, AppConstants.SCREEN_ADD_ATTACHMENT);
		mTakeImageClass.setmIsUseCropper(false);
		mTakeImageClass.setmIsUseMultiSelectGallery(true);
		// Hands the caller's "gallery_path_list" extra to the picker before any photo flow starts.
		mTakeImageClass.setmPathList(getIntent().getStringArrayListExtra("gallery_path_list"));
		mAppLocationClass = AppLocationClass.getInstance(
				getApplicationContext(), this);
	}

	/**
	 * Cancel and voice end the activity at once; photo, video, location and contact only start a
	 * flow whose result later finishes it.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_cross:
			// A cancelled result with no data tells the caller nothing was attached.
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.tv_photos:
			mImagePickerDailog = mTakeImageClass.getImagePickerDialog(this);
			mImagePickerDailog.show();
			break;

		case R.id.tv_videos:
			Intent intent = new Intent(AddAttachmentActivity.this, VideoCaptureActivity.class);
			intent.putExtra("return-data", true);
			// Request code 4096 is matched literally in onActivityResult to recognise the video
			// result.
			startActivityForResult(intent, 4096);
			break;

		case R.id.tv_voice:
			Intent audioInent = new Intent();
			// Voice returns immediately with only the message_type extra set to MT_AUDIO.
			audioInent.putExtra("message_type", AppConstants.MT_AUDIO);
			setResult(RESULT_OK, audioInent);
			finish();
			break;

		case R.id.tv_location:
			// When CheckGps reports GPS off, this branch does nothing more; onActivityResult
			// repeats the same steps when a result arrives with INTENT_CHECK_GPS.
			if (CheckGps.isGpsOn(this, 1)) {
				mLocationProgressDialog.show();
				mAppLocationClass.startServices(getApplicationContext(), this);
			}
			break;

		case R.id.tv_contacts:
			Intent pickContactIntent = new Intent(this, PickContactActivity.class);
			pickContactIntent.putExtra("friendId", mFriendId);
			startActivityForResult(pickContactIntent, RC_INTENT_PICK_CONTACT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handled before the resultCode check, so GPS is re-checked whatever result came back,
		// with a toast if it is still off.
		if (requestCode == AppConstants.INTENT_CHECK_GPS) {
			if (CheckGps.isGpsOn(this, 2)) {
				mLocationProgressDialog.show();
				mAppLocationClass.startServices(getApplicationContext(), this);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.err_gps_not_on, Toast.LENGTH_SHORT).show();
			}
		} else {

			// Other requests that did not return RESULT_OK are ignored, and this activity stays
			// open.
			if (resultCode == RESULT_OK) {

				if (requestCode == RC_INTENT_PICK_CONTACT) {

					// The contact screen's own result Intent is reused and tagged MT_CONTACT, so
					// all its extras pass through to the caller.
					data.putExtra("message_type", AppConstants.MT_CONTACT);
					setResult(RESULT_OK, data);
					finish();

				} else if (requestCode == TakeImageClass.REQUEST_CODE_PICK_IMAGE
						|| requestCode == TakeImageClass.REQUEST_CODE_MULTI_SELECT || requestCode == 4096) {

					// TakeImageClass processes all three request codes first; the single-image
					// branch then reads the static sImagePath it may have set.
					mTakeImageClass.onActivityResult(requestCode, resultCode,
							data);
					// A single image finishes only when sImagePath is non-null; otherwise the
					// activity stays open.
					if (requestCode == TakeImageClass.REQUEST_CODE_PICK_IMAGE
							&& TakeImageClass.sImagePath != null) {
						try {
							Intent intent = new Intent();
							intent.putExtra("file_path",
									TakeImageClass.sImagePath);
							intent.putExtra("message_type", AppConstants.MT_IMAGE);
							Log.e("Add attachement activity.....", "file path;;;;;;;;;;;;;"+TakeImageClass.sImagePath);
							setResult(RESULT_OK, intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestCode == TakeImageClass.REQUEST_CODE_MULTI_SELECT) {
						try {
							Intent intent = new Intent();
							// The multi-select path list is copied into a fresh Intent instead of
							// returning data itself.
							intent.putExtra("gallery_path_list",
									data.getStringArrayListExtra("gallery_path_list"));
							intent.putExtra("message_type", AppConstants.MT_IMAGE);
							Log.e(data
									.getStringArrayListExtra("gallery_path_list")
									.toString() + "Add attachement activity.....", "file path;;;;;;;;;;;;;" + String.valueOf(getIntent().getStringArrayListExtra("gallery_path_list")));
							setResult(RESULT_OK, intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestCode == 4096) {

						// An oversized recording flagged with "overTheLimit" gives a cancelled
						// result and a toast quoting VIDEO_SIZE_LIMIT_MB; otherwise the
						// "videoToSharePath" extra becomes file_path.
						boolean isOverSizedFile = data.getBooleanExtra("overTheLimit", false);
						if (isOverSizedFile) {
							long videoLimit = VideoCaptureActivity.VIDEO_SIZE_LIMIT_MB;
							Toast.makeText(getApplicationContext(), "Video size exceeds the maximum limit of " + videoLimit + " mb.",
									Toast.LENGTH_LONG).show();
							setResult(RESULT_CANCELED);
						} else {

							Toast.makeText(getApplicationContext(), "Sharing video file..",
									Toast.LENGTH_LONG).show();
							Intent intent = new Intent();
							intent.putExtra("message_type", AppConstants.MT_VIDEO);
							intent.putExtra("file_path", data.getStringExtra("videoToSharePath"));
							setResult(RESULT_OK, intent);

						}

						// Runs in both video cases, whichever result was set above.
						finish();

					}

					Log.e("Add attachement activity.....", "file path;;;;;;;;;;;;;"+TakeImageClass.sImagePath);

					// Reached only for the image and video codes with RESULT_OK, possibly after
					// finish() was already called above.
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Called back by AppLocationClass; a null location gives an error toast and a cancelled
	 * result. Example: latitude 12.5 and longitude 77.25 produce lat_long "12.5_77.25".
	 */
	public void receiveCurrentLocation(Location location) {
		Log.e("On Receive ", "Current location called" + location);
		if (location != null) {
			Intent intent = new Intent();
			intent.putExtra("message_type", AppConstants.MT_LOCATION);
			intent.putExtra("lat_long", location.getLatitude() + "_"
					+ location.getLongitude());
			setResult(RESULT_OK, intent);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.err_location_not_found, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
		}
		// Dismissed only if showing; the activity then finishes whether or not a location arrived.
		if (mLocationProgressDialog != null
				&& mLocationProgressDialog.isShowing()) {
			mLocationProgressDialog.dismiss();
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A location request started here is stopped when the activity leaves the foreground, even
		// before a fix arrives.
		if (mAppLocationClass != null) {
			mAppLocationClass.stopServices();
		}
	}
}
