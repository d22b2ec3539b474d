/*
 * Reacts to connectivity broadcasts by starting or stopping the chat connection. When a network is
 * present and a user name is stored, it starts XMPPMainSerivce. If the contact book has not been
 * synced, it also calls the contact book web service with the application context. When the
 * network is gone, it first cleans up the XMPPManager connection and then stops both
 * XMPPMainSerivce and OfflineMessageSentService.
 */
package com.cyvevik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.network.NetworkCommonMethods;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.service.OfflineMessageSentService;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
    }

    @Override public void onReceive(final Context context, final Intent intent) {

        Log.e("Network status changed", "Network status changed to =>" + NetworkStatus.isNetworkConnected(context));
        // Any other action is ignored, although the log line above runs for every broadcast this
        // receiver gets.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			 Log.e("Network status changed", "Network status changed to =>" + NetworkStatus.isNetworkConnected(context));
            if (NetworkStatus.isNetworkConnected(context)) {
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                // A stored name is the test for a completed sign-up; without one, nothing is
                // started even when online.
                if (appPreferences.getName() != null) {
                    context.startService(new Intent(context, XMPPMainSerivce.class));
                    if (!appPreferences.isSyncedWithServer())//if contat book has been not synced with server
                        NetworkCommonMethods.callContactBookWebService(context.getApplicationContext());
                }
            } else {
				Log.e("falseeeeeeeeeeeeeee", "falseeeeeeeeeeeeeeee");
                // The connection is cleaned up before the service is stopped, so the shared
                // manager is torn down whether or not the service's own shutdown touches it.
                XMPPManager.getInstance(context.getApplicationContext()).cleanUpConnection();
                context.stopService(new Intent(context, XMPPMainSerivce.class));// close xmpp  service on internet disconnect
                context.stopService(new Intent(context, OfflineMessageSentService.class));
            }
        }
    }
}
