package com.cyvevik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.service.ContentObserverService;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        //starting content observer service service on device boot
        context.startService(new Intent(context, ContentObserverService.class));

        // A saved name marks a registered user. Before registration, only the content observer
        // service is started after boot.
        if (AppPreferences.getInstance(context).getName() != null) {//if user has already registered
            context.startService(new Intent(context, XMPPMainSerivce.class));//starting xmpp service
        }
    }
}
