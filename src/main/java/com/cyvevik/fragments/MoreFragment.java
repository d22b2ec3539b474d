/*
 * Shows a menu panel whose containers and two labels slide in with an animation, offering Groups,
 * Broadcast, Status, Nearby and Settings plus a close icon. onCreateView fetches the preferences
 * singleton, then binds the views, starts the animations, sets one typeface on every option and
 * routes all clicks to onClick. onClick either closes the panel, by removing the fragment tagged
 * "more" and telling the host which tab to show, or opens another activity. Settings is started
 * for a result, and an OK result from it opens the sign-up flow and finishes the host. The host
 * activity must be a TabActivity, because onClick casts to it.
 */
package com.cyvevik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.BroadcastUserSelectActivity;
import com.cyvevik.NearbyActivity;
import com.cyvevik.R;
import com.cyvevik.SettingsActivity;
import com.cyvevik.ShowGroupsActivity;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.TabActivity;
import com.cyvevik.UpdateStatusActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.typeface.AppTypeFace;

/**
 * 
 * Will create a sliding menu from the bottom to show at the center, which has the option for Groups,Nearby, B-casts,Status, Settings
 * 
 */
public class MoreFragment extends Fragment implements View.OnClickListener
{
	// views
	private View mMoreView;
	/**
	 * The five menu options; each gets the same semi-bold typeface and this fragment as its click
	 * listener.
	 */
	private TextView mGroupTV, mBroadcastTV, mStatusTV, mNearByTV, mSecurityTV;
	// normal variables
	private AppPreferences mApppreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("On create ", "More Fragment");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.e("On create viewwww", "More Fragment");
		// With a null root the inflater cannot build layout params for the root view, so its XML
		// layout attributes are not applied here.
		mMoreView = inflater.inflate(R.layout.fragment_more, null);
		initializeNormalVariables();
		initializeLayoutVariables();
		return mMoreView;
	}

	private void initializeLayoutVariables()
	{
		// getActivity() is non-null here because onCreateView runs while the fragment is attached.
		Typeface proximaNovaSemiBoldTF = AppTypeFace.getAppTypeface(getActivity().getApplicationContext()).getTypeFaceProximaNovaSemiBold();

        mGroupTV = (TextView) mMoreView.findViewById(R.id.tv_group);
        mBroadcastTV = (TextView) mMoreView.findViewById(R.id.tv_broadcast);
        mStatusTV = (TextView) mMoreView.findViewById(R.id.tv_status);
        mNearByTV = (TextView) mMoreView.findViewById(R.id.tv_nearby);
        mSecurityTV = (TextView) mMoreView.findViewById(R.id.tv_setting);
        LinearLayout parentLL = (LinearLayout) mMoreView.findViewById(R.id.ll_parent);
       
        
        // Forces parentLL to fill its parent in both directions.
        parentLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        //animation code
    	Animation upAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_more_up);
    	// A second Animation object from the same resource, so the labels can have their own start
    	// offset without changing the containers' timing.
    	Animation textUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_more_up);
    	
    	upAnimation.setInterpolator(new LinearInterpolator());
    	// Interpolator and duration set in code take the place of those in the resource.
    	upAnimation.setDuration(800);
    	
    	textUpAnimation.setInterpolator(new LinearInterpolator());
    	// The labels start 200 ms late, so they end at 1000 ms against the containers' 800 ms.
    	textUpAnimation.setStartOffset(200);
    	textUpAnimation.setDuration(800);
    	
        
    	// One Animation instance drives all four containers, so they move in step.
    	mMoreView.findViewById(R.id.ll_main).startAnimation(upAnimation);
    	mMoreView.findViewById(R.id.ll_chidl1).startAnimation(upAnimation);
    	mMoreView.findViewById(R.id.ll_child2).startAnimation(upAnimation);
    	mMoreView.findViewById(R.id.ll_child3).startAnimation(upAnimation);
 
        mBroadcastTV.startAnimation(textUpAnimation);
        mNearByTV.startAnimation(textUpAnimation);
    	
		mGroupTV.setTypeface(proximaNovaSemiBoldTF);
		mBroadcastTV.setTypeface(proximaNovaSemiBoldTF);
		mStatusTV.setTypeface(proximaNovaSemiBoldTF);
		mNearByTV.setTypeface(proximaNovaSemiBoldTF);
		mSecurityTV.setTypeface(proximaNovaSemiBoldTF);

		// The close icon and parentLL share this listener too.
		mGroupTV.setOnClickListener(this);
		mBroadcastTV.setOnClickListener(this);
		mStatusTV.setOnClickListener(this);
		mNearByTV.setOnClickListener(this);
		mSecurityTV.setOnClickListener(this);

		mMoreView.findViewById(R.id.iv_cross).setOnClickListener(this);
		// A click listener makes parentLL clickable, so taps on it are consumed; onClick has no
		// case for its id, so such taps do nothing.
		parentLL.setOnClickListener(this);
	}

	private void initializeNormalVariables()
	{
		mApppreferences = AppPreferences.getInstance(getActivity());
	}

	@Override
	public void onClick(View v)
	{
		// Ids without a matching case fall through the switch with no effect.
		switch(v.getId())
		{
		case R.id.iv_cross:
			// Found only if the host added this fragment under the tag "more"; if not found,
			// nothing is removed, but the host is still told to reset its tab.
			Fragment moreFragment=getActivity().getSupportFragmentManager().findFragmentByTag("more");
			if(moreFragment!=null)
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(moreFragment).commit();	
			}
			((TabActivity)getActivity()).setCurrentTabAfterClosingMore(AppConstants.CROSS);
			break;
			
		case R.id.tv_group:
			startActivity(new Intent(getActivity(),
					ShowGroupsActivity.class));
			break;
			
		case R.id.tv_broadcast:
			// Called before startActivity, so the value is written before the broadcast selection
			// screen is launched.
			mApppreferences.setgroupOrBroacastStatus("from_broadcast");
			startActivity(new Intent(getActivity(),
					BroadcastUserSelectActivity.class));
			break;
			
		case R.id.tv_status:
			startActivity(new Intent(getActivity(),
					UpdateStatusActivity.class));
			break;
			
		case R.id.tv_nearby:
			// Nearby opens only with a connection; without one a toast is shown and the host's tab
			// is left alone.
			if(NetworkStatus.isNetworkConnected(getActivity()))
			{
				getActivity().startActivity(new Intent(getActivity(),
						NearbyActivity.class));
				((TabActivity)getActivity()).setCurrentTabAfterClosingMore(4);
			}
			else
			{
				Toast.makeText(getActivity(),
						R.string.err_network_connection, Toast.LENGTH_SHORT)
						.show();	
			}
			break;
			
		case R.id.tv_setting:
			// Started from the fragment, so the result returns to this fragment's onActivityResult
			// with AppConstants.SETTING as the request code.
			startActivityForResult(new Intent(getActivity(),
					SettingsActivity.class),AppConstants.SETTING);
			break;
			
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK for the SETTING request acts; any other result code or request code just
		// reaches super.
		if(resultCode == Activity.RESULT_OK)
			{
			
				if(requestCode == AppConstants.SETTING)
				{
					Intent signUpFlowIntent = new Intent(getActivity(),SignUpFlowActivity.class);
					startActivity(signUpFlowIntent);					
					// Finishing the host after starting the sign-up flow leaves that flow in place
					// of the tab screen.
					getActivity().finish();
				}
			}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
