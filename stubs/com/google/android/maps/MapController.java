// Stand-in for the Maps add-on's MapController (no map renderer here): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/** Returns the zoom level set, within 1..21. */
	public int setZoom(int zoomLevel) {
		map.setZoom(zoomLevel);
		return map.getZoomLevel();
	}

	public boolean zoomIn() {
		int before = map.getZoomLevel();
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = map.getZoomLevel();
		return setZoom(before - 1) != before;
	}

	/** Moves at once: there is nothing to animate without tiles. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.setCenter(point);
	}

	/** Zooms to the closest level that shows the span, now or once the view has a size. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		map.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
