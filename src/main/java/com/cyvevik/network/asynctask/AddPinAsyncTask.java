/*
 * Resolves a friend's pin to a username through a custom IQ sent over the XMPP connection, then
 * sends that user a subscribe presence. While waiting, doInBackground publishes the pending IQ in
 * the static instance field and polls it. Polling stops when a username or a server error is
 * filled in, or after about five seconds. The result bean carries either an error text or nothing,
 * and onPostExecute hands it to whichever of three activity types started the task.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.AddPinActivity;
import com.cyvevik.ChatActivity;
import com.cyvevik.NearbyActivity;
import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.AddPinBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.iqs.AddPinIQ;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * This asynctask looks up a pin on the server and sends a subscription
 * request to the user it belongs to.
 */
public class AddPinAsyncTask extends AsyncTask<Void, Void, AddPinBean> {

    private NetworkCall mNetworkCall;
    private RequestBean mRequestBean;
    private String friendPin;
    /**
     * Set just before the IQ is sent and reset to null just before doInBackground returns.
     */
    public static AddPinIQ instance = null;
    /**
     * List position, passed back only when the calling activity is NearbyActivity.
     */
    private int mPosition;

    public AddPinAsyncTask(RequestBean requestBean, int position,String friendPin) {
        this.mRequestBean = requestBean;
        this.mPosition = position;
        mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
        this.friendPin = friendPin;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mRequestBean.isLoader())
            mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);

    }

    @Override
    protected AddPinBean doInBackground(Void... params) {
        XMPPManager xmppManager = XMPPManager.getInstance(mRequestBean.getActivity());
        AddPinBean addPinBean = new AddPinBean();
        if (xmppManager != null && xmppManager.getConnection() != null) {
            XMPPConnection conn = xmppManager.getConnection();

            AddPinIQ mappingIQ = new AddPinIQ(friendPin);
            // Assigned before sending, so the field already refers to this IQ by the time any
            // reply can arrive.
            instance = mappingIQ;
            conn.sendPacket(mappingIQ);
            // wait until the server answers with a username or an error
            int waited = 0;
            while (mappingIQ.getUsername() == null && mappingIQ.getErrorServer() == null && waited < 5000) {
                // Wakes at least every 500 ms to recheck. After 5000 ms without an answer the
                // reply is taken as lost.
                synchronized (mappingIQ) {
                    try {
                        mappingIQ.wait(500);
                        Log.e("AddPinAsyncTask", " : " + mappingIQ.getUsername());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the wait early; the checks below then treat a missing
                        // username as the network error.
                        break;
                    }
                }
                // The counter adds a full 500 ms per pass even when a notify wakes the wait
                // sooner, so the loop makes at most ten passes.
                waited += 500;
            }
            // A server error takes precedence over a username; with neither, the timeout yields
            // the generic network error text.
            if (mappingIQ.getErrorServer() != null) {
            	addPinBean.setmExceptionName(mappingIQ.getErrorServer());
            } else if (mappingIQ.getUsername() == null) {
            	addPinBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
            } else {
                // On success the bean's exception name stays null; the task only sends the
                // subscribe request and does not wait for it to be accepted.
                Presence pres = new Presence(Presence.Type.subscribe);
                pres.setTo(mappingIQ.getUsername() + AppConstants.XMPP_USER_SUFFIX);
                conn.sendPacket(pres);
            }
        } else {
        	addPinBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
        }
        instance = null;
        return addPinBean;
    }

    @Override
    protected void onPostExecute(AddPinBean addPinBean) {
        super.onPostExecute(addPinBean);

        mNetworkCall.dismissDialog();

        // If the activity is none of these three types, the result is dropped after the dialog
        // closes.
        if (mRequestBean.getActivity() instanceof AddPinActivity) {
            ((AddPinActivity) mRequestBean.getActivity()).addPinServiceComplete(addPinBean);
        } else if (mRequestBean.getActivity() instanceof ChatActivity) {
            ((ChatActivity) mRequestBean.getActivity()).addPinServiceComplete(addPinBean);
        } else if (mRequestBean.getActivity() instanceof NearbyActivity) {
            ((NearbyActivity) mRequestBean.getActivity()).addPinServiceComplete(addPinBean, mPosition);
        }
    }
}
