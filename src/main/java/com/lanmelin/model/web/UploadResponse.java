/*
 * Reads the workout id, workout URL and dateModified fields from an upload reply. Each getter
 * throws JSONException when its field is missing or of the wrong type.
 */
package com.lanmelin.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponse extends ApiResponse {
	public UploadResponse(JSONObject json) {
		super(json);
	}

	public long getWorkoutID() throws JSONException {
		return getJSON().getLong("workoutId");
	}

	public String getWorkoutURL() throws JSONException {
		return getJSON().getString("workoutURL");
	}
	public double getDateModified() throws JSONException {
		return getJSON().getDouble("dateModified");
	}
}
