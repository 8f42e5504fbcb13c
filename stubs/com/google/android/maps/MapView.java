// Stand-in for the Maps add-on's MapView (no map tiles or map service here). It keeps the centre,
// zoom level, a requested span and the satellite switch, draws a plain background (light for the
// road map, dark for satellite) and then its overlays, projects points with the usual web
// Mercator of 256-pixel tiles around its centre, and offers a tap to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	/** A span asked for before the view had a size; fitted when it gets one. */
	private int spanLatE6, spanLonE6;
	private float downX, downY;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		spanLatE6 = spanLonE6 = 0;
		invalidate();
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		spanLatE6 = Math.abs(latSpanE6);
		spanLonE6 = Math.abs(lonSpanE6);
		if (getWidth() > 0 && getHeight() > 0) fitSpan();
	}

	/** The deepest zoom at which the span fits the view. */
	private void fitSpan() {
		double cos = Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (spanLonE6 / 360e6 * world(level) > getWidth()
				|| spanLatE6 / 360e6 * world(level) / cos > getHeight())) {
			level--;
		}
		setZoom(level);
	}

	private static double world(int level) {
		return 256.0 * (1 << level);
	}

	private double x(GeoPoint p) {
		return (p.getLongitudeE6() / 360e6 + 0.5) * world(zoom);
	}

	private double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * world(zoom);
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				out.set((int) Math.round(x(in) - x(center) + getWidth() / 2.0),
						(int) Math.round(y(in) - y(center) + getHeight() / 2.0));
				return out;
			}

			public GeoPoint fromPixels(int px, int py) {
				double wx = (x(center) + px - getWidth() / 2.0) / world(zoom);
				double wy = (y(center) + py - getHeight() / 2.0) / world(zoom);
				double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy) * 2 * Math.PI)) - Math.PI / 2);
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((wx - 0.5) * 360e6));
			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (spanLatE6 != 0 || spanLonE6 != 0) fitSpan();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(236, 232, 220));
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
	}

	/** A touch that ends where it began is a tap, offered to the topmost overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(ev.getX() - downX, ev.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			GeoPoint tap = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(tap, this)) break;
			}
		}
		return true;
	}
}
