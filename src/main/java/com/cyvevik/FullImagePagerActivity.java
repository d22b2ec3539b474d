/*
 * Shows one friend's chat images full-screen in a swipeable pager, with an "n of m" header.
 * onCreate asks the content provider for the start page of the tapped row, then starts a cursor
 * loader over that chat's image messages. onLoadFinished hands each new cursor to the adapter,
 * pulls the remembered page back inside the result and refreshes the header. mCurrentPosition is
 * shared by the page listener, the posted Runnable and the loader callback. mIsFirstTime makes the
 * pager jump on the first non-empty load, and again after the page has been pulled back.
 */
package com.cyvevik;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyvevik.adapter.FullScreenImageAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.contentprovider.AppContentProvider;

import java.util.ArrayList;

public class FullImagePagerActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

	private ViewPager mFullImageViewPager;
	private FullScreenImageAdapter mFullScreenImageAdapter;
	private TextView mCurrentPageTV;
	private int mCurrentPosition;
	/**
	 * True until a non-empty load moves the pager. It is set back to true when the position has to
	 * be pulled back into range.
	 */
	private boolean mIsFirstTime = true;
	private String mFriendId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image_pager);

		Intent intent = getIntent();
		mFriendId=intent.getStringExtra("friendId");
		intent.getStringExtra("clicked_path");
		// Without the extra the row id is -1. It is still sent as the first selection argument of
		// the position query.
		long rowId = intent.getLongExtra("_id", -1);

		mFullImageViewPager = (ViewPager) findViewById(R.id.vp_full_image);
		mCurrentPageTV = (TextView) findViewById(R.id.tv_header);
		mCurrentPageTV.setBackgroundResource(0);
		findViewById(R.id.tv_common).setBackgroundResource(0);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ArrayList<String> imagePaths = new ArrayList<String>();

		// The row id and the friend id go in as selection arguments with no selection string. The
		// first column of the first row is read as the zero-based page index.
		Cursor mCursor = getContentResolver().query(AppContentProvider.CONTENT_URI_IMAGE_POSITION, null, null, new String[]{String.valueOf(rowId),mFriendId}, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			Log.e("STATUS", "Posution---" + mCursor.getString(0));
			// When the query gives no row, the start page stays 0.
			mCurrentPosition=mCursor.getInt(0);
		}
		if (mCursor != null)
			mCursor.close();
		mFullScreenImageAdapter = new FullScreenImageAdapter(FullImagePagerActivity.this, imagePaths, null);
		mFullImageViewPager.setAdapter(mFullScreenImageAdapter);
		mFullImageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position) {

				mCurrentPosition = position;
				// The header counts from 1, e.g. page index 2 with 10 rows shows "3 of 10".
				mCurrentPageTV.setText((mCurrentPosition + 1) + " of " + mFullScreenImageAdapter.getCount());

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		getSupportLoaderManager().initLoader(0, null, this);
		Handler mHandler = new Handler();
		// Posted to the main thread's queue, so setCurrentItem runs after onCreate has returned.
		mHandler.post(new Runnable()
		{

			@Override
			public void run() {
				mFullImageViewPager.setCurrentItem(mCurrentPosition);

			}

		});

	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Selects the message column of rows in this chat whose type is either image type and
		// whose message is not empty. No sort order is given.
		return new CursorLoader(getApplicationContext(), AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
				new String[]{"message"}, 
				"group_or_chat_id = ? AND ( message_type = ? OR message_type = ? ) AND LENGTH(message) > 0 ",
				new String[]{mFriendId,String.valueOf(AppConstants.MT_IMAGE),String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		Log.e("On Page Finished", ".......");
		mFullScreenImageAdapter.swapCursor(cursor);
		mFullScreenImageAdapter.notifyDataSetChanged();
		if (cursor.moveToFirst()) {
			// A position at or past the end is pulled back to the last page, e.g. position 5 or 7 with
			// 5 rows becomes 4. The pager is then moved there again.
			if (mCurrentPosition >= cursor.getCount()) {
				mCurrentPosition = cursor.getCount() - 1;
				mIsFirstTime = true;
			}
			if (mIsFirstTime) {
				mFullImageViewPager.setCurrentItem(mCurrentPosition);
				mIsFirstTime = false;
			}
			mCurrentPageTV.setText((mCurrentPosition + 1) + " of " + mFullScreenImageAdapter.getCount());

		} else {
			// An empty result closes the screen, since there is no image to show.
			finish();
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

		// Drops the adapter's cursor when the loader resets, so pages no longer read from it.
		mFullScreenImageAdapter.swapCursor(null);

	}
}
