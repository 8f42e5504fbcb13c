/*
 * Reads the count of new items from a feeds reply.
 */
package com.lanmelin.model.web;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsResponse extends ApiResponse {
    public FeedsResponse(@NotNull JSONObject json) {
        super(json);
    }

    /**
     * Sums NewNotificationsCount and NewMessagesCount, so 3 and 2 give 5. If either is missing,
     * the whole JSON is logged and the JSONException is rethrown to the caller.
     */
    public int getNewItemCount() throws JSONException {
        final JSONObject json = getJSON();
        int res;
        try {
            res = json.getInt("NewNotificationsCount") + json.getInt("NewMessagesCount");
        } catch (JSONException e) {
            Log.e("FeedsResponse", "Notifications counts missing: " + json.toString());
            throw e;
        }
        return res;
    }
}
