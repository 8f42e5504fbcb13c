/*
 * Keeps workouts in the local database and pulls workouts from a remote sync service. The database
 * methods get an SPdbAdapter from prepareCall, make one or a few adapter calls, and release it
 * with endCall. unSynchronize downloads the server's list of workout ids with modification dates
 * and counts the entries that are missing locally or newer on the server. synchronizeWorkout walks
 * the same list, fetches those workouts one by one through fetchServerWorkout and directParse,
 * stores them, and reports progress through a Handler. The public static breakWorkout flag is read
 * by the sync loops and the parser, which stop early once it is true. WorkoutsComparator orders
 * workouts largest-first by one chosen field.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.providers.Hosts;
import com.lanmelin.providers.SPdbAdapter;
import com.lanmelin.util.DatabaseAccessor;
import com.lanmelin.util.HoneycombWrapper;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.UnknownCauseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so instances come only from getInstance, including those
 * used by the static sync methods.
 */
public final class WorkoutsController extends DatabaseAccessor
{
	private WorkoutsController(@NotNull final Context c) {
		super(c);
	}

	/**
	 * Created lazily by the first getInstance call and shared by every caller afterwards.
	 */
	private static WorkoutsController instance = null;

	private static final String TAG = "WorkoutsController";

	/**
	 * Stop request for synchronization. When true, unSynchronize stops at the first workout
	 * missing locally, synchronizeWorkout leaves its loop, fetchServerWorkout returns null and
	 * directParse gives up. Nothing in this class writes it, so setting and clearing it is up to
	 * callers.
	 */
	public static boolean breakWorkout = false;

	/**
	 * Endpoint whose JSON response holds a "workout" array of objects carrying Id and
	 * DateModified; it is passed through Hosts.url before use.
	 */
	private static final String API_SYNC = "https://www.trainingsync.example/api/SyncWorkouts?format=json";
	/**
	 * The "[id]" placeholder is replaced with the server id by fetchServerWorkout before the URL
	 * goes through Hosts.url.
	 */
	private static final String API_WORKOUT = "https://www.trainingsync.example/api/GetWorkout/[id]?format=json";

	/**
	 * Only the Context from the first call reaches the constructor; contexts passed on later calls
	 * are ignored.
	 */
	public static WorkoutsController getInstance(Context c)
	{
		if (instance == null)
		{
			instance = new WorkoutsController(c);
		}

		return instance;
	}

	/**
	 * Used inside the retry loops of saveWorkout. The handler given to HoneycombWrapper rethrows
	 * only when i is the last attempt index, callCount - 1. On earlier attempts it returns, so the
	 * caller's loop tries again. With callCount 50000, only attempt 49999 rethrows.
	 */
	private static void handleHoneycombException(int i, int callCount, RuntimeException exception) {
		HoneycombWrapper.handleSQLiteCantOpenDatabaseException(exception, new HoneycombWrapper.ExceptionHandler() {
			@Override
			public void handle(Exception e) {
				// retry several times, if that fails, crash
				if (i == callCount - 1) {
					throw (RuntimeException)e;
				}
			}
		});
	}

	/**
	 * Updates the row when the workout is already saved, and inserts it otherwise. Each database
	 * call is retried through handleHoneycombException, and the loop stops at the first success.
	 */
	public void saveWorkout(@NotNull final Workout workout) {
		SPdbAdapter dbAdapter = null;
		// Requires a non-empty locations list, because the date always comes from the first
		// location's timestamp; an empty list throws here before the database is touched.
		workout.date = workout.locations.get(0).getTimestamp();
		try {
			if (workout.isSaved) {
				// do this in a loop since we can die on Honeycomb devices at the first call, but the second one works
				int callCount = 50000;
				for (int i = 0; i < callCount; ++i) {
					try {
						dbAdapter = prepareCall();
						dbAdapter.saveWorkout(workout);
						break;
					} catch (RuntimeException ex) {
						handleHoneycombException(i, callCount, ex);
					}
				}
			} else {
				// The flag is set before the insert, so it stays true even if the insert keeps
				// failing until the last attempt rethrows.
				workout.isSaved = true;
				// do this in a loop since we can die on Honeycomb devices at the first call, but the second one works
				int callCount = 50000;
				for (int i = 0; i < callCount; ++i) {
					try {
						dbAdapter = prepareCall();
						// The id returned by the insert becomes the local id, which
						// deleteWorkout(Workout) and the update methods rely on later.
						workout.id = dbAdapter.addWorkout(workout);
						break;
					} catch (RuntimeException ex) {
						handleHoneycombException(i, callCount, ex);
					}
				}
			}
		} finally {
			// dbAdapter stays null when prepareCall never returned, and in that case endCall is
			// skipped.
			if (dbAdapter != null) {
				endCall();
			}
		}
	}

	/**
	 * Deletes by local database id. Adapter exceptions propagate after endCall has run.
	 */
	public void deleteWorkout(long id) throws SQLiteException
	{
		try
		{
			SPdbAdapter adapter = prepareCall();
			adapter.deleteWorkout(id);
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Uses the local id, so the workout must already have gone through saveWorkout's insert
	 * branch.
	 */
	public void deleteWorkout(@NotNull Workout workout) throws SQLiteException {
		deleteWorkout(workout.id);
	}

	/**
	 * Any exception is logged and reported as false, so false can mean either "absent" or "lookup
	 * failed".
	 */
	public boolean workoutExists(long workoutId)
	{
		try
		{
			SPdbAdapter adapter = prepareCall();
			return adapter.workoutExists(workoutId);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Can't determine if workout exists - gonna say that it doesn't", e);
		}
		finally {
			endCall();
		}
		return false;
	}

	/**
	 * Looks up by local id. Exceptions reach the caller, and endCall runs either way.
	 */
	public Workout getWorkoutById(long id) throws SQLException
	{
		try
		{
			SPdbAdapter adapter = prepareCall();
			return adapter.fetchWorkoutById(id);
		}
		finally {
			endCall();
		}
	}

	/**
	 * Looks up by the server's id rather than the local one. Any exception becomes null, which is
	 * indistinguishable from "not found".
	 */
	private Workout getWorkoutByServerId(long serverId)
	{
		try
		{
			SPdbAdapter dbAdapter = prepareCall();
			return dbAdapter.fetchWorkoutByServerId(serverId);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * A null list from the adapter becomes an IllegalStateException; endCall has already run by
	 * then.
	 */
	@NotNull
	public List<Workout> getWorkouts() throws SQLiteException, IllegalStateException {
		List<Workout> result;
		try {
			SPdbAdapter WOAdapter = prepareCall();
			result = WOAdapter.fetchWorkouts();
		} finally {
			endCall();
		}
		if (result == null) {
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                 "com/lanmelin/controllers/WorkoutsController", "getWorkouts"));
		}
		return result;
	}

    /**
     * Only a SQLiteException from prepareCall is wrapped in UnknownCauseException; exceptions from
     * the fetch itself propagate unwrapped. A null result becomes an IllegalStateException after
     * the adapter is released.
     */
    @NotNull
    public List<Workout> getWorkoutsAfterDate(long currentDate) throws UnknownCauseException {
        List<Workout> result;
        try {
            SPdbAdapter WOAdapter;
            try {
                WOAdapter = prepareCall();
            } catch (SQLiteException e) {
                throw new UnknownCauseException(e);
            }
            result = WOAdapter.fetchWorkoutsAfterCurrentDate(currentDate);
        } finally {
            endCall();
        }
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                 "com/lanmelin/controllers/WorkoutsController", "getWorkoutsAfterDate"));
        }
        return result;
    }

	/**
	 * month and year are passed to the adapter unchanged, so their numbering follows
	 * fetchWorkoutsInMonth.
	 */
	public List<Workout> getWorkoutsInMonth(long month, long year) throws SQLException
	{
		try
		{
			SPdbAdapter adapter = prepareCall();
			return adapter.fetchWorkoutsInMonth(month, year);
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Updates only through updateWorkout; updateWorkoutFull also writes the locations.
	 */
	public void updateWorkout(Workout workout) throws SQLiteException
	{
		try
		{
			SPdbAdapter dbAdapter = prepareCall();
			dbAdapter.updateWorkout(workout);
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Returns false when missing locations could not be loaded, and otherwise returns the
	 * adapter's result. prepareCall runs before the try, so endCall runs only once an adapter was
	 * obtained.
	 */
	public boolean updateWorkoutFull(
		@NotNull final Workout workout, @NotNull final Context c
	) throws SQLiteException
	{
		SPdbAdapter dbAdapter = prepareCall();
		try
		{
			boolean result = true;
			// Locations are loaded only when the list is null; an empty list is written as it is.
			if (workout.locations == null)
			{
				try {
					workout.loadLocations(c);
				}
				catch (DataRetrievalException e)
				{
					Log.e(TAG, "Could not retrieve existing data to update the workout", e);
					result = false;
				}
			}
			if (result) {
				result = dbAdapter.updateWorkoutWithLocations(workout);
			}
			return result;
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Writes only the activity type through the adapter.
	 */
	public void updateWorkoutActivityType(Workout workout)
	{
		try
		{
			SPdbAdapter dbAdapter = prepareCall();
			dbAdapter.updateWorkoutActivityType(workout);
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Returns the adapter's cadence value for the local workout id, releasing the adapter in every
	 * case.
	 */
	public int getCadence(long workoutId) throws UnknownCauseException
	{
		try
		{
			SPdbAdapter dbAdapter = prepareCall();
			return dbAdapter.getWorkoutCadence(workoutId);
		}
		finally
		{
			endCall();
		}
	}

	/**
	 * Requires Wi-Fi or mobile data to be connected; otherwise it throws SyncException. It counts
	 * server entries that are missing locally or whose DateModified is later than the local
	 * lastModified. Example: A missing, B local 100 vs server 200, C local 300 vs server 300 gives
	 * 2. A non-200 response, a connection failure or bad JSON each end in SyncException.
	 */
	public static int unSynchronize(Context cntx) throws SyncException
	{
		int unsynwor = 0;

		java.net.HttpURLConnection httpConnId = null;
		ConnectivityManager cm = null;

		cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			if (cm != null && (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				|| cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))
			{
				httpConnId = (java.net.HttpURLConnection) (new java.net.URL(Hosts.url(API_SYNC))).openConnection();
				httpConnId.setRequestMethod("GET");

				httpConnId.setRequestProperty("Content-Language", "en-US");
				httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");

				// The stored session cookie is the only credential sent with the request.
				httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(cntx));

				httpConnId.setUseCaches(false);

				httpConnId.setDoInput(true);
				httpConnId.setDoOutput(false);

				httpConnId.connect();

				int rc = httpConnId.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK)
				{
					throw new SyncException(StringUtils.errorMessageFormat(
						cntx, R.string.sync_failed, String.valueOf(rc)
					));
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];

				// Collects the whole body in memory and stops when read returns -1, or 0.
				while (true)
				{
                    int readBytes = httpConnId.getInputStream().read(buffer);
					if (readBytes <= 0) {
						break;
					}
					baos.write(buffer, 0, readBytes);
				}

				// Decoded with the platform default charset.
				String idWorkoutString = new String(baos.toByteArray());

				// Disconnecting here frees the connection before the database work; the finally
				// block disconnects again.
				httpConnId.disconnect();
				JSONObject jsonStringGetId = new JSONObject(idWorkoutString);

				WorkoutsController wc = WorkoutsController.getInstance(cntx);
				SPdbAdapter adapter = wc
					.prepareCall();
				try
				{
					int count = jsonStringGetId.getJSONArray("workout").length();
					for (int i = 0; i < count; i++)
					{
						// Id is read as an int and widened. DateModified is read as a double and
						// truncated, so 1500.9 becomes 1500.
						long takeId = (long) (jsonStringGetId.getJSONArray("workout").getJSONObject(i)).getInt("Id");

						Workout phoneWorkout = null;

						phoneWorkout = adapter.fetchWorkoutByServerId(takeId);

						long serverLastModified = (long) jsonStringGetId.getJSONArray("workout").getJSONObject(i).getDouble("DateModified");

						// A workout unknown locally always counts. When breakWorkout is set, the
						// loop stops right after counting the first such entry.
						if (phoneWorkout == null)
						{
							unsynwor++;

							if (breakWorkout == true)
							{
								break;
							}

							continue;
						}

						// Only strictly newer server copies count; equal timestamps are treated as
						// in sync.
						if (phoneWorkout.lastModified < serverLastModified)
						{
							unsynwor++;
						}
					}
				}
				finally
				{
					wc.endCall();
				}
			}
			else
			{
				throw new SyncException(cntx.getString(R.string.sync_failed));
			}
		}
		catch (SyncException se) {
			throw se;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Sync failed", e);
			throw new SyncException(
				StringUtils.errorMessageFormat(cntx, R.string.sync_failed, e.getMessage()),
				e
			);
		}
		finally
		{
			if (httpConnId != null)
			{
				httpConnId.disconnect();
			}
		}

		return unsynwor;
	}

	/**
	 * Downloads the same list as unSynchronize. Each entry missing locally is fetched, marked with
	 * its server id and lastModified, and inserted. Each entry that is newer on the server is
	 * fetched and written over the local row. After every processed entry, changed or not, the
	 * running count goes to the handler. Every exception, including its own SyncExceptions, is
	 * wrapped in a new SyncException.
	 */
	public static void synchronizeWorkout(@NotNull Context cntx, @NotNull Handler handler) throws SyncException
	{
		int synhWorkouts = 0;

		java.net.HttpURLConnection httpConnId = null;
		ConnectivityManager cm = null;

		cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			if (cm != null && (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
			                   || cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))
			{
				httpConnId = (java.net.HttpURLConnection) (new java.net.URL(Hosts.url(API_SYNC))).openConnection();
				httpConnId.setRequestMethod("GET");

				httpConnId.setRequestProperty("Content-Language", "en-US");
				httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");
                httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(cntx));

				httpConnId.setUseCaches(false);

				httpConnId.setDoInput(true);
				httpConnId.setDoOutput(false);

				httpConnId.connect();

				int rc = httpConnId.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK)
				{
					throw new SyncException(StringUtils.errorMessageFormat(
						cntx, R.string.sync_failed, String.valueOf(rc)
					));
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];

				while (true)
				{
                    int readBytes = httpConnId.getInputStream().read(buffer);
					if (readBytes <= 0) {
						break;
					}
                    baos.write(buffer, 0, readBytes);
				}

				String idWorkoutString = new String(baos.toByteArray());
				httpConnId.disconnect();
				JSONObject jsonStringGetId = new JSONObject(idWorkoutString);

				WorkoutsController wc = WorkoutsController.getInstance(cntx);

				int count = jsonStringGetId.getJSONArray("workout").length();
                SPdbAdapter dbAdapter = wc
                    .prepareCall();
                try
                {
                    // breakWorkout is checked here and again between the network and database
                    // steps, so a stop request takes effect mid-entry.
                    for (int i = 0; i < count && !breakWorkout; i++)
                    {
                        long takeId = (long) (jsonStringGetId.getJSONArray("workout").getJSONObject(i)).getInt("Id");
                        Workout phoneWorkout = dbAdapter.fetchWorkoutByServerId(takeId);

                        long serverLastModified = (long) jsonStringGetId.getJSONArray("workout").getJSONObject(i).getDouble("DateModified");

                        if (breakWorkout)
                        {
                            break;
                        }

                        if (phoneWorkout == null)
                        {
                            // Returns null if breakWorkout was set during parsing. The check below
                            // then breaks out before any field of the null result is touched.
                            Workout serverWorkout = fetchServerWorkout(takeId, cntx);

                            if (breakWorkout)
                            {
                                break;
                            }

                            serverWorkout.lastModified = serverLastModified;
                            serverWorkout.serverId = takeId;
                            serverWorkout.lastModified = serverLastModified;
                            // isSended marks the copy as already present on the server.
                            serverWorkout.isSended = true;

                            dbAdapter.addWorkout(serverWorkout);

                            synhWorkouts++;

                            if (breakWorkout == true)
                            {
                                break;
                            }
                            // Waits five seconds after each insert, then requests garbage
                            // collection.
                            Thread.sleep(5000);
                            System.gc();
                        }
                        else if (phoneWorkout.lastModified < serverLastModified)
                        {
                            if (breakWorkout)
                            {
                                break;
                            }

                            Workout serverWorkout = fetchServerWorkout(takeId, cntx);

                            // Reusing the local id makes saveWorkout overwrite the existing row
                            // instead of adding a second one.
                            serverWorkout.id = phoneWorkout.id;
                            serverWorkout.lastModified = serverLastModified;
                            serverWorkout.serverId = takeId;
                            dbAdapter.saveWorkout(serverWorkout);
                            synhWorkouts++;

                            if (breakWorkout == true)
                            {
                                break;
                            }
                        }
                        // The count is cumulative. Entries new, unchanged and older produce
                        // messages 1, 1 and 2.
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putInt("synhWorkouts", synhWorkouts);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
                finally
                {
                    wc.endCall();
                }

			}
			else
			{
				throw new SyncException(cntx.getString(R.string.sync_failed));
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Workout sync failed", e);
			throw new SyncException(
				StringUtils.errorMessageFormat(cntx, R.string.sync_failed, e.getMessage()),
				e
			);
		}
		finally
		{
			if (httpConnId != null)
			{
				httpConnId.disconnect();
			}
		}
	}

	/**
	 * Fetches one workout by server id and parses the body with directParse. A non-200 response
	 * throws IOException. The result is marked active and saved. It returns null when breakWorkout
	 * becomes set during parsing. The connection is disconnected in every case.
	 */
	private static Workout fetchServerWorkout(long takeId, Context cntx) throws IOException    {
		HttpURLConnection httpConnId;
		Workout serverWorkout = new Workout();
		httpConnId = (HttpURLConnection) (new URL(Hosts.url(API_WORKOUT.replace("[id]", String.valueOf(takeId))))).openConnection();
		httpConnId.setRequestMethod("GET");

		httpConnId.setRequestProperty("Content-Language", "en-US");
		httpConnId.setRequestProperty("Content-Type", "text; charset=\"utf-8\"");

		httpConnId.setRequestProperty("Cookie", Settings.getInstance().getCookie(cntx));

		httpConnId.setUseCaches(false);

		httpConnId.setDoInput(true);
		httpConnId.setDoOutput(false);

		httpConnId.connect();



		try
		{
			if (httpConnId.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(cntx.getString(R.string.unable_to_fetch_plan_from_site) + " 1");
			}
			else
			{
				serverWorkout = directParse(httpConnId.getInputStream());

				if (breakWorkout == true)
				{
					return null;
				}
				serverWorkout.isActive = true;
				serverWorkout.isSaved = true;
			}
		}
		finally
		{
			httpConnId.disconnect();
		}
		return serverWorkout;
	}


	/**
	 * Keys recognised by directParse. Matching is by exact, case-sensitive name.
	 */
	private enum Word
	{
		workout, map, DFS, TFS, Coordinates, NOVALUE, Lat, Alt, Lng, TS, HR, IsCP, IsPause, errorCode, best, workoutTypeId, distance, totalTime, averageSpeed, calories, dateModified, startTime, endTime, maximumSpeed, trackId, errorMessage;

		/**
		 * Enum.valueOf throws for unknown names and for null, which is the current name of tokens
		 * without a field name; both cases map to NOVALUE, which no switch handles.
		 */
		public static Word value(String str)
		{
			Word value;
			try
			{
				value = Word.valueOf(str);

			}
			catch (Exception e)
			{
				value = NOVALUE;
			}
			return value;
		}
	}

	/**
	 * Streams the response with Jackson. Top-level numeric fields fill the workout, and
	 * averageSpeed and dateModified are skipped. workout.map is an array of segments, each holding
	 * a Coordinates array of points and an IsPause flag. Points carry TS, Lat, Lng, Alt, HR and
	 * IsCP, while TFS and DFS are skipped. The best array is skipped entirely.
	 */
	private static Workout directParse(InputStream stream) throws IOException {
		Workout serverWorkout = new Workout();
		JsonParser jp = (new JsonFactory()).createJsonParser(stream);
		List<MyLocation> locations = new ArrayList<MyLocation>();
		// Consumes the opening START_OBJECT so the loop starts at the first top-level field.
		jp.nextToken();

		// Once brokeNull is set, every enclosing loop stops, including the top-level one.
		// Top-level fields that come after workout in the stream are then not read.
		boolean nullFlag = false;
		boolean brokeNull = false;

		// Index of the first point of the current segment, so that IsPause applies only to that
		// segment's points. This requires IsPause to follow Coordinates within a segment.
		int listBegine = 0;

		while (jp.nextToken() != JsonToken.END_OBJECT && !brokeNull)
		{
			if (breakWorkout)
			{
				serverWorkout = null;
				break;
			}

			Word topKey = Word.value(jp.getCurrentName());
			switch (topKey)
			{
				case workout:
				{
					while (jp.nextToken() != JsonToken.END_OBJECT && !brokeNull)
					{
						Word workoutKey = Word.value(jp.getCurrentName());
						switch(workoutKey)
						{
							case map:
							{
								while (jp.nextToken() != JsonToken.END_ARRAY && !brokeNull)
								{
									while (jp.nextToken() != JsonToken.END_OBJECT)
									{
										if (breakWorkout)
										{
											return null;
										}

										// a second nameless token ends the map
										if (jp.getCurrentName() == null && nullFlag == true)
										{
											brokeNull = true;
											break;
										}
										nullFlag = true;

										Word mapKey = Word.value(jp.getCurrentName());
										switch (mapKey)
										{
											case Coordinates:
											{
												listBegine = locations.size();
												while (jp.nextToken() != JsonToken.END_ARRAY)
												{
													MyLocation loc = new MyLocation();
													while (jp.nextToken() != JsonToken.END_OBJECT)
													{
														Word pointKey = Word.value(jp.getCurrentName());
														switch (pointKey)
														{
															case TFS:
															{
																jp.nextToken();
																break;
															}
															case DFS:
															{
																jp.nextToken();
																break;
															}
															case TS:
															{
																jp.nextToken();
																loc.setTimestamp(jp.getLongValue());
																break;
															}
															case Lat:
															{
																jp.nextToken();
																loc.getLocation().setLatitude(jp.getDoubleValue());
																break;
															}
															case Lng:
															{
																jp.nextToken();
																loc.getLocation().setLongitude(jp.getDoubleValue());
																break;
															}
															case Alt:
															{
																jp.nextToken();
																loc.getLocation().setAltitude(jp.getDoubleValue());
																break;
															}
															case HR:
															{
																jp.nextToken();
																// The literal null gives a null heart rate; any
																// other value is read as a double.
																loc.setHeartRate(jp.getText().compareTo("null") == 0
																                 ? null : Double.valueOf(jp.getDoubleValue()));
																// A point joins the list only when its HR key is
																// read. A point without HR is dropped, but fields
																// read after HR still reach it, since the same
																// object is stored.
																locations.add(loc);
																break;
															}
															case IsCP:
															{
																jp.nextToken();
																// Any value whose text starts with 't', such as
																// true, sets the checkpoint.
																loc.setCheckpoint((jp.getText().charAt(0) == 't'));
																break;
															}
														}
													}
												}
												break;
											}
											case IsPause:
											{
												jp.nextToken();
												// The text is read the same way as IsCP.
												Boolean ispause = (jp.getText().charAt(0) == 't');
												int n = locations.size();
												Double averageNew = 0.0;
												Double averageOld = 0.0;
												Double sum = 0.0;
												LinkedList<Double> list = new LinkedList<Double>();

												// accumulate climb and descent from a moving average over 5 altitudes
												for (int i = listBegine; i < n; ++i)
												{
													if (ispause == false)
													{
														if (list.size() < 5)
														{
															list.add(locations.get(i).getAltitude());
															if (list.size() == 5)
															{
																for (Double curent : list)
																{
																	sum += curent;
																}
																averageOld = sum / 5.0;
															}
														}
														else
														{
															sum = (double) 0;
															list.removeFirst();
															list.addLast(locations.get(i).getAltitude());
															for (Double curent : list)
															{
																sum += curent;
															}
															averageNew = sum / 5.0;
															// The reference average moves only when the 5-metre
															// threshold is crossed, so slow drift still adds up.
															// Example: reference 100, then averages 102, 104,
															// 105.5 gives climb += 5.5 at 105.5, and the
															// reference becomes 105.5. The window and the sums
															// are rebuilt per segment.
															if ((averageOld - averageNew) >= 5)
															{
																serverWorkout.descend = serverWorkout.descend + averageOld - averageNew;
																averageOld = averageNew;
															}
															else
															{

																if ((averageNew - averageOld) >= 5)
																{
																	serverWorkout.climb = serverWorkout.climb + averageNew - averageOld;
																	averageOld = averageNew;
																}
															}
														}
													}
													// Every point of the segment gets the pause flag.
													// Paused segments only skip the climb and descent
													// accounting.
													locations.get(i).setPause(ispause);
												}
											}
										}
									}
								}
								break;
							}
							case best:
							{
								// Advances past tokens until the array ends, without reading them.
								while (jp.nextToken() != JsonToken.END_ARRAY)
								{

								}
								break;
							}
						}
					}
					break;
				}
				case workoutTypeId:
				{
					jp.nextToken();
					serverWorkout.mActivityType = jp.getIntValue();
					break;
				}
				case distance:
				{
					jp.nextToken();
					serverWorkout.distance = jp.getDoubleValue();
					break;
				}
				case totalTime:
				{
					jp.nextToken();
					// Fractional seconds are truncated by the int cast.
					serverWorkout.totalTime = (int) jp.getDoubleValue();
					break;
				}
				case averageSpeed:
				{
					jp.nextToken();
					break;
				}
				case calories:
				{
					jp.nextToken();
					serverWorkout.callories = jp.getIntValue();
					break;
				}
				case dateModified:
				{
					jp.nextToken();
					break;
				}
				case startTime:
				{
					jp.nextToken();
					serverWorkout.startTime = jp.getLongValue();
					// synchronizeWorkout stores parsed workouts through the adapter directly, so
					// this start time stays as the date. saveWorkout would instead take the date
					// from the first location.
					serverWorkout.date = serverWorkout.startTime;
					break;
				}
				case endTime:
				{
					jp.nextToken();
					serverWorkout.endTime = jp.getLongValue();
					break;
				}
				case maximumSpeed:
				{
					jp.nextToken();
					serverWorkout.maximumSpeed = jp.getLongValue();
					break;
				}
				case trackId:
				{
					jp.nextToken();
					final String trackIdStr = jp.getText();
					// A missing value or the text "null" leaves trackId unchanged. Unparsable text
					// such as "abc" sets it to -1 and logs a warning.
					if (trackIdStr != null && !trackIdStr.equalsIgnoreCase("null")) {
						try
						{
							serverWorkout.trackId = Long.parseLong(trackIdStr);
						}
						catch (NumberFormatException e)
						{
							serverWorkout.trackId = -1L;
							Log.w("Workout sync", "Could not parse track ID " + trackIdStr);
						}
					}
					break;
				}
				case errorMessage:
				{
					jp.nextToken();
					serverWorkout.errorMesage = jp.getText();
					break;
				}
			}
		}

		// When the stop flag is set the result is null; otherwise the collected points are
		// attached. The altitude extremes are computed only when points exist.
		if (breakWorkout)
		{
			serverWorkout = null;
		}
		else
		{
			serverWorkout.locations = locations;
			if (locations.size() > 0) {
            	serverWorkout.computeMaxAltitude();
                serverWorkout.computeMinMaxAltitude();
            }
		}

		return serverWorkout;
	}

	/**
	 * Sorts in descending order: the larger distance, later date, more calories or longer time
	 * comes first. For distances 5 and 3, compare returns -1, so the 5 workout sorts first. Equal
	 * values compare as 0.
	 */
	public static class WorkoutsComparator implements Comparator<Workout>, Serializable
	{

		private static final long serialVersionUID = 1546965909978473185L;

		public static enum Criterion {
			DISTANCE, DATE, CALORIES, TIME
		}

		private final Criterion sortType;

		public WorkoutsComparator(@NotNull Criterion type) {
			super();

			// Rejects null explicitly, because compare switches on sortType and a null value would
			// fail there.
			if (type == null) {
				throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
			                                                 "type", "com/lanmelin/controllers/WorkoutsController$WorkoutsComparator", "<init>"));
			}
			this.sortType = type;
		}

		@Override
		public int compare(Workout workout1, Workout workout2)
		{
			int result = -1;
			switch (this.sortType)
			{
				case DISTANCE:
				{
					result = workout1.distance < workout2.distance ? 1 : workout1.distance > workout2.distance ? -1 : 0;
					break;
				}
				case DATE:
				{
					result = workout1.date < workout2.date ? 1 : workout1.date > workout2.date ? -1 : 0;
					break;
				}
				case CALORIES:
				{
					result = workout1.callories < workout2.callories ? 1
					         : workout1.callories > workout2.callories ? -1 : 0;
					break;
				}
				case TIME:
				{
					result = workout1.totalTime < workout2.totalTime ? 1 : workout1.totalTime > workout2.totalTime ? -1
					                                                                                             : 0;
					break;
				}
			}

			return result;
		}

		/**
		 * Default serialization restores sortType, which keeps the chosen criterion across
		 * serialization.
		 */
		private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException
		{
			aInputStream.defaultReadObject();
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws IOException
		{
			aOutputStream.defaultWriteObject();
		}
	}
}
