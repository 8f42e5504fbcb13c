/*
 * Reads saved locations from the database through one shared instance and computes the bounding
 * span of a list of points. Each fetch method takes a handle from prepareCall and calls endCall in
 * a finally block, so the release happens whether the fetch returns or throws. The static getSpan
 * needs no instance and accepts any list of MyLocation subtypes, such as the results of the fetch
 * methods.
 */
package com.lanmelin.controllers;

import android.content.Context;
import android.database.SQLException;

import com.google.android.maps.GeoPoint;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.TrackLocation;
import com.lanmelin.util.DatabaseAccessor;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MyLocationsController extends DatabaseAccessor {
    /**
     * Created by the first getInstance call and then kept for the life of the class.
     */
    private static MyLocationsController instance = null;
	
	private MyLocationsController(@NotNull Context c) {
		super(c);
	}
	
	/**
	 * Only the Context passed on the first call builds the instance; later calls return that
	 * instance and ignore their argument.
	 */
	@NotNull public static MyLocationsController getInstance(Context c) {
		if (instance == null) {
			instance = new MyLocationsController(c);
		}
		return instance;
	}
	
	/**
	 * Illegal-state, monitor-state and SQL failures are wrapped in DataRetrievalException, while
	 * the other two fetch methods let such exceptions pass through unchanged.
	 */
	public List<MyLocation> getLocationsByWorkoutId(long wId) throws OutOfMemoryError, DataRetrievalException {
		try {
			return prepareCall().fetchLocationsByWorkoutId(wId);
		}
        catch (IllegalStateException e) {
			throw new DataRetrievalException(e);
		}
        catch (IllegalMonitorStateException e) {
			throw new DataRetrievalException(e);
        }
        catch (SQLException e) {
			throw new DataRetrievalException(e);
        }
		finally {
			endCall();
		}
	}
	
	public MyLocation getLastUnpausedLocationByWorkoutID(long wId) {
		try {
			return prepareCall().fetchLastUnpausedLocationByWorkoutID(wId);
		}
		finally {
			endCall();
		}
	}
	
	/**
	 * @return TrackLocation list
	 */
	public List<TrackLocation> getPozitionsByTrackId(long tId) {
		try {
			return prepareCall().fetchPositionsByTrackId(tId);
		}
		finally {
			endCall();
		}
	}

    /**
     * Center and extent of a group of points, in the integer microdegree units that GeoPoint
     * takes; each field stays 0 when no point was seen.
     */
    static public class LocSpan {
        public int centerLat;
        public int centerLng;
        public int spanLat;
        public int spanLng;

        public GeoPoint getCenter() {
            return new GeoPoint(centerLat, centerLng);
        }
    }

    // TODO place somewhere else
    @NotNull
    public static <T extends MyLocation> MyLocationsController.LocSpan getSpan(@Nullable List<T> ptLst) {
        // The bounds start at opposite extremes so that the first point sets both the minimum and
        // the maximum; a null list and null entries are skipped.
        int
                minLatE6 = Integer.MAX_VALUE,
                minLngE6 = Integer.MAX_VALUE,
                maxLatE6 = Integer.MIN_VALUE,
                maxLngE6 = Integer.MIN_VALUE;
        if (ptLst != null) {
            for (Iterator<T> i = ptLst.iterator(); i.hasNext(); ) {
                MyLocation ml = i.next();
                if (ml != null) {
                    minLatE6 = Math.min(minLatE6, ml.getPoint().getLatitudeE6());
                    minLngE6 = Math.min(minLngE6, ml.getPoint().getLongitudeE6());

                    maxLatE6 = Math.max(maxLatE6, ml.getPoint().getLatitudeE6());
                    maxLngE6 = Math.max(maxLngE6, ml.getPoint().getLongitudeE6());
                }
            }
        }
        LocSpan ls = new LocSpan();
        // A bound still at its start value means no point was seen, so that axis keeps 0. Example:
        // latitudes 10000000 and 12000000 give a span of 2000000 and a center of 11000000.
        if (maxLatE6 > Integer.MIN_VALUE && minLatE6 < Integer.MAX_VALUE) {
            ls.spanLat = maxLatE6 - minLatE6;
            ls.centerLat = (maxLatE6 + minLatE6) / 2;
        }
        if (maxLngE6 > Integer.MIN_VALUE && minLngE6 < Integer.MAX_VALUE) {
            ls.spanLng = maxLngE6 - minLngE6;
            ls.centerLng = (maxLngE6 + minLngE6) / 2;
        }
        return ls;
    }
}
