/*
 * Shows one workout's route on a map, all set up in onCreate. The workout comes from
 * SelectedWorkout, its locations are loaded if missing, one overlay draws the route, and the map
 * is zoomed and centred on the span of the locations. Each failure caught here finishes the
 * activity after reporting it.
 */
package com.lanmelin;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.MyLocationsController;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Workout;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.SafeMapView;

/**
 * Shows the route of the finished workout held in SelectedWorkout, framed so the whole route fits.
 */
public class WorkoutMap extends MapActivity {
	private static final String TAG = "WorkoutMap";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			setContentView(R.layout.workout_map);

			SafeMapView map = (SafeMapView) findViewById(R.id.map);
			map.setOnDrawingFailedListener(SafeMapView.spawnDefaultListener(this, true));

			// WorkoutDetails hands the workout over without its locations.
			Workout workout = (Workout) SelectedWorkout.getInstance().workout;
			// Locations already present are reused, not read again.
			if (workout.locations == null) {
				workout.loadLocations(this);
			}

			// Cleared first so that only this workout's line is drawn.
			map.getOverlays().clear();
			map.getOverlays().add(new WorkoutOvarlay<MyLocation>(workout.locations, Color.BLUE, 5.0f));

			MapController mapController = map.getController();
			MyLocationsController.LocSpan mapSpan = MyLocationsController.getSpan(workout.locations);
			// Zooms so the whole latitude and longitude span fits, then centres on the middle of
			// the span.
			mapController.zoomToSpan(mapSpan.spanLat, mapSpan.spanLng);
			mapController.setCenter(mapSpan.getCenter());
			map.setSatellite(false);
		}
		catch (DataRetrievalException e) {
			Log.e(TAG, "Could not get coordinates for the workout", e);
			// The message shown is that of the cause the exception was created with.
			Toast.makeText(this, StringUtils.errorMessageFormat(this, R.string.generic_error, e.getCause().getMessage()), Toast.LENGTH_SHORT).show();
			finish();
		}
		catch (InflateException ex) {
			ViewUtils.handleContentViewException(this, ex);
			finish();
		}
		catch (OutOfMemoryError ex) {
			// Running out of memory while inflating the layout or the map is reported through the
			// overload without a Context.
			ViewUtils.handleContentViewException(ex);
			finish();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route information is displayed on this map.
		return false;
	}
}
