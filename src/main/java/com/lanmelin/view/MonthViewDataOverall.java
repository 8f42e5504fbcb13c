/*
 * Shows a small label, a large value to its right and a small unit after the value, all in white
 * bold text. The texts come from InfoDataBox XML attributes or are set later through setValue and
 * setUnit. init creates the three children, and processAttrs then fills them, so both XML
 * constructors must call them in that order. A unit attribute of "none", in any letter case, hides
 * the unit view.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;

/**
 * View for the DashBoardActivity that shows the current data of this month
 *
 */
public class MonthViewDataOverall extends RelativeLayout {

	private TextView label;
	private TextView unit;
	private TextView value;
	
	public MonthViewDataOverall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
		processAttrs(attrs);
	}

	public MonthViewDataOverall(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
		processAttrs(attrs);
	}

	public MonthViewDataOverall(Context context) {
		super(context);
		
		init();
	}

	private void processAttrs(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.InfoDataBox);
		
		// Indices 0, 3 and 2 feed the label, value and unit, and index 1 is not read. The strings
		// are taken out before the array is recycled.
		String label = array.getString(0);
		String value = array.getString(3);
		String unit = array.getString(2);
		array.recycle();
		
		if (label != null) {
			this.label.setText(label);
		}
		if (value != null) {
			this.value.setText(value);
		}
		if (unit != null) {
			this.unit.setText(unit);
			
			// The unit text is still set to "none" before the view is hidden, and a later setUnit
			// does not make it visible again.
			if (unit.compareToIgnoreCase("none") == 0) {
				this.unit.setVisibility(GONE);
			}
		}
	}
	
	private void init() {
		Context context = getContext();
		
		LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setPadding(0, 0, 0, 0);
		
		label = new TextView(context);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		
		RelativeLayout.LayoutParams lLabel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		lLabel.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		label.setLayoutParams(lLabel);
		
		label.setTextColor(Color.WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11); // small text
		// Ids 51 and 52 are the targets of the RIGHT_OF rules, placing the value right of the
		// label and the unit right of the value.
		label.setId(51);
		addView(label);
		
		value = new TextView(context);
		value.setId(52);		
		RelativeLayout.LayoutParams lValue = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// calculateSize treats the margin as sp, so it scales with the user's font size; for
		// example, 7 becomes 14 px at a scaled density of 2.
		lValue.setMargins(calculateSize(7),  0, 0, 0);
		lValue.addRule(RelativeLayout.RIGHT_OF, label.getId());
		value.setLayoutParams(lValue);
		
		value.setTextColor(Color.WHITE);
		value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
		value.setTypeface(Typeface.DEFAULT_BOLD);
		
		addView(value);
		
		unit = new TextView(context);
		
		RelativeLayout.LayoutParams lUnit = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lUnit.setMargins(calculateSize(2), 0, 0, 0);
		lUnit.addRule(RelativeLayout.RIGHT_OF, value.getId());
		// The unit is centred vertically like the label, while the value has no vertical rule and
		// sits at the top of the layout.
		lUnit.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		unit.setLayoutParams(lUnit);
		
		unit.setTextColor(Color.WHITE);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		unit.setTypeface(Typeface.DEFAULT_BOLD);
		
		addView(unit);
	}	
	
	public void setUnit(String unit) {
		this.unit.setText(unit);
	}
	
	public void setValue(String value) {
		this.value.setText(value);
	}
	
	private int calculateSize(int value) {
		// applyDimension with COMPLEX_UNIT_SP multiplies by the scaled density, and the cast drops
		// any fraction; for example, 7 at 1.5 gives 10 rather than 10.5.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, this.getResources().getDisplayMetrics()));
	}
}
