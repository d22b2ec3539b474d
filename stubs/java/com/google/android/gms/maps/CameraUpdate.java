// Stand-in for Play services' CameraUpdate: the camera position a GoogleMap moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		mCameraPosition = cameraPosition;
	}

	CameraPosition getCameraPosition() {
		return mCameraPosition;
	}
}
