/*
 * Reacts to connectivity broadcasts by showing the current status text as a long toast. When the
 * device reports Wi-Fi or mobile data, it also starts the XMPP main service.
 */
package com.cyvevik.network.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyvevik.xmpp.services.XMPPMainSerivce;

public class NetworkBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = NetworkHelper.getConnectivityStatusString(context);
		Toast.makeText(context, status, Toast.LENGTH_LONG).show();
		int connectState = NetworkHelper.getConnectivityStatus(context);
		// Any other state, such as no network, only shows the toast and starts nothing.
		if (connectState == NetworkHelper.TYPE_WIFI || connectState == NetworkHelper.TYPE_MOBILE) {
			Intent startService = new Intent(context, XMPPMainSerivce.class);
			context.startService(startService);

		}

	}
}
