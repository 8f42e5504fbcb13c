// Stand-in for the Maps add-on's Overlay (no map renderer here): something a MapView draws over
// its map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true if the tap was handled; the MapView then offers it to no other overlay. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
