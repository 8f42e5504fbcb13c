// Stand-in for the Maps add-on's Projection (no map renderer here): converts between points and
// the pixels of the MapView that gave it.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills out (or a new Point if out is null) with the pixel of the point, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
