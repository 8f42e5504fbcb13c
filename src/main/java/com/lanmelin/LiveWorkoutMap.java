/*
 * Shows the running workout on a map with two flippable stat panels, and keeps both up to date as
 * the workout changes. onCreate inflates the layout, can attach a track to the shared
 * CurrentWorkout instance, and registers this activity as its observer. onStart sets the stat
 * labels and units from the pace and metric settings. Each update call rebuilds the route and
 * track overlays and refreshes every stat value. finish stores the flipper positions and the
 * portrait flag for the next launch, and finish and onDestroy both unregister the observer.
 */
package com.lanmelin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.MyLocationsController;
import com.lanmelin.controllers.TrackController;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.TrackLocation;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.MapStatsView;
import com.lanmelin.view.SafeMapView;
import com.lanmelin.view.SelectionCircleGroup;

import java.util.Observable;
import java.util.Observer;

import org.jetbrains.annotations.Nullable;

public class LiveWorkoutMap extends MapActivity implements Observer,
View.OnClickListener {

	private static final String TAG = "LiveWorkoutMap";
	/**
	 * Preference key in the "SP_MAP" file that holds the portrait flag; true means the screen was
	 * last in portrait.
	 */
	private static final String LAST_ORIENTATION = "last_orientation";

	public static final String EXTRAS_KEY_TRACK_ID_LONG = "trackId";
	public static final String EXTRAS_KEY_TRACK_SET_BOOL = "from_track";

	private CurrentWorkout currentWorkout;
	private SafeMapView map;
	private MapController mapController;
	private boolean paceView;
	/**
	 * Distance-unit setting: 0 selects the metric unit strings in onStart, and any other value
	 * selects imperial; it is also passed to each workout string getter.
	 */
	private int msd;
	private ViewFlipper left;
	private ViewFlipper right;
	private SharedPreferences sp;

	/**
	 * Portrait state as this activity last knew it; rotate flips it, and onPause and finish save
	 * it under LAST_ORIENTATION.
	 */
	private boolean portrait;

	/**
	 * Static, so these values carry across instances of this activity; finish sets both back to
	 * their defaults, and onPause also clears checkedOrientation.
	 */
	private static boolean centering = true;
	private static boolean checkedOrientation = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every start, so units follow a setting changed while the screen was
		// hidden.
		msd = Settings.getInstance().getMetricDistance(this);

		// Setting displays for speed and avg speed
		if (paceView = Settings.getInstance().displayPace(this)) {
			setStatsName(R.id.speedLayout, R.string.pace_string);
			setStatsName(R.id.avgSpeedLayout, R.string.pace_avg);
		}

		if (msd == 0) {// metric
			setStatsUnit(R.id.speedLayout,
					(paceView ? R.string.pace_measure_unit
							: R.string.speed_measure_unit));
			setStatsUnit(R.id.distanceLayout,
					R.string.distance_measure_unit);
			setStatsUnit(R.id.altitudeLayout,
					R.string.distance_measure_unit_meters);
		} else {
			setStatsUnit(R.id.speedLayout,
					(paceView ? R.string.pace_measure_unit_imperial
							: R.string.speed_measure_unit_imperial));
			setStatsUnit(R.id.distanceLayout,
					R.string.distance_measure_unit_imperial);
			setStatsUnit(R.id.altitudeLayout,
					R.string.altitude_measure_unit_imperial);
		}
		// Climb and average speed copy their units from the altitude and speed fields, so these
		// calls must come after those fields are set; for example, metric with pace on gives
		// average speed the pace_measure_unit text.
		setStatsUnit(
				R.id.climbLayout,
				((MapStatsView) findViewById(R.id.altitudeLayout))
						.getUnit());
		setStatsUnit(
				R.id.avgSpeedLayout,
				((MapStatsView) findViewById(R.id.speedLayout)).getUnit());

		// update ignores its arguments, so this fills in the stats right away instead of waiting
		// for the next workout change.
		if (currentWorkout != null) {
			update(null, null);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			try {
				this.setContentView(R.layout.active_workout_map);

				Bundle extras = getIntent().getExtras();

				final boolean isTrackSet = extras.getBoolean(
						LiveWorkoutMap.EXTRAS_KEY_TRACK_SET_BOOL, false);

				msd = Settings.getInstance().getMetricDistance(this);

				sp = getSharedPreferences("SP_MAP", 0);
				// Landscape is forced only when the saved flag is false, meaning the last session
				// ended in landscape; with nothing saved, the intent's "orientation" extra
				// decides, and it defaults to true, which forces nothing.
				if (!sp.getBoolean(
						LAST_ORIENTATION,
						getIntent().getExtras().getBoolean("orientation",
								true))) {
					if (!checkedOrientation) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						checkedOrientation = true;
					}
				}

				// Taken from the real configuration, so rotate switches away from the orientation
				// actually shown.
				portrait = (getResources().getConfiguration()
						.orientation == Configuration.ORIENTATION_PORTRAIT);

				map = (SafeMapView) this.findViewById(R.id.live_map);
				map.setOnDrawingFailedListener(SafeMapView
						.spawnDefaultListener(this, true));

				map.setSatellite(false);

				mapController = map.getController();
				mapController.setZoom(16);

				currentWorkout = CurrentWorkout.getInstance();

				if (currentWorkout != null) {
					if (isTrackSet) {
						// The track is attached before this activity starts observing, so the
						// first update already draws it.
						CurrentWorkout.attachTrackToInstance(TrackController
								.getTrackById(
										extras.getLong(LiveWorkoutMap.EXTRAS_KEY_TRACK_ID_LONG),
										this));
					}
					// Paired with deleteObserver in finish() and onDestroy(); without that the workout would keep
					// calling into a closed screen.
					currentWorkout.addObserver(this);

					left = (ViewFlipper) findViewById(R.id.leftStatsView);
					right = (ViewFlipper) findViewById(R.id.rightStatsView);

					// Restores the panels that finish saved with setLeftMapDisplay and
					// setRightMapDisplay.
					left.setDisplayedChild(Settings.getLeftMapDisplay(this));
					right
							.setDisplayedChild(Settings.getRightMapDisplay(this));

					findViewById(R.id.back).setOnClickListener(this);
					findViewById(R.id.rotate).setOnClickListener(this);

					findViewById(R.id.zoomIn).setOnClickListener(this);
					findViewById(R.id.zoomOut).setOnClickListener(this);
					findViewById(R.id.centerBtn).setOnClickListener(this);
					findViewById(R.id.modeBtn).setOnClickListener(this);
					findViewById(R.id.zoomOutToSpanMap)
							.setOnClickListener(this);

					left.setOnClickListener(this);
					right.setOnClickListener(this);
				} else {
					Log.e(TAG, "No workout to show map for");
					finish();
				}
			} catch (InflateException ex) {
				ViewUtils.handleContentViewException(this, ex);
				finish();
			} catch (OutOfMemoryError e) {
				ViewUtils.handleContentViewException(e);
				finish();
			}
		} catch (NoClassDefFoundError e) {
			Log.e(TAG, "Cannot create map?", e);
			Toast.makeText(this, R.string.unable_to_complete_operation,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;// don't change, needed here
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.live_map_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When map is null this stays false, so the menu is not shown; continue and stop are
		// enabled only while paused, pause only while running, and all three are disabled when
		// there is no workout service.
		boolean ans = false;
		if (currentWorkout != null
				&& currentWorkout.getWorkoutService() != null) {
			if (currentWorkout.getWorkoutService().isPaused()) {
				menu.findItem(R.id.continue_in_menu).setEnabled(true);
				menu.findItem(R.id.pause_in_menu).setEnabled(false);
				menu.findItem(R.id.stop_in_menu).setEnabled(true);
			} else {
				menu.findItem(R.id.continue_in_menu).setEnabled(false);
				menu.findItem(R.id.pause_in_menu).setEnabled(true);
				menu.findItem(R.id.stop_in_menu).setEnabled(false);
			}
		} else {
			Log
					.w(TAG,
							"Unable to determine if workout is paused, disabling everything");
			menu.findItem(R.id.continue_in_menu).setEnabled(false);
			menu.findItem(R.id.pause_in_menu).setEnabled(false);
			menu.findItem(R.id.stop_in_menu).setEnabled(false);
		}
		if (map != null) {
			MenuItem mapItem = menu.findItem(R.id.change_map_view);
			// The title and label name the mode a tap would switch to, not the current mode.
			if (map.isSatellite()) {
				mapItem.setTitle(R.string.map_view);
				mapItem.setIcon(R.drawable.map_view);
				((TextView) findViewById(R.id.modeBtn)).setText("Road");
			} else {
				mapItem.setTitle(R.string.satelite_view);
				mapItem.setIcon(R.drawable.satelite);
				((TextView) findViewById(R.id.modeBtn)).setText("Hybrid");
			}
			ans = super.onPrepareOptionsMenu(menu);
		}
		return ans;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The continue and pause cases call the service without a null check; they depend on
		// onPrepareOptionsMenu enabling those items only when a service exists.
		switch (item.getItemId()) {
		case R.id.music_player_in_menu:
			Settings.getMusicPlayer(this).start(this);
			break;
		case R.id.change_map_view:
			if (map.isSatellite()) {
				item.setTitle(R.string.satelite_view);
				item.setIcon(R.drawable.satelite);
				((TextView) findViewById(R.id.modeBtn))
						.setText("Hybrid");
				map.setSatellite(false);
			} else {
				item.setTitle(R.string.map_view);
				item.setIcon(R.drawable.map_view);
				((TextView) findViewById(R.id.modeBtn))
						.setText("Road");
				map.setSatellite(true);
			}
			break;
		case R.id.continue_in_menu:
			currentWorkout.getWorkoutService().continueWorkout();
			break;
		case R.id.pause_in_menu:
			currentWorkout.getWorkoutService().pauseWorkout();
			break;
		case R.id.stop_in_menu:
			GoalStart.setEndFlag();
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Writes the same value into both flippers; unlike setStatsName there are no null checks, so
	 * each id must exist in both.
	 */
	private void updateStatsValue(int resourceId, CharSequence value) {
		((MapStatsView) left.findViewById(resourceId)).setValue(value);
		((MapStatsView) right.findViewById(resourceId))
				.setValue(value);
	}

	private void updateStatsColor(int resourceId, boolean red) {
		((MapStatsView) left.findViewById(resourceId))
				.setRedBackground(red);
		((MapStatsView) right.findViewById(resourceId))
				.setRedBackground(red);
	}

	/**
	 * Skips a flipper that is still null or lacks the child, so it can run before the panels are
	 * found.
	 */
	private void setStatsName(int resourceId, int nameId) {
		CharSequence name = getText(nameId);
		if (left != null) {
			View child = left.findViewById(resourceId);
			if (child != null) {
				((MapStatsView) child).setLabel(name);
			}
		}
		if (right != null) {
			View child = right.findViewById(resourceId);
			if (child != null) {
				((MapStatsView) child).setLabel(name);
			}
		}
	}

	private void setStatsUnit(int resourceId, CharSequence unit) {
		if (left != null) {
			View child = left.findViewById(resourceId);
			if (child != null) {
				((MapStatsView) child).setUnit(unit);
			}
		}
		if (right != null) {
			View child = right.findViewById(resourceId);
			if (child != null) {
				((MapStatsView) child).setUnit(unit);
			}
		}
	}

	private void setStatsUnit(int resourceId, int unitId) {
		setStatsUnit(resourceId, getText(unitId));
	}

	/**
	 * Requests the opposite orientation and flips the flag to match what was requested.
	 */
	private void rotate() {
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		portrait = !portrait;
	}

	@Override
	public void update(@Nullable Observable observable, @Nullable Object data) {
		// Nothing is drawn until the workout has a location; all overlays are cleared and rebuilt
		// on every call, and the route is added last so it draws over the track.
		if (currentWorkout.hasLocation()) {
			map.getOverlays().clear();
			final WorkoutOvarlay<MyLocation> routeOverlay = new WorkoutOvarlay<MyLocation>(
					currentWorkout.workout.locations,
					Color.BLUE,
					5.0f);

			if (currentWorkout.hasTrack()) {
				final WorkoutOvarlay<TrackLocation> trackOverlay = new WorkoutOvarlay<TrackLocation>(
						currentWorkout.getTrackLocations(),
						WorkoutOvarlay.DEFAULT_TRACK_COLOR,
						3.0f);
				trackOverlay.setHighlightCheckpoints();
				map.getOverlays().add(trackOverlay);
				map.getOverlays()
						.add(
								TrackController.generateOverlay(
										currentWorkout.getTrackId(), this));
				map.postInvalidate();
			}
			map.getOverlays().add(routeOverlay);

			// animateTo already repaints the map; otherwise an invalidate is posted only when
			// there is no track, because the track branch posted one already.
			if (centering) {
				mapController.animateTo(currentWorkout
						.getCurrentPoint());
			} else if (!currentWorkout.hasTrack()) {
				map.postInvalidate();
			}

			updateStatsValue(R.id.speedLayout,
					(paceView ? currentWorkout
							.getCurrentPaceString(msd) : currentWorkout
							.getCurrentSpeedString(msd)));
			// Two decimals: a distance of 3.14159 is shown as "3.14".
			updateStatsValue(R.id.distanceLayout, String.format("%.2f",
					(float) currentWorkout.workout.getDistanceKM(msd)));
			updateStatsValue(R.id.hrLayout, currentWorkout.getHRStr());
			updateStatsColor(R.id.hrLayout,
					currentWorkout.isInHrWarningZone());
			updateStatsValue(R.id.caloriesLayout, currentWorkout.workout
					.getCalloriesStr());
			updateStatsValue(R.id.altitudeLayout, currentWorkout
					.getAltitudeStr(msd));

			if (currentWorkout.workout != null) {
				// Average heart rate is rounded to an int before formatting: 142.6 becomes 143.
				updateStatsValue(R.id.avgHrLayout,
						HeartBeatController.heartRateToString((int) Math
								.round(currentWorkout.workout
										.getAverageHeartrate(this, true))));
				updateStatsValue(R.id.climbLayout,
						currentWorkout.workout
						.getClimbStr(msd));
				updateStatsValue(R.id.avgSpeedLayout,
						(paceView ? currentWorkout.workout
								.getAvgPaceStr(msd)
								: currentWorkout.workout
								.getAvgSpeedStr(msd)));
			}

		}
	}

	@Override
	public void finish() {
		// Resets the static flags so the next launch starts with centering on and the orientation
		// check redone.
		checkedOrientation = false;
		if (currentWorkout != null) {
			currentWorkout.deleteObserver(this);
		}
		// Request code 42 goes with the intent from WorkoutService.getLastSourceFilter;
		// startActivityIfNeeded starts it only when the result needs a new activity.
		startActivityIfNeeded(new Intent(WorkoutService
				.getLastSourceFilter()), 42);
		centering = true;

		// The views are null-checked because finish can run before the layout was inflated.
		View v = findViewById(R.id.leftStatsView);
		if (v != null) {
			Settings.setLeftMapDisplay(this, ((ViewFlipper) v)
					.getDisplayedChild());
		}
		v = findViewById(R.id.rightStatsView);
		if (v != null) {
			Settings.setRightMapDisplay(this,
					((ViewFlipper) v).getDisplayedChild());
		}
		if (sp != null) {
			sp.edit().putBoolean(LAST_ORIENTATION, portrait)
					.commit();
		}

		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		checkedOrientation = false;
		// The orientation is saved here as well as in finish, so it is kept even when the activity
		// stops without finishing.
		sp.edit().putBoolean(LAST_ORIENTATION, portrait).commit();
	}

	@Override
	protected void onDestroy() {
		// Unregisters again for the case of destruction without finish, such as recreation after a
		// configuration change.
		if (currentWorkout != null) {
			currentWorkout.deleteObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Tapping a panel advances it through ViewUtils.safelySwitchView, with the other flipper
		// passed in, and moves the selection circles on by one.
		case R.id.leftStatsView:
			ViewFlipper vf = (ViewFlipper) v;
			vf.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_top));
			ViewUtils.safelySwitchView(vf, right);
			((SelectionCircleGroup) findViewById(R.id.scg))
					.selectNext();
			break;
		case R.id.rightStatsView:
			vf = (ViewFlipper) v;
			vf.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_top));
			ViewUtils.safelySwitchView(vf, left);
			((SelectionCircleGroup) findViewById(R.id.scg))
					.selectNext();
			break;
		case R.id.rotate:
			rotate();
			break;
		case R.id.zoomIn:
			// Running out of memory while zooming is logged and ignored, so the screen stays open.
			try {
				mapController.zoomIn();
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Device is low on memory, could not zoom in", e);
			}
			break;
		case R.id.zoomOut:
			try {
				mapController.zoomOut();
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Device is low on memory, could not zoom out", e);
			}
			break;
		case R.id.modeBtn:
			if (map.isSatellite()) {
				((TextView) findViewById(R.id.modeBtn))
						.setText(R.string.Hybrid_string);
				map.setSatellite(false);
			} else {
				((TextView) findViewById(R.id.modeBtn))
						.setText(R.string.Road_string);
				map.setSatellite(true);
			}

			break;
		case R.id.centerBtn:

			// Toggles centering and shows a toast with the new state; the next update then follows
			// the current point or leaves the view where it is.
			centering = !centering;
			String msg;
			if (centering) {
				msg = LiveWorkoutMap.this.getString(R.string.center_on);
			} else {
				msg = LiveWorkoutMap.this.getString(R.string.center_off);
			}
			Toast.makeText(LiveWorkoutMap.this, msg, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.zoomOutToSpanMap:
			// Turns centering off so the next update does not pull the view back, then zooms and
			// centres on the span of all recorded locations.
			centering = false;
			MyLocationsController.LocSpan ls;
			ls = MyLocationsController
					.getSpan(currentWorkout.workout.locations);
			mapController.zoomToSpan(ls.spanLat, ls.spanLng);
			mapController.setCenter(ls.getCenter());
			break;
		default:
			break;
		}

	}

}
