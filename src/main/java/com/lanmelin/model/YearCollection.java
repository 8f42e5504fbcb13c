/*
 * Insertion-ordered map from MonthYear to a value, with access by position. get(int) and getKeyAt
 * walk the values or keys in insertion order, so each lookup takes time linear in the index, and
 * an index at or past the size throws IndexOutOfBoundsException.
 */
package com.lanmelin.model;

import java.util.LinkedHashMap;

public class YearCollection<T> extends LinkedHashMap<MonthYear, T>
{
	
	private static final long serialVersionUID = 1039965896745648638L;

	public YearCollection()
	{
		super(12);
	}

	public T get(int index) throws IndexOutOfBoundsException
	{
		int foundIndex = 0;
		for(T itr : this.values())
		{
			if(foundIndex == index)
				return itr;
			foundIndex++;
		}
		throw new IndexOutOfBoundsException();
	}
	
	MonthYear getKeyAt(int index) throws IndexOutOfBoundsException
	{
		int foundIndex = 0;
		for(MonthYear itr : this.keySet())
		{
			if(foundIndex == index)
				return itr;
			foundIndex++;
		}
		throw new IndexOutOfBoundsException();
	}
	
	public Pair getPairAt(int index) throws IndexOutOfBoundsException
	{
		MonthYear key = this.getKeyAt(index);
		return new Pair(key, this.get(key));
	}
	
	/**
	 * Stores the default when the key is missing, so a lookup can grow the map.
	 */
	public T getOrDefault(MonthYear key, T value)
	{
		if(this.containsKey(key))
			return this.get(key);
		else
		{
			this.put(key, value);
			return value;
		}
	}
	
	public class Pair
	{
		public final MonthYear key;
		public final T value;
		
		public Pair(MonthYear key, T value)
		{
			this.key = key;
			this.value = value;
		}
	}

}
