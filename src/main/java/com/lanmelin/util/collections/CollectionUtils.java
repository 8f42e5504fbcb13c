package com.lanmelin.util.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a live list with a check: the list is shared, not copied, so items added to it later
 * are seen by the next call.
 */
public class CollectionUtils<T> {

    public interface Check<T> {
        boolean check(T item);
    }

    private final List<T> list;
    private final Check<T> check;

    public CollectionUtils(List<T> list, Check<T> check) {
        this.list = list;
        this.check = check;
    }

    /**
     * @return true when any item passes the check
     */
    public boolean has() {
        for (T item : list) {
            if (check.check(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a new list of the items that pass the check, in list order
     */
    public List<T> getAll() {
        final List<T> result = new ArrayList<T>();
        for (T item : list) {
            if (check.check(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
