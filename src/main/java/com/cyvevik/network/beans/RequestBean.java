package com.cyvevik.network.beans;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

/**
 * Input of every async task: who called (activity, fragment or just a context), the request
 * json and whether a progress dialog is wanted.
 */
public class RequestBean {

	private Context mContext;
	private Activity mActivity;
	private Fragment mFragment;
	private boolean mLoader;
	private JSONObject mJsonObject;

	/**
	 * Most callers set only the activity, so the context falls back to it.
	 */
	public Context getContext() {
		if (mContext == null)
			return mActivity;
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public Fragment getmFragment() {
		return mFragment;
	}

	public void setmFragment(Fragment fragment) {
		mFragment = fragment;
	}

	public boolean isLoader() {
		return mLoader;
	}

	public void setLoader(boolean loader) {
		mLoader = loader;
	}

	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;
	}

	/**
	 * No caller sets a message, so the dialog always shows its default text.
	 */
	public String getLoadingMessage() {
		return null;
	}
}
