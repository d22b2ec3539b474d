// Stand-in for Play services' LocationRequest: interval, fastest interval and priority of an update request.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	// Defaults of the real class: one hour, a sixth of it, balanced power. LocationClient asks
	// LocationManager for fixes at the fastest interval, the rate the real client may deliver at.
	private long mInterval = 3600000;
	private long mFastestInterval = 600000;
	private int mPriority = 102;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}
}
