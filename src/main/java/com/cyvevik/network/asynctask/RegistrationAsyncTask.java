/*
 * Requests a new account for the stored phone number over a one-time XMPP connection and waits for
 * the server's IQ reply. doInBackground connects and installs a listener that parses token, error
 * and pin values out of incoming IQs. It then sends the account IQ and polls until a reply clears
 * sAwaitingReply or the connection drops. The collected values become a RegistrationBean, which
 * onPostExecute hands to SignUpFlowActivity.
 */
package com.cyvevik.network.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.R;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.beans.RegistrationBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.xmpp.XMPPManager;

import java.io.StringReader;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegistrationAsyncTask extends
		AsyncTask<Void, Void, RegistrationBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;
	private RegistrationBean registrationBean;
	private String verificationCode, error, myPin;
	/**
	 * Static, so it is shared by every instance. Each constructor sets it back to true, and the
	 * first IQ the listener receives clears it.
	 */
	private static boolean sAwaitingReply;
	private XmlPullParserFactory xmlFactoryObject;
	private XmlPullParser myparser;

	public RegistrationAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
		registrationBean = new RegistrationBean();
		sAwaitingReply = true;
		try {
			xmlFactoryObject = XmlPullParserFactory.newInstance();
			myparser = xmlFactoryObject.newPullParser();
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
	protected RegistrationBean doInBackground(Void... params) {
		Log.e("Request Registration service =>", mRequestBean.getJsonObject()
				.toString());

		AppPreferences appPreferences = AppPreferences
				.getInstance(mRequestBean.getActivity());

		XMPPManager manager = new XMPPManager();
		XMPPConnection xmppCon = manager.createOneTimeConnection();
		try {
			// A failed connect records the network error, but the method carries on. isConnected
			// then stays false, so nothing is sent and the wait loop exits at once.
			xmppCon.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
			registrationBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));
		}
		xmppCon.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {

				if (packet instanceof IQ) {
					IQ received = (IQ) packet;
					Log.e("RECIVED PACKET", String.valueOf(received.getType()));

					try {
						myparser.setInput(new StringReader(received.toXML()));

						// Pick the token, error and pin values out of the reply
						int event = myparser.getEventType();
						String text = null;
						// text keeps the latest text node, so each end tag takes the text just
						// before it; for example <token>4821</token> sets verificationCode to
						// "4821".
						while (event != XmlPullParser.END_DOCUMENT) {
							String name = myparser.getName();
							switch (event) {
							case XmlPullParser.TEXT:
								text = myparser.getText();
								break;
							case XmlPullParser.END_TAG:
								if (name.equals("token")) {
									verificationCode = text;
								} else if (name.equals("error")) {
									error = text;
								} else if (name.equals("pin")) {
									myPin = text;
								}
								break;
							}
							event = myparser.next();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any IQ ends the wait once handled, even one with none of these tags or one
					// that failed to parse.
					sAwaitingReply = false;
				}
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		});

		IQ forNewAccount = XMPPManager.mIQForAccount(appPreferences
				.getCountryCode() + appPreferences.getNumber(), appPreferences);
		if (xmppCon.isConnected())
			xmppCon.sendPacket(forNewAccount);

		// Wait for the reply only while a connection exists to deliver it
		while (sAwaitingReply && xmppCon.isConnected())
			synchronized (forNewAccount) {
				try {
					// Polls every 500 ms. An interrupt stops the waiting, and the values gathered
					// so far are used.
					forNewAccount.wait(500);
				} catch (InterruptedException e) {
					break;
				}
			}

		// A server error wins over a token; with neither, the result is the generic network error.
		if (error != null)
			registrationBean.setmExceptionName(error);

		else if (verificationCode != null) {
			// The user id is the decimal value of the country code and number joined; for example
			// "1" and "5550100" give 15550100.
			registrationBean.setmUserId(Long.valueOf(appPreferences
					.getCountryCode() + appPreferences.getNumber()));
			registrationBean.setmVerificationCode(Integer
					.valueOf(verificationCode));
			if (myPin != null)
				registrationBean.setmMyPin(myPin);

		} else
			registrationBean.setmExceptionName(mRequestBean.getContext()
					.getString(R.string.err_network_connection));

		if (xmppCon.isConnected())
			xmppCon.disconnect();

		return registrationBean;
	}

	@Override
	protected void onPostExecute(RegistrationBean registrationBean) {
		super.onPostExecute(registrationBean);
		// The activity is cast without a check, so this task must run from a SignUpFlowActivity.
		mNetworkCall.dismissDialog();
		((SignUpFlowActivity) mRequestBean.getActivity()).responseComplete(
				registrationBean, AppConstants.SCREEN_REGISTRATION_VIEW);
	}
}
