/*
 * Draws a TextBar turned a quarter turn counterclockwise, plus optional red and green marker
 * lines. The turn comes from a zero-length RotateAnimation that starts when the view is attached
 * and holds after it ends, so onDraw still works in unrotated coordinates. The progress, text and
 * marker values are fields inherited from TextBar.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;

public class ARotatedTextBar extends TextBar {
	private RotateAnimation rAnimation;

	public ARotatedTextBar(Context context) {
		super(context);
		initPaint();
	}

	public ARotatedTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		processAttributes(attrs);
		initPaint();
	}

	public ARotatedTextBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		processAttributes(attrs);
		initPaint();
	}

	protected synchronized void processAttributes(AttributeSet attrs) {
		super.processAttributes(attrs);
	}

	protected synchronized void initPaint() {
		super.initPaint();
		// The pivot is the absolute point (40 px, 0); a duration of 0 with fill after jumps
		// straight to -90 degrees and holds that pose.
		rAnimation = new RotateAnimation(0.0f, -90.0f, 40.0f, 0.0f);
		rAnimation.setDuration(0);
		rAnimation.setFillAfter(true);
		rAnimation.setFillBefore(true);
		rAnimation.setFillEnabled(true);
		rAnimation.setRepeatCount(0);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public boolean isUpdated(){
		return updateText;
	}
	
	public void setAutoTextUpdate(boolean update){
		updateText = update; 
	}
	
	public synchronized void setProgress(int progress) {		
		super.setProgress(progress);
		// With auto update on, progress 75 sets the text to "75%".
		if(updateText){
			setText(String.valueOf(progress) + "%");
		}
	}

	public void setRedLineProgress(int redLineProgress) {
		this.redLineProgress = redLineProgress;
	}

	public int getRedLineProgress() {
		return this.redLineProgress;
	}

	public synchronized void setGreenLineProgress(int greenLineProgress) {
		this.greenLineProgress = greenLineProgress;
	}

	public synchronized int getGreenLineProgress() {
		return this.greenLineProgress;
	}

	protected synchronized void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float pixelPerPercent = w / 100.0f;
		int lineWidth = (int) pixelPerPercent;

		super.onDraw(canvas);
		
		// A value of -1 hides a marker; at width 300 each percent is 3 px, so red at 40 draws from
		// x 120 to 123 over the full height.
		if (redLineProgress != -1) {
			int left = (int) (redLineProgress * pixelPerPercent);
			redLine.setBounds(left, 0, left + lineWidth, h);
			redLine.draw(canvas);
		}

		if (greenLineProgress != -1) {
			int left = (int) (greenLineProgress * pixelPerPercent);
			greenLine.setBounds(left, 0, left + lineWidth, h);
			greenLine.draw(canvas);

		}
	}

	@Override
	protected void onAttachedToWindow() {
		this.startAnimation(rAnimation);
		super.onAttachedToWindow();
	};

}
