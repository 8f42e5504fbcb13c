/*
 * A TextView shown turned -90 degrees by a zero-length RotateAnimation, which starts when the view
 * is attached and holds after it ends.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

public class ARotatedTextView extends TextView {
	RotateAnimation rAnimation;

	public ARotatedTextView(Context context) {
		super(context);
		init();
	}

	public ARotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ARotatedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		String txt = this.getText().toString();
		Rect r = new Rect();
		this.getPaint().getTextBounds(txt, 0, txt.length(), r);

		// The pivot is the centre of the text's bounds as measured at construction; text set later
		// does not move it.
		rAnimation = new RotateAnimation(0.0f, -90.0f, r.exactCenterX(), r.exactCenterY());
		rAnimation.setDuration(0);
		rAnimation.setFillAfter(true);
		rAnimation.setFillBefore(true);
		rAnimation.setFillEnabled(true);
		rAnimation.setRepeatCount(0);
	}

	@Override
	protected void onAttachedToWindow() {
		this.startAnimation(rAnimation);
		super.onAttachedToWindow();
	};
}
