/*
 * Reads the existingUser flag from a registration reply.
 */
package com.lanmelin.model.web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends ApiResponse {
    public RegisterResponse(JSONObject json) {
        super(json);
    }
    /**
     * Returns false when the flag is missing or not a boolean and logs the error, so a failed
     * parse looks the same as a new user.
     */
    public boolean isExistingUser() {
        boolean existingUser = false;
        try {
            existingUser = getJSON().getBoolean("existingUser");
        } catch (JSONException ex) {
            Log.e("RegisterResponse", "Could not get existing user value", ex);
        }
        return existingUser;
    }
}
