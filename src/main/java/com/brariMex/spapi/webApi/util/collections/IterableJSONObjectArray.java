/*
 * Wraps a JSONArray so a for-each loop can walk its elements as JSONObjects. hasNext re-reads
 * array.length() on every call, so the iterator follows the live array. optJSONObject returns null
 * for an element that isn't a JSONObject instead of throwing. Removal always throws.
 */
package com.brariMex.spapi.webApi.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class IterableJSONObjectArray implements Iterable<JSONObject> {

    private final JSONArray array;

    public IterableJSONObjectArray(final @NotNull JSONArray array) {
        this.array = array;
    }

    @Override
    public Iterator<JSONObject> iterator() {
        return new Iterator<JSONObject>() {

            // Starts at 0 and advances only in next, after the bounds check.
            private int index;

            @Override
            public boolean hasNext() {
                return index < array.length();
            }

            @Override
            public JSONObject next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more elements in the array");
                }
                return array.optJSONObject(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove items from a JSONArray");
            }
        };
    }

}
