package com.cyvevik.croper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.MultiSelectImageGalleryActivity;
import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.croper.exception.MediaNotMountedException;
import com.cyvevik.downloadmanager.FileUploadDownloadManagerUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Image picker used by the profile, group and chat screens. It starts the camera, the gallery,
 * CropImageActivity or MultiSelectImageGalleryActivity for result on the calling activity, so the
 * results come back to that activity's onActivityResult, which passes them here first.
 * Request codes (the callers check them): 2 = one picked image, 3 = cropped image, 4 = list from
 * the multi-select gallery (its "gallery_path_list" is read by the caller). The final image path
 * is left in sImagePath.
 */
public class TakeImageClass {

	public static final int REQUEST_CODE_PICK_IMAGE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;
	public static final int REQUEST_CODE_MULTI_SELECT = 4;

	/** Path of the last picked (or cropped) image, null until a pick completes. */
	public static String sImagePath;

	// Pending camera file and crop output. Static like sImagePath, so they survive the activity
	// being recreated while the camera or the crop screen is in front.
	private static String sCapturePath;
	private static String sCropPath;

	private Activity mActivity;
	private int mScreen;
	private boolean mIsUseCropper;
	private boolean mIsUseMultiSelectGallery;
	private ArrayList<String> mPathList;

	/**
	 * @param activity activity that starts the pickers and receives their results
	 * @param screen AppConstants.SCREEN_OTHER (-1) or AppConstants.SCREEN_ADD_ATTACHMENT (8)
	 */
	public TakeImageClass(Activity activity, int screen) {
		mActivity = activity;
		mScreen = screen;
	}

	public void setmIsUseCropper(boolean isUseCropper) {
		mIsUseCropper = isUseCropper;
	}

	public void setmIsUseMultiSelectGallery(boolean isUseMultiSelectGallery) {
		mIsUseMultiSelectGallery = isUseMultiSelectGallery;
	}

	/** Paths already chosen, shown ticked in the multi-select gallery. May be null. */
	public void setmPathList(ArrayList<String> pathList) {
		mPathList = pathList;
	}

	/**
	 * Dialog offering camera or gallery. The caller shows it.
	 */
	public Dialog getImagePickerDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_image_picker);
		dialog.setCanceledOnTouchOutside(true);
		((TextView) dialog.findViewById(R.id.tv_picker_heading))
				.setText(mScreen == AppConstants.SCREEN_ADD_ATTACHMENT ? R.string.txt_picker_heading_send
						: R.string.txt_picker_heading_picture);
		dialog.findViewById(R.id.tv_picker_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				takePictureFromCamera();
			}
		});
		dialog.findViewById(R.id.tv_picker_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				pickFromGallery();
			}
		});
		return dialog;
	}

	/**
	 * Handles the results of the requests started here (2, 3, 4). Other codes, cancelled results
	 * and missing data are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_IMAGE: {
			if (resultCode != Activity.RESULT_OK) {
				sCapturePath = null;
				return;
			}
			String path = null;
			// camera: the image was written to the file passed as EXTRA_OUTPUT (data is often null)
			if (sCapturePath != null) {
				File file = new File(sCapturePath);
				if (file.exists() && file.length() > 0)
					path = sCapturePath;
			}
			// gallery: a content or file uri
			if (path == null && data != null && data.getData() != null)
				path = getLocalPath(data.getData());
			sCapturePath = null;
			if (path == null)
				return;

			if (mIsUseCropper)
				startCrop(path);
			else
				sImagePath = path;
			break;
		}
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == Activity.RESULT_OK && sCropPath != null && new File(sCropPath).exists())
				sImagePath = sCropPath;
			sCropPath = null;
			break;
		case REQUEST_CODE_MULTI_SELECT:
			// Nothing to do here: the caller reads "gallery_path_list" from data itself.
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the camera with its output in a new file of the sent-images folder.
	 */
	private void takePictureFromCamera() {
		sImagePath = null;
		sCapturePath = null;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
			Toast.makeText(mActivity, R.string.err_no_camera_app, Toast.LENGTH_SHORT).show();
			return;
		}
		File file;
		try {
			file = createImageFile("IMG_");
		} catch (MediaNotMountedException e) {
			Toast.makeText(mActivity, R.string.err_media_not_mounted, Toast.LENGTH_SHORT).show();
			return;
		}
		sCapturePath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		} catch (RuntimeException e) {
			// no camera app, or the file uri could not be handed over (newer platforms turn it
			// into a media store uri first)
			Log.e("TakeImageClass", "camera not started", e);
			sCapturePath = null;
			Toast.makeText(mActivity, R.string.err_no_camera_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the multi-select gallery (result 4) or a single-image picker (result 2).
	 */
	private void pickFromGallery() {
		sImagePath = null;
		sCapturePath = null;
		Intent intent;
		int requestCode;
		if (mIsUseMultiSelectGallery) {
			intent = new Intent(mActivity, MultiSelectImageGalleryActivity.class);
			Bundle bundle = new Bundle();
			// a copy, so the gallery's ticks do not change the caller's list
			bundle.putStringArrayList(AppConstants.TAG_GALLERY_PATH_LIST,
					mPathList == null ? new ArrayList<String>() : new ArrayList<String>(mPathList));
			intent.putExtras(bundle);
			requestCode = REQUEST_CODE_MULTI_SELECT;
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			}
			if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
				Toast.makeText(mActivity, R.string.err_no_gallery_app, Toast.LENGTH_SHORT).show();
				return;
			}
			requestCode = REQUEST_CODE_PICK_IMAGE;
		}
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.err_no_gallery_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts CropImageActivity on the picked image; its result comes back as request 3.
	 */
	private void startCrop(String sourcePath) {
		File output = new File(FileUploadDownloadManagerUtils.getCacheDir(mActivity, AppConstants.MT_IMAGE, AppConstants.CT_SENT), "CROP_"
				+ System.currentTimeMillis() + ".jpg");
		sCropPath = output.getAbsolutePath();
		Intent intent = new Intent(mActivity, CropImageActivity.class);
		intent.putExtra(CropImageActivity.EXTRA_SOURCE, sourcePath);
		intent.putExtra(CropImageActivity.EXTRA_OUTPUT, sCropPath);
		mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * New file in the sent-images folder. The camera app writes there, so shared storage must be
	 * mounted.
	 */
	private File createImageFile(String prefix) throws MediaNotMountedException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new MediaNotMountedException();
		return new File(FileUploadDownloadManagerUtils.getCacheDir(mActivity, AppConstants.MT_IMAGE, AppConstants.CT_SENT), prefix
				+ System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Local file path of a picked image: the file itself, the media store's path when readable,
	 * else a copy in the sent-images folder.
	 */
	private String getLocalPath(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		Cursor cursor = null;
		try {
			cursor = mActivity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead())
					return path;
			}
		} catch (Exception e) {
			Log.e("TakeImageClass", "no path column for " + uri);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		File file = new File(FileUploadDownloadManagerUtils.getCacheDir(mActivity, AppConstants.MT_IMAGE, AppConstants.CT_SENT), "IMG_"
				+ System.currentTimeMillis() + ".jpg");
		if (FileUploadDownloadManagerUtils.copyToFile(mActivity, uri, file))
			return file.getAbsolutePath();
		Toast.makeText(mActivity, R.string.err_image_not_loaded, Toast.LENGTH_SHORT).show();
		return null;
	}
}
