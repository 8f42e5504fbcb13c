package com.lanmelin.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap that supports the iterable interface, for easier traversing with the enhanced for loop
 */
public class IterableHashMap<K,V> extends HashMap<K,V> implements Iterable<Map.Entry<K,V>> {
	private static final long serialVersionUID = 7368455293380213055L;
	
	public IterableHashMap(int size) {
		super(size);
	}
	
	public IterableHashMap() {} 
	
	public IterableHashMap(Map<? extends K, ? extends V> map) {
		super(map);
	}

	@Override
	public Iterator<java.util.Map.Entry<K, V>> iterator() {
		// Iterates the live entry set, so changing the map inside a for-each loop throws
		// ConcurrentModificationException.
		return entrySet().iterator();
	}


}
