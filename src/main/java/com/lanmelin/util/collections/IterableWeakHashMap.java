package com.lanmelin.util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A WeakHashMap that supports the iterable interface, for easier traversing with the enhanced for
 * loop. Entries go away once their key is no longer referenced elsewhere.
 */
public class IterableWeakHashMap<K,V> extends WeakHashMap<K,V> implements Iterable<Map.Entry<K,V>> {

	public IterableWeakHashMap() {}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		return entrySet().iterator();
	}
}
