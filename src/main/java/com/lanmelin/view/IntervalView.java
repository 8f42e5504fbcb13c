/*
 * A GoalView variant that, after the parent constructor has built its children, repositions the
 * child with id 35. That child is centred vertically with a 100 dip left margin. The class also
 * supplies TimeFormat(false, true, true) as its default time format.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanmelin.model.TimeFormat;
import com.lanmelin.util.ViewUtils;

import org.jetbrains.annotations.NotNull;

public class IntervalView extends GoalView {

	public IntervalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IntervalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IntervalView(Context context) {
		super(context);
		init();
	}
	
	private void init() {		
		// set the margin between the large text view and the small text view
		RelativeLayout.LayoutParams valueViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// center value view vertically
		valueViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		// The float from ViewUtils.calculateDIPSize is rounded to the nearest int because
		// setMargins takes whole pixels.
		valueViewParams.setMargins(Math.round(ViewUtils.calculateDIPSize(100, this.getContext())), 0, 0, 0);
		
		// Every constructor calls init after super, so the parent has already added its children
		// when this lookup runs. If no view with id 35 exists, findViewById returns null and this
		// line throws. setLayoutParams replaces that view's previous params entirely.
		this.findViewById(35).setLayoutParams(valueViewParams);
	}
	
	@Override
	protected @NotNull TimeFormat getDefaultTimeFormat() {
		return new TimeFormat(false, true, true);
	}
}
