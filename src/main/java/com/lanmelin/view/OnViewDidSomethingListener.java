package com.lanmelin.view;

import android.view.View;

/**
 * Untyped event callback whose only argument is the view.
 */
public interface OnViewDidSomethingListener {

    /**
     * A callback method to be invoked from something that occured in a view
     *
     * @param view the view that did something
     */
    void onDidSomething(View view);

}
