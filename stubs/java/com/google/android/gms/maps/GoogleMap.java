// Stand-in for Play services' GoogleMap: draws nothing, keeps markers, tile overlays, map type and camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<TileOverlayOptions> mTileOverlays = new ArrayList<TileOverlayOptions>();
	private final UiSettings mUiSettings = new UiSettings();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * The real map returns a TileOverlay; nobody here uses it.
	 */
	public void addTileOverlay(TileOverlayOptions options) {
		mTileOverlays.add(options);
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	/**
	 * Moves at once; there is no animation to show.
	 */
	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.getCameraPosition();
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * Stand-in only (for tests): the markers now on the map, oldest first.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/**
	 * Stand-in only (for tests): the tile overlays added to the map.
	 */
	public List<TileOverlayOptions> getTileOverlays() {
		return new ArrayList<TileOverlayOptions>(mTileOverlays);
	}
}
