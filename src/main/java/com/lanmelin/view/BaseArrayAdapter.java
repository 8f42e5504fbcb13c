package com.lanmelin.view;

import android.widget.BaseAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Provides a simple mapping of an underlying array without singling out any
 * underlying layout or view data.
 * </p>
 * 
 * <p>
 * The identifier of an element is its index in the array.
 * </p>
 */
public abstract class BaseArrayAdapter<T> extends BaseAdapter{
    /**
     * Kept as given, not copied. Writes to the array show here, but the count is fixed at
     * construction.
     */
    private final T[] underlyingArray;
    
    protected BaseArrayAdapter(@NotNull T[] underlyingArray) {
        this.underlyingArray = underlyingArray;
    }
    
    public int getCount() {
        return underlyingArray.length;
    }

    public T getItem(int position) {
        // An out-of-range position throws ArrayIndexOutOfBoundsException.
        return underlyingArray[position];
    }

    /**
     * Since the data comes from an array, just returns the index of the item
     * (the id).
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Gets the index of the specified item. Be warned: this is using the identity
     * operator (ItemReference==item) for comparison instead of equals().
     * @return The index of the item, or -1 if it isn't in the list
     */
    public int getIndex(T item) {
        // A null item matches the first null element.
        for( int i = 0; i<underlyingArray.length; i++ ) if( item==underlyingArray[i] ) return i;
        return -1;
    }
}
