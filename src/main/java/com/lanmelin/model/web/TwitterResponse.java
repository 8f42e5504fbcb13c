/*
 * Reads the twitterMessage string from a reply, throwing JSONException when the field is absent.
 * TWITTER_OK and TWITTER_ERROR name two string values.
 */
package com.lanmelin.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterResponse extends ApiResponse {
	public static final String TWITTER_OK = "OK";
	public static final String TWITTER_ERROR = "TWITTER_ERROR";

    public TwitterResponse(JSONObject json) {
        super(json);
    }

    public String getTwitterMessage() throws JSONException {
        return getJSON().getString("twitterMessage");
	}
}
