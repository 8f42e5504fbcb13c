package com.lanmelin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.lanmelin.model.MyLocation;

import java.util.List;

/**
 * Map overlay drawing a workout or track as a line through its points. A step that begins or ends
 * at a pause point is left out, the same steps CurrentWorkout adds no distance for. Checkpoints
 * get a dot once setHighlightCheckpoints has been called.
 */
public class WorkoutOvarlay<T extends MyLocation> extends Overlay {
	/** Colour of a track drawn under the live route. */
	public static final int DEFAULT_TRACK_COLOR = Color.rgb(230, 120, 20);

	/** Read on every draw, so points added later show on the next repaint. */
	private final List<T> points;
	private final Paint linePaint = new Paint();
	private final Paint checkpointPaint = new Paint();
	private boolean highlightCheckpoints;

	public WorkoutOvarlay(List<T> points, int color, float strokeWidth) {
		this.points = points;

		linePaint.setColor(color);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setAntiAlias(true);

		checkpointPaint.setColor(color);
		checkpointPaint.setStyle(Paint.Style.FILL);
		checkpointPaint.setAntiAlias(true);
	}

	public void setHighlightCheckpoints() {
		highlightCheckpoints = true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || points == null) return;

		Projection projection = mapView.getProjection();
		Path path = new Path();
		Point p = new Point();
		float radius = linePaint.getStrokeWidth() * 2;
		MyLocation prev = null;

		// By index, as a live workout keeps adding points while the map draws.
		for (int i = 0; i < points.size(); i++) {
			MyLocation loc = points.get(i);
			projection.toPixels(loc.getPoint(), p);
			if (prev == null || prev.isPause() || loc.isPause()) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
			prev = loc;
		}
		canvas.drawPath(path, linePaint);

		// Dots go over the line.
		if (highlightCheckpoints) {
			for (int i = 0; i < points.size(); i++) {
				MyLocation loc = points.get(i);
				if (loc.isCheckpoint()) {
					projection.toPixels(loc.getPoint(), p);
					canvas.drawCircle(p.x, p.y, radius, checkpointPaint);
				}
			}
		}
	}
}
