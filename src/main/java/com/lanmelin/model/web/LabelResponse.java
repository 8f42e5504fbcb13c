/*
 * Reads the Location and Tags strings from the nested Data object of a reply. Each getter looks
 * Data up again, so a missing Data object makes both throw JSONException.
 */
package com.lanmelin.model.web;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelResponse extends ApiResponse {
    public LabelResponse(@NotNull JSONObject json) {
        super(json);
    }

    private JSONObject getDataObject() throws JSONException {
        return getJSON().getJSONObject("Data");
    }

    public String getLocation() throws JSONException {
        return getDataObject().getString("Location");
    }

    public String getTags() throws JSONException {
        return getDataObject().getString("Tags");
    }
}
