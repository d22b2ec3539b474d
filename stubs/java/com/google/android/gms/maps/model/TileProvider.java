// Stand-in for Play services' TileProvider: marks a source of map tiles (the stand-in map draws none).
package com.google.android.gms.maps.model;

public interface TileProvider {
}
