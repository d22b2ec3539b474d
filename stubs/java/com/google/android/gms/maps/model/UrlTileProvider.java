// Stand-in for Play services' UrlTileProvider: names each tile's URL; the stand-in map fetches and draws no tiles.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

	/**
	 * width and height are the tile size in pixels, which only matters when tiles are drawn.
	 */
	public UrlTileProvider(int width, int height) {
	}

	public abstract URL getTileUrl(int x, int y, int zoom);
}
