/*
 * Shows a saved track on a map and lets the user start a new workout along it. onCreate reads the
 * track id, name, distance and activity type from the launching intent's extras, fills the
 * toolbar, formats the distance through getDistance and getDistanceUnit, and calls drawTrack,
 * which loads the stored positions and fits the map to them. Clicks arrive in onClick. Once GPS is
 * on, the start button leads to startWorkout, which hands the toolbar icon's activity type and the
 * current orientation to the workout screen and closes this one.
 */
package com.lanmelin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.galberia.model.IActivityType;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.MyLocationsController;
import com.lanmelin.controllers.TrackController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Settings;
import com.lanmelin.model.TrackLocation;
import com.lanmelin.model.Units;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.CircleIconView;
import com.lanmelin.view.OnActivitySelectedListener;
import com.lanmelin.view.SafeMapView;

import java.text.DecimalFormat;
import java.util.List;

public class TrackDetails extends MapActivity implements View.OnClickListener, IWorkoutStarter{
	/** Map controllers */
	private MapController mapController;

	/** The currently active map widget */
	private SafeMapView map;
	
	/** Icon of the selected activity type */
	private CircleIconView toolbarIcon;
	
	/**
	 * Positions of the track, loaded by drawTrack and reused by the zoom-to-span button to fit the
	 * map again.
	 */
	private List<TrackLocation> locations;
	
	private TextToSpeechVoicePlayer tts;
	
	private String trackName;
	/**
	 * True when the current configuration is portrait. rotate flips it, and startWorkout forwards
	 * it so the workout screen matches the orientation.
	 */
	private boolean portrait;
	private long trackId;
	
	/**
	 * Track distance from the "trackDistance" extra. getDistance and getDistanceUnit convert it
	 * only for display.
	 */
	private Double distance;
	
	/**
	 * Static, so the value is shared by every instance of this activity. The center button toggles
	 * it and zoom-to-span clears it.
	 */
	private static boolean centering = true;
	// load the orientation extra for the map only first time
	private static boolean checkedOrientation = false;
	
	private static final int PROGRESS_DIALOG = 0;
	private static final int NO_GPS_DIALOG = 2;
	
	/**
	 * Shortens long names for the toolbar. A 25-character name becomes its first 17 characters
	 * plus "...", 20 in all. A name of 19 characters or fewer is returned unchanged.
	 */
	private static String catString(String str)
	{
		if(str.length() > 19)
		{
			return str.substring(0, 17).concat("...");
		}
		else
		{
			return str;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle extras = getIntent().getExtras();
				
		// Requests landscape once per process, and only when a "wt" extra is present and no true
		// "orientation" extra exists. In that case no layout is built here; it is built when the
		// activity is created again. The launching intent must carry extras, because they are read
		// without a null check.
		if(!extras.getBoolean("orientation", false) && !checkedOrientation && extras.containsKey("wt")){
			checkedOrientation = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
		
			try{
			
				// Layout inflation and the view lookups below share one guard, so a failure stops
				// the screen before any field is used half-set.
				setContentView(R.layout.track_details);
				tts = TextToSpeechVoicePlayer.getInstance(getApplicationContext());
		
				// The configuration tells portrait from landscape; the display rotation does not.
				portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
				
				trackId = extras.getLong("TrackId");
				
				toolbarIcon = (CircleIconView)findViewById(R.id.toolbarIcon);
				toolbarIcon.setActivityType(ActivityType.fromInt(extras.getInt("wt")));
				toolbarIcon.setOnClickListener(this);
			
				distance = extras.getDouble("trackDistance");
		
				findViewById(R.id.backButton).setOnClickListener(this);
				findViewById(R.id.startButton).setOnClickListener(this);
				
				map = (SafeMapView)findViewById(R.id.map);
				map.setOnDrawingFailedListener(SafeMapView.spawnDefaultListener(this, false));
				trackName = extras.getString("trackName");
		
				findViewById(R.id.back).setOnClickListener(this);
				findViewById(R.id.rotate).setOnClickListener(this);
				findViewById(R.id.zoomIn).setOnClickListener(this);
				findViewById(R.id.zoomOut).setOnClickListener(this);
				findViewById(R.id.centerBtn).setOnClickListener(this);
				findViewById(R.id.modeBtn).setOnClickListener(this);
				findViewById(R.id.zoomOutToSpanMap).setOnClickListener(this);
				
				//hide rotate, back and center buttons
				findViewById(R.id.rotate).setVisibility(View.INVISIBLE);
				findViewById(R.id.back).setVisibility(View.INVISIBLE);
				findViewById(R.id.centerBtn).setVisibility(View.INVISIBLE);
				
				
				((TextView) findViewById(R.id.trackName)).setText(catString(trackName));
				findViewById(R.id.trackName).setOnClickListener(this);
				
				// "#.##" gives at most two decimals and no trailing zeros: 3.14159 becomes "3.14"
				// and 2.0 becomes "2".
				DecimalFormat parseToTwoDigit = new DecimalFormat("#.##");
				
				((TextView) findViewById(R.id.status)).setText(parseToTwoDigit.format(getDistance(Settings.getInstance().getMetricDistance(this))));
				((TextView) findViewById(R.id.distanceUnit)).setText(getDistanceUnit(Settings.getInstance().getMetricDistance(this)));
				drawTrack();
				
				
			}
			catch (InflateException ex) {
				// If the layout cannot be built, the failure is reported and the screen is closed,
				// because every handler depends on views that would be missing.
				ViewUtils.handleContentViewException(this, ex);
			    finish();
			}
			catch (OutOfMemoryError ex) {
				ViewUtils.handleContentViewException(ex);
			    finish();
			}
		}	
	}
	
	/**
	 * A setting of 1 scales the distance by Units.METER_TO_MILES[1]. For any other setting, values
	 * below the Units.MY_TO_KM threshold are returned as they are, and larger values are divided
	 * by it.
	 */
	private Double getDistance(int metric)
	{

		if (metric == 1)
		{
			return distance * Units.METER_TO_MILES[metric];
		}
		else
		{
			if (distance < Units.MY_TO_KM[metric])
			{
				return distance;
			}else{
				return distance / Units.MY_TO_KM[metric];
			}
		}
	}
	
	private String getDistanceUnit(int metric)
	{
		if (metric == 1)
		{
			return Units.DISTANCE_KM[metric];
		}
		else
		{
			double locationUnit = distance * Units.METER_TO_YARD[metric];
			if (locationUnit < Units.MY_TO_KM[metric])
			{
				return Units.DISTANCE[metric];
			}
			else
			{
				return Units.DISTANCE_KM[metric];
			}
		}	
	}
	
	/**
	 * Draws the track as a blue polyline 5 pixels wide with highlighted checkpoints, then zooms
	 * and centers the map on the span of its positions. Road mode is the starting view.
	 */
	private void drawTrack(){
		locations = MyLocationsController.getInstance(getApplicationContext()).getPozitionsByTrackId(trackId);
		WorkoutOvarlay<TrackLocation> polyline = new WorkoutOvarlay<TrackLocation>(locations, Color.BLUE, 5.0f);
		polyline.setHighlightCheckpoints();

		mapController = map.getController();
		
		MyLocationsController.LocSpan mapSpan = MyLocationsController.getSpan(locations);

		// Zooming to the span first and centering on its midpoint afterwards keeps the whole track
		// in view.
		mapController.zoomToSpan(mapSpan.spanLat, mapSpan.spanLng);
		
		List<Overlay> mapOverlays = map.getOverlays();
		
		//clean overlays
		mapOverlays.clear();
		
		// Overlays are drawn in list order, so the overlay from TrackController sits above the
		// polyline. Clearing the list first stops a second call from stacking duplicates.
		mapOverlays.add(polyline);
		mapOverlays.add(TrackController.generateOverlay(trackId, this));
		
		GeoPoint loc = mapSpan.getCenter();
		mapController.setCenter(loc);
		map.setSatellite(false);
		
	}
	
	/**
	 * Create map loading dialog if requested.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// An indeterminate loading dialog that the user cannot cancel.
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setTitle(R.string.loading_progress_title);
			progressDialog.setMessage(getString(R.string.loading_map_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			break;
		case NO_GPS_DIALOG:
			dialog = DialogController.makeNoGpsDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Switches between satellite and road and updates modeBtn's label to name the other mode.
		if (item.getItemId() == R.id.changeView) {
			if (map.isSatellite()) {
				((TextView) findViewById(R.id.modeBtn)).setText("Hybrid");
				map.setSatellite(false);
			} else {
				((TextView) findViewById(R.id.modeBtn)).setText("Road");
				map.setSatellite(true);
				}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	
	/**
	 * Inflates the menu on first show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}
	
	/**
	 * Switches the menu item title/icon between satellite/map view each time the
	 * menu is displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes the first item of map_menu is the view switch. Its title and icon always offer
		// the mode not currently shown.
		MenuItem changeView = menu.getItem(0);
		if (map.isSatellite()) {
			changeView.setTitle(R.string.map_view);
			changeView.setIcon(R.drawable.map_view);
		} else {
			changeView.setTitle(R.string.satelite_view);
			changeView.setIcon(R.drawable.satelite);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The map shows a recorded track, so MapActivity is told that no route is displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onClick(View v) {
		switch(v.getId()){
			case R.id.backButton:
				finish();
				break;
			case R.id.modeBtn:
				if (map.isSatellite()) {
					((TextView) findViewById(R.id.modeBtn)).setText("Hybrid");
					map.setSatellite(false);
				} else {
					((TextView) findViewById(R.id.modeBtn)).setText("Road");
					map.setSatellite(true);
				}
				break;
	    	case R.id.back:
	    		finish();
	    		break;
	    	case R.id.rotate: 	    
	    		rotate();
	    		break;
	    	case R.id.startButton:
	    		// Without GPS, a dialog is shown instead of a workout. A failure to show it is
	    		// only logged, so the click never crashes the screen.
	    		if(Settings.isGpsEnabled(this))
	    		{
	    			startWorkout();
	    		}
	    		else
	    		{
	    			try
	    			{
	    				showDialog(NO_GPS_DIALOG);
	    			}
	    			catch(Exception e)
	    			{
	    				Log.e("TrackDetails", "Could not show the no-GPS dialog", e);
	    			}
	    		}
	    		break;
	    	case R.id.rotateBtn:
	    		rotate();
	    		break;
	    	case R.id.zoomOut:
	    		mapController.zoomOut();
	    		break;
	    	case R.id.zoomIn:
	    		mapController.zoomIn();
	    		break;
	    	case R.id.centerBtn:
	    		centering = !centering;
	    		break;
	    	case R.id.trackName:
	    		Toast.makeText(this,trackName, Toast.LENGTH_SHORT).show();
	    		break;
	    	case R.id.zoomOutToSpanMap:
	    		// Stops centering, fits the map to the whole track again and returns to road mode.
	    		centering = false;
	    		MyLocationsController.LocSpan mapSpan = MyLocationsController.getSpan(locations);
				mapController.zoomToSpan(mapSpan.spanLat, mapSpan.spanLng);
				GeoPoint loc = mapSpan.getCenter();
				mapController.setCenter(loc);
				((TextView) findViewById(R.id.modeBtn)).setText("Hybrid");
				map.setSatellite(false);
	    		break;
	    	case R.id.toolbarIcon:
	    		try{
		    		
		    		// The dialog opens on the current type. Its listener only updates the icon,
		    		// and startWorkout later reads the icon, so this choice decides the workout
		    		// type.
		    		DialogController.makeActivityTypeSelectionDialog(this, (ActivityType)toolbarIcon.getActivityType(), new OnActivitySelectedListener() {
						
						public void onActivitySelected(IActivityType type) {
							toolbarIcon.setActivityType(type);
						}
					}).show();
	    		}catch(InflateException ex) {
	    			ViewUtils.handleContentViewException(this, ex);
	    		} 
	    		break;
		}
	}

	@Override
	protected void onStart() {
		// Flips satellite and road on each start, keeping modeBtn's label in step. map is null
		// when onCreate only requested the orientation.
		if (map != null) {
			if (map.isSatellite()) {
				((TextView) findViewById(R.id.modeBtn)).setText("Hybrid");
				map.setSatellite(false);
			} else {
				((TextView) findViewById(R.id.modeBtn)).setText("Road");
				map.setSatellite(true);
				}
		}
		super.onStart();
	}
	
	private void rotate()
	{
		if(portrait){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		portrait = !portrait;
		
		// Storing the new orientation in the intent makes the recreated activity skip the one-time
		// landscape request in onCreate.
		getIntent().putExtra("orientation", portrait);
		
	}

	/**
	 * Called when workout is selected.
	 * Selected workout type is saved in preferences.
	 * TTS fires workout selected feedback.
	 */
	public void startWorkout()
	{
	    // The icon, not a field, holds the selected type, so a change made in the selection dialog
	    // is picked up here.
	    final ActivityType selectedType = (ActivityType)((CircleIconView)findViewById(R.id.toolbarIcon)).getActivityType();
	    if(tts != null && Settings.readSystemMessages(getApplicationContext()))
	    {
	    	final SystemVoiceNotifications notifications = new SystemVoiceNotifications(tts, getApplicationContext());
	    	notifications.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_SELECTED, new ActivityType[] {selectedType});
	    }
	    
	    // The chosen type is saved as the last one used.
	    Settings.getInstance().setLastChoosedWorkoutType(this, selectedType);
	    
	    // Settings picks the workout activity from the type and orientation. The extras mark the
	    // workout as started from this track and not from a goal.
	    Intent workot = new Intent(this, Settings.getWorkoutActivity(this, selectedType, portrait))
		.putExtra("orientation", portrait)
		.putExtra("from_goal", false)
		.putExtra("from_track", true)
		.putExtra("wt", selectedType.value())
		.putExtra("trackId", trackId);
		
		startActivity(workot);
		// Finishing means Back from the workout does not return to this screen.
		finish();	
	}
}
