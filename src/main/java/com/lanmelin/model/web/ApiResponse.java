/*
 * Wraps a JSON reply from a web service and reads the errorCode and errorMessage fields that every
 * subclass inherits. The constructor rejects a null object, and subclasses reach their own fields
 * through getJSON. isOk and getErrorMessageAndCode turn parse failures into false or a readable
 * string instead of throwing.
 */
package com.lanmelin.model.web;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public final static int OK_CODE = 0;
    public final static int ERROR_CODE = 1;
    public final static int AUTH_FAIL = 2;
    public final static int TRIAL_EXPIRED = 3;
    public final static int INVALID_LICENCE = 4;
    public final static int UPDATE_REQUIRED = 5;
    private final static String KEY_ERROR_CODE = "errorCode";
    private final static String KEY_ERROR_MSG = "errorMessage";
    private final JSONObject json;

    public ApiResponse(@NotNull JSONObject json)
            throws IllegalArgumentException {
        if(json == null) throw new IllegalArgumentException("json is null");
        this.json = json;
    }

    JSONObject getJSON() {
        return json;
    }

    public String getErrorMessage() throws JSONException {
        return json != null ? json.getString(KEY_ERROR_MSG) : null;
    }

    public int getErrorCode() throws JSONException {
        return json.getInt(KEY_ERROR_CODE);
    }

    /**
     * Returns true only when errorCode is present, numeric and equal to 0; a missing or
     * non-numeric field is logged and gives false.
     */
    public boolean isOk() {
        boolean result = false;
        try {
            result = getErrorCode() == OK_CODE;
        } catch (Exception e) {
            Log.e("API response", "isOK", e);
        }
        return result;
    }

    public boolean isValid() {
        return json != null && json.has(KEY_ERROR_CODE) && json.has(KEY_ERROR_MSG);
    }

    /**
     * Joins message and code, so {"errorMessage":"Bad login","errorCode":2} gives "Bad login (2)".
     * With only the code it gives "(2)" after trimming. With neither it falls back to the raw JSON
     * text.
     */
    @NotNull
    public String getErrorMessageAndCode() {
        String msg = null;
        String code = null;
        try {
            try {
                msg = getErrorMessage();
            } catch (JSONException e) {}
            try {
                code = " (" + String.valueOf(getErrorCode()) + ")";
            } catch (JSONException e) {}
        } catch (NullPointerException e) {
            // a missing JSON object counts as an invalid response
            msg = null;
            code = null;
        }
        if(msg == null && code == null)
            return "Invalid response: " + toString();
        else {
            if (msg == null)
                msg = "";
            else if (code == null)
                code = "";
            return (msg + code).trim();
        }
    }

    @Override
    @NotNull
    public String toString() {
        return json != null ? json.toString() : "null";
    }
}
