/*
 * Reads a user's profile from a login reply, on top of the inherited licence modules. Name, body
 * measures, unit system and birthday throw JSONException when absent. The heart-rate and VO2Max
 * getters return null instead.
 */
package com.lanmelin.model.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends LicenceResponse {
    public LoginResponse(JSONObject json) {
        super(json);
    }

    public String getPalName() throws JSONException {
        return getJSON().getString("palName");
    }

    public double getWeight() throws JSONException {
        return getJSON().getDouble("weight");
    }

    public double getHeight() throws JSONException {
        return getJSON().getDouble("height");
    }

    public int getUnitSystem() throws JSONException {
        return getJSON().getInt("unitSystem");
    }

    public String getBirthday() throws JSONException {
        return getJSON().getString("birthday");
    }

    /**
     * The boxed Integer lets a missing or non-numeric hrMax come back as null rather than a zero
     * that would look like a real value.
     */
    public Integer getHRMax() {
        Integer result = null;
        try {
            result = getJSON().getInt("hrMax");
        } catch (JSONException ex) {
        }
        return result;
    }

    public Integer getHRResting() {
        Integer result = null;
        try {
            result = getJSON().getInt("hrRest");
        } catch (JSONException ex) {
        }
        return result;
    }

    public Double getVO2Max() {
        Double result = null;
        try {
            result = getJSON().getDouble("VO2Max");
        } catch (JSONException ex) {
        }
        return result;
    }

    /**
     * genderM true maps to 1 and false to 0; a missing or non-boolean value falls back to 1 with a
     * warning.
     */
    public int getGender() {
        // 1 = male, 0 = female
        int res = 1;
        try {
            res = getJSON().getBoolean("genderM") ? 1 : 0;
        } catch (JSONException ex) {
            Log.w("LoginResponse", "Could not parse gender, returning male", ex);
        }
        return res;
    }
}
