package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Forgot PIN: asks the server, on a one-time connection, to send the PIN of the country code and
 * number to that phone; the answer goes to SignUpFlowActivity as screen 2.
 */
public class ForgotPinAsyncTask extends AsyncTask<Void, Void, BaseServiceBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;
	private BaseServiceBean forgotPinBean;
	private volatile String status, error;
	private volatile boolean ISpacketRecived;
	private XmlPullParser myparser;

	public ForgotPinAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
		forgotPinBean = new BaseServiceBean();
		ISpacketRecived = true;
		try {
			myparser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		JSONObject jsonObject = mRequestBean.getJsonObject();
		Log.e("Request Forgot pin service =>", jsonObject.toString());

		XMPPConnection xmppCon = new XMPPManager().createOneTimeConnection();
		try {
			xmppCon.connect();
		} catch (XMPPException e2) {
			e2.printStackTrace();
		}
		xmppCon.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof IQ) {
					try {
						myparser.setInput(new StringReader(packet.toXML()));
						// Pick the status and error values out of the reply
						int event = myparser.getEventType();
						String text = null;
						while (event != XmlPullParser.END_DOCUMENT) {
							if (event == XmlPullParser.TEXT) {
								text = myparser.getText();
							} else if (event == XmlPullParser.END_TAG) {
								if (myparser.getName().equals("status"))
									status = text;
								else if (myparser.getName().equals("error"))
									error = text;
							}
							event = myparser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ISpacketRecived = false;
				}
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		});

		// The request's fields become the query's child elements
		Registration request = new Registration();
		request.setType(IQ.Type.SET);
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (Iterator<?> keys = jsonObject.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			attributes.put(key, jsonObject.optString(key));
		}
		request.setAttributes(attributes);
		if (xmppCon.isConnected())
			xmppCon.sendPacket(request);

		while (ISpacketRecived && xmppCon.isConnected())
			synchronized (request) {
				try {
					request.wait(500);
				} catch (InterruptedException e) {
					break;
				}
			}

		if (error != null)
			forgotPinBean.setmExceptionName(error);
		else if (status == null)
			forgotPinBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));

		if (xmppCon.isConnected())
			xmppCon.disconnect();

		return forgotPinBean;
	}

	@Override
	protected void onPostExecute(BaseServiceBean forgotPinBean) {
		super.onPostExecute(forgotPinBean);
		mNetworkCall.dismissDialog();
		((SignUpFlowActivity) mRequestBean.getActivity()).responseComplete(
				forgotPinBean, 2);
	}
}
