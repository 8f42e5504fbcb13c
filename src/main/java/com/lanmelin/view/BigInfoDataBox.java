/*
 * Builds its four children in code in init, then fills them from the InfoDataBox styled attributes
 * when an AttributeSet is given. The Context-only constructor skips that step, which leaves empty
 * texts and a visible empty image. Placement uses RelativeLayout rules plus fixed left margins:
 * the label on the left, the image below it, and the value and unit further right.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

/**
 * A RelativeLayout that displays a label, an image, a value and its unit.
 */
public class BigInfoDataBox extends RelativeLayout{
	private TextView label;
	private TextView value;
	private TextView unit;

	private ImageView flipperImage;

	public BigInfoDataBox(Context context, AttributeSet aSet, int style) {
		super(context, aSet, style);
		init();
		processAttrs(aSet);
	}


	public BigInfoDataBox(Context context, AttributeSet aSet) {
		super(context, aSet);
		init();
		processAttrs(aSet);
	}

	public BigInfoDataBox(Context context) {
		super(context);
		init();
	}

	private void processAttrs(AttributeSet aset) {
		TypedArray a = getContext().obtainStyledAttributes(aset, R.styleable.InfoDataBox);

		// Attribute index 0 is the label, 2 the unit, 3 the value and 1 the image; an absent entry
		// keeps the empty default.
		String v = a.getString(0);
		if (v != null)
			label.setText(v);

		v = a.getString(2);
		if (v != null)
			unit.setText(v);
		// A unit of "none", in any case, is still set as text but hidden with INVISIBLE, so it
		// keeps its layout space.
		if (v != null && v.compareToIgnoreCase("none") == 0)
			unit.setVisibility(View.INVISIBLE);

		v = a.getString(3);
		if (v != null)
			value.setText(v);

		// Without an image the view is set to GONE, so nothing takes space below the label.
		Drawable d = a.getDrawable(1);
		if (d != null)
			flipperImage.setImageDrawable(d);
		else
			flipperImage.setVisibility(GONE);

		a.recycle();
	}

	private void init() {
		Context ctx = getContext();

		setPadding(0, 0, 0, 0);

		label = new TextView(ctx);
		label.setText("");
		// As wide as the space before the value, so a long label takes its second line.
		LayoutParams params = new LayoutParams(Math.round(ViewUtils.calculateDIPSize(83.0f, ctx)), LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 4, 0, 0);
		params.addRule(CENTER_VERTICAL);
		label.setLayoutParams(params);

		label.setTextColor(Color.WHITE);
		label.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		// The ids 40 and 41 let the image sit BELOW the label and the unit ALIGN_BOTTOM with the
		// value.
		label.setId(40);
		label.setLines(2);
		label.setGravity(CENTER_VERTICAL);
		addView(label);

		flipperImage = new ImageView(ctx);
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(Math.round(ViewUtils.calculateDIPSize(20.0f, ctx)), 
				Math.round(ViewUtils.calculateDIPSize(12.0f, ctx)), 0, 0);
		p.addRule(BELOW, label.getId());
		flipperImage.setLayoutParams(p);
		addView(flipperImage);

		// val
		value = new TextView(ctx);
		value.setText("");
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The value starts 85 dip from the left, just past the 83 dip label.
		params2.setMargins(Math.round(ViewUtils.calculateDIPSize(85.0f, ctx)), 0, 0, 0);
		params2.addRule(CENTER_VERTICAL);
		value.setLayoutParams(params2);
		value.setTextColor(Color.WHITE);
		value.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
		value.setId(41);
		addView(value);

		// unit
		unit = new TextView(ctx);
		unit.setText("");
		unit.setEms(3);
		LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The unit sits a fixed 240 dip from the left whatever the value's width, with its bottom
		// aligned to the value's.
		params3.setMargins(Math.round(ViewUtils.calculateDIPSize(240.0f, ctx)), 0, 0, 0);
		params3.addRule(ALIGN_BOTTOM, value.getId());
		unit.setGravity(CENTER_HORIZONTAL);
		unit.setLayoutParams(params3);
		unit.setTextColor(Color.WHITE);
		unit.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
		unit.setTypeface(Typeface.DEFAULT_BOLD);
		addView(unit);	
	}

	public void setValue(CharSequence text){
		value.setText(text);
	}
	
	public void setUnit(CharSequence text){
		unit.setText(text);
	}
	
	/**
	 * TextView.setText(int) reads the int as a string resource id, so setValue(5) looks up
	 * resource 5 instead of showing "5".
	 */
	public void setValue(int text){
		value.setText(text);
	}
	
	public void setUnit(int text){
		unit.setText(text);
	}
	
	/**
	 * Changes the colour of the value text; the label stays white.
	 */
	public void setLaberColor(int color){
		value.setTextColor(color);
	}		
	
	public CharSequence getValue(){
		return value.getText();
	}
	
	public CharSequence getUnit(){
		return unit.getText();
	}
}
