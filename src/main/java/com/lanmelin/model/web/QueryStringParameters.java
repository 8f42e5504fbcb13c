/*
 * Collects request parameters as a string map and renders them as a URL query string beginning
 * with "?". Helpers add the JSON format flag and the stored session cookie. The generic put
 * accepts any value.
 */
package com.lanmelin.model.web;

import android.content.Context;

import com.lanmelin.model.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class QueryStringParameters extends HashMap<String, String> {
	private static final long serialVersionUID = 7943961944181111906L;

	public QueryStringParameters() {
		super();
	}

	public QueryStringParameters(int capacity) {
		super(capacity);
	}
	
	public void addJSONFormatRequest()
	{
		super.put("format", "json");
	}

	public void addCookie(Context context) {
		String cookie = Settings.getInstance().getCookie(context);
		if (cookie != null) {
			super.put("cookie", cookie.replace('&', ','));
		}
	}

	/**
	 * Non-null values are stored as their toString, so put("id", 42) stores "42"; a null value
	 * stays null.
	 */
	public <T> String put(String key, T value) {
        if(value != null)
            return super.put(key, value.toString());
        else
            return super.put(key, null);
	}

	@Override
	public String put(String key, String value) {
		return super.put(key, value);
	}

	/**
	 * Values are URL-encoded as UTF-8, and a null value becomes empty, so {a="x y"} gives
	 * "?a=x+y". Order follows HashMap iteration, so parameter order is not fixed. An empty map
	 * gives just "?".
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder("?");
		boolean needsAmpersand = false;
		for (final Map.Entry<String, String> p : this.entrySet()) {
			if (needsAmpersand) {
				result.append("&");
			}
			try {
				final String value = p.getValue() != null ? p.getValue() : "";
				result.append(p.getKey()).append("=").append(URLEncoder.encode(value, "UTF-8"));
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			needsAmpersand = true;
		}
		return result.toString();
	}
}
