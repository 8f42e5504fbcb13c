package com.lanmelin.util.collections;

import android.util.Log;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONArray so that it can be used like other iterable collections.
 *
 */
public class IterableJSONArray implements Iterable<JSONObject> {
	private final JSONArray array;
	
	public IterableJSONArray(@NotNull JSONArray array) {
		this.array = array;
	}

	@Override
	public Iterator<JSONObject> iterator() {
		return new Iterator<JSONObject>() {
			private int index = 0;
			
			@Override
			public boolean hasNext() {
				return index < array.length(); 
			}

			@Override
			public JSONObject next() {
				// Entries that are not JSON objects are logged and skipped, so one next() call can
				// move index forward by several positions.
				while(hasNext()) {
					try {
						return array.getJSONObject(index++);
					} catch (JSONException e) {
						Log.e("IterableJSONArray", "Invalid/missing JSON object in array", e);
					}
				}
				// Reached when only non-object entries remained, so hasNext() can return true
				// right before this throws.
				throw new NoSuchElementException("Could not find the next JSON object in the array");
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Can't remove items from JSONArray");
			}
		};
	}

}
