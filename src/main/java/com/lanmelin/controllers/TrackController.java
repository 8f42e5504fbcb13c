/*
 * Reads, deletes and builds map overlays for tracks kept in a local database, and pulls new or
 * changed tracks from a web service into that database. Each database helper creates a fresh
 * adapter, stores it in the shared static field, runs one query and closes it in a finally block.
 * Synchronization downloads the server's track list and counts the entries that are missing
 * locally or newer on the server. It reports that count through a Handler, then fetches each such
 * track in detail and inserts or updates it, sending a progress message after each one. A caller
 * can stop the loop by setting breakTracks, and a nested comparator sorts tracks by distance, name
 * or date.
 */
package com.lanmelin.controllers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.WaypointOverlay;
import com.lanmelin.WaypointOverlayItem;
import com.lanmelin.model.Settings;
import com.lanmelin.providers.Hosts;
import com.lanmelin.model.Track;
import com.lanmelin.model.TrackLocation;
import com.lanmelin.model.Waypoint;
import com.lanmelin.model.WorkoutTrackData;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.providers.SPdbAdapter;
import com.lanmelin.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackController {
	private static final String TAG = "TrackController";
	/**
	 * Each helper overwrites this field with the adapter it creates. synchronizeTrack reopens the
	 * adapter left here by its last getTrackByServerId call instead of creating its own.
	 */
	private static SPdbAdapter dbAdapter;
	/**
	 * Both endpoint templates pass through Hosts.url before use. In the track template, the
	 * [TrackId] placeholder is replaced with the server id of the track.
	 */
	private final static String API_Sync = "http://tracks.example/API/SyncTracks?format=json";
	private final static String API_Track = "http://tracks.example/API/GetTrack/[TrackId]?format=json";
	/**
	 * synchronizeTrack resets this to false at its start. It checks the flag before each download
	 * iteration and again after the per-track lookups, so setting it to true ends the loop at the
	 * next check.
	 */
	public static boolean breakTracks = false;
	/**
	 * These are the Bundle keys of the progress messages. MAX_KEY holds how many tracks need
	 * downloading, and PROGRESS_KEY holds how many have been stored so far.
	 */
	public static final String MAX_KEY = "maxTracks";
	public static final String PROGRESS_KEY = "syncTracks";


	/**
	 * The class has only static members, so it is never instantiated.
	 */
	private TrackController() {}

    /**
     * Unlike the other helpers, this one lets exceptions from open or fetch propagate to the
     * caller, though close still runs.
     */
    public static List<Track> getTracks(Context c) {
	dbAdapter = new SPdbAdapter(c);
	dbAdapter.open();
	try {
	    return dbAdapter.fetchTracks();
	} finally {
	    dbAdapter.close();
	}
    }

    /**
     * Any exception is logged and turned into null. synchronizeTrack treats null as a track that
     * is not stored locally and downloads it as new.
     */
    private static Track getTrackByServerId(long Id, Context cntx){
	try {
	    dbAdapter = new SPdbAdapter(cntx);
	    dbAdapter.open();
	    try{				
		return dbAdapter.fetchTrackByServerId(Id);
	    }
	    finally
	    {
	    	dbAdapter.close();
	    }
	} catch (Exception e) {
	    Log.w(TAG, "Could not get track", e);
	    return null;
	}
    }


    /**
     * Method used for deleting the track
     * 
     * @param track
     *            -track which will be deleted
     * @param cntx
     *            - activity context
     * @return boolean - deleted or not deleted track.
     */

    public static boolean deleteTrack(Track track, Context cntx) {
	// Returns true only when both the row delete and the image delete finish without throwing. The
	// adapter is closed in the finally block before the method returns.
	try {
	    dbAdapter = new SPdbAdapter(cntx);
	    dbAdapter.open();
	    try {
		dbAdapter.deleteTrack(track);
		deleteImageInternalStorage(track.serverId, cntx);
	    } finally {
	    	dbAdapter.close();
	    }
	    return true;
	} catch (Exception e) {
	    Log.e(TAG, "Could not delete track", e);
	    return false;
	}
    }



    /**
     * Method used for getting track from database
     * 
     * @param Id
     *            - db track id
     * @param cntx
     *            - context
     * @return Track - return found track.
     */
    public static Track getTrackById(long Id, Context cntx) {
	Track track = null;
	try {
	    dbAdapter = new SPdbAdapter(cntx);
	    dbAdapter.open();
	    try {
		// If this lookup yields null, the position assignment below throws, and the catch turns
		// that into a null return.
		track = dbAdapter.fetchTrackById(Id);
		List<TrackLocation> poz = dbAdapter.fetchPositionsByTrackId(Id);
		track.position = poz;
	    } finally {
		dbAdapter.close();
	    }
	} catch (Exception o) {
	    Log.e(TAG, "Unable to retrieve track", o);
	    track = null;
	}
	return track;
    }

    /**
     * Method used for getting waypoints from database
     * 
     * @param id
     *            - db track id
     * @param cntx
     *            - context
     * @return List - waypoints of the track, or null if they could not be read.
     */
    private static List<Waypoint> getWaypointsById(long id, Context cntx) {
	// Returns null when the read fails, and generateOverlay treats null the same as a track
	// without waypoints.
	try {
	    dbAdapter = new SPdbAdapter(cntx);
	    dbAdapter.open();
	    try {
		return dbAdapter.fetchWaypointsByTrackId(id);
	    } finally {
		dbAdapter.close();
	    }
	} catch (Exception e) {
	    Log.w(TAG, "Unable to get waypoints for track " + id, e);
	    return null;
	}
    }

    /**
     * Never returns null: if the waypoints cannot be read, the result is an empty overlay.
     * Otherwise it holds one item per waypoint, in the order the database returned them.
     */
    @NotNull
	public static WaypointOverlay generateOverlay(long id, Activity cntx) {
	//Actual building of the overlay:
	WaypointOverlay overlay = new WaypointOverlay(cntx);
	List<Waypoint> waypoints = getWaypointsById(id, cntx);

	if (waypoints != null) {
	    for (Waypoint wp : waypoints) {
		overlay.addOverlay(new WaypointOverlayItem(wp, cntx));
	    }
	}
	
	return overlay;
    }


  

    /**
     * Method used for synchronizing track from server with track database
     * 
     * @param cntx - context for current activity
     * @param handler - receives progress messages
     * @throws SyncException when synchronization fails
     */
    public static void synchronizeTrack(Context cntx, Handler handler) throws SyncException {
	// Clears any earlier stop request so that a cancelled run does not also end this one.
	breakTracks = false;
	int synhTracks = 0;
	JSONObject jsonStringGetId = null;
	ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
	try {
	    // Continues only when the Wi-Fi or the mobile network reports CONNECTED. Otherwise it
	    // fails at once with the localized sync_failed message.
	    if (cm == null|| !(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED||
		    		(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))) {
		throw new SyncException(cntx.getString(R.string.sync_failed));
	    } 
	    URL urlAPI = new URL(Hosts.url(API_Sync));
	    URLConnection urlConnId = urlAPI.openConnection();
	    HttpURLConnection httpConnId = (HttpURLConnection) urlConnId;
	    httpConnId.setRequestMethod("GET");
	    httpConnId.setRequestProperty("Content-Language", "en-US");
	    httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");
	    // Sends the cookie stored in Settings, so the server receives the same session for the
	    // list request and for each track request.
	    httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(cntx));
	    httpConnId.setUseCaches(false);
	    httpConnId.setDoInput(true);
	    httpConnId.setDoOutput(false);
	    httpConnId.connect();
	    try {
	    // Only status 200 is accepted. Any other code becomes a SyncException whose message
	    // includes the code.
	    int rc = httpConnId.getResponseCode();
	    if (rc == 200) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int readBytes;
		// Buffers the whole body in memory. The loop stops when read returns 0 or -1, and the
		// bytes are decoded with the platform default charset.
		while ((readBytes = httpConnId.getInputStream().read(buffer)) > 0) {
		    baos.write(buffer, 0, readBytes);
		}
		httpConnId.disconnect();			
		jsonStringGetId = new JSONObject(new String(baos.toByteArray()));
	    } else {
		throw new SyncException(StringUtils.errorMessageFormat(cntx, R.string.sync_failed, String.valueOf(rc)));
	    }
	    } finally {
		httpConnId.disconnect();
	    }			
	    // Expects a "track" array of objects, each carrying an Id and a DateModified.
	    JSONArray array = jsonStringGetId.getJSONArray("track");
	    int count = array.length();
	    int validCount = 0;
	    // This first pass only counts, so the total is known before any download. Example: with
	    // three server tracks, where one is absent locally, one has local 100 against server 200,
	    // and one matches, validCount is 2.
	    for (int i = 0; i < count; i++) {
		JSONObject track = (JSONObject) array.get(i);
		Track phoneTrack = getTrackByServerId(track.getInt("Id"), cntx);
		if ((phoneTrack == null) ||(phoneTrack.lastModified < track.getDouble("DateModified"))){
		    validCount++;
		}
	    }
	    // The first message carries the total and a progress of 0.
	    Message msg = handler.obtainMessage();
	    Bundle b = new Bundle();
	    b.putInt(MAX_KEY, validCount);
	    b.putInt(PROGRESS_KEY, synhTracks);
	    msg.setData(b);
	    handler.sendMessage(msg);
	    // The same Bundle b is reused for every later message, and only PROGRESS_KEY is rewritten,
	    // so MAX_KEY travels with each one.
	    for (int i = 0; (i < count) && !(breakTracks == true); i++) {
		int takeId = ((JSONObject) array.get(i)).getInt("Id");
		Track phoneTrack = getTrackByServerId(takeId, cntx);
		// The server's DateModified is truncated to a long here. Updated tracks store this
		// truncated value as their lastModified.
		long serverLastModified = (long) ((JSONObject) jsonStringGetId.getJSONArray("track").get(i)).getDouble("DateModified");
		if (breakTracks == true) break;
		if (phoneTrack == null) {
		    // Reopens the adapter that the getTrackByServerId call above created and closed.
		    dbAdapter.open();
		    try{		  
			// New tracks use the newer response format, which includes waypoints. A SyncException
			// from this fetch is logged and the track is skipped, so the remaining tracks still
			// sync.
			Track serverTrack = fetchTrackNew(takeId, cntx);
			serverTrack.serverId = takeId;
			// addTrack returns the local row id, which is kept on the track.
			serverTrack.id = dbAdapter.addTrack(serverTrack);
			dbAdapter.close();
			synhTracks++;
			msg = handler.obtainMessage();
			b.putInt(PROGRESS_KEY, synhTracks);
			msg.setData(b);
			handler.sendMessage(msg);
		    } catch(SyncException e)
		    {
		    	Log.e(TAG, "Error fetching track", e);
		    	dbAdapter.close();
		    }
		    		
		} else if (phoneTrack.lastModified < serverLastModified) {
		    // Changed tracks use the older format. A SyncException thrown here is not caught
		    // inside the loop, so it ends the whole synchronization.
		    Track serverTrack = fetchTrack(takeId, cntx);
		    // Keeping the existing local id makes saveTrack overwrite that row instead of adding a
		    // second one.
		    serverTrack.id = phoneTrack.id;
		    serverTrack.lastModified = serverLastModified;
		    serverTrack.serverId = takeId;
		    synhTracks++;
		    dbAdapter.open();
		    dbAdapter.saveTrack(serverTrack);
		    dbAdapter.close();
		    msg = handler.obtainMessage();
		    b.putInt(PROGRESS_KEY, synhTracks);
		    msg.setData(b);
		    handler.sendMessage(msg);
		}
	    }
	} catch (SyncException e1) {
	    // Rethrown as is, so its message is not wrapped a second time by the generic handler
	    // below.
	    throw e1;
	} catch (JSONException e) {
	    // A JSON failure can come from a body that parsed but lacks the expected fields. That body
	    // is checked as an ApiResponse in case it describes a server-side error.
	    ApiResponse apiResponse = new ApiResponse(jsonStringGetId);
	    if(apiResponse.isValid())
	    {
	    	try {
	    		// This SyncException leaves the method, because only JSONException is caught here.
	    		// If the SyncException constructor itself throws a JSONException, that failure
	    		// goes through handleException.
	    		throw new SyncException(apiResponse);
	    	} catch (JSONException e1) {
	    		handleException(cntx, e1);
	    	}
	    }
	    else
	    {
	    	handleException(cntx, e);
	    }
	} catch (Exception e) {
	    // Any other failure, such as an I/O error or a bad cast, is wrapped with the sync_failed
	    // message.
	    handleException(cntx, e);
	}
    }

    /**
     * This method always throws, so callers never continue past it.
     */
    private static void handleException(Context cntx, Exception e)
	    throws SyncException {
	Log.w("Track sync", "Track sync failed", e);
	throw new SyncException(StringUtils.errorMessageFormat(cntx, R.string.sync_failed, e.getMessage()), e);
    }
    
    /**
     * The file name is the server id plus ".png" in app-private storage, the same name
     * saveImageInternalStorage writes. For example, id 42 gives "42.png".
     */
    private static void deleteImageInternalStorage(long Id, Context cont){	
	cont.deleteFile(Id + ".png");
    }
    
    /**
     * Streams the image straight into the private file. MODE_PRIVATE replaces any earlier file of
     * the same name, and the nested finally blocks close the output stream before the input
     * stream.
     */
    private static void saveImageInternalStorage(String imageUrl, long Id, Context cont) throws IOException{
	URL url = new URL(Hosts.url(imageUrl));	 
	InputStream input = url.openStream();
	try {
	FileOutputStream fos = cont.openFileOutput(Id+".png", Context.MODE_PRIVATE);
	try {
	byte[] b = new byte[2048];
	int length;
	while((length = input.read(b)) != -1){
	    fos.write(b, 0, length);	     
	}
	} finally {
	    fos.close();
	}
	} finally {
	    input.close();
	}
    }

    /**
     * Method used to fetch specific track Id
     * 
     * @param Id
     *            - track Id
     * @param cntx
     *            - context for current activity
     * @returns Track - return specific track by Id.
     * @throws SyncException
     *             when something fail
     */

    private static Track fetchTrack(long Id, Context cntx) throws SyncException {

	// Fetches a track in the older format, where coordinates are a top-level "Coordinates" array
	// and no waypoints are read.
	ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
	try {
	    Track serverTrack = null;
	    if (cm == null || !(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
            ||(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))) {
		// The connection check fails with a plain SyncException rather than the localized message
		// that synchronizeTrack uses.
		throw new SyncException("?");
	    } 
	    String trackAPIParam = API_Track.replace("[TrackId]", Id + "");
	    URL urlAPI = new URL(Hosts.url(trackAPIParam));
	    URLConnection urlConnId = urlAPI.openConnection();
	    HttpURLConnection httpConnId = (HttpURLConnection) urlConnId;
	    httpConnId.setRequestMethod("GET");
	    httpConnId.setRequestProperty("Content-Language", "en-US");
	    httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");	
	    httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(cntx));

	    httpConnId.setUseCaches(false);
	    httpConnId.setDoInput(true);
	    httpConnId.setDoOutput(false);
	    httpConnId.connect();	
	    try {
	    int rc = httpConnId.getResponseCode();
	    if (rc == 200) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int readBytes;
		while ((readBytes = httpConnId.getInputStream().read(buffer)) > 0) {
		    baos.write(buffer, 0, readBytes);
		}
		JSONObject jsonStringGet = new JSONObject(new String(baos.toByteArray()));
		serverTrack = new Track();
		serverTrack.startLatitude = jsonStringGet.getDouble("Lat");
		serverTrack.startLongitude = jsonStringGet.getDouble("Lng");
		serverTrack.created = jsonStringGet.getLong("DateCreated");
		serverTrack.distance = jsonStringGet.getDouble("Distance");
		serverTrack.name = jsonStringGet.getString("Name");
		serverTrack.description = jsonStringGet.getString("Description");
		serverTrack.lastModified = (long) jsonStringGet.getDouble("DateModified");
		serverTrack.location = jsonStringGet.getString("Location");
		serverTrack.tags = jsonStringGet.getString("TagList");

		// Any IOException from the image download fails this whole fetch. fetchTrackNew, by
		// contrast, tolerates a missing image.
		saveImageInternalStorage("http://tracks.example" + jsonStringGet.getString("ImageUrl"), Id, cntx);
		// Each coordinate object must have Lat, Lng, Alt and IsCP. A missing key throws a
		// JSONException, which the outer catch wraps into a SyncException.
		int coordinatesLength = jsonStringGet.getJSONArray("Coordinates").length();
		List<TrackLocation> pozition = new ArrayList<TrackLocation>();
		int workoutTypeLength = jsonStringGet.getJSONArray("WorkoutTypes").length();
		// The array is sized to the WorkoutTypes array, so an empty list gives a zero-length array
		// rather than null.
		serverTrack.workoutTypeId = new int[workoutTypeLength];
		for(int i = 0; i < workoutTypeLength ;i++){
		    serverTrack.workoutTypeId[i] = jsonStringGet.getJSONArray("WorkoutTypes").getInt(i);
		}
		for (int i = 0; i < coordinatesLength; i++) {
		    TrackLocation poz = new TrackLocation();
		    Location location = poz.getLocation();
		    location.setLatitude(((JSONObject)jsonStringGet.getJSONArray("Coordinates").get(i)).getDouble("Lat"));
		    location.setLongitude(((JSONObject)jsonStringGet.getJSONArray("Coordinates").get(i)).getDouble("Lng"));
		    location.setAltitude(((JSONObject)jsonStringGet.getJSONArray("Coordinates").get(i)).getDouble("Alt"));
		    poz.setCheckpoint(((JSONObject)jsonStringGet.getJSONArray("Coordinates").get(i)).getBoolean("IsCP"));
		    pozition.add(poz);
		}
		serverTrack.position = pozition;

		// Each workout entry must supply Lap, WorkoutId, PercentMatching and Time as integers.
		int workoutDetailsLength = jsonStringGet.getJSONArray("Workouts").length();
		List<WorkoutTrackData> workoutDetails = new ArrayList<WorkoutTrackData>();

		for (int i = 0; i < workoutDetailsLength; i++) {
		    WorkoutTrackData w = new WorkoutTrackData();	
		    w.setLap(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("Lap"));
		    w.setServerId(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("WorkoutId"));
		    w.setPercentMatching(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("PercentMatching"));
		    w.setTime(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("Time"));
		    workoutDetails.add(w);
		}
		serverTrack.workoutTrackData = workoutDetails;		

	    } else {
		// For a non-200 status, the SyncException message is the numeric status code alone.
		throw new SyncException(String.valueOf(rc));
	    }	
	    } finally {
		httpConnId.disconnect();
	    }
	    return serverTrack;
	} catch (SyncException e) {
	    // SyncException passes through unchanged. Every other exception is logged and wrapped,
	    // keeping its original message and cause.
	    throw e;
	} catch (Exception e) {		
	    Log.w("Track sync", "Track sync failed", e);
	    throw new SyncException(e.getMessage(), e);
	}

    }

    /**
     * Method used to fetch specific track Id
     * 
     * @param Id
     *            - track Id
     * @param c
     *            - context for current activity
     * @returns Track - return specific track by Id.
     * @throws SyncException
     *             when something fail
     */
    private static Track fetchTrackNew(long Id, Context c) throws SyncException {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
		    Track serverTrack = null;
		    if (cm == null || !((cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
		    		||(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))) {
		    	throw new SyncException("?");
		    } 
		    // The flag is appended with "&" because the template already carries a query string.
		    String trackAPIParam = (API_Track.replace("[TrackId]", Id + ""))+"&newFormat=true";
		    URL urlAPI = new URL(Hosts.url(trackAPIParam));
		    URLConnection urlConnId = urlAPI.openConnection();
		    HttpURLConnection httpConnId = (HttpURLConnection) urlConnId;
		    httpConnId.setRequestMethod("GET");
		    httpConnId.setRequestProperty("Content-Language", "en-US");
		    httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");
		    httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(c));
		    httpConnId.setUseCaches(false);
		    httpConnId.setDoInput(true);
		    httpConnId.setDoOutput(false);
		    httpConnId.connect();	
		    try {
		    int responseCode = httpConnId.getResponseCode();
		    
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int readBytes;
				while ((readBytes = httpConnId.getInputStream().read(buffer)) > 0) {
				    baos.write(buffer, 0, readBytes);
				}
				String idTrackString = new String(baos.toByteArray());
				JSONObject jsonStringGet = new JSONObject(idTrackString);
				serverTrack = new Track();
				serverTrack.startLatitude = jsonStringGet.getDouble("Lat");
				serverTrack.startLongitude = jsonStringGet.getDouble("Lng");
				serverTrack.created = jsonStringGet.getLong("DateCreated");
				serverTrack.distance = jsonStringGet.getDouble("Distance");
				serverTrack.name = jsonStringGet.getString("Name");
				serverTrack.description = jsonStringGet.getString("Description");
				serverTrack.lastModified = (long) jsonStringGet.getDouble("DateModified");
				serverTrack.location = jsonStringGet.getString("Location");
				serverTrack.tags = jsonStringGet.getString("TagList");
				String iconUrl = jsonStringGet.getString("ImageUrl");		
				// A missing image is logged and skipped. Other I/O errors from the download still
				// fail the fetch.
				try {
					saveImageInternalStorage("http://tracks.example" + iconUrl, Id, c);
				} catch (FileNotFoundException fex) {
					Log.w(TAG, "Missing icon: " + iconUrl);
				}
	
				int workoutTypeLength = jsonStringGet.getJSONArray("WorkoutTypes").length();
				serverTrack.workoutTypeId = new int[workoutTypeLength];
				for(int i = 0; i < workoutTypeLength ;i++){
				    serverTrack.workoutTypeId[i] = jsonStringGet.getJSONArray("WorkoutTypes").getInt(i);
				}
				
				// In the new format, the route and the optional waypoints are nested under the
				// TrackData object.
				JSONObject trackData = jsonStringGet.getJSONObject("TrackData");
				
				//Route is a list of coordinates
				JSONArray array = trackData.getJSONArray("route");
				int coordinatesLength = array.length();
				List<TrackLocation> pozition = new ArrayList<TrackLocation>(coordinatesLength);			
				
				for (int i = 0; i < coordinatesLength; i++) {
				    JSONObject pos = (JSONObject) array.get(i);
				    TrackLocation poz = new TrackLocation();
				    Location location = poz.getLocation();
				    location.setLatitude(pos.getDouble("Lat"));
				    location.setLongitude(pos.getDouble("Lng"));
				    location.setAltitude(pos.getDouble("Alt"));
				    poz.setCheckpoint(pos.getBoolean("IsCP"));
				    pozition.add(poz);
				}
				serverTrack.position = pozition;
				
				//Way points
				if(trackData.has("waypoints")) {
					// Waypoints are optional. When the key is absent, setWaypoints is never called
					// for this track.
					array = trackData.getJSONArray("waypoints");
					ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(array.length());				
					
					for(int i=0;i<array.length();i++){
					    JSONObject wp=(JSONObject) array.get(i);
					    String icon=null;
					    // A missing Icon key or an icon download that is not found leaves icon
					    // null, and the waypoint is still added.
					    try{
					    	String iconURL=wp.getString("Icon");
					    	try{
					    		icon=checkIcon(iconURL, c);
					    	}		    	
					    	catch(FileNotFoundException e){
					    		//This is an optional resource so if it isn't there we can carry on
					    		Log.w(TAG, "Could not retrieve icon (" + iconURL + ") for waypoint " + i + " of track " + Id, e);
					    	}
					    }
					    catch(JSONException jse){
					    	//This is an optional resource so if it isn't there we can carry on
					    	Log.w(TAG, "Could not retrieve icon for waypoint " + i + " of track " + Id, jse);
					    }
					    		
				        // Alt defaults to 0 when it is absent. Name and Description are required,
				        // so a missing one fails the whole fetch.
				        waypoints.add(new Waypoint(wp.getDouble("Lat"),wp.getDouble("Lng"),wp.has("Alt")?wp.getDouble("Alt"):0,wp.getString("Name"),wp.getString("Description"),icon));
					}
					serverTrack.setWaypoints(waypoints);
				}			
				
				// Reads the workout entries the same way as fetchTrack, with the same four integer
				// fields.
				int workoutDetailsLength = jsonStringGet.getJSONArray("Workouts").length();
				List<WorkoutTrackData> workoutDetails = new ArrayList<WorkoutTrackData>();	
			    for (int i = 0; i < workoutDetailsLength; i++) {
					WorkoutTrackData w = new WorkoutTrackData();	
					w.setLap(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("Lap"));
					w.setServerId(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("WorkoutId"));
					w.setPercentMatching(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("PercentMatching"));
					w.setTime(((JSONObject)jsonStringGet.getJSONArray("Workouts").get(i)).getInt("Time"));
					workoutDetails.add(w);
			    }
			    serverTrack.workoutTrackData = workoutDetails;		
			
	    } else {
			throw new SyncException(String.valueOf(responseCode));
	    }	
	    } finally {
		httpConnId.disconnect();
	    }
	    return serverTrack;
	} catch (SyncException e) {
	    throw e;
	} catch (Exception e) {		
	    Log.w("Track sync", "Track sync failed", e);
	    throw new SyncException(e.getMessage(), e);
	}

    }
	
    /**
     * Returns the last path segment of the icon path as a local file name, downloading the file
     * only if it is not already stored. For example, "/icons/flag.png" gives "flag.png", and
     * "a/b/" gives "b" because split drops trailing empty strings.
     */
    private static String checkIcon(String iconURL, Context c) throws IOException {
    	//Store the icons using the last segment of the URL as the filename
    	boolean found=false;
    	String[] parts=iconURL.split("/");
    	String name=parts[parts.length-1];
		// The existing-file check ignores case, so "Flag.PNG" already on disk counts as "flag.png"
		// and no download happens.
		for (String s : c.fileList()) {
			found=(s.equalsIgnoreCase(name));
			if (found)break;
		}
		if (!found) {
			// The icon path from the waypoint is prefixed with the service base and passed through
			// Hosts.url.
			URL url = new URL(Hosts.url("http://tracks.example" + iconURL));	 
			InputStream input = url.openStream();
			try {
			FileOutputStream fos = c.openFileOutput(name, Context.MODE_PRIVATE);
			try {
			byte[] b = new byte[2048];
			int length;
			while((length = input.read(b)) != -1)fos.write(b, 0, length);	     
			} finally {
				fos.close();
			}
			} finally {
				input.close();
			}
			return name;
		}
		else return name;		
	}
	
	/**
	 * Orders tracks by one Criterion chosen at construction. Distance and both dates sort largest
	 * first, and names sort ascending.
	 */
	public static class TracksComparator implements Comparator<Track>, Serializable {	
		private static final long serialVersionUID = 1546965909978473185L;
		/**
		 * This is the only serialized state, written and read by the default mechanism in
		 * writeObject and readObject.
		 */
		private final Criterion sortType;	
		
		public static enum Criterion {DISTANCE, NAME, DATE_CREATED, LAST_UPDATED};
		
		public TracksComparator(@NotNull Criterion type) {
			this.sortType = type;
		}
		
		@Override
		public int compare(Track w1, Track w2) {
		    
		    // The initial -1 is always overwritten, because every Criterion has a case.
		    int i = -1;
		    //Distance and dates sort in descending order
		    switch(sortType) {
		    	case DISTANCE:
		    		// This ordering is descending. For example, w1 at 5.0 and w2 at 3.0 gives -1,
		    		// so w1 comes first.
		    		i = ((w1.distance < w2.distance) ? 1 : ((w1.distance > w2.distance) ? -1 : 0));
		    		break;
		    	case NAME:
		    		// This uses String.compareTo, which is case-sensitive: "Zed" sorts before
		    		// "apple" because uppercase letters have lower code points.
		    		i = w1.name.compareTo(w2.name);
		    		break;
		    	case DATE_CREATED:
		    		i = ((w1.created < w2.created) ? 1 : ((w1.created > w2.created) ? -1 : 0));
		    		break;
		    	case LAST_UPDATED:
		    		// The most recently modified track comes first, using the same descending
		    		// pattern as distance.
		    		i = ((w1.lastModified < w2.lastModified) ? 1 : ((w1.lastModified > w2.lastModified) ? -1 : 0));
		    		break;
		    }
		    
		    return i;
		}
		
		private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
			aInputStream.defaultReadObject();
		}
		private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			aOutputStream.defaultWriteObject();
		}
	}
}
