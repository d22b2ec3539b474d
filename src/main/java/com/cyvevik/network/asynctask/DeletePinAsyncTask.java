/*
 * Drops a pin contact. It sends an unsubscribed presence to the friend's JID and, only when the
 * session was connected, deletes the friend's row from the pin contacts table. The bean's
 * exception name holds the network error text when there was no connection. onPostExecute closes
 * the dialog and passes the bean to the PinConatactsFragment held by the request bean.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.DeletePinBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.fragments.PinConatactsFragment;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import org.jivesoftware.smack.packet.Presence;

/**
 * This asynctask is responsible for deleting the discovered pin from local
 * database.
 */
public class DeletePinAsyncTask extends AsyncTask<Void, Void, DeletePinBean> {

    private NetworkCall mNetworkCall;
    private RequestBean mRequestBean;
    private String friendID;

    public DeletePinAsyncTask(RequestBean requestBean, String friendID) {
        this.mRequestBean = requestBean;
        mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
        this.friendID = friendID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mRequestBean.isLoader())
            mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);

    }

    @Override
    protected DeletePinBean doInBackground(Void... params) {
        DeletePinBean deletePinBean = new DeletePinBean();
        XMPPManager xmppManager = XMPPManager.getInstance(mRequestBean.getActivity());
        // All three checks must hold; a connection that exists but is not connected counts as
        // offline.
        if (xmppManager != null && xmppManager.getConnection()!=null &&xmppManager.getConnection().isConnected()) {

            Presence pres = new Presence(Presence.Type.unsubscribed);
            pres.setTo(friendID + AppConstants.XMPP_USER_SUFFIX);
            xmppManager.getConnection().sendPacket(pres);
        } else {
        	deletePinBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
        }
        // The local row is removed only when no error was recorded, so an offline attempt keeps
        // the pin listed.
        if (deletePinBean.getmExceptionName() == null) {
            try {
                mRequestBean.getContext().getContentResolver()
                        .delete(AppContentProvider.CONTENT_URI_PIN_CONTACTS, "user_id" + " =  ? ",
                                new String[] { friendID });
            } catch (Exception ex) {
                // A failing delete is only logged, and the bean still reports success.
                ex.printStackTrace();
            }
        }
        return deletePinBean;
    }

    @Override
    protected void onPostExecute(DeletePinBean deletePinBean) {
        super.onPostExecute(deletePinBean);

        mNetworkCall.dismissDialog();

        ((PinConatactsFragment) mRequestBean.getmFragment()).deletePinServiceComplete(deletePinBean);
    }
}
