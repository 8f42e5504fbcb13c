package com.jaldetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling area of the indoor workout screen.
 */
public class LockableScrollView extends ScrollView {

	public LockableScrollView(Context c, AttributeSet attr) {
		super(c, attr);
	}
}
