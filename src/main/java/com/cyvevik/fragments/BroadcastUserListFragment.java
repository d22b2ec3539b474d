/*
 * Turns the pinned-contacts list into a picker of broadcast recipients. The adapter is built with
 * its broadcast flag set, and tapping a row hands that row's favorite icon to the adapter to
 * toggle it. The selected user ids and the clearing of the selection are both read from and reset
 * through the same adapter.
 */
package com.cyvevik.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cyvevik.R;
import com.cyvevik.adapter.PinContactAdapter;
import com.cyvevik.apppreference.AppPreferences;

import java.util.ArrayList;

public class BroadcastUserListFragment extends PinConatactsFragment {

	// Creates a new instance of this fragment
	public static PinConatactsFragment newInstance() {
		return new BroadcastUserListFragment();
	}
	@Override
	protected void initializeNormalVariables() {
		// Object of custom contact adapter with broadcast selection enabled
		mPinContactAdapter = new PinContactAdapter(getActivity(), null, true);
		// Object for getting instance of app's preferences
		mAppPreferences = AppPreferences.getInstance(getActivity());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so in this picker it does nothing further.
		return true;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageView mFavoriteIV = (ImageView) view.findViewById(R.id.iv_favorite);
		// The icon is found inside the tapped row itself, so the adapter changes only that row's
		// marker.
		mPinContactAdapter.handleBroadCastClick(mFavoriteIV);
	}
	
	public ArrayList<Long> getSelectedUsers() {
		return mPinContactAdapter.getSelectedUsers() ;
	}
	
	public void clearSelection() {
		mPinContactAdapter.clearSelection();
	}

}
