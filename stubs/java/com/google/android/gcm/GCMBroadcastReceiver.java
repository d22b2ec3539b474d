// Stand-in for the GCM client's GCMBroadcastReceiver: passes GCM broadcasts on to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, new Intent(intent),
				GCMBaseIntentService.getServiceClassName(context));
	}
}
