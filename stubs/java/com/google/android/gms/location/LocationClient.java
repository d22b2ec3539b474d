// Stand-in for Play services' LocationClient: hands on the fixes Android's LocationManager reports.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager mLocationManager;
	private final ConnectionCallbacks mConnectionCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// Each app listener with the LocationManager listener that forwards to it.
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	private boolean mConnecting;
	private boolean mConnected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mConnectionCallbacks = connectionCallbacks;
	}

	/**
	 * Connecting cannot fail; onConnected follows on the main looper like the real client's reply.
	 */
	@Override
	public void connect() {
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// disconnect() before this ran cancels the connection.
				if (!mConnecting)
					return;
				mConnecting = false;
				mConnected = true;
				mConnectionCallbacks.onConnected(null);
			}
		});
	}

	/**
	 * Like the real client, an explicit disconnect does not call onDisconnected.
	 */
	@Override
	public void disconnect() {
		for (android.location.LocationListener forwarder : mListeners.values()) {
			mLocationManager.removeUpdates(forwarder);
		}
		mListeners.clear();
		mConnecting = false;
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * The newest last known fix of the GPS, network and passive providers, or null.
	 */
	public Location getLastLocation() {
		Location best = null;
		List<String> providers = mLocationManager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			if (!providers.contains(provider))
				continue;
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	/**
	 * High accuracy listens to GPS and network, any other priority to network only. A listener
	 * that is already registered gets the new request in place of the old one.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			// Abstract before API 30.
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, forwarder);
		String[] wanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		List<String> providers = mLocationManager.getAllProviders();
		for (String provider : wanted) {
			if (providers.contains(provider))
				mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0,
						forwarder, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = mListeners.remove(listener);
		if (forwarder != null)
			mLocationManager.removeUpdates(forwarder);
	}
}
