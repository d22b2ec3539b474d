// Stand-in for Play services' UiSettings: remembers whether the zoom buttons are wanted.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
