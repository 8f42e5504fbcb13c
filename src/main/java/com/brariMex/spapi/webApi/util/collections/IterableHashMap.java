package com.brariMex.spapi.webApi.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An extension of the HashMap collection that iterates over its entries without needing to call
 * {@link #entrySet()} explicitly.
 *
 * @param <K> The key class with which to initialize the map
 * @param <V> The value class with which to initialize the map
 */
public class IterableHashMap<K, V> extends HashMap<K, V> implements Iterable<Map.Entry<K, V>> {

	private static final long serialVersionUID = 7368455293380213055L;

	public IterableHashMap(final int capacity) {
		super(capacity);
	}

	public IterableHashMap(final Map<? extends K, ? extends V> map) {
		super(map);
	}

	public IterableHashMap() {}

	/**
	 * Yields the map's live entries, so changing the map's structure during a for-each loop, other
	 * than through the iterator, fails fast.
	 */
	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		return entrySet().iterator();
	}

}
