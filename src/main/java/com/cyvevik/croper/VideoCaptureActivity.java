package com.cyvevik.croper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.downloadmanager.FileUploadDownloadManagerUtils;

import java.io.File;

/**
 * Records a video with the camera app and saves it as a ".m4v" file in the sent-videos folder.
 * Returns RESULT_OK with "videoToSharePath", or RESULT_OK with "overTheLimit" = true when the
 * video is larger than VIDEO_SIZE_LIMIT_MB. A cancelled or failed recording returns
 * RESULT_CANCELED. No layout: the camera app is the screen.
 */
public class VideoCaptureActivity extends Activity {

	/** Size limit in whole megabytes, the unit AddAttachmentActivity reports it in. */
	public static final long VIDEO_SIZE_LIMIT_MB = 5;
	private static final long VIDEO_SIZE_LIMIT_BYTES = VIDEO_SIZE_LIMIT_MB * 1024 * 1024;

	private static final int REQUEST_CODE_VIDEO_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// after a recreation the camera app is already running
		if (savedInstanceState == null)
			startVideoCapture();
	}

	private void startVideoCapture() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// low quality, as the chat's duration guess (one minute per megabyte) assumes
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_SIZE_LIMIT_BYTES);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(getApplicationContext(), R.string.err_no_camera_app, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try {
			startActivityForResult(intent, REQUEST_CODE_VIDEO_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.err_no_camera_app, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_VIDEO_CAPTURE)
			return;

		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri videoUri = data.getData();
			Intent result = new Intent();
			if (getVideoSize(videoUri) > VIDEO_SIZE_LIMIT_BYTES) {
				result.putExtra("overTheLimit", true);
				setResult(RESULT_OK, result);
			} else {
				File file = saveVideo(videoUri);
				if (file == null) {
					Toast.makeText(getApplicationContext(), R.string.err_video_not_saved, Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
				} else if (file.length() > VIDEO_SIZE_LIMIT_BYTES) {
					// size was not known before copying
					file.delete();
					result.putExtra("overTheLimit", true);
					setResult(RESULT_OK, result);
				} else {
					result.putExtra("videoToSharePath", file.getAbsolutePath());
					setResult(RESULT_OK, result);
				}
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Size of the recorded video in bytes, -1 when the provider does not tell.
	 */
	private long getVideoSize(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return new File(uri.getPath()).length();
		AssetFileDescriptor descriptor = null;
		try {
			descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
			return descriptor == null ? -1 : descriptor.getLength();
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (descriptor != null)
					descriptor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the recorded video into the sent-videos folder as a ".m4v" file.
	 */
	private File saveVideo(Uri uri) {
		File file = new File(FileUploadDownloadManagerUtils.getCacheDir(this, AppConstants.MT_VIDEO, AppConstants.CT_SENT), "VID_"
				+ System.currentTimeMillis() + ".m4v");
		if (FileUploadDownloadManagerUtils.copyToFile(this, uri, file))
			return file;
		file.delete();
		return null;
	}
}
