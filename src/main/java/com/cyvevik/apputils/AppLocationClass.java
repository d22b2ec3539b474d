/*
 * Keeps one process-wide wrapper around the Play services location client, which connects on
 * demand and hands the current location to whichever activity is attached. Callers attach an
 * activity and start the connection with startServices. When onConnected fires, periodic updates
 * are requested (20 s interval, high accuracy) and the last known fix is passed on according to
 * the attached activity's runtime type. onLocationChanged forwards new fixes only to
 * NearbyActivity. stopServices removes updates, disconnects and detaches the activity, so
 * mActivity and mContext are shared state that each startServices call replaces.
 */
package com.cyvevik.apputils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.cyvevik.AddAttachmentActivity;
import com.cyvevik.NearbyActivity;
import com.cyvevik.SettingsActivity;

public class AppLocationClass implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Created once in the constructor, with this object handling both connection and failure
	 * callbacks; every location call below needs it to be connected.
	 */
	private LocationClient mLocationClient;
	
	private LocationRequest mLocationRequest;

	/**
	 * Set by startUpdates and cleared by stopUpdates; onConnected checks it again before
	 * requesting updates.
	 */
	boolean mUpdatesRequested = false;

	/**
	 * Callbacks choose what to deliver by this activity's runtime type; while it is null, no
	 * activity receives locations.
	 */
	private Activity mActivity;
	private Context mContext;
	
	private static AppLocationClass sAppLocationClass = null;
	

	/**
	 * Only the first call's application context builds the client; later calls return the same
	 * instance and ignore both arguments, so startServices is how a new activity gets attached.
	 */
	public static AppLocationClass getInstance(final Context context,
			Activity activity) {
		if (sAppLocationClass == null) {
			sAppLocationClass = new AppLocationClass(context.getApplicationContext(), activity);
		}
		return sAppLocationClass;
	}

	/**
	 * Only builds the client and does not connect it; startServices starts the connection.
	 */
	private AppLocationClass(final Context context,
			Activity activity) {
		if (activity != null)
			this.mActivity = activity;
		this.mContext = context;
		initializeLocationServices(context);		
	}

	private void initializeLocationServices(Context context) {
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Set the update interval to 20 seconds
		mLocationRequest.setInterval(20000);
		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the fastest update interval
		mLocationRequest.setFastestInterval(100);
		// Start with updates turned off
		mUpdatesRequested = false;
		// Create a new location client, using the enclosing class to
		// handle callbacks.

		mLocationClient = new LocationClient(context, this, this);		

	}

	/**
	 * A null activity keeps the one already attached. If the client is not connected, a connection
	 * starts and results arrive later in onConnected. If it is connected and a last fix exists,
	 * the fix is delivered at once. servicesConnected also returns false when Play services are
	 * unavailable, and connect is still attempted in that case.
	 */
	public void startServices(Context context, Activity activity) {
		mContext = context.getApplicationContext();
		if (activity != null)
			this.mActivity = activity;
		if (!servicesConnected()) {
			mLocationClient.connect();
		} else if (getLocation() != null && activity != null ) {
			// Reached only with a non-null activity argument, which was just stored in mActivity,
			// so the dispatch targets that activity.
			if (mActivity instanceof NearbyActivity) {
				((NearbyActivity) mActivity).setUpMapIfNeeded();
			}
			else if (mActivity instanceof AddAttachmentActivity) {
				((AddAttachmentActivity) mActivity).receiveCurrentLocation(getLocation());
			}
			else if (mActivity instanceof SettingsActivity) {
				((SettingsActivity) mActivity).receiveCurrentLocation(getLocation());
			}
		} 
	}

	/**
	 * Updates are removed only while connected, since removing them needs a connected client.
	 * The attached activity is let go; startServices attaches one again.
	 */
	public void stopServices() {
		Log.e("stopping service", "-----ok");
		if (mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}
		// Disconnect is called whether or not the client was connected; only the update removal
		// above needs a live connection.
		mLocationClient.disconnect();
		mActivity = null;
	}

	private void startPeriodicUpdates() {
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}

	private void stopPeriodicUpdates() {
		Log.e("remove periodic update method", "remove");
		mLocationClient.removeLocationUpdates(this);		
	}

	/**
	 * Returns true only when Play services are available and the client is connected. When they
	 * are unavailable, the Play services error dialog (request code 70) is shown, but only if one
	 * of the three known activity types is attached.
	 */
	private boolean servicesConnected() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		if (resultCode == ConnectionResult.SUCCESS) {
			return mLocationClient.isConnected();
		} else {
			if (mActivity instanceof NearbyActivity || mActivity instanceof AddAttachmentActivity || mActivity instanceof SettingsActivity) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, mActivity, 70);
			if (errorDialog != null) {
				errorDialog.show();
			}
			}
		}
		return false;
	}

	/**
	 * Null when not connected; when connected, the last known fix, which can itself be null.
	 */
	public Location getLocation() {
		if (servicesConnected()) {
			return mLocationClient.getLastLocation();
		}
		return null;
	}

	/**
	 * The flag is recorded even while disconnected, so a later onConnected still starts updates.
	 */
	public void startUpdates() {
		mUpdatesRequested = true;
		if (servicesConnected())
			startPeriodicUpdates();
	}

	public void stopUpdates() {
		mUpdatesRequested = false;
		if (servicesConnected()) {
			stopPeriodicUpdates();
			Log.e("in stop update", "okkkkkkkkkkkk");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// AddAttachmentActivity and SettingsActivity receive the location even when it is null;
		// NearbyActivity is told only when a fix exists.
		startUpdates();
		if (mActivity instanceof AddAttachmentActivity) {
			((AddAttachmentActivity) mActivity).receiveCurrentLocation(getLocation());
		}
		else if (mActivity instanceof SettingsActivity) {
			((SettingsActivity) mActivity).receiveCurrentLocation(getLocation());
		}
		else if (getLocation() != null && mActivity!=null) {
			if (mActivity instanceof NearbyActivity) {
				((NearbyActivity) mActivity).setUpMapIfNeeded();
			}
		}
		if (mUpdatesRequested) {
			if (servicesConnected()) {
				startPeriodicUpdates();
			}
		}
	}

	@Override
	public void onDisconnected() {
		// Once disconnected, servicesConnected is false, so getLocation yields null here;
		// stopUpdates then only clears the flag.
		if (mActivity instanceof AddAttachmentActivity) {
			((AddAttachmentActivity) mActivity).receiveCurrentLocation(getLocation());
		}
		stopUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		//If activity is of NearbyActivity then need to update current location.
		if (mActivity instanceof NearbyActivity) {
			((NearbyActivity) mActivity).updateUserLocation(location);
		}
	}
}
