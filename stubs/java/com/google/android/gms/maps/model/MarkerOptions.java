// Stand-in for Play services' MarkerOptions: position and icon of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
