/*
 * Shows pending user requests from a list of SingleUserBean, each row with the user's name, a
 * photo or letter placeholder, and accept and reject buttons. getView reuses a ViewHolder and
 * rebinds both click listeners each time, so they act for the row currently shown. A click first
 * checks the network; if connected, it calls callAcceptRejectWebService on the fragment with the
 * user id, position, and ACCEPT or REJECT, and otherwise shows a toast. The fragment is cast to
 * ProfileFragment only when a button is clicked.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.SingleUserBean;
import com.cyvevik.fragments.ProfileFragment;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.List;

public class UserRequestAdapter extends BaseAdapter{

	private Context mContext;
	private Fragment mFragment;
	/**
	 * Stored without copying, so getCount and getView always read the list's current contents.
	 */
	private List<SingleUserBean> mSingleUserBeanList;
	private float mTextSize;
	private ImageLoader mImageLoader;

	public UserRequestAdapter(Context context, Fragment fragment, List<SingleUserBean> singleUserBeanList){
		mContext = context;
		mFragment = fragment;
		mSingleUserBeanList = singleUserBeanList;
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(context, AppConstants.TEXT_SIZE_LIST);
		// Takes the context as it was passed, whereas the other adapters in this package pass the
		// application context.
		mImageLoader = ImageLoader.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return mSingleUserBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSingleUserBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports an id of 0.
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	

		// Declared final so the click listeners below can capture this row's bean.
		final SingleUserBean singleUserBean =  mSingleUserBeanList.get(position);
		ViewHolder viewCache = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.row_user_request, parent,
				false);
			viewCache = new ViewHolder(convertView, mContext);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewHolder) convertView.getTag();
		}

		viewCache.mNameTV.setText(singleUserBean.getmName());

		if (singleUserBean.getmPhoto() != null && singleUserBean.getmPhoto().trim().length() > 0) {
			viewCache.mContactPhotoIV.setTag(singleUserBean
					.getmPhoto());
			mImageLoader.displayImage(singleUserBean.getmPhoto(),
					viewCache.mContactPhotoIV, false);
		} else {
			// When both the photo and the name are null, the photo view is left exactly as the
			// recycled row had it.
			if (singleUserBean.getmName() != null) {
				viewCache.mContactPhotoIV.setTag(null);
				viewCache.mContactPhotoIV.setImageBitmap(null);
				// A blank name gives no placeholder letter.
				String character = null;
				if (singleUserBean.getmName().trim().length() > 0)
					character = singleUserBean.getmName().toUpperCase().trim()
							.substring(0, 1);

				// The colour depends on the position, so the same row index always gets the same
				// placeholder colour.
				int color = AppUtilMethods.getColorCode(position);
				viewCache.mContactPhotoIV.setDrawParameter(color, character,
						mTextSize);
			}
		}

		// 1 = accept, 2 = reject
		viewCache.mAcceptTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check runs at click time, not at bind time.
				if (NetworkStatus
						.isNetworkConnected(mContext
								.getApplicationContext())) {
					((ProfileFragment) mFragment).callAcceptRejectWebService(
							singleUserBean.getmUserID(),
							position,
							AppConstants.ACCEPT);
				} else {
					// With no connection, no request is made and only the toast is shown.
					Toast.makeText(mContext,
							R.string.err_network_connection,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Mirrors the accept handler but sends REJECT for the same user id and position.
		viewCache.mRejectTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkStatus
						.isNetworkConnected(mContext
								.getApplicationContext())) {
					((ProfileFragment) mFragment).callAcceptRejectWebService(
							singleUserBean.getmUserID(),
							position,
							AppConstants.REJECT);
				} else {
					Toast.makeText(mContext,
							R.string.err_network_connection,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The returned row is either newly inflated or the recycled one, now fully rebound.
		return convertView;
	}

	private static class ViewHolder{

		public TextView mNameTV;
		public TextView mAcceptTV;
		public TextView mRejectTV;
		public CircularImageViewWithBorder mContactPhotoIV;

		/**
		 * Finds the name, photo and both button views once per inflated row and sets their fonts.
		 */
		public ViewHolder(View base, Context context) {
			mContactPhotoIV = (CircularImageViewWithBorder) base.findViewById(R.id.iv_contact_photo);
			mNameTV = (TextView) base.findViewById(R.id.tv_name);
			mAcceptTV = (TextView) base.findViewById(R.id.tv_accept);
			mRejectTV = (TextView) base.findViewById(R.id.tv_reject);

			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context.getApplicationContext());

			Typeface helveticaNeueBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
			Typeface proximaNovaBoldTF = appTypeFace.getTypeFaceProximaNovaBold();

			// The name uses ProximaNova bold; the accept and reject buttons use Helvetica Neue bold.
			mNameTV.setTypeface(proximaNovaBoldTF);
			mAcceptTV.setTypeface(helveticaNeueBoldTF);
			mRejectTV.setTypeface(helveticaNeueBoldTF);
		}
	}
}
