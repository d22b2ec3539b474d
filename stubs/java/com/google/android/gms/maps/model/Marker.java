// Stand-in for Play services' Marker: a marker on a stand-in GoogleMap that can be removed again.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	// The map's marker list this marker is in.
	private final List<Marker> mMapMarkers;

	/**
	 * Made by GoogleMap.addMarker, which adds it to mapMarkers.
	 */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		mPosition = options.getPosition();
		mIcon = options.getIcon();
		mMapMarkers = mapMarkers;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	/**
	 * Stand-in only (for tests): the icon the marker was added with.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void remove() {
		mMapMarkers.remove(this);
	}
}
