/*
 * Holds a route's metadata, ordered track positions, waypoints and workout types. It loads the
 * route's picture from app-private storage and converts its distance for display according to a
 * metric index into the Units tables.
 */
package com.lanmelin.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class Track {
    public List<WorkoutTrackData> workoutTrackData;
    private List<Waypoint> waypoints;
    public int workoutTypeId[];
    public List<TrackLocation> position;
    public long id;
    public long positionId;
    public long serverId;
    public Double startLatitude;
    public Double startLongitude;
    public boolean isLoop = true;
    public Double distance;
    public long lastModified = 1279536595353L;
    public long saveProgress;
    public long created = 1279536595353L;
    public String location = "demo lokacia";
    public String name = "demo ime";
    public String description = "demo deskripcija";
    public String tags = "demoTag";

    /**
     * The picture file is named after serverId, so 42 opens "42.png". The stream is closed in
     * finally even when decoding throws, and a missing file surfaces as an IOException.
     */
    public Drawable getImage(Context cont) throws IOException {
        String photoPath = serverId + ".png";
        FileInputStream file = cont.openFileInput(photoPath);
        try {
            return Drawable.createFromStream(file, photoPath);
        } finally {
            file.close();
        }
    }

    /**
     * Splits pipe-separated ids, so "1|3" gives [1, 3]. A single space leaves the existing array
     * untouched, and a non-numeric part throws NumberFormatException.
     */
    public void setWorkoutTypeId(String workoutId) {

        String[] temp = workoutId.split("\\|");
        if (!workoutId.equals(" ")) {
            this.workoutTypeId = new int[temp.length];
            for (int i = 0; i < temp.length; i++) {
                this.workoutTypeId[i] = Integer.parseInt(temp[i]);
            }
        }

    }

    /**
     * Metric 1 always gets the DISTANCE_KM label. Otherwise the small-unit label is chosen while
     * distance converted by METER_TO_YARD stays below the MY_TO_KM threshold.
     */
    public String getDistanceUnit(int metric) {
        if (metric == 1)
            return Units.DISTANCE_KM[metric];
        else {
            if (distance * Units.METER_TO_YARD[metric] < Units.MY_TO_KM[metric])
                return Units.DISTANCE[metric];
            return Units.DISTANCE_KM[metric];
        }
    }

    /**
     * Metric 1 scales by METER_TO_MILES. Otherwise distance is returned as is below MY_TO_KM and
     * is divided by MY_TO_KM at or above it.
     */
    public Double getDistance(int metric) {
        if (metric == 1)
            return distance * Units.METER_TO_MILES[metric];
        else {
            if (distance < Units.MY_TO_KM[metric])
                return distance;
            return distance / Units.MY_TO_KM[metric];
        }
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

}
