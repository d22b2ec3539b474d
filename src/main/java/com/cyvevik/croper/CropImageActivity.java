/*
 * Reads the source and output paths from the intent, crops the picked image to a square of at most
 * CROP_SIZE pixels, writes it as JPEG and returns RESULT_OK, or shows a toast and returns
 * RESULT_CANCELED. The activity never shows a layout; it finishes inside onCreate.
 */
package com.cyvevik.croper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.apputils.AppUtilMethods;

import java.io.FileOutputStream;

/**
 * Crop screen of TakeImageClass: cuts the centre square of the picked image, at most CROP_SIZE
 * pixels wide, into the output file and returns RESULT_OK (RESULT_CANCELED if the image can't be
 * read).
 */
public class CropImageActivity extends Activity {

	public static final String EXTRA_SOURCE = "source_path";
	public static final String EXTRA_OUTPUT = "output_path";

	// side of the cropped square in pixels
	private static final int CROP_SIZE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (cropCentreSquare(getIntent().getStringExtra(EXTRA_SOURCE), getIntent().getStringExtra(EXTRA_OUTPUT))) {
			setResult(RESULT_OK);
		} else {
			Toast.makeText(this, R.string.err_image_not_loaded, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static boolean cropCentreSquare(String sourcePath, String outputPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, options);
		// A bounds-only decode gives no positive size when the file is missing or not an image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return false;
		// The sample size is chosen against CROP_SIZE, so a large photo is decoded smaller instead
		// of at full size.
		options.inSampleSize = AppUtilMethods.calculateInSampleSize(options, CROP_SIZE, CROP_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
		if (bitmap == null)
			return false;

		// For an 800 by 600 bitmap the side is 600 and the square starts at x 100, y 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		// Squares smaller than CROP_SIZE keep their own size and are not scaled up.
		if (side > CROP_SIZE)
			square = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputPath);
			// JPEG at quality 90; the result is whatever compress reports.
			return square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (Exception e) {
			Log.e("CropImageActivity", "saving the crop failed", e);
			return false;
		} finally {
			// The stream is closed whether the write succeeded or failed.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
