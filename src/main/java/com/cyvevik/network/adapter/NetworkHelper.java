/*
 * Classifies the current connection in two steps: NetworkStatus first confirms that an active
 * network is connected, then that network's type picks the code, and the string method maps the
 * code to AppConstants text. A connected network that is neither wifi nor mobile reports the same
 * code as being offline.
 */
package com.cyvevik.network.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.network.NetworkStatus;

/**
 * Maps the active network to wifi, mobile or not connected, as a code or as toast text.
 */
public class NetworkHelper {

	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	public static int getConnectivityStatus(Context context) {
		// No connectivity service or no active network returns TYPE_NOT_CONNECTED before the
		// network type is read.
		if (!NetworkStatus.isNetworkConnected(context))
			return TYPE_NOT_CONNECTED;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			return TYPE_WIFI;
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			return TYPE_MOBILE;
		// Other connected types, ethernet for example, end up here as TYPE_NOT_CONNECTED.
		return TYPE_NOT_CONNECTED;
	}

	public static String getConnectivityStatusString(Context context) {
		int status = getConnectivityStatus(context);
		if (status == TYPE_WIFI)
			return AppConstants.WIFI_CONNECTED;
		else if (status == TYPE_MOBILE)
			return AppConstants.MOBILE_DATA;
		return AppConstants.NO_NETWORK_CONNECTION;
	}
}
