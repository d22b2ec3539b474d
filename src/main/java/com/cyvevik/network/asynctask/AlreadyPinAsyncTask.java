/*
 * Asks the server about an existing PIN and hands the result to the sign-up screen. onPreExecute
 * may show a progress dialog, doInBackground sends the request JSON on a one-time connection and
 * turns the reply map into an AlreadyPinBean, and onPostExecute dismisses the dialog and passes
 * the bean to SignUpFlowActivity.responseComplete with SCREEN_ALREADY_PIN_VIEW. The bean carries
 * one of three outcomes: the server's error text, the account fields, or the network error string.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.AlreadyPinBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import java.util.Map;

/**
 * Already have a PIN: sends the pin and email on a one-time connection and hands the account
 * found by the server (with its new verification token) to SignUpFlowActivity as screen 1.
 */
public class AlreadyPinAsyncTask extends AsyncTask<Void, Void, AlreadyPinBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;

	public AlreadyPinAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		// This NetworkCall shows the dialog before the request and dismisses it after the reply.
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog appears only if the caller called setLoader(true), but onPostExecute calls
		// dismissDialog either way.
		if (mRequestBean.isLoader()) {
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(),
					mRequestBean.getLoadingMessage(), false);
		}
	}

	@Override
	protected AlreadyPinBean doInBackground(Void... params) {
		Log.e("Request Already pin service =>", mRequestBean.getJsonObject().toString());
		AlreadyPinBean alreadyPinBean = new AlreadyPinBean();
		// The call returns the reply synchronously on this worker thread. A null reply falls
		// through to the network error branch.
		Map<String, String> reply = XMPPManager.sendOneTimeRequest(mRequestBean.getJsonObject());

		// The error key is checked first, so a reply that has both "error" and "token" is reported
		// as an error.
		if (reply != null && reply.get("error") != null)
			alreadyPinBean.setmExceptionName(reply.get("error"));

		else if (reply != null && reply.get("token") != null) {
			// Reply values arrive as strings. The token and country code become ints, and the user
			// id and phone number become longs; for example, "91" becomes 91.
			alreadyPinBean.setmVerificationCode(Integer.valueOf(reply.get("token")));
			alreadyPinBean.setmUserId(Long.valueOf(reply.get("userID")));
			alreadyPinBean.setmCountryCode(Integer.valueOf(reply.get("countryCode")));
			alreadyPinBean.setmPhoneNumber(Long.valueOf(reply.get("phoneNumber")));
			alreadyPinBean.setmName(reply.get("name"));
			alreadyPinBean.setmEmail(reply.get("email"));
			alreadyPinBean.setmPhoto(reply.get("photo"));
			alreadyPinBean.setmStatusPost(reply.get("statusPost"));
			alreadyPinBean.setmMyPin(reply.get("pin"));

		} else
			alreadyPinBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));
		// The bean is never null. The activity tells success from failure by whether an exception
		// name is set.
		return alreadyPinBean;
	}

	@Override
	protected void onPostExecute(AlreadyPinBean alreadyPinBean) {
		super.onPostExecute(alreadyPinBean);
		// The cast requires that the caller's activity is a SignUpFlowActivity.
		mNetworkCall.dismissDialog();
		((SignUpFlowActivity) mRequestBean.getActivity()).responseComplete(
				alreadyPinBean, AppConstants.SCREEN_ALREADY_PIN_VIEW);
	}
}
