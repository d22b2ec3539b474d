package com.cyvevik.apputils;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class MapBoxOnlineTileProvider extends UrlTileProvider {

	/**
	 * Defines the URL format. replace first %s with your MAPID, %d with zoom
	 * level, %d with Tile X (from left) and %d with tile Y (from top)
	 */
	private static final String FORMAT = "http://api.tiles.mapbox.com/v3/%s/%d/%d/%d.png";

	/** mapbox ID */
	private String mMapIdentifier;

	/**
	 * creates a new online tile provider
	 * 
	 * @param mapbox_mapIdentifier the mapbox map ID
	 */
	public MapBoxOnlineTileProvider(String mapbox_mapIdentifier) {
		super(256, 256); // tiles are 256x256 pixels
		mMapIdentifier = mapbox_mapIdentifier;
	}

	@Override
	public URL getTileUrl(int x, int y, int z) {
		URL url = null;
		try {
			url = new URL(String.format(FORMAT, this.mMapIdentifier, z, x, y));
		} catch (MalformedURLException e) {
		}

		return url;
	}

}
