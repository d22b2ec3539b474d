/*
 * Answers another user's XMPP subscription request on a background thread. The constructor turns
 * the action code into a subscribed (accept) or unsubscribed (reject) presence. doInBackground
 * looks up the roster entry, removes it on a reject, and then sends that presence to the user's
 * JID. onPostExecute closes the progress dialog and reports the bean and the action to the
 * ProfileFragment held by the request bean.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.fragments.ProfileFragment;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class AcceptRejectAsyncTask extends AsyncTask<Void, Void, BaseServiceBean> {

	private NetworkCall mNetworkCall;
	private RequestBean mRequestBean;
	private String to;
	private Presence.Type type;
	

	public AcceptRejectAsyncTask(RequestBean requestBean, long userId, int action) {
		this.mRequestBean = requestBean;
		mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
		// The numeric user id becomes the JID local part: 42 gives "42", which is later joined
		// with AppConstants.XMPP_USER_SUFFIX.
		to = userId + "";
		// Only ACCEPT maps to subscribed; every other action code, REJECT included, becomes
		// unsubscribed.
		if(action==AppConstants.ACCEPT){
			type =Presence.Type.subscribed;
		}else{
			type =Presence.Type.unsubscribed;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mRequestBean.isLoader())
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);

	}

	@Override
	protected BaseServiceBean doInBackground(Void... params) {
		BaseServiceBean baseBean = new BaseServiceBean();
		XMPPManager xmppManager = XMPPManager.getInstance(mRequestBean.getActivity());
		
		// Without a connection the bean carries the network error text and no presence is sent; a
		// non-null exception name marks the failure.
		if(xmppManager==null||xmppManager.getConnection()==null){
			baseBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
			return baseBean;
		}
		String userJid = to + AppConstants.XMPP_USER_SUFFIX;
		Roster userRoster = xmppManager.getConnection().getRoster();
		RosterEntry entry = userRoster.getEntry(userJid);

		// On a reject an existing roster entry is removed first. If removal fails, the task returns
		// the network error and sends no presence. An accept keeps the entry: removing it would
		// cancel the very request being accepted.
		if (entry != null && type == Presence.Type.unsubscribed) {
			try {
				userRoster.removeEntry(entry);
			} catch (XMPPException e) {
				e.printStackTrace();
				baseBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
				return baseBean;
			}
		}
		Presence pres = new Presence(type);
		pres.setTo(userJid);
		xmppManager.getConnection().sendPacket(pres);
		
		return baseBean;
	}

	@Override
	protected void onPostExecute(BaseServiceBean baseBean) {
		super.onPostExecute(baseBean);

		mNetworkCall.dismissDialog();	
		// The action reported back is derived from the presence type, so it always matches what
		// the constructor chose.
		if(type==Presence.Type.subscribed)
			((ProfileFragment) mRequestBean.getmFragment()).acceptRejectServiceComplete(baseBean,AppConstants.ACCEPT);
		else
			((ProfileFragment) mRequestBean.getmFragment()).acceptRejectServiceComplete(baseBean,AppConstants.REJECT);
		
		
	}

}
