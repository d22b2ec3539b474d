package com.cyvevik.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvevik.R;

/**
 * Progress dialog shared by the async tasks: shown in onPreExecute, dismissed when a task ends.
 */
public class NetworkCall {

	private static NetworkCall sNetworkCall;
	private ProgressDialog mProgressDialog;
	private Handler mMainHandler;

	private NetworkCall() {
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * One instance per process; the context is not kept.
	 */
	public static synchronized NetworkCall getInstance(Context context) {
		if (sNetworkCall == null) {
			sNetworkCall = new NetworkCall();
		}
		return sNetworkCall;
	}

	/**
	 * Must run on the main thread. A null message shows the default "please wait" text. A dialog
	 * still showing from an earlier task is replaced.
	 */
	public void showProgressDialog(Activity activity, String message, boolean cancelable) {
		if (activity == null || activity.isFinishing())
			return;
		dismissNow();
		if (message == null)
			message = activity.getString(R.string.txt_please_wait);
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.show();
	}

	/**
	 * Safe from any thread and when nothing is shown; off the main thread it is posted there.
	 */
	public void dismissDialog() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissNow();
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					dismissNow();
				}
			});
		}
	}

	private void dismissNow() {
		if (mProgressDialog != null) {
			try {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} catch (Exception e) {
				// The activity may already be gone.
				e.printStackTrace();
			}
			mProgressDialog = null;
		}
	}
}
