/*
 * Stores indoor workouts, their exercises and each exercise's sensor readings in a local SQLite
 * database, and rebuilds model objects from the stored rows. The nested helper creates the five
 * tables on a fresh install or adds the sensor tables during an upgrade. open() builds that helper
 * lazily and keeps the writable handle in mDb, which every other method shares. Saving cascades
 * workout, exercise, event and data rows inside one transaction; reads mostly go through
 * safeQuery, which reopens a closed handle and retries. Sensor events come back through a join
 * whose rows are regrouped per event id, and addWorkout, saveWorkout, workoutExists and the
 * pass-through methods use mDb directly, so open() must run first.
 */
package com.jaldetec.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jaldetec.model.Exercise;
import com.jaldetec.model.Workout;
import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.lanmelin.util.collections.IterableHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Database access helper for indoor workouts, their exercises and the recorded sensor events.
 */
public class SPdbAdapter {

    /**
     * Message fragments matched with contains() against exception messages: the locked text leads
     * to an immediate retry, and the two closed texts lead to reopening the database. Changing
     * these strings changes which failures are retried.
     */
    private static final String DB_LOCKED_MSG = "database is locked";
    private static final String DB_CLOSED_MSG = "database not open";
    private static final String DB_CLOSED_MSG1 = "already closed";
    private static final String TAG = "SportyPalDbAdapter";

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE_WORKOUTS =
            "create table indoorworkouts(_id integer primary key autoincrement, workoutType integer not null, date text,name text not null,sended integer not null, isActive integer not null, serverId integer not null);";


    /**
     * Each exercise row points to its workout through workoutId; starttimestamp and timestamp
     * receive the exercise's start and end times in addWorkout. time is a text column, and
     * fetchWorkoutById adds it up with SUM(time), reading the total as a long.
     */
    private static final String DATABASE_CREATE_EXERCISES =
            "create table indoorexercise(_id integer primary key autoincrement, workoutId integer not null,exerciseType integer not null, time text not null,distance double not null, callories double not null, reps integer not null, category text not null, weights integer not null, starttimestamp integer not null,timestamp integer not null,lastModified double);";

    /**
     * Created only in onCreate and not touched by onUpgrade; it is reachable only through the
     * generic insert/query/update/delete methods, which take the table name from the caller.
     */
    private static final String DATABASE_CREATE_HEARTRATE =
            "create table indoorheartrate(_id integer primary key autoincrement, workoutId integer not null,hrd integer not null, timestamp integer not null);";

    /**
     * One row per recorded event, linked to an exercise by exerciseId; the event's readings are
     * kept in sensordata and point back to it through eventId.
     */
    private static final String DATABASE_CREATE_SENSOR_EVENTS =
            "create table sensorevents(_id integer primary key, exerciseId integer not null, timestamp integer not null);";
    /**
     * One row per reading: dataType holds SensorDataType.value and value holds the number as a
     * double, so an event with three data types has three rows here.
     */
    private static final String DATABASE_CREATE_SENSOR_DATA =
            "create table sensordata(_id integer primary key autoincrement, " +
                    "eventId integer not null, dataType integer not null, value double" +
                    ");";

    private static final String DATABASE_NAME = "spalactivedb";
    private static final String WORKOUTS_TABLE = "indoorworkouts";
    private static final String EXERCISES_TABLE = "indoorexercise";
    private static final String SENSOR_EVENTS_TABLE = "sensorevents";
    private static final String SENSOR_DATA_TABLE = "sensordata";
    private static final String HRINDOOR_TABLE = "indoorheartrate";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions;
     * the upgrade code treats every older version as needing the sensor tables.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Created on the first open() call and reused afterwards; close() goes through it, so close()
     * needs a prior open().
     */
    private DatabaseHelper mDbHelper;
    /**
     * The single handle used by all queries and writes. It is replaced whenever open() finds it
     * null or no longer open, so code must not keep its own copy across calls.
     */
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Bridges the schema lifecycle: SQLiteOpenHelper calls onCreate for a new database file and
     * onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A fresh install gets all five tables at once and is already at version 9, so
            // onUpgrade never runs for it.
            db.execSQL(DATABASE_CREATE_WORKOUTS);
            db.execSQL(DATABASE_CREATE_EXERCISES);
            db.execSQL(DATABASE_CREATE_HEARTRATE);

            db.execSQL(DATABASE_CREATE_SENSOR_EVENTS);
            db.execSQL(DATABASE_CREATE_SENSOR_DATA);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.i(TAG, String.format("Upgrading database from version %s to version %s", oldVersion, newVersion));

            // Worked cases: from 8, sensordata is dropped, then both creates run; sensorevents
            // already exists, so its create fails and is logged, while sensordata comes back
            // empty. From 7 or lower nothing is dropped, and each create either adds the table or
            // logs that it exists.
            int version = oldVersion;
            if (version == 8) {
                Log.i(TAG, "Upgrading from version 8 to version 9 will drop table sensordata, removing all data");
                db.execSQL("DROP TABLE " + SENSOR_DATA_TABLE + ";");
            }

            if (version < 9) {
                Log.i(TAG, "Upgrading database from version " + version + " to version 8, which will add tables " + SENSOR_EVENTS_TABLE + " and " + SENSOR_DATA_TABLE);
                // Each create has its own try, so an existing sensorevents table does not stop
                // sensordata from being created.
                try {
                    db.execSQL(DATABASE_CREATE_SENSOR_EVENTS);
                } catch (SQLException e) {
                    Log.w(TAG, "No need to create table, looks like " + SENSOR_EVENTS_TABLE + " already exists", e);
                }
                try {
                    db.execSQL(DATABASE_CREATE_SENSOR_DATA);
                } catch (SQLException e) {
                    Log.w(TAG, "No need to create table, looks like " + SENSOR_DATA_TABLE + " already exists", e);
                }
            }
        }
    }

    /**
     * Concrete event rebuilt from stored rows: it carries the database id through setLocalID, the
     * event timestamp, and the readings keyed by data type.
     */
    private class CustomSensorEvent extends SensorEvent {

        private final Map<SensorDataType, ?> values;

        public CustomSensorEvent(long id, long timestamp, @NotNull Map<? extends SensorDataType, ?> values) {
            super(timestamp);

            // The map is copied here and copied again on every getDataValues() call, so later
            // changes to the caller's map or to a returned map do not reach the event.
            this.values = new HashMap<SensorDataType, Object>(values);
            setLocalID(id);
        }

        @NotNull
        @Override
        public Map<SensorDataType, ?> getDataValues() {
            return new HashMap<SensorDataType, Object>(values);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public SPdbAdapter(Context ctx) {
        // Only the context is kept; no helper or database exists until open() is called.
        this.mCtx = ctx;
    }


    /**
     * Open the database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an exception
     * to signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    @NotNull
    public SPdbAdapter open() throws SQLiteException {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx);
        }

        // Opens only when there is no database or it has been closed. The helper is created once
        // and reused on later calls.
        if (mDb == null || !mDb.isOpen()) {
            // A locked database is retried immediately, with no pause and no limit on attempts;
            // any other SQLiteException is logged and rethrown to the caller.
            while (true) {
                try {
                    mDb = mDbHelper.getWritableDatabase();
                    return this;
                } catch (SQLiteException e) {
                    if (e.getMessage().contains("database is locked")) {
                        Log.w(TAG, "Database seems to be locked, retrying", e);
                        continue;
                    }

                    Log.e(TAG, "Could not open database", e);
                    throw e;
                }
            }
        } else {
            return this;
        }
    }

    /**
     * Closing through the helper closes the database it handed out. mDb keeps its reference, and
     * the next open() or safeQuery sees it is not open and gets a new handle.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Inserts the workout row, then every exercise, every event of each exercise, and one
     * sensordata row per reading. Each child row receives the id returned by the parent's insert.
     */
    public long addWorkout(@NotNull Workout w) {
        // Explicit check so that a null passed despite the annotation fails here, before any
        // database work.
        if (w == null) throw new IllegalArgumentException();

        // -1 is also what SQLiteDatabase.insert returns when a row cannot be inserted, so callers
        // see one failure value in both cases.
        long retValue = -1;

        ContentValues initialValues = new ContentValues();
        initialValues.put("workoutType", w.mActivityType);
        initialValues.put("date", w.date);
        initialValues.put("name", w.name);
        initialValues.put("sended", w.isSended ? 1 : 0);
        initialValues.put("isActive", w.isActive ? 1 : 0);
        initialValues.put("serverId", w.serverId);
        try {
            // Everything runs in one transaction, so a failure anywhere in the cascade leaves none
            // of this workout's rows behind.
            mDb.beginTransaction();
            retValue = mDb.insert(WORKOUTS_TABLE, null, initialValues);
            // Counts the exercises fully written; it is copied to w.saveProgress only after the
            // transaction has been marked successful.
            int progress = 0;
            // These ContentValues are reused across loop iterations, and each put replaces the
            // earlier value for the same key. Every column is set again for each exercise, event
            // or reading, so no value carries over from the previous row.
            ContentValues exerciseValues = new ContentValues();
            ContentValues sensorEventValues = new ContentValues();
            ContentValues sensorDataValues = new ContentValues();
            // Set once outside the loop, because every exercise of this workout shares the same
            // workout id.
            exerciseValues.put("workoutId", retValue);
            for (Exercise exercise : w.exercises) {
                exerciseValues.put("time", exercise.getTime());
                exerciseValues.put("exerciseType", exercise.getmActivityType());
                exerciseValues.put("distance", exercise.getDistance());
                exerciseValues.put("callories", exercise.getCalories());
                exerciseValues.put("reps", exercise.getReps());
                exerciseValues.put("category", exercise.getCategory());
                exerciseValues.put("weights", exercise.getWeights());
                exerciseValues.put("starttimestamp", exercise.getStartTime());
                exerciseValues.put("timestamp", exercise.getEndTime());

                long exId = mDb.insert(EXERCISES_TABLE, null, exerciseValues);

                // Set once per exercise; the inner loop then changes only the timestamp for each
                // of its events.
                sensorEventValues.put("exerciseId", exId);
                for (com.jaldetec.model.events.SensorEvent event : exercise.getSensorEvents()) {
                    sensorEventValues.put("timestamp", event.timestamp);

                    long eventId = mDb.insert(SENSOR_EVENTS_TABLE, null, sensorEventValues);
                    sensorDataValues.put("eventId", eventId);
                    // Each entry of the event's data map becomes one sensordata row, stored with
                    // the type's integer value.
                    for (Map.Entry<SensorDataType, Object> entry : new IterableHashMap<SensorDataType, Object>(event.getDataValues())) {
                        sensorDataValues.put("dataType", entry.getKey().value);
                        // Every reading must be a Number. Any other value throws
                        // ClassCastException, which the catch below handles by rolling back the
                        // whole save and returning -1.
                        sensorDataValues.put("value", ((Number) entry.getValue()).doubleValue());
                        mDb.insert(SENSOR_DATA_TABLE, null, sensorDataValues);
                    }
                }
                progress++;
            }
            // Must come after the last insert; endTransaction commits only when this flag has been
            // set.
            mDb.setTransactionSuccessful();
            w.saveProgress = progress;
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercises for workout " + retValue, e);
            retValue = -1;
        } finally {
            // In finally, so the transaction is always ended: it commits if marked successful and
            // rolls back otherwise.
            mDb.endTransaction();
        }
        // The value is the row id from insert, or -1 if the workout insert or the transaction failed.
        return retValue;
    }

    /**
     * Updates date, name, sent flag, active flag and serverId of the row with id w.id; workoutType
     * is changed only by updateWorkoutActiviyType. Returns true when at least one row changed, so
     * an unknown id gives 0 rows and false. A locked database is retried, a closed one is reopened
     * and the update is tried again, and other errors return false.
     */
    public boolean saveWorkout(@NotNull Workout w) {
        if (w == null) throw new IllegalArgumentException();

        boolean result = false;
        ContentValues initialValues = new ContentValues();
        initialValues.put("date", w.date);
        initialValues.put("name", w.name);
        initialValues.put("sended", w.isSended ? 1 : 0);
        initialValues.put("isActive", w.isActive ? 1 : 0);
        initialValues.put("serverId", w.serverId);
        while (true) {
            try {
                // update returns the number of rows changed; any count of 0 or less means nothing
                // was saved.
                result = mDb.update(WORKOUTS_TABLE, initialValues, "_id=" + w.id, null) <= 0 ? false : true;
                break;
            } catch (SQLException e) {
                if (e.getMessage().contains(DB_LOCKED_MSG)) {
                    Log.w(TAG, "Database seems to be locked, retrying (workout " + w.id + ")", e);
                    continue;
                }

                result = false;
                Log.e(TAG, "Could not save workout " + w.id, e);
                break;
            } catch (IllegalStateException e) {
                // After a successful reopen there is no break, so the loop runs the update again
                // on the new handle; if the reopen fails, the method gives up with false.
                if (e.getMessage().contains(DB_CLOSED_MSG)) {
                    try {
                        open();
                    } catch (Exception e2) {
                        Log.e(TAG, "Could not reopen database", e2);
                        break;
                    }
                } else {
                    result = false;
                    Log.e(TAG, "Could not save workout " + w.id, e);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Null is rejected before delegating to the id-based delete.
     */
    public void deleteWorkout(@NotNull Workout w) {
        if (w == null) throw new IllegalArgumentException();

        deleteWorkout(w.id);
    }

    /**
     * Deletes from the bottom up: the data rows of each event, then the events of each exercise,
     * then the exercises and finally the workout row. The steps are separate statements. On a
     * locked error the loop starts over from the first query, and rows already removed are no
     * longer matched, so the rerun deletes only what remains. Other SQLiteExceptions are rethrown.
     */
    public void deleteWorkout(long id) {
        while (true) {
            try {
                Cursor cursor = safeQuery(true, EXERCISES_TABLE, new String[]{
                                "_id",
                        },
                        "workoutId" + "=" + id, null,
                        null, null, null, null
                );

                // The exercise cursor is closed in finally even if one of the nested deletes
                // throws.
                try {
                    while (cursor.moveToNext()){
                        long exId = cursor.getLong(0);

                        Cursor seCursor = safeQuery(true,
                                SENSOR_EVENTS_TABLE,
                                new String[]{
                                        " _id ",
                                },
                                "exerciseId=" + exId,
                                null,
                                null,
                                null,
                                null,
                                null
                        );

                        try {
                            while (seCursor.moveToNext()) {
                                long eventId = seCursor.getLong(0);
                                mDb.delete(SENSOR_DATA_TABLE, "eventId" + " = " + eventId, null);
                            }
                        } finally {
                            seCursor.close();
                        }
                        // Events are deleted only after their data rows, because the event ids are
                        // needed to find those rows.
                        mDb.delete(SENSOR_EVENTS_TABLE, "exerciseId=" + exId, null);
                    }
                } finally {
                    cursor.close();
                }

                // Exercises and the workout row go last, since the loop above needed the exercise
                // ids to reach events and data.
                mDb.delete(EXERCISES_TABLE, "workoutId" + " = " + id, null);
                mDb.delete(WORKOUTS_TABLE, "_id" + " = " + id, null);
                break;
            } catch (SQLiteException e) {
                if (e.getMessage().contains(DB_LOCKED_MSG)) {
                    Log.w(TAG, "Database is locked, retrying to delete data for workout " + id, e);
                    // continue with the loop
                    continue;
                }

                Log.e(TAG, "Could not delete data for workout " + id, e);

                // all other exceptions are just thrown
                throw e;
            }
        }
    }

    /**
     * Returns the workout's exercises ordered by end timestamp, oldest first. The projection order
     * fixes the column indexes 0 to 9 read below, so both must change together. distance and
     * callories are read with getLong, so a stored 2.7 comes back as 2.
     */
    @NotNull
    public List<Exercise> fetchExercisesByWorkoutId(long workoutId) throws SQLException, OutOfMemoryError {
        List<Exercise> exercises = new ArrayList<Exercise>();
        Cursor mCursor = safeQuery(true, EXERCISES_TABLE, new String[]{
                        "_id",
                        "time",
                        "distance",
                        "callories",
                        "reps",
                        "category",
                        "weights",
                        "exerciseType",
                        "starttimestamp",
                        "timestamp"
                },
                "workoutId=" + workoutId, null,
                null, null, "timestamp", null
        );
        try {
            while (mCursor.moveToNext()) {
                Exercise w = new Exercise();
                w.id = mCursor.getLong(0);
                w.setTime(mCursor.getString(1));
                w.setDistance(mCursor.getLong(2));
                w.setCallories(mCursor.getLong(3));
                w.setReps(mCursor.getInt(4));
                w.setCategory(mCursor.getString(5));
                w.setWeights(mCursor.getInt(6));
                w.setmActivityType(mCursor.getInt(7));
                w.setStartTime(mCursor.getLong(8));
                w.setEndTime(mCursor.getLong(9));
                exercises.add(w);
            }
        } finally {
            mCursor.close();
        }
        return exercises;
    }

    /**
     * Same mapping as fetchExercisesByWorkoutId, but across all workouts and with the latest end
     * timestamp first.
     */
    @NotNull
    public List<Exercise> fetchExercises() throws SQLiteException{

        List<Exercise> workouts = new ArrayList<Exercise>();

        Cursor mCursor = safeQuery(true, EXERCISES_TABLE, new String[]{
                        "_id",
                        "time",
                        "distance",
                        "callories",
                        "reps",
                        "category",
                        "weights",
                        "exerciseType",
                        "starttimestamp",
                        "timestamp"
                },
                null, null,
                null, null, "timestamp desc", null
        );
        try {
            while (mCursor.moveToNext()) {
                Exercise w = new Exercise();
                w.id = mCursor.getLong(0);
                w.setTime(mCursor.getString(1));
                w.setDistance(mCursor.getLong(2));
                w.setCallories(mCursor.getLong(3));
                w.setReps(mCursor.getInt(4));
                w.setCategory(mCursor.getString(5));
                w.setWeights(mCursor.getInt(6));
                w.setmActivityType(mCursor.getInt(7));
                w.setStartTime(mCursor.getLong(8));
                w.setEndTime(mCursor.getLong(9));
                workouts.add(w);
            }
        } finally {
            mCursor.close();
        }
        return workouts;
    }

    /**
     * Lists every workout by date, newest first. isActive is not in the projection and is always
     * set to true; sended maps to true only when the stored value is exactly 1.
     */
    @NotNull
    public List<Workout> fetchWorkouts() throws SQLiteException {
        List<Workout> workouts = new ArrayList<Workout>();

        Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
                        "_id",
                        "workoutType",
                        "date",
                        "name",
                        "sended",
                        "serverId"
                },
                null, null,
                null, null, "date desc", null
        );

        try {
            while (mCursor.moveToNext()) {
                Workout w = new Workout();
                w.id = mCursor.getLong(0);
                w.mActivityType = mCursor.getInt(1);
                w.date = mCursor.getLong(2);
                w.name = mCursor.getString(3);
                w.isSended = mCursor.getInt(4) == 1;
                w.isActive = true;
                w.serverId = mCursor.getLong(5);
                workouts.add(w);
            }
        } finally {
            mCursor.close();
        }
        return workouts;
    }

    /**
     * Workouts whose date is greater than datetime (strictly later), newest first, mapped the same
     * way as fetchWorkouts.
     */
    @NotNull
    public List<Workout> fetchWorkoutsAfterCurrentDate(long datetime) {
        List<Workout> workouts = new ArrayList<Workout>();
        Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
                        "_id",
                        "workoutType",
                        "date",
                        "name",
                        "sended",
                        "serverId"
                },
                "date > " + datetime, null,
                null, null, "date desc", null
        );
        try {
            while (mCursor.moveToNext()) {
                Workout w = new Workout();
                w.id = mCursor.getLong(0);
                w.mActivityType = mCursor.getInt(1);
                w.date = mCursor.getLong(2);
                w.name = mCursor.getString(3);
                w.isSended = mCursor.getInt(4) == 1;
                w.serverId = mCursor.getLong(5);
                w.isActive = true;
                workouts.add(w);
            }
        } finally {
            mCursor.close();
        }
        return workouts;
    }

    /**
     * Exercises whose end timestamp is strictly greater than datetime, latest first, using the
     * same column mapping as the other exercise reads.
     */
    @NotNull
    public List<Exercise> fetchExerciseAfterCurrentDate(long datetime) {
        List<Exercise> workouts = new ArrayList<Exercise>();
        Cursor mCursor = safeQuery(true, EXERCISES_TABLE, new String[]{
                        "_id",
                        "time",
                        "distance",
                        "callories",
                        "reps",
                        "category",
                        "weights",
                        "exerciseType",
                        "starttimestamp",
                        "timestamp"
                },
                "timestamp > " + datetime, null,
                null, null, "timestamp desc", null
        );

        try {
            while (mCursor.moveToNext()) {
                Exercise w = new Exercise();
                w.id = mCursor.getLong(0);
                w.setTime(mCursor.getString(1));
                w.setDistance(mCursor.getLong(2));
                w.setCallories(mCursor.getLong(3));
                w.setReps(mCursor.getInt(4));
                w.setCategory(mCursor.getString(5));
                w.setWeights(mCursor.getInt(6));
                w.setmActivityType(mCursor.getInt(7));
                w.setStartTime(mCursor.getLong(8));
                w.setEndTime(mCursor.getLong(9));
                workouts.add(w);
            }
        } finally {
            mCursor.close();
        }
        return workouts;
    }

    /**
     * Both bounds are inclusive: fromDate=100 and toDate=200 return the rows dated 100 and 200 as
     * well. The query is retried after a reopen when the error message says the database is
     * closed.
     */
    @NotNull
    public List<Workout> fetchWorkoutsInMonth(long fromDate, long toDate) throws SQLException {
        List<Workout> workouts = new ArrayList<Workout>();
        if (mDb == null || !mDb.isOpen()) {
            open();
        }
        while (true) {
            Cursor mCursor;
            try {
                mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
                                "_id",
                                "workoutType",
                                "date",
                                "name",
                                "sended",
                                "serverId"
                        },
                        "date >= " + fromDate + " AND date <= " + toDate, null,
                        null, null,
                        "date desc", null
                );
            } catch (IllegalStateException e){
                // Only closed-database messages are retried here; any other IllegalStateException
                // from the query reaches the caller.
                if (e.getMessage().contains(DB_CLOSED_MSG) || e.getMessage().contains(DB_CLOSED_MSG1)) {
                    open();
                    continue;
                } else {
                    throw e;
                }
            }
            try {
                while (mCursor.moveToNext()) {
                    Workout w = new Workout();
                    w.id = mCursor.getLong(0);
                    w.mActivityType = mCursor.getInt(1);
                    w.date = mCursor.getLong(2);
                    w.name = mCursor.getString(3);
                    w.isSended = mCursor.getInt(4) == 1;
                    w.serverId = mCursor.getLong(5);
                    w.isActive = true;
                    workouts.add(w);
                }
            } finally {
                // A failure while closing the cursor is only logged, so the rows already collected
                // are still returned.
                try {
                    mCursor.close();
                } catch (SQLiteException e) {
                    Log.w(TAG, "Could not close cursor", e);
                }
            }
            // The rows are read only after a query has succeeded, and this break ends the loop
            // after one pass, so no workout is added twice.
            break;
        }
        return workouts;
    }


    /**
     * Writes the sent flag, active flag and serverId of the given workout. A null argument returns
     * false without touching the database; otherwise the result is true when a row changed.
     */
    public boolean updateWorkout(Workout exercise) throws SQLiteException {
        if (exercise != null) {
            ContentValues args = new ContentValues();
            args.put("sended", exercise.isSended);
            args.put("isActive", exercise.isActive);
            args.put("serverId", exercise.serverId);
            return updateWorkouts(args, exercise.id) > 0;
        } else {
            return false;
        }
    }

    /**
     * Changes only workoutType, using the same retrying update as updateWorkout.
     */
    public boolean updateWorkoutActiviyType(@NotNull Workout w) {
        if (w == null) throw new IllegalArgumentException();

        ContentValues initialValues = new ContentValues();
        initialValues.put("workoutType", w.mActivityType);
        return updateWorkouts(initialValues, w.id) > 0;
    }

    /**
     * Returns the number of rows updated. It opens only when mDb is null; a handle that was closed
     * is detected by its error message, reopened, and the update retried. Locked errors are
     * retried immediately, and any other error is rethrown.
     */
    private int updateWorkouts(ContentValues args, long id) throws SQLiteException, IllegalStateException {
        while (true) {
            if (mDb == null) open();
            try {
                return mDb.update(WORKOUTS_TABLE, args, "_id" + "=" + id, null);
            } catch (SQLiteException ex) {
                if (ex.getMessage().contains(DB_LOCKED_MSG)) {
                    Log.w(TAG, "Database locked - retrying");
                    continue;
                } else if (ex.getMessage().contains(DB_CLOSED_MSG) || ex.getMessage().contains(DB_CLOSED_MSG1)) {
                    Log.w(TAG, "Database closed - attempting to reopen and retrying");
                    open();
                } else {
                    throw ex;
                }
            } catch (IllegalStateException ex) {
                if (ex.getMessage().contains(DB_CLOSED_MSG) || ex.getMessage().contains(DB_CLOSED_MSG1)) {
                    Log.w(TAG, "Database closed - attempting to reopen and retrying");
                    open();
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * The limit of "1" keeps the cursor to at most one row, and any row means the id exists. Uses
     * mDb directly, so open() must have been called.
     */
    public boolean workoutExists(long id) {
        boolean result = false;
        Cursor cursor = mDb.query(WORKOUTS_TABLE, new String[]{"*"}, "_id" + " = " + id, null, null, null, null, "1");
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns null when no workout has this id. Otherwise a second query fills totalTime with the
     * sum of the time column over the workout's exercises.
     */
    @Nullable
    public Workout fetchWorkoutById(long mRowId) throws SQLException {
        Workout w = null;
        Cursor mCursor = safeQuery(true, WORKOUTS_TABLE, new String[]{
                        "_id",
                        "workoutType",
                        "date",
                        "name",
                        "sended",
                        "serverId"
                },
                "_id=" + mRowId, null,
                null, null, null, null
        );

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                w = new Workout();
                try {
                    w.id = mCursor.getLong(0);
                    w.mActivityType = mCursor.getInt(1);
                    w.date = mCursor.getLong(2);
                    w.name = mCursor.getString(3);
                    w.isSended = mCursor.getInt(4) == 1;
                    w.isActive = true;
                    w.serverId = mCursor.getLong(5);
                } finally {
                    // The first cursor is closed before the variable is reused for the sum query,
                    // so no cursor is left open.
                    mCursor.close();
                }

                mCursor = safeQuery(true,
                        EXERCISES_TABLE,
                        new String[]{"SUM(time)"},
                        "workoutId" + " = " + mRowId, null, null, null,
                        null, null
                );
                if (mCursor != null) {
                    try {
                        if (mCursor.moveToFirst()) {
                            w.totalTime = mCursor.getLong(0);
                        } else {
                            Log.e(TAG, "No exercises for workout " + mRowId);
                        }
                    } finally {
                        mCursor.close();
                    }
                } else {
                    Log.e(TAG, "Unable to load exercises for workout " + mRowId);
                }
            } else {
                // Closed here as well, because the finally above is only reached when a row was
                // found.
                mCursor.close();
            }
        }
        return w;
    }

    /**
     * This and the next three methods are thin pass-throughs to mDb without reopen or retry; the
     * table name and clauses come from the caller, and open() must have been called.
     */
    public long insert(String hrTable, ContentValues initialValues) {
        return mDb.insert(hrTable, null, initialValues);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public int update(String runningTable, ContentValues val, String selection, String[] selectionArgs) {
        return mDb.update(runningTable, val, selection, selectionArgs);
    }

    public int delete(String runningTable, String selection, String[] selectionArgs) {
        return mDb.delete(runningTable, selection, selectionArgs);
    }

    /**
     * Joins events with their data rows and orders by event id, so all rows of one event are next
     * to each other. Example: rows (5,t1,A,1.0), (5,t1,B,2.0), (7,t2,A,3.0) give event 5 with
     * {A,B} and event 7 with {A}. The inner join leaves out events that have no data rows.
     */
    @NotNull
    public List<SensorEvent> fetchEventsByExerciseId(long id) throws OutOfMemoryError {

        List<SensorEvent> events = new ArrayList<SensorEvent>();

        Cursor mCursor = safeQuery(true, SENSOR_EVENTS_TABLE + " AS ev INNER JOIN " + SENSOR_DATA_TABLE + " ON " + "ev._id = eventId",
                new String[]{
                        "ev._id",
                        "timestamp",
                        "dataType",
                        "value"
                },
                "exerciseId=" + id, null,
                null, null, "ev._id, timestamp", null
        );



        try {
            // -1 means no event has been read yet; this relies on stored event ids never being -1.
            long lastEventId = -1;
            long timestamp = -1;
            Map<SensorDataType, Object> values = new HashMap<SensorDataType, Object>();
            // we expect the events to be ordered by eventId as we want the results only per event ID
            // for each new event ID it is a new CustomSensorEvent
            // otherwise the sensor data is just added to the existing event
            while (mCursor.moveToNext()) {
                long eventId = mCursor.getLong(0);

                // check if we have moved to a new event?
                if (lastEventId != eventId) {
                    if (lastEventId != -1) {
                        // it's a different event, so add the previous one to events
                        events.add(new CustomSensorEvent(lastEventId, timestamp, values));
                        values = new HashMap<SensorDataType, Object>();
                    }
                    // The timestamp comes from the events table, so every row of one event has the
                    // same value and the first row's value is kept.
                    timestamp = mCursor.getLong(1);
                    lastEventId = eventId;
                }

                int dataType = mCursor.getInt(2);
                // Maps the stored integer back to its enum. If the same type appears twice for one
                // event, the later row overwrites the earlier value.
                SensorDataType type = SensorDataType.fromInt(dataType);
                values.put(type, mCursor.getDouble(3));
            }

            // The loop emits an event only when the id changes, so the last group is added here;
            // an empty result adds nothing.
            if (lastEventId != -1) {
                events.add(new CustomSensorEvent(lastEventId, timestamp, values));
            }
        } finally {
            mCursor.close();
        }

        return events;
    }

    /**
     * Builds an IN list from the ids of the workout's in-memory exercises, for example "exerciseId
     * IN (3,4,9)", and keeps only data rows of the requested type, so each event's map has that
     * one key. A workout with no exercises returns an empty list without querying.
     */
    @NotNull
    public List<SensorEvent> fetchEventsForWorkout(@NotNull SensorDataType sensorDataType, @NotNull Workout workout) {
        if (sensorDataType == null || workout == null) throw new IllegalArgumentException();

        List<SensorEvent> events = new ArrayList<SensorEvent>();
        // if we have exercises, then we can get the events
        int exerciseCount = workout.exercises.size();
        if (exerciseCount > 0) {
            Exercise e = workout.exercises.get(0);
            StringBuilder exIdString = new StringBuilder(String.valueOf(e.id));
            for (int i = 1; i < exerciseCount; i++) {
                exIdString.append(',').append(workout.exercises.get(i).id);
            }

            Cursor mCursor = safeQuery(true, SENSOR_EVENTS_TABLE + " AS ev INNER JOIN " + SENSOR_DATA_TABLE + " ON " + "ev._id = eventId",
                    new String[]{
                            "ev._id",
                            "timestamp",
                            "dataType",
                            "value"
                    },
                    "exerciseId IN (" + exIdString.toString() + ") AND dataType = " + sensorDataType.value, null,
                    null, null, "ev._id, timestamp", null
            );

            try {
                long lastEventId = -1;
                long timestamp = -1;
                Map<SensorDataType, Object> values = new HashMap<SensorDataType, Object>();
                // we expect the events to be ordered by eventId as we want the results only per event ID
                // for each new event ID it is a new CustomSensorEvent
                // otherwise the sensor data is just added to the existing event
                while (mCursor.moveToNext()) {
                    long eventId = mCursor.getLong(0);

                    // check if we have moved to a new event?
                    if (lastEventId != eventId) {
                        if (lastEventId != -1) {
                            // it's a different event, so add the previous one to events
                            events.add(new CustomSensorEvent(lastEventId, timestamp, values));
                            values = new HashMap<SensorDataType, Object>();
                        }
                        timestamp = mCursor.getLong(1);
                        lastEventId = eventId;
                    }

                    // The key is the requested type instead of the stored column, since the
                    // dataType filter already guarantees they match.
                    values.put(sensorDataType, mCursor.getDouble(3));
                }

                if (lastEventId != -1) {
                    events.add(new CustomSensorEvent(lastEventId, timestamp, values));
                }
            } finally {
                mCursor.close();
            }
        }

        return events;
    }

    /**
     * Opens the database if the handle is null or closed, then runs the query. An
     * IllegalStateException whose message says locked or closed leads to a reopen and another
     * attempt, with no limit on attempts. SQLiteException is not caught here and reaches the
     * caller.
     */
    private Cursor safeQuery(boolean distinct,
                             String table,
                             String[] columns,
                             @Nullable String selection,
                             @Nullable String[] selectionArgs,
                             @Nullable String groupBy,
                             @Nullable String having,
                             @Nullable String orderBy,
                             @Nullable String limit) throws SQLiteException, IllegalStateException {
        while (true) {
            try {
                // first off, let's make sure we are having an open database
                if (mDb == null || !mDb.isOpen()) {
                    open();
                }

                return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (IllegalStateException ex) {
                // this occurs if database has been closed unexpectedly
                String msg = ex.getMessage();
                if (msg.contains(DB_LOCKED_MSG) || msg.contains(DB_CLOSED_MSG) || msg.contains(DB_CLOSED_MSG1)) {
                    Log.w(TAG, "Could not query database as it was closed, reopening", ex);
                    open();
                    continue;
                } else {
                    // we don't expect anything but re-throw it
                    throw ex;
                }
            }
        }
    }
}
