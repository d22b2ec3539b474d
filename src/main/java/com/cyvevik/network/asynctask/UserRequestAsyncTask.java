/*
 * Loads this user's pending friend requests and passes them to the calling fragment.
 * doInBackground waits briefly for an XMPP connection, then loads a vCard for each request id and
 * copies its fields into a SingleUserBean. It stores the number of loaded requests in preferences
 * and returns the list in a UserRequestBean. onPostExecute dismisses the optional dialog and hands
 * the bean to the fragment if it is a ResponseListener.
 */
package com.cyvevik.network.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.beans.SingleUserBean;
import com.cyvevik.beans.UserRequestBean;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.MyXMPPConnection;
import com.cyvevik.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Lists the friend requests this user has not answered, each with the requester's vCard.
 */
public class UserRequestAsyncTask extends AsyncTask<Void, Void, UserRequestBean> {

	/**
	 * Maximum total wait for a connection. At 500 ms per poll that is at most 10 sleeps.
	 */
	private static final int LOGIN_WAIT_MS = 5000;
	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;

	public UserRequestAsyncTask(RequestBean requestBean) {
		mRequestBean = requestBean;
		mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mRequestBean.isLoader())
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);
	}

	@Override
	protected UserRequestBean doInBackground(Void... params) {
		UserRequestBean userRequestBean = new UserRequestBean();
		Context context = mRequestBean.getContext();
		XMPPManager manager = XMPPManager.getInstance(context);
		MyXMPPConnection conn = manager.getConnection();
		// The requests come in right after login, so a login in progress is waited for.
		for (int waited = 0; conn == null && waited < LOGIN_WAIT_MS; waited += 500) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
			conn = manager.getConnection();
		}
		// Without a connection the bean carries only the error, and the stored request count is
		// left unchanged.
		if (conn == null) {
			userRequestBean.setmExceptionName(context.getString(R.string.err_network_connection));
			return userRequestBean;
		}
		List<SingleUserBean> requests = new ArrayList<SingleUserBean>();
		// A failed vCard load or a non-numeric id skips only that one request, so the list can be
		// shorter than the request set.
		for (String userId : manager.getFriendRequests()) {
			try {
				VCard vcard = new VCard();
				// The vCard address is the user id followed by XMPP_USER_SUFFIX.
				vcard.load(conn, userId + AppConstants.XMPP_USER_SUFFIX);
				SingleUserBean singleUserBean = new SingleUserBean();
				singleUserBean.setmUserID(Long.parseLong(userId));
				singleUserBean.setmName(vcard.getNickName());
				singleUserBean.setmPhoto(vcard.getField(ParserConstant.avatar.toString()));
				singleUserBean.setmMyPin(vcard.getField(ParserConstant.myPin.toString()));
				singleUserBean.setmPhoneNumber(vcard.getField(ParserConstant.reg_number.toString()));
				String countryCode = vcard.getField(ParserConstant.countryCode.toString());
				// The country code is set only when it is all digits, such as "91". Otherwise the
				// bean keeps its default.
				if (countryCode != null && countryCode.matches("[0-9]+"))
					singleUserBean.setmCountryCode(Integer.parseInt(countryCode));
				singleUserBean.setmStatusPost(vcard.getField(ParserConstant.statusPost.toString()));
				requests.add(singleUserBean);
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		userRequestBean.setmSingleUserBeanList(requests);
		// The stored count is the number of loaded beans, so skipped requests are not counted.
		AppPreferences.getInstance(context).setUserRequestCount(requests.size());
		return userRequestBean;
	}

	@Override
	protected void onPostExecute(UserRequestBean userRequestBean) {
		super.onPostExecute(userRequestBean);
		mNetworkCall.dismissDialog();
		// If the fragment is not a ResponseListener, or is null, the result is dropped after the
		// dialog closes.
		if (mRequestBean.getmFragment() instanceof ResponseListener)
			((ResponseListener) mRequestBean.getmFragment()).onResponse(userRequestBean);
	}
}
