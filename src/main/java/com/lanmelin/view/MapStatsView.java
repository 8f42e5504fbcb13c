/*
 * Shows a label with a unit to its right and a larger value below the label, all in white bold
 * text. Callers can set each text or switch the background to red. init builds the children before
 * processAttrs runs, because processAttrs writes the XML-given strings into them. init also gives
 * this view its own RelativeLayout.LayoutParams, 120 dip wide and vertically centred.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

public class MapStatsView extends RelativeLayout {
	
	private TextView label;
	private TextView unit;
	private TextView value;
	
	public MapStatsView(Context context) {
		super(context);
		
		init();
	}
	
	public MapStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		processAttrs(attrs);
	}
	
	public MapStatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		processAttrs(attrs);
	}
	
	private void init() {
		Context context = getContext();
		
		LayoutParams lParams = 
			new RelativeLayout.LayoutParams((int) ViewUtils.calculateDIPSize(120, context), LayoutParams.WRAP_CONTENT);
		
		// CENTER_VERTICAL here applies to this view within its parent, and a RelativeLayout parent
		// is the only kind that reads this rule.
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(lParams);
		// Gravity.CENTER on this RelativeLayout centres its children as a group inside the view.
		setGravity(Gravity.CENTER);
		
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Id 1 lets the unit and value rules refer to the label.
		label.setId(1);
		addView(label);
		
		unit = new TextView(context);
		unit.setTextColor(Color.WHITE);
		unit.setTypeface(Typeface.DEFAULT_BOLD);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		
		lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The 5 dip margin is cast to int, dropping any fraction, and keeps the unit clear of the
		// label.
		lParams.setMargins((int)ViewUtils.calculateDIPSize(5, context), 0, 0, 0);
		lParams.addRule(RelativeLayout.RIGHT_OF, label.getId());
		
		addView(unit, lParams);
		
		value = new TextView(context);
		value.setTextColor(Color.WHITE);
		value.setTypeface(Typeface.DEFAULT_BOLD);
		// Four ems gives the value a width that does not follow its text, and centre gravity
		// places the digits inside that width.
		value.setEms(4);
		value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		value.setGravity(Gravity.CENTER);
		
		lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.BELOW, label.getId());
		
		addView(value, lParams);
	}
	
	@SuppressWarnings("deprecation")
	public void setRedBackground(boolean isRed) {
		if (isRed) { 
			setBackgroundColor(Color.RED);
		} else {
			// Passing false removes the background drawable entirely; it does not restore an
			// earlier background.
			setBackgroundDrawable(null);
		}
	}
	
	private void processAttrs(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MapStatsView);

		// Index 2 feeds the label, 0 the unit and 1 the value. A missing attribute yields null,
		// which leaves that text as it was.
		String label = array.getString(2);
		String unit = array.getString(0);
		String value = array.getString(1);
		
		if (label != null) {
			this.label.setText(label);
		}
		if (unit != null) {
			this.unit.setText(unit);
		}
		if (value != null) {
			this.value.setText(value);
		}
		
		array.recycle();
	}
	
	public void setLabel(CharSequence text) {
		label.setText(text);
	}
	
	public void setUnit(CharSequence text) {
		unit.setText(text);
	}
	
	public CharSequence getUnit() {
		return unit.getText();
	}
	
	public void setValue(CharSequence text) {
		value.setText(text);
	}
}
