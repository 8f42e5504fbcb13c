/*
 * Checks whether a reply lists a given social network.
 */
package com.lanmelin.model.web;

import android.util.Log;

import com.lanmelin.model.SocialNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkResponse extends ApiResponse {
    public SocialNetworkResponse(JSONObject json) {
        super(json);
    }

    public boolean hasNetwork(SocialNetwork network) {
        return hasNetwork(network.getId());
    }

    /**
     * Looks only when isOk holds, then scans the networks array for an entry whose Id equals the
     * given id. For networks [{"Id":2},{"Id":5}] and id 5 it gives true. A missing array, a
     * malformed entry or a non-OK reply gives false.
     */
    private boolean hasNetwork(int network) {
        boolean result = false;
        if (isOk()) {
            try {
                JSONArray a = getJSON().getJSONArray("networks");
                for (int i = 0; i < a.length(); i++) {
                    if (a.getJSONObject(i).getInt("Id") == network) {
                        return true;
                    }
                }
            } catch (JSONException ex) {
                Log.e("SocialNetworkResponse", "networks array is missing", ex);
            }
        }
        return result;
    }
}
