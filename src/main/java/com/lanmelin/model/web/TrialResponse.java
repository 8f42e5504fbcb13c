/*
 * Licence reply for a trial request.
 */
package com.lanmelin.model.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialResponse extends LicenceResponse {
	public TrialResponse(JSONObject json) {
		super(json);
	}
	
	/**
	 * Reads trialBelongsToRequestor; a missing or non-boolean value is logged and reported as
	 * false.
	 */
	public boolean doesTrialBelong() {
		boolean trial = false;
		try {
			trial = getJSON().getBoolean("trialBelongsToRequestor");
		} catch (JSONException ex) {
			Log.e("Trial response", "trialBelongsToRequestor", ex);
		}
		
		return trial;
	}
}
