/*
 * Stacks three RotatedTextViews reading " Pro", "Pal" and "Sporty" from top to bottom, each
 * centred horizontally, with "Pal" in blue and the other two in white. When inflated from XML
 * outside edit mode, the text size comes from the first attribute of the RotatedTextView
 * styleable. Otherwise textSize stays 0 and the views keep their default size.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanmelin.R;

public class LogoCanvasView extends RelativeLayout {

	private float textSize;
	
	public LogoCanvasView(Context context) {
		super(context);
		
		init(context);
	}
	
	public LogoCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(!isInEditMode()) {
			final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextView);
			
			// init text size
			textSize = array.getDimension(0, 0);
			// The TypedArray is recycled straight after the one value is read from it.
			array.recycle();
		} 
		
		init(context);
	}

	private void init(Context context) {
		RotatedTextView sporty = new RotatedTextView(context);
		sporty.setText("Sporty");
		// Removing Sporty's top padding, and later Pal's bottom padding, draws those two adjacent
		// words closer together.
		sporty.setPadding(sporty.getPaddingLeft(), 0, sporty.getPaddingRight(), sporty.getPaddingBottom());
		sporty.setTextColor(Color.WHITE);
		// The ids 1, 2 and 3 give the BELOW rules something to refer to, so each must differ from
		// the others in this layout.
		sporty.setId(1);
		
		RotatedTextView pal = new RotatedTextView(context);
		pal.setText("Pal");
		pal.setPadding(pal.getPaddingLeft(), pal.getPaddingTop(), pal.getPaddingRight(), 0);
		pal.setTextColor(Color.rgb(78, 155, 217));
		pal.setId(2);
		
		RotatedTextView pro = new RotatedTextView(context);
		pro.setText(" Pro");
		pro.setTextColor(Color.WHITE);
		pro.setId(3);
		
		// textSize is above 0 only when an attribute supplied it, so the one-argument constructor
		// keeps the default size.
		if (textSize > 0) {
			sporty.setTextSize(textSize);
			pal.setTextSize(textSize);
			pro.setTextSize(textSize);
		}
		
		LayoutParams lpSporty = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSporty.addRule(RelativeLayout.BELOW, pal.getId());
		// center view
		lpSporty.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// add a left margin to center more
		lpSporty.leftMargin += 13;
		
		LayoutParams lpPal = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpPal.addRule(RelativeLayout.BELOW, pro.getId());
		// center view
		lpPal.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		LayoutParams lpPro = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// center view
		lpPro.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		
		// Pro has no vertical rule, so it sits at the top, with Pal placed below it and Sporty
		// below Pal.
		addView(pro, lpPro);
		addView(pal, lpPal);
		addView(sporty, lpSporty);
	}

}
