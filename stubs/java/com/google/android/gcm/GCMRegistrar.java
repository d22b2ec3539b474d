// Stand-in for the GCM client's GCMRegistrar: registers locally (no Google servers) and keeps the id in the app's preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Any device can register with the stand-in, so there is nothing to check.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The stand-in delivers straight to <package>.GCMIntentService, so no manifest entry is
	 * needed for it to work.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a new registration id and delivers it the way GCM does: a REGISTRATION intent to
	 * <package>.GCMIntentService, which stores it and calls onRegistered. So the id is there
	 * only after that service has run.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
				"APA91" + UUID.randomUUID().toString().replace("-", ""));
		GCMBaseIntentService.runIntentInService(context, intent,
				GCMBaseIntentService.getServiceClassName(context));
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
