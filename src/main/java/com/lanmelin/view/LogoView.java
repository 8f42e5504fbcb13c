/*
 * Shows "Sporty", "Pal" and " Pro" TextViews in a LinearLayout. When rotation is enabled and the
 * display is not in its natural rotation, the logo is turned -90 degrees by a zero-length
 * RotateAnimation that keeps its end state. onMeasure swaps width and height in that case so the
 * reserved space matches the turned content. portrait is decided once in init and never updated.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelin.R;

public class LogoView extends LinearLayout {

	private boolean rotateOnOrientationChange = true;
	private RotateAnimation rAnimation;
	private boolean portrait;
	private float textSize = -1;
	
	public LogoView(Context context) {
		super(context);
		
		init(context);
	}
	
	public LogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LogoView);
		// Rotation stays on unless the attribute sets it to false.
		rotateOnOrientationChange = array.getBoolean(0, true);
		array.recycle();
		
		array = context.obtainStyledAttributes(attrs, R.styleable.TextBar);
		
		// -1 means no size was given, and init applies a size only when the value differs from -1.
		textSize = array.getDimension(1, -1);
		
		array.recycle();
		
		init(context);
	}

	private void init(Context context) {
		// In the layout editor the display is not queried and the logo counts as portrait.
		// Otherwise only ROTATION_0 counts as portrait, so any other rotation turns the logo.
		portrait = (isInEditMode() || 
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
		
		TextView sporty = new TextView(context);
		sporty.setText("Sporty");
		sporty.setTextColor(Color.WHITE);
		
		TextView pal = new TextView(context);
		pal.setText("Pal");
		pal.setTextColor(Color.rgb(78, 155, 217));
		
		TextView pro = new TextView(context);
		pro.setText(" Pro");
		pro.setTextColor(Color.WHITE);
		
		if (textSize != -1) {
			sporty.setTextSize(textSize);
			pal.setTextSize(textSize);
			pro.setTextSize(textSize);
		}
		
		
		addView(sporty);
		addView(pal);
		addView(pro);
		
		// The view has not been laid out yet, so getWidth and getHeight are 0 here and the pivot
		// ends up at (0, 0).
		rAnimation = new RotateAnimation(0, -90, getWidth() >> 1, getHeight() >> 1);
		// A zero duration with fill before and after makes the rotation apply at once and stay
		// applied after the animation ends.
		rAnimation.setDuration(0);
		rAnimation.setFillAfter(true);
		rAnimation.setFillBefore(true);
		rAnimation.setFillEnabled(true);
		rAnimation.setRepeatCount(0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		// The animation starts when the view is attached to a window, using the orientation read
		// at construction.
		if (rotateOnOrientationChange && ! portrait) {
			// turn the logo to run vertically
			startAnimation(rAnimation);
		}
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (rotateOnOrientationChange && ! portrait) {
			// Measured width and height are swapped; for example, 200x40 becomes 40x200.
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
	}

}
