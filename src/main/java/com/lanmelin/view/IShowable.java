package com.lanmelin.view;

/**
 * Interface for classes that will show a view or at
 * least think about it first.
 */
public interface IShowable {
    /**
     * Checked before show() to decide whether showing is worthwhile.
     */
    boolean shouldShow();
    void show();
}
