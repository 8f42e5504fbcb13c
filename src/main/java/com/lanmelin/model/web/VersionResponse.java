/*
 * Reads the latestVersion string from a version-check reply, throwing JSONException if it is
 * absent.
 */
package com.lanmelin.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionResponse extends ApiResponse {

    public VersionResponse(JSONObject json) {
        super(json);
    }

    public String getVersion() throws JSONException {
        return getJSON().getString("latestVersion");
    }
}
