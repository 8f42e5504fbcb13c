/*
 * Stores and reads back users, workouts with their recorded GPS locations, tracks with their
 * positions, waypoints and match data, and store purchases in one SQLite database, translating
 * between model objects and table rows. A caller builds the adapter with a Context and calls
 * open(). open() gets a writable database through the nested SQLiteOpenHelper, which creates the
 * tables or upgrades an older schema by adding columns. The resulting mDb is the state every
 * method shares, and close() releases it. Many read and write paths loop and reopen when an
 * exception message reports a locked or closed database. saveWorkout appends only the locations
 * past the workout's saveProgress counter.
 */
package com.lanmelin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanmelin.model.MyLocation;
import com.lanmelin.model.StoreProduct;
import com.lanmelin.model.Track;
import com.lanmelin.model.TrackLocation;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Waypoint;
import com.lanmelin.model.Workout;
import com.lanmelin.model.WorkoutTrackData;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.UnknownCauseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

public class SPdbAdapter {

  /**
   * Substrings matched against exception messages to decide whether a failure is a closed or
   * locked database that the retry loops should absorb; changing them changes which errors are
   * retried and which are rethrown.
   */
  private static final String DB_CLOSED_MSG = "database not open";
  private static final String DB_CLOSED_MSG1 = "already closed";
  private static final String DB_LOCKED_MSG = "database is locked";
  /**
   * Log tag shared by every Log call in this class and in DatabaseHelper.
   */
  private static final String TAG = "SportyPalDbAdapter";
  /**
   * File name passed to SQLiteOpenHelper; together with DATABASE_VERSION it decides whether
   * onCreate or onUpgrade runs when the database is first opened.
   */
  private static final String DATABASE_NAME = "spaldb";

  //create table statements
  private static final String DATABASE_CREATE_USERS = "create table users(_id integer primary key autoincrement, name text not null, email text not null, height double not null, weight double not null,gener integer,date text,vo2max double, hrmax integer, hrmin integer);";
  /**
   * Schema for a fresh install. strides and tags are also added by onUpgrade to older databases,
   * so a new column must be added in both places. lastModified is declared double, which is why
   * fetchWorkout and the list readers read it with getDouble and cast it to long.
   */
  private static final String DATABASE_CREATE_WORKOUTS = "create table workouts" + "(_id integer primary key autoincrement, "
          + "workoutType integer not null, "
          + "date integer not null," + "distance double not null, "
          + "totalTime double not null, " + "callories double not null, "
          + "sended integer not null, " + "isActive integer not null, "
          + "workoutProcentualProgress integer not null, "
          + "minimumAltitude double not null, "
          + "maximumAltitude double not null, " + "climb double not null, "
          + "descend double not null, " + "serverId integer not null, "
          + "lastModified double, " + "maxSpeed double, "
          + "trackId integer, " + "strides integer, "
          + "tags string);";
  /**
   * isCheckpoint and isPause hold 1 or 0, as written by addWorkout and saveWorkout. speed, cadence
   * and dfs are nullable, and onUpgrade adds them to databases older than versions 8 and 9.
   */
  private final static String DATABASE_CREATE_LOCATIONS = "create table locations"
          + "(_id integer primary key autoincrement, "
          + "workoutId integer not null,"
          + "timestamp integer not null,"
          + "latitude double not null,"
          + "longitude double not null,"
          + "altitude double not null," + "isCheckpoint integer not null, "
          + "isPause integer not null, " + "heartRate double, "
          + "speed double, " + "cadence integer,"
          + "dfs double" + ");";
  /**
   * workoutTypeId is text because addTrack and saveTrack store the track's workout type ids joined
   * with '|'.
   */
  private final static String DATABASE_CREATE_TRACH = "create table tracks"
          + "(_id integer primary key autoincrement, "
          + "serverId integer not null, " + "isLoop integer not null, "
          + "startLatitude double not null, "
          + "startLongitude double not null, " + "distance double not null, "
          + "lastModified integer not null, " + "created integer not null, "
          + "location text not null, " + "name text not null, "
          + "description text not null," + "tags text not null, "
          + "workoutTypeId text not null);";
  /**
   * Rows are tied to a track only by the trackId value; the schema has no foreign key, so
   * deleteTrack removes them explicitly.
   */
  private final static String DATABASE_CREATE_WORKOUT_TRACK_DATA = "create table workout_track_data"
          + "(_id integer primary key autoincrement, "
          + "lap integer not null,"
          + "serverId integer not null,"
          + "trackId integer not null,"
          + "percentMatching integer not null,"
          + "timeSpan double not null);";
  /**
   * isCp holds 1 or 0. fetchPositionsByTrackId orders by _id, so insertion order is the order the
   * points come back in.
   */
  private final static String DATABASE_CREATE_POSITION = "create table position"
          + "(_id integer primary key autoincrement, "
          + "trackId integer, "
          + "latitude double not null,"
          + "longitude double not null,"
          + "altitude double not null,"
          + "isCp int not null);";
  private final static String DATABASE_CREATE_GOALS = "create table goals"
          + "(_id integer primary key autoincrement, " + "workoutId integer,"
          + "setTotalTime double," + "setDistance double,"
          + "setCalories double, " + "totalTime double,"
          + "distance double," + "calories double" + ");";
  /**
   * _id is a plain integer primary key without autoincrement, so SQLite picks the id when addTrack
   * inserts without one. onUpgrade also runs this statement when upgrading from version 3.
   */
  private static final String DATABASE_CREATE_WAYPOINTS
          = "create table waypoints(_id integer primary key, latitude double not null,longitude double not null,altitude double not null,name text not null,description text not null,icon text not null,trackId integer not null);";
  /**
   * Table names used in every query, insert, update and delete; they must match the names in the
   * create statements above.
   */
  private static final String WORKOUTS_TABLE = "workouts";
  private static final String WAYPOINTS_TABLE = "waypoints";
  private static final String LOCATIONS_TABLE = "locations";
  private static final String TRACK_TABLE = "tracks";
  private static final String WORKOUT_TRACK_DATA_TABLE = "workout_track_data";
  private static final String POSITION_TABLE = "position";
  private static final String USERS_TABLE = "users";
  private static final String GOALS_TABLE = "goals";
  /**
   * Column names of the carts table that createTable builds below. The column named by
   * TAG_USERNAME holds the user's email in createPurchase and createOrder.
   */
  private static final String TAG_AND_PRODUCT_ID = "andProductId";
  private static final String TAG_SP_PRODUCT_ID = "spProductId";
  private static final String TAG_ORDER_ID = "orderId";
  private static final String TAG_NOTIFICATION_ID = "notificationId";
  private static final String TAG_NONCE = "nonce";
  private static final String TAG_PURCHASE_STATE = "purchaseState";
  private static final String TAG_STATUS = "status";
  private static final String TAG_USERNAME = "user";
  private static final String CARTS_TABLE = "carts";
  /**
   * Name-plus-type column definitions passed to addColumn in onUpgrade; the TAG_ strings further
   * down are the bare names used as ContentValues keys and projection entries.
   */
  private static final String COLUMN_STRIDES = "strides integer";
  private static final String COLUMN_SPEED = "speed double";
  private static final String COLUMN_DFS = "dfs double";
  private static final String COLUMN_CADENCE = "cadence integer";
  private static final String COLUMN_TAGS = "tags string";
  private static final String TAG_ALT = "altitude";
  private static final String TAG_LAT = "latitude";
  private static final String TAG_LON = "longitude";
  private static final String COLUMN_HR_MAX = "hrmax integer";
  private static final String COLUMN_HR_MIN = "hrmin integer";
  /**
   * Bare names of the heart-rate columns added by COLUMN_HR_MAX and COLUMN_HR_MIN, used by
   * createUser and fetchUser.
   */
  private static final String TAG_HR_MAX = "hrmax";
  private static final String TAG_HR_MIN = "hrmin";
  private static final String TAG_LAST_UPDATED = "lastUpdated";
  private static final String TAG_SPEED = "speed";
  private static final String TAG_DFS = "dfs";
  private static final String TAG_CADENCE = "cadence";
  private static final String TAG_STRIDES = "strides";
  private static final String TAG_TAGS = "tags";

  //workouts table columns
  private static final String KEY_WORKOUTID = "_id";
  /**
   * ContentValues keys become column names, so each value here must match the corresponding
   * literal in DATABASE_CREATE_WORKOUTS exactly.
   */
  private static final String KEY_WORKOUTTYPE = "workoutType";
  private static final String KEY_DATE = "date";
  private static final String KEY_DISTANCE = "distance";
  private static final String KEY_TOTALTIME = "totalTime";
  private static final String KEY_CALORIES = "callories";
  private static final String KEY_SENDED = "sended";
  private static final String KEY_IS_ACTIVE = "isActive";
  private static final String KEY_WORKOUT_PROCENTUAL_PROGRESS = "workoutProcentualProgress";
  private static final String KEY_MINIMUM_ALTITUDE = "minimumAltitude";
  private static final String KEY_MAXIMUM_ALTITUFE = "maximumAltitude";
  private static final String KEY_CLIMB = "climb";
  private static final String KEY_DESCEND = "descend";
  private static final String KEY_SEND_SERVER_ID = "serverId";
  private static final String KEY_WORKOUT_LAST_MODIFE_SERVER_TIME = "lastModified";
  private static final String KEY_MAXIMUM_SPEED = "maxSpeed";
  /**
   * Also used as the workouts column for the linked track. When it is NULL, fetchWorkout reports
   * -1, the same value addWorkout and saveWorkout treat as no track.
   */
  private static final String KEY_TRACK_ID = "trackId";

  //locations table columns
  private static final String KEY_LOCATIONID = "_id";
  /**
   * Keys for the locations table. The column order used by the fetch methods is fixed by their
   * projections, not by these constants.
   */
  private static final String KEY_LOCATION_WORKOUTID = "workoutId";
  private static final String KEY_LOCATION_TIMESTAMP = "timestamp";
  private static final String KEY_LOCATION_LATITUDE = "latitude";
  private static final String KEY_LOCATION_LONGITUDE = "longitude";
  private static final String KEY_LOCATION_ALTITUDE = "altitude";
  private static final String KEY_LOCATION_ISCHECKPOINT = "isCheckpoint";
  private static final String KEY_LOCATION_ISPAUSE = "isPause";
  private static final String COLUMN_HEART_RATE = "heartRate";

  //tracks table columns
  private static final String KEY_TRACKID = "_id";
  /**
   * Several literals repeat names from other tables, such as serverId and distance. This works
   * because each key is only used with its own table.
   */
  private static final String KEY_TRACK_SERVER_ID = "serverId";
  private static final String KEY_TRACK_IS_LOOP = "isLoop";
  private static final String KEY_TRACK_START_LATITUDE = "startLatitude";
  private static final String KEY_TRACK_START_LONGITUDE = "startLongitude";
  private static final String KEY_TRACK_DISTANCE = "distance";
  private static final String KEY_TRACK_LAST_MODIFY = "lastModified";
  private static final String KEY_TRACK_CREATED = "created";
  private static final String KEY_TRACK_LOCATION = "location";
  private static final String KEY_TRACK_NAME = "name";
  private static final String KEY_TRACK_DESCRIPTION = "description";
  private static final String KEY_TRACK_TAGS = "tags";
  private static final String KEY_TRACK_WORKOUTTYPEID = "workoutTypeId";

  //position table columns
  private static final String KEY_POSITIONID = "_id";
  /**
   * The latitude, longitude and altitude literals equal the waypoints columns as well, which is
   * why addTrack reuses these keys when it builds waypoint rows.
   */
  private static final String KEY_POSITION_TRACKID = "trackId";
  private static final String KEY_POSITION_TRACK_LATITUDE = "latitude";
  private static final String KEY_POSITION_TRACK_LONGITUDE = "longitude";
  private static final String KEY_POSITION_TRACK_ALTITUDE = "altitude";
  private static final String KEY_POSITION_TRACK_ISCP = "isCp";

  //waypoints table columns
  private static final String KEY_WAYPOINT_TRACKID = "trackId";
  /**
   * Waypoint columns beyond the coordinates, written by addTrack and read by
   * fetchWaypointsByTrackId.
   */
  private static final String KEY_WAYPOINT_NAME = "name";
  private static final String KEY_WAYPOINT_ICON = "icon";
  private static final String KEY_WAYPOINT_DESCRIPTION = "description";

  //workout_track_data table columns
  private static final String KEY_WORKOUT_TRACK_DATA_LAP = "lap";
  /**
   * Keys for workout_track_data rows, which addTrack and saveTrack insert from WorkoutTrackData
   * objects.
   */
  private static final String KEY_WORKOUT_TRACK_DATA_TRACKID = "trackId";
  private static final String KEY_WORKOUT_TRACK_DATA_SERVER_ID = "serverId";
  private static final String KEY_WORKOUT_TRACK_DATA_PERCENT_MATCHING = "percentMatching";
  private static final String KEY_WORKOUT_TRACK_DATA_TIME_SPAN = "timeSpan";

  /**
   * Built once at class load. Traced through createTable and Column.toString, this yields create
   * table carts(_id INTEGER not null primary key autoincrement, user TEXT not null, status INTEGER
   * not null, purchaseState INTEGER, ..., nonce INTEGER, ..., lastUpdated INTEGER, UNIQUE
   * (nonce)); so the database rejects a repeated nonce.
   */
  private static final String DATABASE_CREATE_CARTS = createTable(CARTS_TABLE,
          PrimaryKey.ID,
          new Column(TAG_USERNAME, Column.Type.TEXT, false),
          new Column(TAG_STATUS, Column.Type.INTEGER, false),
          new Column(TAG_PURCHASE_STATE, Column.Type.INTEGER),
          new Column(TAG_ORDER_ID, Column.Type.TEXT),
          new Column(TAG_NOTIFICATION_ID, Column.Type.INTEGER),
          new Column(TAG_NONCE, Column.Type.INTEGER, true, true),
          new Column(TAG_SP_PRODUCT_ID, Column.Type.INTEGER),
          new Column(TAG_AND_PRODUCT_ID, Column.Type.TEXT),
          new Column(TAG_LAST_UPDATED, Column.Type.INTEGER));

  //database version
  private static final int DATABASE_VERSION = 10;
  /**
   * mCtx is kept only to build a DatabaseHelper in open(). mDbHelper and mDb stay null until
   * open() runs, and the safe* helpers and several fetch methods open on demand when they find mDb
   * null.
   */
  private final Context mCtx;
  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;

  /**
   * Opens nothing. Methods that use mDb directly, such as addWorkout, addTrack, createUser,
   * deleteWorkout and getWorkoutCadence, need open() to have been called first.
   */
  public SPdbAdapter(Context ctx) {
    this.mCtx = ctx;

  }

  /**
   * Inserts the workout row and then one locations row per recorded location, all in one
   * transaction. Returns the new row id, or -1 when an exception rolls the whole batch back.
   */
  public long addWorkout(Workout workout) {
    long workoutId = -1;

    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_WORKOUTTYPE, workout.mActivityType);
    initialValues.put(KEY_DATE, workout.date);
    initialValues.put(KEY_DISTANCE, workout.distance);
    initialValues.put(KEY_TOTALTIME, workout.totalTime);
    initialValues.put(KEY_CALORIES, workout.callories);
    initialValues.put(KEY_SENDED, workout.isSended ? 1 : 0);
    initialValues.put(KEY_IS_ACTIVE, workout.isActive ? 1 : 0);
    initialValues.put(KEY_WORKOUT_PROCENTUAL_PROGRESS,
            workout.workoutProcentualProgress);
    // Integer.MAX_VALUE and Integer.MIN_VALUE mark altitudes that were never set. They are stored
    // as 0 so a workout with no altitude readings does not save extreme values.
    initialValues.put(KEY_MINIMUM_ALTITUDE,
            workout.minimumAltitude == Integer.MAX_VALUE ? 0
                    : workout.minimumAltitude);
    initialValues
            .put(KEY_MAXIMUM_ALTITUFE,
                    workout.maximumAltitude == Integer.MIN_VALUE ? 0
                            : workout.maximumAltitude);
    initialValues.put(KEY_CLIMB, workout.climb);
    initialValues.put(KEY_DESCEND, workout.descend);
    initialValues.put(KEY_SEND_SERVER_ID, workout.serverId);
    initialValues.put(KEY_SENDED, workout.isSended ? 1 : 0);
    initialValues.put(KEY_WORKOUT_LAST_MODIFE_SERVER_TIME,
            workout.lastModified);
    // Null tags leave the column out of the insert, so it stays NULL.
    if (workout.getTags() != null) {
      initialValues.put(TAG_TAGS, workout.getTags());
    }
    // A trackId of -1 means no linked track; the column is left NULL, and fetchWorkout turns NULL
    // back into -1.
    if (workout.trackId != -1) {
      initialValues.put(KEY_TRACK_ID, workout.trackId);
    }
    try {
      // The transaction covers the workout row and its locations together, so a failure partway
      // leaves neither in the table.
      mDb.beginTransaction();
      workoutId = mDb.insert(WORKOUTS_TABLE, null, initialValues);
      int saveProgress = 0;
      // One ContentValues is reused for every location. This works because the loop overwrites
      // every key on each pass, so no value from the previous location is left behind.
      final ContentValues lvalues = new ContentValues();
      // Copy the list to prevent concurrent modification exceptions
      List<MyLocation> locations = new ArrayList<MyLocation>(workout.locations);
      for (MyLocation loc : locations) {
        lvalues.put(KEY_LOCATION_WORKOUTID, workoutId);
        lvalues.put(KEY_LOCATION_TIMESTAMP, loc.getTimestamp());
        lvalues.put(KEY_LOCATION_LATITUDE, loc.getLatitude());
        lvalues.put(KEY_LOCATION_LONGITUDE, loc.getLongitude());
        lvalues.put(KEY_LOCATION_ALTITUDE, loc.getAltitude());
        lvalues.put(KEY_LOCATION_ISCHECKPOINT, loc.isCheckpoint() ? 1 : 0);
        lvalues.put(KEY_LOCATION_ISPAUSE, loc.isPause() ? 1 : 0);
        lvalues.put(COLUMN_HEART_RATE, loc.getHeartRate());
        lvalues.put(TAG_CADENCE, loc.getCadence());
        lvalues.put(TAG_SPEED, loc.getSpeed());
        lvalues.put(TAG_DFS, loc.getSensorDFS());
        // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so a
        // single bad location does not abort the loop and is still counted in saveProgress.
        mDb.insert(LOCATIONS_TABLE, null, lvalues);
        saveProgress++;
      }
      mDb.setTransactionSuccessful();
      // Marks every iterated location as stored, so a later saveWorkout call starts appending
      // after them.
      workout.saveProgress = saveProgress;
    } catch (Exception e) {
      // Reached before setTransactionSuccessful, so endTransaction rolls back the workout row as
      // well and the returned id is reset to -1.
      Log.e(TAG, "Error saving coordinates for workout " + workoutId, e);
      workoutId = -1;
    } finally {
      mDb.endTransaction();
    }
    return workoutId;
  }

  /**
   * Inserts the track row, then its positions, optional waypoints and workout match data, and
   * returns the new track id, which is also written to track.id.
   */
  public long addTrack(final @NotNull Track track) {
    long trackId = -1;
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_TRACK_SERVER_ID, track.serverId);
    initialValues.put(KEY_TRACK_IS_LOOP, track.isLoop ? 1 : 0);
    initialValues.put(KEY_TRACK_START_LATITUDE, track.startLatitude);
    initialValues.put(KEY_TRACK_START_LONGITUDE, track.startLongitude);
    initialValues.put(KEY_TRACK_DISTANCE, track.distance);
    initialValues.put(KEY_TRACK_LAST_MODIFY, track.lastModified);
    initialValues.put(KEY_TRACK_CREATED, track.created);
    initialValues.put(KEY_TRACK_LOCATION, track.location);
    initialValues.put(KEY_TRACK_NAME, track.name);
    initialValues.put(KEY_TRACK_DESCRIPTION, track.description);
    initialValues.put(KEY_TRACK_TAGS, track.tags);
    // Joins the type ids with a leading '|' that substring(1) removes afterwards. For example, {1,
    // 3} builds "|1|3" and stores "1|3".
    StringBuilder wTI = new StringBuilder();
    for (int i = 0; i < track.workoutTypeId.length; i++) {
      wTI.append("|");
      wTI.append(String.valueOf(track.workoutTypeId[i]));
    }
    // An empty workoutTypeId array leaves the builder empty, and substring(1) then throws
    // StringIndexOutOfBoundsException before anything is inserted.
    initialValues.put(KEY_TRACK_WORKOUTTYPEID, wTI.toString().substring(1));
    // The track row is inserted before the transaction starts. If the later child inserts roll
    // back, the row stays and its id is still returned.
    trackId = mDb.insert(TRACK_TABLE, null, initialValues);
    track.id = trackId;
    try {
      mDb.beginTransaction();
      int saveProgress = 0;
      final ContentValues lvalues = new ContentValues();
      // Positions keep only coordinates and the checkpoint flag; timestamps and sensor values of
      // the locations are not stored for tracks.
      for (MyLocation loc : track.position) {
        lvalues.put(KEY_POSITION_TRACKID, trackId);
        lvalues.put(KEY_POSITION_TRACK_LATITUDE, loc.getLatitude());
        lvalues.put(KEY_POSITION_TRACK_LONGITUDE, loc.getLongitude());
        lvalues.put(KEY_POSITION_TRACK_ALTITUDE, loc.getAltitude());
        lvalues.put(KEY_POSITION_TRACK_ISCP, loc.isCheckpoint() ? 1 : 0);
        mDb.insert(POSITION_TABLE, null, lvalues);
        saveProgress++;
      }
      // Waypoints are optional; a null list skips them.
      if (track.getWaypoints() != null) {
        for (final Waypoint wp : track.getWaypoints()) {
          final ContentValues wpValues = new ContentValues();
          wpValues.put(KEY_WAYPOINT_TRACKID, trackId);
          wpValues.put(KEY_POSITION_TRACK_LATITUDE, wp.latitude);
          wpValues.put(KEY_POSITION_TRACK_LONGITUDE, wp.longitude);
          wpValues.put(KEY_POSITION_TRACK_ALTITUDE, wp.altitude);
          wpValues.put(KEY_WAYPOINT_NAME, wp.name);
          wpValues.put(KEY_WAYPOINT_ICON, wp.icon);
          wpValues.put(KEY_WAYPOINT_DESCRIPTION, wp.description);
          mDb.insert(WAYPOINTS_TABLE, null, wpValues);
        }
      }
      // Each record is stored with the trackId it already carries, not with the id just assigned
      // above.
      for (final WorkoutTrackData wd : track.workoutTrackData) {
        final ContentValues wpValues = new ContentValues();
        wpValues.put(KEY_WORKOUT_TRACK_DATA_LAP, wd.getLap());
        wpValues.put(KEY_WORKOUT_TRACK_DATA_TRACKID, wd.getTrackId());
        wpValues.put(KEY_WORKOUT_TRACK_DATA_SERVER_ID, wd.getServerId());
        wpValues.put(KEY_WORKOUT_TRACK_DATA_PERCENT_MATCHING,
                wd.getPercentMatching());
        wpValues.put(KEY_WORKOUT_TRACK_DATA_TIME_SPAN, wd.getTime());
        mDb.insert(WORKOUT_TRACK_DATA_TABLE, null, wpValues);
        saveProgress++;
      }
      // Counts positions plus match records, not waypoints; the value is only set when the
      // transaction succeeds.
      track.saveProgress = saveProgress;
      mDb.setTransactionSuccessful();
    } catch (Exception e) {
      // The child inserts roll back, but the track row inserted earlier remains and trackId is
      // returned unchanged.
      Log.e(TAG, "Failed to save track " + trackId, e);
    } finally {
      mDb.endTransaction();
    }
    return trackId;
  }

  /**
   * Closes the helper first and then the database handle. Each null field is logged rather than
   * treated as an error, so calling close() before open() only logs warnings.
   */
  public void close() {
    if (mDbHelper != null) {
      try {
        mDbHelper.close();
      } catch (SQLiteException e) {
        // Failures while closing the helper surface to the caller as IllegalStateException
        // wrapping the SQLite error.
        throw new IllegalStateException("Couldn't close database helper", e);
      }
    } else {
      Log.w(TAG, "Tried to close null database helper");
    }
    if (mDb != null) {
      try {
        mDb.close();
      } catch (IllegalStateException e) {
        // A second close of an already closed handle reports "already closed"; that case is only
        // logged, and any other state error is rethrown.
        if (e.getMessage().contains(SPdbAdapter.DB_CLOSED_MSG1)) {
          Log.w(TAG, "Attempted to close database that is already closed");
        } else {
          throw e;
        }
      }
    } else {
      Log.w(TAG, "Tried to close null database");
    }
  }

  /**
   * Inserts one users row from the model and returns the row id from SQLiteDatabase.insert, which
   * is -1 if the insert fails. The column names here are literals that must match
   * DATABASE_CREATE_USERS.
   */
  public long createUser(UserInfo user) {
    ContentValues initialValues = new ContentValues();
    initialValues.put("name", user.name);
    initialValues.put("email", user.email);
    initialValues.put("height", user.height);
    initialValues.put("weight", user.weight);
    initialValues.put("email", user.email);
    initialValues.put("gener", user.getGener());
    initialValues.put("date", user.getDate());
    initialValues.put("vo2max", user.getVo2max());
    initialValues.put(TAG_HR_MAX, user.getMaxHr());
    initialValues.put(TAG_HR_MIN, user.getRestingHr());
    return mDb.insert(USERS_TABLE, null, initialValues);
  }

  /**
   * @return true if any user was deleted, false otherwise.
   */
  public boolean deleteUser() {
    // A null where clause deletes every users row, so true means at least one user existed.
    return mDb.delete(USERS_TABLE, null, null) > 0;
  }

  /**
   * delete all data for this workout.
   * <p/>
   * If the database is locked (or, for the coordinates, an I/O error occurs)
   * the delete action will be retried until it succeeds.
   *
   * @param workoutId
   * @throws SQLiteException
   */
  public void deleteWorkout(long workoutId) throws SQLiteException {
    // Locations are deleted before the workout row. A non-retryable error is thrown before the
    // workout row is touched, so the same call can be repeated later.
    while (true) {
      try {
        mDb.delete(LOCATIONS_TABLE, KEY_LOCATION_WORKOUTID + " = "
                + workoutId, null);
        break;
      } catch (SQLiteDiskIOException e) {
        Log.w(TAG, "I/O error while deleting workout, retrying", e);
      } catch (SQLiteException e) {
        if (e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
          Log.w(TAG, "Database is locked, retrying to delete coordinates for workout "
                  + workoutId, e);
        } else {
          Log.e(TAG, "Could not delete coordinates for workout "
                  + workoutId, e);
          throw e;
        }
      }
    }
    // Same retry loop for the workout row, but here only a lock message is retried; disk I/O
    // errors fall into the rethrow branch.
    while (true) {
      try {
        mDb.delete(WORKOUTS_TABLE, KEY_WORKOUTID + " = " + workoutId,
                null);
        break;
      } catch (SQLiteException e) {
        if (e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
          Log.w(TAG, "Database is locked, retrying to delete workout "
                  + workoutId, e);
        } else {
          Log.e(TAG, "Could not delete workout " + workoutId, e);
          throw e;
        }
      }
    }
  }

  /**
   * Removes the track row and every row tied to it by trackId in four separate deletes without a
   * transaction, so a failure midway leaves the later tables untouched.
   */
  public void deleteTrack(Track track) {
    mDb.delete(TRACK_TABLE, KEY_TRACKID + "= " + track.id, null);
    mDb.delete(POSITION_TABLE, KEY_POSITION_TRACKID + "= " + track.id,
            null);
    mDb.delete(WORKOUT_TRACK_DATA_TABLE,
            KEY_WORKOUT_TRACK_DATA_TRACKID + "= " + track.id, null);
    mDb.delete(WAYPOINTS_TABLE, KEY_WAYPOINT_TRACKID + "= " + track.id,
            null);
  }

  /**
   * Fetch the coordinates for a workout.
   * <p/>
   * If the cursor turns out to be already closed the fetch action will be
   * retried.
   *
   * @param workoutId the id of the workout
   * @return the locations of the workout, ordered by timestamp
   */
  public List<MyLocation> fetchLocationsByWorkoutId(long workoutId)
          throws SQLException, OutOfMemoryError, IllegalStateException,
          IllegalMonitorStateException {
    // Each pass runs a fresh query and collects into a new list, so a retry after a closed cursor
    // cannot return duplicates from a half-read earlier attempt.
    while (true) {
      List<MyLocation> locations = new ArrayList<MyLocation>();
      // The projection order must match the indexes that locationFromCursor reads: id, timestamp,
      // latitude, longitude, altitude, checkpoint, pause, heart rate, dfs, cadence.
      final Cursor mCursor = safeQuery(true, LOCATIONS_TABLE,
              new String[]{KEY_LOCATIONID, KEY_LOCATION_TIMESTAMP,
                      KEY_LOCATION_LATITUDE, KEY_LOCATION_LONGITUDE,
                      KEY_LOCATION_ALTITUDE, KEY_LOCATION_ISCHECKPOINT,
                      KEY_LOCATION_ISPAUSE, COLUMN_HEART_RATE, TAG_DFS, TAG_CADENCE},
              KEY_LOCATION_WORKOUTID + "=" + workoutId, null, null,
              null, KEY_LOCATION_TIMESTAMP, null);
      try {
        while (mCursor.moveToNext()) {
          MyLocation location = locationFromCursor(mCursor);
          locations.add(location);
        }
        return locations;
      } catch (IllegalStateException e) {
        // The finally block closes this cursor before continue starts the next pass. Any other
        // state error is rethrown.
        if (e.getMessage().contains(SPdbAdapter.DB_CLOSED_MSG1)) {
          continue;
        } else {
          throw e;
        }
      } catch (RuntimeException e) {
        // The exception is recognised by class simple name and rethrown as IllegalStateException,
        // one of the exceptions this method declares.
        if (e.getClass().getSimpleName()
                .equals("CursorWindowAllocationException")) {
          throw new IllegalStateException(e);
        } else {
          throw e;
        }
      } finally {
        mCursor.close();
      }
    }
  }


  /**
   * Returns the newest location with isPause = 0, found by sorting on timestamp descending with a
   * limit of 1. Returns null when the workout has no such location.
   */
  public MyLocation fetchLastUnpausedLocationByWorkoutID(long workoutId) {
    final Cursor cursor = safeQuery(true, LOCATIONS_TABLE, new String[]{
            KEY_LOCATIONID, KEY_LOCATION_TIMESTAMP, KEY_LOCATION_LATITUDE,
            KEY_LOCATION_LONGITUDE, KEY_LOCATION_ALTITUDE, KEY_LOCATION_ISCHECKPOINT,
            KEY_LOCATION_ISPAUSE, COLUMN_HEART_RATE, TAG_DFS, TAG_CADENCE},
            KEY_LOCATION_WORKOUTID + "=" + workoutId + " AND " + KEY_LOCATION_ISPAUSE + "=0",
            null, null, null, KEY_LOCATION_TIMESTAMP + " DESC", 1);

    try {
      if (cursor.moveToFirst()) {
        return locationFromCursor(cursor);
      } else {
        return null;
      }

    } finally {
      cursor.close();
    }
  }

  /**
   * Maps one cursor row to a MyLocation using fixed column indexes. It depends on the caller's
   * projection listing the ten columns in the order used by both fetch methods above.
   */
  @NotNull
  private static MyLocation locationFromCursor(Cursor c) {
    MyLocation loc = new MyLocation();
    loc.setId(c.getLong(0));
    loc.setTimestamp(c.getLong(1));
    loc.setLatitude(c.getDouble(2));
    loc.setLongitude(c.getDouble(3));
    loc.setAltitude(c.getDouble(4));
    loc.setCheckpoint(c.getInt(5) == 1);
    loc.setPause(c.getInt(6) == 1);
    loc.setHeartRate(c.getDouble(7));
    // Failures reading dfs and cadence are logged and the field is left unset, so the rest of the
    // location is still returned.
    try {
      loc.setSensorDFS(c.getDouble(8));
    } catch (Exception e) {
      Log.w(TAG, "No sensor DFS value? " + e.getMessage());
    }
    try {
      loc.setCadence(c.getInt(9));
    } catch (Exception e) {
      Log.w(TAG, "No cadence value? " + e.getMessage());
    }
    return loc;
  }

  /**
   * Returns the track's positions in _id order. It calls mDb directly, so the database must
   * already be open; an empty list means no positions.
   */
  public @NotNull List<TrackLocation> fetchPositionsByTrackId(long trackId)
          throws SQLException {
    List<TrackLocation> positions = new ArrayList<TrackLocation>();
    final Cursor mCursor = mDb.query(true, POSITION_TABLE,
            new String[]{KEY_POSITIONID,
                    KEY_POSITION_TRACK_LATITUDE,
                    KEY_POSITION_TRACK_LONGITUDE, KEY_POSITION_TRACK_ALTITUDE,
                    KEY_POSITION_TRACK_ISCP}, KEY_POSITION_TRACKID + "="
                    + trackId,
            null, null, null, KEY_POSITIONID, null);
    try {
      while (mCursor.moveToNext()) {
        TrackLocation poz = new TrackLocation();
        poz.setId(mCursor.getLong(0));
        poz.setLatitude(mCursor.getDouble(1));
        poz.setLongitude(mCursor.getDouble(2));
        poz.setAltitude(mCursor.getDouble(3));
        poz.setCheckpoint(mCursor.getInt(4) == 1);
        positions.add(poz);
      }
    } finally {
      mCursor.close();
    }
    return positions;
  }

  /**
   * Reads coordinates and text fields by fixed index into the Waypoint constructor; no ORDER BY is
   * given, so the order of the list is whatever SQLite returns.
   */
  public @NotNull List<Waypoint> fetchWaypointsByTrackId(final long id) {
    final ArrayList<Waypoint> positions = new ArrayList<Waypoint>();
    final Cursor mCursor = mDb.query(true, WAYPOINTS_TABLE,
            new String[]{"latitude", "longitude", "altitude", "name", "description", "icon"},
            KEY_WAYPOINT_TRACKID + "=" + id,
            null, null, null, null, null);
    try {
      while (mCursor.moveToNext()) {
        // Constructor arguments follow the projection order: latitude, longitude, altitude, name,
        // description, icon.
        final Waypoint waypoint = new Waypoint(mCursor.getDouble(0), mCursor.getDouble(1), mCursor.getDouble(2), mCursor.getString(3), mCursor.getString(4), mCursor.getString(5));
        positions.add(waypoint);
      }
    } finally {
      mCursor.close();
    }
    return positions;
  }

  /**
   * Queries the database, (re)opening it first if it is closed and retrying
   * when it turns out to be closed or locked.
   */
  private Cursor safeQuery(boolean distinct, String table, String[] columns,
                           @Nullable String selection, @Nullable String[] selectionArgs,
                           @Nullable String groupBy, @Nullable String having,
                           @Nullable String orderBy, @Nullable Integer limit) throws SQLiteException,
          IllegalStateException, IllegalMonitorStateException {
    // Loops until a query succeeds or an error outside the closed or locked messages is thrown.
    // Exceptions thrown by open() itself are not caught here.
    while (true) {
      try {
        if (mDb == null || !mDb.isOpen()) {
          open();
        }
        try {
          // SQLiteDatabase.query takes the limit as a string; a null Integer means no LIMIT
          // clause.
          String sLimit = null;
          if (limit != null) {
            sLimit = String.valueOf(limit);
          }
          return mDb.query(distinct, table, columns, selection, selectionArgs,
                  groupBy, having, orderBy, sLimit);
        } catch (NullPointerException e) {
          throw new IllegalStateException(
                  mDb != null ? "Something went wrong"
                          : "Could not open database for some strange reason", e);
        }
      } catch (IllegalStateException e) {
        String msg = e.getMessage();
        // A locked database also goes through open(). While mDb is still open, open() only
        // replaces the helper and returns, so the loop simply re-runs the query.
        if (msg.contains(SPdbAdapter.DB_CLOSED_MSG1)
                || msg.contains(SPdbAdapter.DB_LOCKED_MSG)
                || msg.contains(SPdbAdapter.DB_CLOSED_MSG)
                || msg.contains(SPdbAdapter.DB_CLOSED_MSG1)) {
          Log.w(TAG, "Could not query database as it was closed, reopening", e);
          open();
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * This method will return user info.
   *
   * @return user info on success or null if no user is stored.
   * @throws SQLException
   */
  public @Nullable UserInfo fetchUser() throws SQLException {
    // Reads the first users row or returns null when there is none. Later rows, if any, are
    // ignored.
    UserInfo user = null;
    final Cursor mCursor = safeQuery(true, USERS_TABLE, new String[]{
            "_id", "name", "email",
            "height", "weight", "gener",
            "date", "vo2max", TAG_HR_MAX, TAG_HR_MIN},
            null, null, null, null, null, null);
    if (mCursor == null || !mCursor.moveToFirst()) {
      if (mCursor != null) {
        mCursor.close();
      }
      return null;
    }
    try {
      user = new UserInfo();
      user.id = mCursor.getInt(0);
      user.name = mCursor.getString(1);
      user.email = mCursor.getString(2);
      user.height = mCursor.getDouble(3);
      user.weight = mCursor.getDouble(4);
      user.gener = mCursor.getInt(5);
      user.date = mCursor.getString(6);
      user.vo2max = mCursor.getDouble(7);
      // A NULL column or a stored -1 both become null. For example, hrmax 185 gives setMaxHr(185),
      // while NULL or -1 gives setMaxHr(null).
      final int hrmax = mCursor.getInt(8);
      user.setMaxHr(!mCursor.isNull(8) && hrmax != -1 ? hrmax : null);
      final int hrmin = mCursor.getInt(9);
      user.setRestingHr(!mCursor.isNull(9) && hrmin != -1 ? hrmin : null);
    } finally {
      mCursor.close();
    }
    return user;
  }

  /**
   * Looks up one track by local _id and returns null when no row matches. It calls mDb directly,
   * so it does not reopen a closed database.
   */
  public Track fetchTrackById(long trackId) throws SQLException {
    Track t = null;
    final Cursor mCursor = mDb.query(true, TRACK_TABLE, new String[]{
            KEY_TRACKID, KEY_TRACK_SERVER_ID, KEY_TRACK_IS_LOOP,
            KEY_TRACK_START_LATITUDE, KEY_TRACK_START_LONGITUDE,
            KEY_TRACK_DISTANCE, KEY_TRACK_LAST_MODIFY, KEY_TRACK_CREATED,
            KEY_TRACK_LOCATION, KEY_TRACK_NAME, KEY_TRACK_DESCRIPTION,
            KEY_TRACK_TAGS, KEY_TRACK_WORKOUTTYPEID}, KEY_TRACKID
            + "=" + trackId, null, null, null, null, null);
    if (mCursor == null || !mCursor.moveToFirst()) {
      if (mCursor != null) {
        mCursor.close();
      }
      return null;
    }
    try {
      t = new Track();
      t.id = mCursor.getLong(0);
      t.serverId = mCursor.getLong(1);
      t.isLoop = mCursor.getInt(2) == 1;
      t.startLatitude = mCursor.getDouble(3);
      t.startLongitude = mCursor.getDouble(4);
      t.distance = mCursor.getDouble(5);
      t.lastModified = mCursor.getLong(6);
      t.created = mCursor.getLong(7);
      t.location = mCursor.getString(8);
      t.name = mCursor.getString(9);
      t.description = mCursor.getString(10);
      t.tags = mCursor.getString(11);
      // The '|'-joined string written by addTrack and saveTrack is handed back to the model.
      t.setWorkoutTypeId(mCursor.getString(12));
    } finally {
      mCursor.close();
    }
    return t;
  }

  /**
   * Reads every tracks row in unspecified order through safeQuery; an empty table yields an empty
   * list.
   */
  public @NotNull ArrayList<Track> fetchTracks() throws SQLException {
    ArrayList<Track> trackList = new ArrayList<Track>();

    final Cursor mCursor = safeQuery(true, TRACK_TABLE, new String[]{
            KEY_TRACKID, KEY_TRACK_SERVER_ID, KEY_TRACK_IS_LOOP,
            KEY_TRACK_START_LATITUDE, KEY_TRACK_START_LONGITUDE,
            KEY_TRACK_DISTANCE, KEY_TRACK_LAST_MODIFY, KEY_TRACK_CREATED,
            KEY_TRACK_LOCATION, KEY_TRACK_NAME, KEY_TRACK_DESCRIPTION,
            KEY_TRACK_TAGS, KEY_TRACK_WORKOUTTYPEID}, null, null, null, null, null,
            null);
    try {
      while (mCursor.moveToNext()) {
        Track t = new Track();
        t.id = mCursor.getLong(0);
        t.serverId = mCursor.getLong(1);
        t.isLoop = mCursor.getInt(2) == 1;
        t.startLatitude = mCursor.getDouble(3);
        t.startLongitude = mCursor.getDouble(4);
        t.distance = mCursor.getDouble(5);
        t.lastModified = mCursor.getLong(6);
        t.created = mCursor.getLong(7);
        t.location = mCursor.getString(8);
        t.name = mCursor.getString(9);
        t.description = mCursor.getString(10);
        t.tags = mCursor.getString(11);
        t.setWorkoutTypeId(mCursor.getString(12));
        trackList.add(t);
      }
    } finally {
      mCursor.close();
    }
    return trackList;
  }

  /***
   * Checks whether a workout with the given id exists in the database
   *
   * @param workoutId
   * @return whether the workout exists
   */
  public boolean workoutExists(final long workoutId) {
    // Uses safeQuery with limit 1, so at most one row is fetched and a count above zero means the
    // id exists.
    boolean exists = false;
    Cursor cursor = safeQuery(false, WORKOUTS_TABLE, new String[]{KEY_WORKOUTID},
            "_id = " + workoutId, null, null, null, null, 1);
    if (cursor != null) {
      try {
        exists = cursor.getCount() > 0;
      } finally {
        cursor.close();
      }
    }
    return exists;
  }

  /**
   * Shared reader for fetchWorkoutById and fetchWorkoutByServerId. It returns the first workout
   * matching the where clause, or null when nothing matches.
   */
  private @Nullable Workout fetchWorkout(final @Nullable String where) throws SQLException {
    Workout w = null;
    Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
            KEY_WORKOUTID, KEY_WORKOUTTYPE, KEY_DATE, KEY_DISTANCE,
            KEY_TOTALTIME, KEY_CALORIES, KEY_SENDED,
            KEY_WORKOUT_PROCENTUAL_PROGRESS, KEY_MINIMUM_ALTITUDE,
            KEY_MAXIMUM_ALTITUFE, KEY_CLIMB, KEY_DESCEND,
            KEY_SEND_SERVER_ID, KEY_WORKOUT_LAST_MODIFE_SERVER_TIME,
            KEY_TRACK_ID, TAG_TAGS}, where, null, null, null, null,
            null);
    if (mCursor == null || !mCursor.moveToFirst()) {
      if (mCursor != null) {
        mCursor.close();
      }
      return null;
    }
    try {
      w = new Workout();
      w.id = mCursor.getLong(0);
      w.mActivityType = mCursor.getInt(1);
      w.date = mCursor.getLong(2);
      w.distance = mCursor.getDouble(3);
      // totalTime is read with getInt, so any fractional part of the stored double is dropped.
      w.totalTime = mCursor.getInt(4);
      w.callories = mCursor.getDouble(5);
      w.isSended = mCursor.getInt(6) == 1;
      // isActive is set to true without reading the column, which is not in this projection.
      w.isActive = true;
      w.workoutProcentualProgress = mCursor.getInt(7);
      w.minimumAltitude = mCursor.getDouble(8);
      w.maximumAltitude = mCursor.getDouble(9);
      w.climb = mCursor.getDouble(10);
      w.descend = mCursor.getDouble(11);
      w.serverId = mCursor.getLong(12);
      // lastModified and trackId are stored as doubles, so they are read with getDouble and cast
      // to long. A NULL trackId becomes -1.
      w.lastModified = (long) mCursor.getDouble(13);
      w.trackId = mCursor.isNull(14) ? -1 : (long) mCursor.getDouble(14);
      w.setTags(mCursor.getString(15));
    } finally {
      mCursor.close();
    }
    return w;
  }

  public @Nullable Workout fetchWorkoutById(final long workoutId) throws SQLException {
    String where = KEY_WORKOUTID + "=" + workoutId;
    return fetchWorkout(where);
  }

  /**
   * Several rows can share a serverId; fetchWorkout returns only the first one the cursor yields,
   * with no ordering given.
   */
  public @Nullable Workout fetchWorkoutByServerId(final long serverId) throws SQLException {
    String where = KEY_SEND_SERVER_ID + "=" + serverId;
    return fetchWorkout(where);
  }

  /**
   * Looks up a track by server id; the projection stops at tags, so this path leaves the track's
   * workout type ids unset.
   */
  public @Nullable Track fetchTrackByServerId(long serverId) throws SQLException {
    Track t = null;
    final Cursor mCursor = safeQuery(true, TRACK_TABLE, new String[]{
            KEY_TRACKID, KEY_TRACK_SERVER_ID, KEY_TRACK_IS_LOOP,
            KEY_TRACK_START_LATITUDE, KEY_TRACK_START_LONGITUDE,
            KEY_TRACK_DISTANCE, KEY_TRACK_LAST_MODIFY, KEY_TRACK_CREATED,
            KEY_TRACK_LOCATION, KEY_TRACK_NAME, KEY_TRACK_DESCRIPTION,
            KEY_TRACK_TAGS}, KEY_TRACK_SERVER_ID + "=" + serverId,
            null, null, null, null, null);
    if (mCursor == null || !mCursor.moveToFirst()) {
      if (mCursor != null) {
        mCursor.close();
      }
      return null;
    }
    try {
      t = new Track();
      t.id = mCursor.getLong(0);
      t.serverId = mCursor.getLong(1);
      t.isLoop = mCursor.getInt(2) == 1;
      t.startLatitude = mCursor.getDouble(3);
      t.startLongitude = mCursor.getDouble(4);
      t.distance = mCursor.getDouble(5);
      t.lastModified = mCursor.getLong(6);
      t.created = mCursor.getLong(7);
      t.location = mCursor.getString(8);
      t.name = mCursor.getString(9);
      t.description = mCursor.getString(10);
      t.tags = mCursor.getString(11);
    } finally {
      mCursor.close();
    }
    return t;
  }

  /**
   * Fetch all active workouts, newest first.
   *
   * @return A non-null ArrayList with the workouts
   * @throws SQLiteException
   * @throws IllegalStateException
   */
  public @NotNull List<Workout> fetchWorkouts() throws SQLiteException, IllegalStateException {
    // Returns workouts with isActive = 1, newest date first, with only the list fields filled.
    // Altitudes, climb and tags stay at the model's defaults.
    List<Workout> workouts = new ArrayList<Workout>();
    final Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
            KEY_WORKOUTID, KEY_WORKOUTTYPE, KEY_DATE, KEY_DISTANCE,
            KEY_TOTALTIME, KEY_CALORIES, KEY_SENDED, KEY_SEND_SERVER_ID,
            KEY_WORKOUT_LAST_MODIFE_SERVER_TIME},
            "isActive = 1", null, null, null, "date desc", null);
    try {
      while (mCursor.moveToNext()) {
        Workout w = new Workout();
        w.id = mCursor.getLong(0);
        w.mActivityType = mCursor.getInt(1);
        w.date = mCursor.getLong(2);
        w.distance = mCursor.getDouble(3);
        w.totalTime = mCursor.getInt(4);
        w.callories = mCursor.getDouble(5);
        w.isSended = mCursor.getInt(6) == 1;
        w.isActive = true;
        w.serverId = mCursor.getLong(7);
        w.lastModified = (long) mCursor.getDouble(8);
        workouts.add(w);
      }
    } finally {
      mCursor.close();
    }
    return workouts;
  }

  /**
   * Fetch all workouts with date after given date
   *
   * @return A non-null ArrayList with the workouts
   * @throws UnknownCauseException if unknown exception occurs
   */
  public @NotNull List<Workout> fetchWorkoutsAfterCurrentDate(long date)
          throws UnknownCauseException {
    // Same list fields as fetchWorkouts, limited to active workouts whose date is strictly greater
    // than the argument.
    List<Workout> workouts = new ArrayList<Workout>();
    Cursor mCursor;
    try {
      mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{KEY_WORKOUTID,
              KEY_WORKOUTTYPE, KEY_DATE, KEY_DISTANCE, KEY_TOTALTIME,
              KEY_CALORIES, KEY_SENDED, KEY_SEND_SERVER_ID,
              KEY_WORKOUT_LAST_MODIFE_SERVER_TIME},
              "isActive = 1" + " AND " + KEY_DATE + " > " + date, null, null,
              null, "date desc", null);
      try {
        while (mCursor.moveToNext()) {
          Workout w = new Workout();
          w.id = mCursor.getLong(0);
          w.mActivityType = mCursor.getInt(1);
          w.date = mCursor.getLong(2);
          w.distance = mCursor.getDouble(3);
          w.totalTime = mCursor.getInt(4);
          w.callories = mCursor.getDouble(5);
          w.isSended = mCursor.getInt(6) == 1;
          w.serverId = mCursor.getLong(7);
          w.lastModified = (long) mCursor.getDouble(8);
          w.isActive = true;
          workouts.add(w);
        }
      } catch (SQLiteException e) {
        if (e.getMessage().toLowerCase().contains("not an error")) {
          throw new NotAnErrorException(e);
        } else {
          throw new UnknownCauseException(e);
        }
      } finally {
        mCursor.close();
      }
    } catch (SQLiteMisuseException e) {
      throw new UnknownCauseException(e);
    } catch (IllegalMonitorStateException e) {
      throw new UnknownCauseException(e);
    }
    return workouts;
  }

  /**
   * Fetch all active workouts in the given timespan.
   *
   * @param dateStart the start time, inclusive
   * @param dateEnd   the end time, inclusive
   * @return A non-null ArrayList with the workouts
   * @throws SQLException if an error occurs while executing the query
   */
  public @NotNull List<Workout> fetchWorkoutsInMonth(long dateStart, long dateEnd)
          throws SQLException {
    // Both bounds are inclusive: a workout dated exactly dateStart or dateEnd is included.
    List<Workout> workouts = new ArrayList<Workout>();
    final Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
            KEY_WORKOUTID, KEY_WORKOUTTYPE, KEY_DATE, KEY_DISTANCE,
            KEY_TOTALTIME, KEY_CALORIES, KEY_SENDED, KEY_SEND_SERVER_ID,
            KEY_WORKOUT_LAST_MODIFE_SERVER_TIME},
            "isActive = 1" + " AND " + KEY_DATE + " >= " + dateStart + " AND " + KEY_DATE + " <= " + dateEnd,
            null, null, null, "date desc", null);
    try {
      while (mCursor.moveToNext()) {
        Workout w = new Workout();
        w.id = mCursor.getLong(0);
        w.mActivityType = mCursor.getInt(1);
        w.date = mCursor.getLong(2);
        w.distance = mCursor.getDouble(3);
        w.totalTime = mCursor.getInt(4);
        w.callories = mCursor.getDouble(5);
        w.isSended = mCursor.getInt(6) == 1;
        w.serverId = mCursor.getLong(7);
        w.lastModified = (long) mCursor.getDouble(8);
        w.isActive = true;
        workouts.add(w);
      }
    } finally {
      // A failure while closing the cursor is only logged, so the list already read is still
      // returned.
      try {
        mCursor.close();
      } catch (SQLiteException e) {
        Log.w(TAG, "Could not close cursor", e);
      }
    }
    return workouts;
  }

  /**
   * Opens the database if it is not open yet, retrying while it is locked.
   *
   * @throws SQLiteException
   */
  public SPdbAdapter open() throws SQLiteException {
    // A new helper is created on every call, but the database is only reopened when mDb is null or
    // closed, so calling open() on an open adapter is cheap and keeps the existing handle. Returns
    // this so a call can be chained after the constructor.
    mDbHelper = new DatabaseHelper(mCtx);
    if (mDb == null || !mDb.isOpen()) {
      while (true) {
        try {
          mDb = mDbHelper.getWritableDatabase();
          break;
        } catch (SQLiteException e) {
          if (e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
            Log.w(TAG, "Database seems to be locked, retrying", e);
          } else {
            Log.e(TAG, "Could not open database", e);
            throw e;
          }
        }
      }
    }
    return this;
  }

  /**
   * Save updates to a workout to the database.
   * <p/>
   * Locations that have not been saved yet (from {@code workout.saveProgress}
   * on) are inserted first. If the database is locked, the insert or update is
   * retried; if the database has been closed, it is reopened and the action is
   * retried.
   *
   * @param workout - the workout to be updated
   * @return boolean if the workout was updated or not
   */
  public boolean saveWorkout(Workout workout) {
    boolean success;

    ContentValues args = new ContentValues();
    args.put(KEY_DATE, workout.date);
    args.put(KEY_DISTANCE, workout.distance);
    args.put(KEY_TOTALTIME, workout.totalTime);
    args.put(KEY_CALORIES, workout.callories);
    args.put(KEY_SENDED, workout.isSended ? 1 : 0);
    args.put(KEY_IS_ACTIVE, workout.isActive ? 1 : 0);
    args.put(KEY_WORKOUT_PROCENTUAL_PROGRESS, workout.workoutProcentualProgress);
    args.put(KEY_MINIMUM_ALTITUDE,
            workout.minimumAltitude == Integer.MAX_VALUE ? 0
                    : workout.minimumAltitude);
    args.put(KEY_MAXIMUM_ALTITUFE,
            workout.maximumAltitude == Integer.MIN_VALUE ? 0
                    : workout.maximumAltitude);
    args.put(KEY_SEND_SERVER_ID, workout.serverId);
    args.put(KEY_WORKOUT_LAST_MODIFE_SERVER_TIME, workout.lastModified);
    args.put(KEY_CLIMB, workout.climb);
    args.put(KEY_DESCEND, workout.descend);
    // Strides and tags are written here but not by addWorkout's main values, except tags when
    // present.
    args.put(TAG_STRIDES, workout.getStrides());
    if (workout.getTags() != null) {
      args.put(TAG_TAGS, workout.getTags());
    }
    if (workout.trackId != -1) {
      args.put(KEY_TRACK_ID, workout.trackId);
    }

    final int numLocations = workout.locations.size();
    // Clamps the resume point into the list's range. For example, saveProgress 10 with 8 locations
    // becomes 8, giving an empty sublist, and -3 becomes 0.
    workout.saveProgress = Math.max(Math.min(workout.saveProgress,
            numLocations), 0);
    try {
      // Example: if saveProgress == 5 and numLocations == 8,
      // Save locations with index 5, 6, and 7 to DB
      List<MyLocation> locs = new ArrayList<MyLocation>(workout.locations.subList(
              workout.saveProgress, numLocations));
      final int size = locs.size();
      for (int index = 0; index < size; index++) {
        MyLocation loc = locs.get(index);
        final ContentValues lvalues = new ContentValues();
        lvalues.put(KEY_LOCATION_WORKOUTID, workout.id);
        lvalues.put(KEY_LOCATION_TIMESTAMP, loc.getTimestamp());
        lvalues.put(KEY_LOCATION_LATITUDE, loc.getLatitude());
        lvalues.put(KEY_LOCATION_LONGITUDE, loc.getLongitude());
        lvalues.put(KEY_LOCATION_ALTITUDE, loc.getAltitude());
        lvalues.put(KEY_LOCATION_ISCHECKPOINT, loc.isCheckpoint() ? 1 : 0);
        lvalues.put(KEY_LOCATION_ISPAUSE, loc.isPause() ? 1 : 0);
        lvalues.put(COLUMN_HEART_RATE, loc.getHeartRate());
        lvalues.put(TAG_DFS, loc.getSensorDFS());
        lvalues.put(TAG_CADENCE, loc.getCadence());
        lvalues.put(TAG_SPEED, loc.getSpeed());
        // retry loop
        while (true) {
          try {
            mDb.insert(LOCATIONS_TABLE, null, lvalues);
            break;
          } catch (SQLException e) {
            if (e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
              Log.w(TAG, "Database seems to be locked, retrying (index == " + index + ")", e);
            } else {
              Log.e(TAG, "Could not save workout coordinate at index "
                      + index, e);
              // With saveProgress 5 and a failure at index 2, locations 5 and 6 are already stored
              // and saveProgress becomes 7.
              workout.saveProgress += index;
              return false;
            }
          } catch (IllegalStateException e) {
            if (e.getMessage().contains(DB_CLOSED_MSG)
                    || e.getMessage().contains(DB_CLOSED_MSG1)) {
              // Database became closed, reopen and retry
              try {
                open();
              } catch (Exception ex) {
                Log.e(TAG, "Could not reopen database", ex);
                workout.saveProgress += index;
                return false;
              }
            } else {
              Log.e(TAG, "Could not save workout coordinate at index "
                      + index, e);
              workout.saveProgress += index;
              return false;
            }
          }
        }
      }
      // The resume point moves forward by the whole batch once it is stored. Any early return
      // above advances saveProgress past the stored locations, so the next call resumes at the failed index.
      workout.saveProgress += size;
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Error making a sublist, gonna save the workout but "
              + "probably drop the locations", e);
    }

    // Updates the workout row by id, retrying while locked. Unlike the location loop, this loop
    // reopens only on the "database not open" message.
    while (true) {
      try {
        int res = mDb.update(WORKOUTS_TABLE, args, KEY_WORKOUTID + "="
                + workout.id, null);
        // Zero affected rows, meaning no workout with this id, gives false even though locations
        // may have been inserted above.
        success = res > 0;
        break; // Worked like a charm, end loop
      } catch (SQLException e) {
        if (e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
          Log.w(TAG, "Database seems to be locked, retrying (workout "
                  + workout.id + ")", e);
        } else {
          Log.e(TAG, "Could not save workout " + workout.id, e);
          return false;
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)) {
          // DB was closed, trying to reopen
          try {
            open();
          } catch (Exception ex) {
            Log.e(TAG, "Could not reopen database", ex);
            return false;
          }
        } else {
          Log.e(TAG, "Could not save workout " + workout.id, e);
          return false;
        }
      }
    }
    return success;
  }

  /***
   * Attempt to save a track to the database
   *
   * @param track
   * @return whether the save succeeded
   */
  public boolean saveTrack(@NotNull Track track) {
    // Rewrites the track row by id and replaces its positions. It returns false when the update
    // fails for a non-retryable reason or matches no row.
    boolean success;
    ContentValues args = new ContentValues();

    args.put(KEY_TRACK_IS_LOOP, track.isLoop);
    args.put(KEY_TRACK_START_LATITUDE, track.startLatitude);
    args.put(KEY_TRACK_START_LONGITUDE, track.startLongitude);
    args.put(KEY_TRACK_DISTANCE, track.distance);
    args.put(KEY_TRACK_LAST_MODIFY, track.lastModified);
    args.put(KEY_TRACK_CREATED, track.created);
    args.put(KEY_TRACK_LOCATION, track.location);
    args.put(KEY_TRACK_NAME, track.name);
    args.put(KEY_TRACK_DESCRIPTION, track.description);
    args.put(KEY_TRACK_SERVER_ID, track.serverId);
    args.put(KEY_TRACK_TAGS, track.tags);

    StringBuilder wTI = new StringBuilder();
    for (int i = 0; i < track.workoutTypeId.length; i++) {
      wTI.append("|");
      wTI.append(String.valueOf(track.workoutTypeId[i]));
    }
    // Same '|' join as addTrack, so an empty workoutTypeId array also throws here before any
    // write.
    args.put(KEY_TRACK_WORKOUTTYPEID, wTI.toString().substring(1));

    // All old positions for the track are deleted and the current list is inserted again, so the
    // stored positions mirror track.position after the call.
    mDb.delete(POSITION_TABLE, KEY_POSITION_TRACKID + "= " + track.id, null);
    final List<MyLocation> locations = new ArrayList<MyLocation>(track.position);
    for (MyLocation loc : locations) {
      final ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_POSITION_TRACKID, track.id);
      initialValues.put(KEY_POSITION_TRACK_LATITUDE, loc.getLatitude());
      initialValues
              .put(KEY_POSITION_TRACK_LONGITUDE, loc.getLongitude());
      initialValues.put(KEY_POSITION_TRACK_ALTITUDE, loc.getAltitude());
      initialValues.put(KEY_POSITION_TRACK_ISCP, loc.isCheckpoint() ? 1
              : 0);
      mDb.insert(POSITION_TABLE, null, initialValues);
    }

    // Existing workout_track_data rows are not deleted first, so each call inserts the whole list
    // again.
    final List<WorkoutTrackData> workoutDetails = new ArrayList<WorkoutTrackData>(track.workoutTrackData);
    for (WorkoutTrackData wd : workoutDetails) {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_WORKOUT_TRACK_DATA_LAP, wd.getLap());
      initialValues.put(KEY_WORKOUT_TRACK_DATA_TRACKID, wd.getTrackId());
      initialValues.put(KEY_WORKOUT_TRACK_DATA_SERVER_ID, wd.getServerId());
      initialValues.put(KEY_WORKOUT_TRACK_DATA_PERCENT_MATCHING,
              wd.getPercentMatching());
      initialValues.put(KEY_WORKOUT_TRACK_DATA_TIME_SPAN, wd.getTime());
      mDb.insert(WORKOUT_TRACK_DATA_TABLE, null, initialValues);
    }
    // Only the track update is retried; the delete and inserts above run once, without a
    // transaction or retry.
    while (true) {
      try {
        int res = mDb.update(TRACK_TABLE, args, KEY_TRACKID + "="
                + track.id, null);
        success = res > 0;
        break; // Worked like a charm, end loop
      } catch (SQLException e) {
        if (!e.getMessage().contains(SPdbAdapter.DB_LOCKED_MSG)) {
          Log.e(TAG, "Could not save track " + track.id, e);
          return false;
        }
        // Database locked, retry
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          // DB was closed, trying to reopen
          try {
            open();
          } catch (Exception ex) {
            Log.e(TAG, "Could not reopen database", ex);
            return false;
          }
        } else {
          Log.e(TAG, "Could not save track " + track.id, e);
          return false;
        }
      }
    }
    return success;
  }

  /**
   * This method will be called to check data base contain user.
   *
   * @return false if data base is empty or true if it contain user.
   * @throws UnknownCauseException
   */
  public boolean hasUser() throws UnknownCauseException {
    // Loops until the users query runs. It returns true when at least one row exists, and false
    // when reopening fails or an unrecognised state error occurs.
    boolean success = false;
    while (true) {
      if (mDb == null) {
        open();
      }
      boolean justOpened = false;
      // justOpened records whether this call reopened the database, so that path can close it
      // again if the query yields no cursor.
      if (!mDb.isOpen()) {
        open();
        justOpened = true;
      }
      try {
        // Limit "1" fetches at most one row, which is all the count check needs.
        final Cursor cursor = mDb.query(USERS_TABLE, new String[]{"*"}, null,
                null, null, null, null, "1");
        if (cursor != null) {
          success = cursor.getCount() > 0;
          cursor.close();
          break;
        } else {
          if (justOpened) {
            close();
          }
          break;
        }
      } catch (NullPointerException e) {
        /*
         * We should have a valid database object now, maybe the app was
         * just restarted and mDb was null
         */
        if (mDb != null) {
          throw new UnknownCauseException("Database query failed", e);
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(SPdbAdapter.DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          try {
            open();
          } catch (Exception ex) {
            Log.e(TAG, "Could not reopen database", ex);
            return false;
          }
        } else {
          Log.e(TAG, "Could not determine if user exists", e);
          return false;
        }
      } catch (IllegalMonitorStateException e) {
        Log.w(TAG, e);
      }
    }
    return success;
  }

  /**
   * Updates only the sync fields: sended, isActive, serverId and tags. Null tags set the column to
   * NULL. A null workout returns false without touching the database.
   */
  public boolean updateWorkout(@Nullable Workout workouts)
          throws SQLiteException {
    boolean success = false;
    if (workouts != null) {
      ContentValues args = new ContentValues();
      args.put(KEY_SENDED, workouts.isSended);
      args.put(KEY_IS_ACTIVE, workouts.isActive);
      args.put(KEY_SEND_SERVER_ID, workouts.serverId);
      args.put(TAG_TAGS, workouts.getTags());
      success = updateWorkouts(args, workouts.id) > 0;
    }
    return success;
  }

  /**
   * Rewrites each location row by its own _id and then the workout row. Locations must carry ids
   * read from the database for their updates to match anything.
   */
  public boolean updateWorkoutWithLocations(@NotNull Workout workout)
          throws SQLiteException {
    // One ContentValues is reused; every key is overwritten on each pass, and the location's
    // workoutId is never written, so rows keep their owner.
    final ContentValues lvalues = new ContentValues();
    for (MyLocation loc : workout.locations) {
      lvalues.put(KEY_LOCATION_TIMESTAMP, loc.getTimestamp());
      lvalues.put(KEY_LOCATION_LATITUDE, loc.getLatitude());
      lvalues.put(KEY_LOCATION_LONGITUDE, loc.getLongitude());
      lvalues.put(KEY_LOCATION_ALTITUDE, loc.getAltitude());
      lvalues.put(KEY_LOCATION_ISCHECKPOINT, loc.isCheckpoint() ? 1 : 0);
      lvalues.put(KEY_LOCATION_ISPAUSE, loc.isPause() ? 1 : 0);
      lvalues.put(COLUMN_HEART_RATE, loc.getHeartRate());
      lvalues.put(TAG_DFS, loc.getSensorDFS());
      safeUpdate(LOCATIONS_TABLE, lvalues, KEY_LOCATIONID + "="
              + loc.getId(), false);
    }
    ContentValues workoutValues = new ContentValues();
    workoutValues.put(KEY_WORKOUTTYPE, workout.mActivityType);
    workoutValues.put(KEY_DATE, workout.date);
    workoutValues.put(KEY_DISTANCE, workout.distance);
    workoutValues.put(KEY_TOTALTIME, workout.totalTime);
    workoutValues.put(KEY_CALORIES, workout.callories);
    workoutValues.put(KEY_SENDED, workout.isSended ? 1 : 0);
    workoutValues.put(KEY_IS_ACTIVE, workout.isActive ? 1 : 0);
    workoutValues.put(KEY_WORKOUT_PROCENTUAL_PROGRESS, workout.workoutProcentualProgress);
    // Altitudes are written as-is here, without the sentinel-to-0 mapping that addWorkout and
    // saveWorkout apply.
    workoutValues.put(KEY_MINIMUM_ALTITUDE, workout.minimumAltitude);
    workoutValues.put(KEY_MAXIMUM_ALTITUFE, workout.maximumAltitude);
    workoutValues.put(KEY_CLIMB, workout.climb);
    workoutValues.put(KEY_DESCEND, workout.descend);
    workoutValues.put(KEY_SEND_SERVER_ID, workout.serverId);
    // lastModified is stamped with the current time rather than copied from the model.
    workoutValues.put(KEY_WORKOUT_LAST_MODIFE_SERVER_TIME, System.currentTimeMillis());
    workoutValues.put(KEY_MAXIMUM_SPEED, workout.maximumSpeed);
    workoutValues.put(KEY_TRACK_ID, workout.trackId);
    workoutValues.put(TAG_STRIDES, workout.getStrides());
    // The result reflects only the workout row update; the number of location rows updated is not
    // checked.
    return updateWorkouts(workoutValues, workout.id) > 0;
  }

  /**
   * Changes only the activity type and calories of one workout row; true means the row existed.
   */
  public boolean updateWorkoutActivityType(Workout workout) {
    final ContentValues args = new ContentValues();

    args.put(KEY_WORKOUTTYPE, workout.mActivityType);
    args.put(KEY_CALORIES, workout.callories);

    return updateWorkouts(args, workout.id) > 0;
  }

  /**
   * Retry wrapper for workout updates. It opens on a null handle, retries on lock, reopens on a
   * closed-database message from either exception type, and rethrows anything else.
   */
  private int updateWorkouts(ContentValues cinWorkout, long workoutId)
          throws SQLiteException, IllegalStateException {
    while (true) {
      if (mDb == null) {
        open();
      }
      try {
        return mDb.update(WORKOUTS_TABLE, cinWorkout, KEY_WORKOUTID + "="
                + workoutId, null);
      } catch (SQLiteException ex) {

        if (ex.getMessage().contains(DB_LOCKED_MSG)) {
          Log.w(TAG, "Database locked - retrying");
        } else if (ex.getMessage().contains(DB_CLOSED_MSG)
                || ex.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw ex;
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Same retry policy as updateWorkouts for any table. A transaction is begun only when this call
   * had to open from a null handle and isTransaction is set; nothing here ends it.
   */
  private int safeUpdate(String table, ContentValues cinTable,
                         @Nullable String where, boolean isTransaction)
          throws SQLiteException, IllegalStateException {
    while (true) {
      if (mDb == null) {
        open();
        if (isTransaction) {
          mDb.beginTransaction();
        }
      }
      try {
        return mDb.update(table, cinTable, where, null);
      } catch (SQLiteException ex) {
        if (ex.getMessage().contains(DB_LOCKED_MSG)) {
          Log.w(TAG, "Database locked - retrying");
        } else if (ex.getMessage().contains(DB_CLOSED_MSG)
                || ex.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw ex;
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * insertOrThrow is used instead of insert so that failures, including a repeated nonce rejected
   * by the carts UNIQUE clause, surface as exceptions rather than a -1 id.
   */
  private long safeInsert(@NotNull String table, @NotNull ContentValues cinTable)
          throws SQLiteException, IllegalStateException {
    while (true) {
      if (mDb == null) {
        open();
      }
      try {
        return mDb.insertOrThrow(table, null, cinTable);
      } catch (SQLiteException ex) {
        if (ex.getMessage().contains(DB_LOCKED_MSG)) {
          Log.w(TAG, "Database locked - retrying");
        } else if (ex.getMessage().contains(DB_CLOSED_MSG)
                || ex.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw ex;
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Retry wrapper for deletes, with the same lock and closed handling; it returns the number of
   * rows removed.
   */
  private int safeDelete(@NotNull String table,
                         String whereClause) throws SQLiteException, IllegalStateException {
    while (true) {
      if (mDb == null) {
        open();
      }
      try {
        return mDb.delete(table, whereClause, null);
      } catch (SQLiteException ex) {
        if (ex.getMessage().contains(DB_LOCKED_MSG)) {
          Log.w(TAG, "Database locked - retrying");
        } else if (ex.getMessage().contains(DB_CLOSED_MSG)
                || ex.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw ex;
        }
      } catch (IllegalStateException e) {
        if (e.getMessage().contains(DB_CLOSED_MSG)
                || e.getMessage().contains(DB_CLOSED_MSG1)) {
          Log.w(TAG, "Database closed - attempting to reopen and retrying");
          open();
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Returns average cadence value for a workout, ignoring paused locations
   *
   * @param workoutID
   * @return workout cadence average, or 0 if there is no result
   * @throws UnknownCauseException if unknown exception occurs
   */
  public int getWorkoutCadence(long workoutID) throws UnknownCauseException {
    // Averages cadence over unpaused locations in SQL. AVG yields a single row, and the value is
    // rounded half up; for example, 87.5 gives 88. It calls mDb directly.
    int cadenceAvg = 0;
    Cursor mCursor = mDb
            .query(true, LOCATIONS_TABLE, new String[]{"AVG(" + TAG_CADENCE + ")"},
                    KEY_LOCATION_WORKOUTID + "=" + workoutID + " and "
                            + KEY_LOCATION_ISPAUSE + "=0", null, null, null,
                    KEY_LOCATION_TIMESTAMP, null);
    try {
      if (mCursor.moveToFirst()) {
        cadenceAvg = (int) Math.round(mCursor.getDouble(0));
      }
    } catch (SQLiteMisuseException e) {
      throw new UnknownCauseException(e);
    } finally {
      mCursor.close();
    }

    return cadenceAvg;
  }

  /**
   * Adds a purchase to the database
   *
   * @param nonce   the nonce used for the purchase request
   * @param product the product being purchased
   * @return The ID of the purchase in the database (that is: the value of its {@code _id}
   * column)
   * @throws SQLiteException          if the purchase could not be added for any exception-worthy
   *                                  reason
   * @throws IllegalArgumentException if the given product has invalid data
   * @throws IllegalStateException    if no user is logged in (since no email can be associated with
   *                                  the purchase)
   */
  public long createPurchase(long nonce, @NotNull StoreProduct product) throws
          SQLiteException, IllegalArgumentException, IllegalStateException {
    // Records a new pending purchase with status 0 and purchaseState 0 for the current user's
    // email. fetchUser runs first, so a missing user fails before any insert.
    final ContentValues values = new ContentValues();
    final UserInfo user = fetchUser();
    if (user == null) {
      throw new IllegalStateException("Cannot create a purchase if no user is logged in");
    }
    values.put(TAG_USERNAME, user.email);
    values.put(TAG_STATUS, 0);
    values.put(TAG_NONCE, nonce);
    values.put(TAG_SP_PRODUCT_ID, product.ID);
    try {
      // A JSONException from reading the store id becomes IllegalArgumentException, matching the
      // documented contract for bad product data.
      values.put(TAG_AND_PRODUCT_ID, product.getStoreID());
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid product data (bad store ID)", e);
    }
    values.put(TAG_PURCHASE_STATE, 0);
    // A nonce already present in carts violates the UNIQUE (nonce) clause, and safeInsert rethrows
    // that error.
    return safeInsert(CARTS_TABLE, values);
  }

  /**
   * Adds an order that the store reported to the database
   *
   * @return The ID of the purchase in the database
   * @throws IllegalStateException if no user is logged in
   */
  public long createOrder(long notificationId, @NotNull String storeId, @Nullable String orderId,
                          int purchaseState, long purchaseTime) throws SQLiteException, IllegalStateException {
    // Records an order reported by the store. No nonce is set, so the column stays NULL, and
    // SQLite's UNIQUE constraint treats NULLs as distinct, so many orders can coexist.
    final ContentValues values = new ContentValues();
    final UserInfo user = fetchUser();
    if (user == null) {
      throw new IllegalStateException("Cannot record an order if no user is logged in");
    }
    values.put(TAG_USERNAME, user.email);
    values.put(TAG_STATUS, 0);
    values.put(TAG_NOTIFICATION_ID, notificationId);
    values.put(TAG_AND_PRODUCT_ID, storeId);
    values.put(TAG_ORDER_ID, orderId);
    values.put(TAG_PURCHASE_STATE, purchaseState);
    values.put(TAG_LAST_UPDATED, purchaseTime);
    return safeInsert(CARTS_TABLE, values);
  }

  /**
   * Updates the purchase state for the purchase with the given database ID
   *
   * @param id       the ID of the purchase to update
   * @param newState the new state of the purchase
   * @return {@code true} if the purchase was updated
   */
  public boolean updatePurchaseState(long id, int newState) {
    final ContentValues values = new ContentValues();
    values.put(TAG_PURCHASE_STATE, newState);
    // Only purchaseState changes; false means no carts row had this id.
    return safeUpdate(CARTS_TABLE, values, "_id = " + id, false) > 0;
  }

  /**
   * Deletes the purchase with the given ID
   *
   * @param id the ID of the purchase
   * @return {@code true} if the purchase was removed, or {@code false} if it didn't exist or was
   * otherwise not able to be deleted
   */
  public boolean deletePurchase(long id) {
    return safeDelete(CARTS_TABLE, "_id = " + id) > 0;
  }

  /**
   * Determines whether a purchase has already been made with the given nonce
   *
   * @param nonce the nonce used for the purchase
   * @return {@code true} if the given nonce is already in the database
   */
  public boolean hasNonce(long nonce) {
    boolean exists = false;
    // COUNT returns exactly one row, so an empty cursor is treated as an illegal state instead of
    // meaning no purchase.
    Cursor c = safeQuery(true, CARTS_TABLE, new String[]{"COUNT(_id)"},
            TAG_NONCE + " = " + nonce, null, null, null, null, 1);
    try {
      if (c.moveToFirst()) {
        exists = c.getInt(0) > 0;
      } else {
        throw new IllegalStateException("Nonce check cursor was empty");
      }
    } finally {
      c.close();
    }
    return exists;
  }

  /**
   * Generates a SQL create table statement, given the table name and the columns
   *
   * @param tableName the name of the table to create
   * @param columns   the list of {@link Column}s to use, each with its name, type, nullability
   *                  and uniqueness
   * @return a {@code String} that may be used to create a database table, including
   * a UNIQUE clause where columns require it
   */
  @NotNull
  private static String createTable(@NotNull String tableName, Column... columns) {
    // Appends each column's toString after the table name and collects non-primary-key unique
    // columns into a trailing UNIQUE clause. With no columns the result is just "create table
    // name;".
    StringBuilder result = new StringBuilder("create ").append("table ")
            .append(tableName);
    if (columns != null && columns.length > 0) {
      final ArrayList<String> uniques = new ArrayList<>();

      // The first column is handled outside the loop so the separator ", " goes only between
      // columns.
      final Column first = columns[0];
      result.append("(").append(first);
      // Primary keys are always unique and render their own "primary key", so they never go to
      // UNIQUE.
      if (!(first instanceof PrimaryKey) && first.unique) {
        uniques.add(first.name);
      }
      for (int i = 1; i < columns.length; ++i) {
        final Column c = columns[i];
        result.append(", ").append(c);
        if (!(c instanceof PrimaryKey) && c.unique) {
          uniques.add(c.name);
        }
      }
      if (!uniques.isEmpty()) {
        // Adds one UNIQUE clause listing all unique column names joined with ", "; for carts this
        // is UNIQUE (nonce).
        StringUtils.join(result.append(", ").append("UNIQUE ("), uniques, ", ").append(")");
      }
      result.append(")");
    }
    return result.append(";").toString();
  }

  /**
   * Raised by fetchWorkoutsAfterCurrentDate when SQLite reports a failure whose message says it is
   * not an error, so callers can tell it apart from other SQLite errors.
   */
  public static class NotAnErrorException extends SQLiteException {

    NotAnErrorException(SQLiteException ex) {
      super("Apparently, this is not an error", ex);
    }

  }

  /**
   * Supplies the create and upgrade logic that SQLiteOpenHelper invokes from getWritableDatabase
   * in open().
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet and creates nine tables: users,
     * workouts, locations, tracks, workout_track_data, position, goals, waypoints and carts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE_USERS);
      db.execSQL(DATABASE_CREATE_WORKOUTS);
      db.execSQL(DATABASE_CREATE_LOCATIONS);
      db.execSQL(DATABASE_CREATE_TRACH);
      db.execSQL(DATABASE_CREATE_WORKOUT_TRACK_DATA);
      db.execSQL(DATABASE_CREATE_POSITION);
      db.execSQL(DATABASE_CREATE_GOALS);
      db.execSQL(DATABASE_CREATE_WAYPOINTS);
      db.execSQL(DATABASE_CREATE_CARTS);
    }

    /**
     * Applies steps in sequence, each gated on the version reached so far. For example, from
     * version 8 only the dfs column and the tags column are added. The waypoints table is created
     * only when the old version is exactly 3.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.i(TAG, String.format(
              "Upgrading database from version %d to version %d", oldVersion, newVersion));

      int currentVersion = oldVersion;

      if (currentVersion == 3) {
        Log.i(TAG, "Upgrading database from version " + currentVersion
                + " to version 4, which will add table waypoints");
        try {
          db.execSQL(DATABASE_CREATE_WAYPOINTS);
        } catch (SQLException e) {
          Log.w(TAG, "No need to create table, looks like waypoints already exists", e);
        }
        currentVersion = 4;
      }
      // Every step below uses addColumn, which logs an existing column instead of failing, so
      // running a step on a schema that already has the column is harmless.
      if (currentVersion < 7) {
        Log.i(TAG, "Upgrading database from version " + currentVersion + " to version 7, which will " +
                        "expand table users");
        addColumn(db, USERS_TABLE, COLUMN_HR_MAX);
        addColumn(db, USERS_TABLE, COLUMN_HR_MIN);
        currentVersion = 7;
      }

      if (currentVersion < 8) {
        Log.i(TAG, "Upgrading database from version " + currentVersion + " to version 8, which will " +
                        "expand tables workouts and locations");
        addColumn(db, WORKOUTS_TABLE, COLUMN_STRIDES);
        addColumn(db, LOCATIONS_TABLE, COLUMN_SPEED);
        addColumn(db, LOCATIONS_TABLE, COLUMN_CADENCE);

        currentVersion = 8;
      }

      if (currentVersion < 9) {
        Log.i(TAG, "Upgrading database from version " + currentVersion + " to version 9, which will " +
                        "expand table locations");

        addColumn(db, LOCATIONS_TABLE, COLUMN_DFS);

        currentVersion = 9;
      }

      // This is the last step, so currentVersion is not advanced afterwards.
      if (currentVersion < 10) {
        Log.i(TAG, "Upgrading database from version " + currentVersion + " to version 10, which will " +
                "expand table workouts");

        addColumn(db, WORKOUTS_TABLE, COLUMN_TAGS);
      }
    }

    /**
     * Runs one ALTER TABLE ADD COLUMN with Locale.US formatting. An SQLException is treated as the
     * column already existing and only logged.
     */
    private static void addColumn(@NotNull SQLiteDatabase db, String TABLE_NAME,
                                  String COLUMN_DEFINITION) {
      try {
        db.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s",
                TABLE_NAME, COLUMN_DEFINITION));
      } catch (SQLException e) {
        Log.w(TAG, "No need to add column, looks like "
                + COLUMN_DEFINITION + " already exists in "
                + TABLE_NAME);
      }
    }

  }

  /**
   * Describes one column for createTable. toString renders its definition, and unique marks it for
   * the table's UNIQUE clause.
   */
  private static class Column {

    public final boolean unique;
    private final String name;
    private final Type type;
    private final boolean nullable;

    public Column(@NotNull String name, Type type, boolean nullable, boolean unique) {
      this.name = name;
      this.type = type;
      this.nullable = nullable;
      this.unique = unique;
    }

    /**
     * Defaults unique to false; the two-argument form below additionally defaults nullable to
     * true.
     */
    public Column(@NotNull String name, Type type, boolean nullable) {
      this(name, type, nullable, false);
    }

    public Column(@NotNull String name, Type type) {
      this(name, type, true);
    }

    /**
     * Renders name, type and nullability. For example, user TEXT with nullable false becomes "user
     * TEXT not null", and nonce INTEGER nullable becomes "nonce INTEGER".
     */
    @Override
    public String toString() {
      return new StringBuilder()
              .append(name).append((type != null ? (" " + type) : ""))
              .append(nullable ? "" : " not null").toString();
    }

    /**
     * Enum constant names are printed directly into the SQL, so they must stay valid SQLite type
     * names.
     */
    public enum Type {NULL, INTEGER, REAL, TEXT, BLOB}

  }

  /**
   * A column rendered with "primary key" and optional "autoincrement". It is always not null and
   * unique, though createTable leaves it out of the UNIQUE clause.
   */
  private static class PrimaryKey extends Column {

    /**
     * The standard _id INTEGER autoincrement key used as the first column of carts.
     */
    public static final PrimaryKey ID =
            new PrimaryKey("_id", Type.INTEGER, true);
    private final boolean autoincrement;

    public PrimaryKey(@NotNull String name, Type type, boolean autoincrement) {
      super(name, type, false, true);
      this.autoincrement = autoincrement;
    }

    /**
     * Appends after the base rendering. For ID this gives "_id INTEGER not null primary key
     * autoincrement".
     */
    @Override
    public String toString() {
      return new StringBuilder()
              .append(super.toString()).append(" primary key")
              .append(autoincrement ? " autoincrement" : "").toString();
    }

  }

}
