/*
 * Text view that draws its text vertically, reading bottom to top; set(count) shows a "starting
 * in..." countdown.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatedText extends TextView {
	private Paint color = new Paint();
	private Path mDistancePath = new Path();

	public RotatedText(Context context) {
		super(context);
	}

	public RotatedText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatedText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void set(int count) {
        // Example: set(3) shows "starting in... 3", and invalidate forces the redraw.
        setText("starting in..." + " " + Integer.toString(count));
        invalidate();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Density is raised by 100 only for this draw and restored at the end.
		int densityIterator = canvas.getDensity();
		final int originalDensity = densityIterator;
		densityIterator += 100;
		canvas.setDensity(densityIterator);
		this.setTextSize(20f);
		color.setTextSize(19f);
		color.setAntiAlias(true);
		color.setColor(Color.WHITE);

		// The path runs at x 60 from y 210 up to y 80, so the text is laid out upward.
		// super.onDraw is never called, so only this copy of the text appears.
		mDistancePath.reset();
		mDistancePath.moveTo(60f, 210f);
		mDistancePath.lineTo(60f, 80f);
		canvas.drawTextOnPath(getText().toString(), mDistancePath, 0f, 0f, color);
		canvas.setDensity(originalDensity);
        
	}
}
