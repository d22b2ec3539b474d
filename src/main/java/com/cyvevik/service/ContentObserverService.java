package com.cyvevik.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.network.NetworkCommonMethods;
import com.cyvevik.network.NetworkStatus;

/**
 * Watches the phone book. On a change the numbers are saved again in the database; when that is
 * done (IF_CONTACT_UPDATED) the contact book is sent to the server if the user is registered and
 * online.
 */
public class ContentObserverService extends Service {

	private ContentObserver mContactObserver;

	@Override
	public IBinder onBind(Intent intent) {
		// This service is started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContactObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.e(getClass().getName(), "Contact book changed");
				AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
				appPreferences.setContactBookUpdated(true);
				// A running scan reads the changed phone book too
				if (!appPreferences.isSaveAllPhoneNumberMethodCalled()) {
					AppUtilMethods.saveAllPhoneNumberInDatabase(getApplicationContext());
				}
			}
		};
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, mContactObserver);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver,
				new IntentFilter(AppConstants.IF_CONTACT_UPDATED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mContactObserver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
		super.onDestroy();
	}

	/**
	 * Sent by saveAllPhoneNumberInDatabase when the numbers are saved and a name is stored.
	 */
	private BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppPreferences.getInstance(getApplicationContext()).getName() != null
					&& NetworkStatus.isNetworkConnected(getApplicationContext())) {
				NetworkCommonMethods.callContactBookWebService(getApplicationContext());
			}
		}
	};

}
