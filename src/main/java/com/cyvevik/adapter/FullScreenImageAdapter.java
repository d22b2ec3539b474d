package com.cyvevik.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvevik.apputils.AppUtilMethods;

import java.util.ArrayList;

/**
 * One full-screen image per page. The local image paths come from the "message" column of the
 * cursor, or from the path list while there is no cursor.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private Activity mActivity;
	private ArrayList<String> mImagePaths;
	private Cursor mCursor;

	public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths, Cursor cursor) {
		mActivity = activity;
		mImagePaths = imagePaths;
		mCursor = cursor;
	}

	/**
	 * Uses the new cursor; the old one is not closed, the loader owns it.
	 */
	public void swapCursor(Cursor cursor) {
		mCursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mCursor != null) {
			return mCursor.getCount();
		}
		return mImagePaths == null ? 0 : mImagePaths.size();
	}

	private String getImagePath(int position) {
		if (mCursor != null) {
			return mCursor.moveToPosition(position)
					? mCursor.getString(mCursor.getColumnIndexOrThrow("message")) : null;
		}
		return mImagePaths.get(position);
	}

	/**
	 * Every page is rebuilt after a data change, as rows may have been added or deleted.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mActivity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(decodeSampledBitmap(getImagePath(position)));
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Decodes the file sampled down to about the screen size; null when it cannot be read.
	 */
	private Bitmap decodeSampledBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = AppUtilMethods.calculateInSampleSize(options,
				mActivity.getResources().getDisplayMetrics().widthPixels,
				mActivity.getResources().getDisplayMetrics().heightPixels);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

}
