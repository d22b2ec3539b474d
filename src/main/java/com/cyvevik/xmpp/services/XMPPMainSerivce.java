/*
 * Keeps a periodic check on the XMPP connection running by having the service restart itself
 * through an alarm. On each start command where login is complete and the network is up, it
 * fetches the shared connection from XMPPManager. It then runs a background step that logs the
 * user if the connection is authenticated and schedules another start 10 seconds later. The chain
 * continues only while both conditions hold at each start.
 */
package com.cyvevik.xmpp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.xmpp.MyXMPPConnection;
import com.cyvevik.xmpp.XMPPManager;

public class XMPPMainSerivce extends Service {

    private static final int RECONNECT_TRY_INTERVAL_MS = 10000;
    private MyXMPPConnection mConnection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(getClass().getName(), "On create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(getClass().getName() + AppPreferences.getInstance(getApplicationContext()).isLoginCompleted(),
                "On start command");
        if (AppPreferences.getInstance(getApplicationContext()).isLoginCompleted() && NetworkStatus.isNetworkConnected(getApplicationContext())) {
            XMPPManager xmppManager = XMPPManager.getInstance(getApplicationContext());
            mConnection = xmppManager.getConnection();

            new Thread(connectToService).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    private Runnable connectToService = new Runnable() {

        @Override
        public void run() {
            // Only logs. Nothing in this step connects or reconnects.
            if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
                Log.e("connected", mConnection.getUser());
            }
            setAlarmToReconnect();
        }
    };

    private void setAlarmToReconnect() {
        if (NetworkStatus.isNetworkConnected(getApplicationContext())) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The PendingIntent always uses the same request code and intent, so each call
            // replaces any alarm not yet fired instead of adding a second one. RTC_WAKEUP fires
            // even while the device sleeps.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RECONNECT_TRY_INTERVAL_MS, makeSelfPendingIntent(getApplicationContext()));
        }
    }

    private static PendingIntent makeSelfPendingIntent(Context context) {
        return PendingIntent.getService(
                context, 0, makeSelfIntentToConnect(context), 0);
    }

    private static Intent makeSelfIntentToConnect(Context context) {
        return new Intent(context, XMPPMainSerivce.class);
    }

    public static void start(Context context) {
        Intent intentToConnect = makeSelfIntentToConnect(context);
        context.startService(intentToConnect);
    }
}
