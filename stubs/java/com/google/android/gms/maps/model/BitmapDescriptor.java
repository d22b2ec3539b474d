// Stand-in for Play services' BitmapDescriptor: names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/**
	 * Stand-in only (for tests): the drawable resource id.
	 */
	public int getResourceId() {
		return mResourceId;
	}
}
