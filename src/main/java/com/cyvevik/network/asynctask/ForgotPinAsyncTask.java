/*
 * Asks the server to send a forgotten PIN to a phone and reports the outcome to the sign-up
 * screen. The request JSON goes out on a one-time connection from the worker thread. The reply
 * only decides whether the returned BaseServiceBean has an exception name. onPostExecute dismisses
 * the optional progress dialog and passes the bean to SignUpFlowActivity.responseComplete with
 * SCREEN_FORGOT_PIN_VIEW.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import java.util.Map;

/**
 * Forgot PIN: asks the server, on a one-time connection, to send the PIN of the country code and
 * number to that phone; the answer goes to SignUpFlowActivity as screen 2.
 */
public class ForgotPinAsyncTask extends AsyncTask<Void, Void, BaseServiceBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;

	public ForgotPinAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mRequestBean.isLoader()) {
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(),
					mRequestBean.getLoadingMessage(), false);
		}
	}

	@Override
	protected BaseServiceBean doInBackground(Void... params) {
		Log.e("Request Forgot pin service =>", mRequestBean.getJsonObject().toString());
		BaseServiceBean forgotPinBean = new BaseServiceBean();
		Map<String, String> reply = XMPPManager.sendOneTimeRequest(mRequestBean.getJsonObject());

		// A server error wins over everything else, and its text is passed on unchanged.
		if (reply != null && reply.get("error") != null)
			forgotPinBean.setmExceptionName(reply.get("error"));
		else if (reply == null || reply.get("status") == null)
			forgotPinBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));
		// On success the bean holds no data. A reply with "status" and no "error" leaves the
		// exception name unset, and that is the only sign of success.
		return forgotPinBean;
	}

	@Override
	protected void onPostExecute(BaseServiceBean forgotPinBean) {
		super.onPostExecute(forgotPinBean);
		// The cast requires that the caller's activity is a SignUpFlowActivity.
		mNetworkCall.dismissDialog();
		((SignUpFlowActivity) mRequestBean.getActivity()).responseComplete(
				forgotPinBean, AppConstants.SCREEN_FORGOT_PIN_VIEW);
	}
}
