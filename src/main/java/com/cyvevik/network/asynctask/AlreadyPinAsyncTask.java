package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.beans.AlreadyPinBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import java.io.StringReader;
import java.util.HashMap;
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
 * Already have a PIN: sends the pin and email on a one-time connection and hands the account
 * found by the server (with its new verification token) to SignUpFlowActivity as screen 1.
 */
public class AlreadyPinAsyncTask extends AsyncTask<Void, Void, AlreadyPinBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;
	private AlreadyPinBean alreadyPinBean;
	// END_TAG name -> text of the reply
	private Map<String, String> replyFields = new HashMap<String, String>();
	private volatile boolean ISpacketRecived;
	private XmlPullParser myparser;

	public AlreadyPinAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
		alreadyPinBean = new AlreadyPinBean();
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
	protected AlreadyPinBean doInBackground(Void... params) {
		JSONObject jsonObject = mRequestBean.getJsonObject();
		Log.e("Request Already pin service =>", jsonObject.toString());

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
						// Keep the text of every element of the reply
						int event = myparser.getEventType();
						String text = null;
						while (event != XmlPullParser.END_DOCUMENT) {
							if (event == XmlPullParser.START_TAG)
								text = null;
							else if (event == XmlPullParser.TEXT)
								text = myparser.getText();
							else if (event == XmlPullParser.END_TAG)
								replyFields.put(myparser.getName(), text);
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

		if (replyFields.get("error") != null)
			alreadyPinBean.setmExceptionName(replyFields.get("error"));

		else if (replyFields.get("token") != null) {
			alreadyPinBean.setmVerificationCode(Integer.valueOf(replyFields.get("token")));
			alreadyPinBean.setmUserId(Long.valueOf(replyFields.get("userID")));
			alreadyPinBean.setmCountryCode(Integer.valueOf(replyFields.get("countryCode")));
			alreadyPinBean.setmPhoneNumber(Long.valueOf(replyFields.get("phoneNumber")));
			alreadyPinBean.setmName(replyFields.get("name"));
			alreadyPinBean.setmEmail(replyFields.get("email"));
			alreadyPinBean.setmPhoto(replyFields.get("photo"));
			alreadyPinBean.setmStatusPost(replyFields.get("statusPost"));
			alreadyPinBean.setmMyPin(replyFields.get("pin"));

		} else
			alreadyPinBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));

		if (xmppCon.isConnected())
			xmppCon.disconnect();

		return alreadyPinBean;
	}

	@Override
	protected void onPostExecute(AlreadyPinBean alreadyPinBean) {
		super.onPostExecute(alreadyPinBean);
		mNetworkCall.dismissDialog();
		((SignUpFlowActivity) mRequestBean.getActivity()).responseComplete(
				alreadyPinBean, 1);
	}
}
