// Stand-in for Play services' TileOverlayOptions: the tile provider of an overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider mTileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mTileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}
}
