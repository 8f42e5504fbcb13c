package com.lanmelin.util.collections;

import android.util.SparseArray;

import java.util.Iterator;

/**
 * Wrapper that enables iteration of SparseArrays. 
 */
public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {
	public IterableSparseArray() {}

	public IterableSparseArray(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int index = 0;
			
			@Override
			public boolean hasNext() {
				// size() is read on every call, so removals made through remove() shrink the bound
				// as iteration goes on.
				return index < IterableSparseArray.this.size();
			}

			@Override
			public E next() {
				// Walks by position with keyAt, so values come out in ascending key order.
				return IterableSparseArray.this.get(IterableSparseArray.this.keyAt(index++));
			}

			@Override
			public void remove() {
				// Remove the element last returned by next() and step back so the following one isn't skipped
				if(index > 0) {
					IterableSparseArray.this.remove(IterableSparseArray.this.keyAt(--index));
				}
			}
			
		};
	}
}
