/*
 * Base for replies that carry a "module" array, offered either as raw JSON or as one Module picked
 * by id.
 */
package com.lanmelin.model.web;

import android.util.Log;

import com.lanmelin.model.Module;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenceResponse extends ApiResponse {
    public static final String MODULE_KEY = "module";

    public LicenceResponse(JSONObject json) {
        super(json);
    }

    /**
     * Builds a new object holding only the module array, as {"module":[...]}, without the rest of
     * the reply; throws if the array is missing.
     */
    @NotNull
    public JSONObject getJsonModules() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(MODULE_KEY, getJSON().getJSONArray(MODULE_KEY));
        return result;
    }

    /**
     * Returns the first entry in array order whose moduleId matches. Entries that are not objects
     * or lack moduleId are logged and skipped, and null means no match.
     */
    public Module getModuleById(int id) throws JSONException {
        JSONArray json = getJSON().getJSONArray(MODULE_KEY);
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject o = json.getJSONObject(i);
                if (id == o.getInt("moduleId"))
                    return new Module(o);
            } catch (JSONException ex) {
                Log.w("LicenceResponse", "Skipped module with index " + i, ex);
            }
        }
        return null;
    }
}
