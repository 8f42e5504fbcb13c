package com.sportypal.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Sweeps a needle about its centre from its resting angle over the whole dial and back, in the
 * first and second half of the duration, and leaves it at rest.
 */
public class ReturnAnimation extends Animation {
	private final float maxAngle;
	private final float offset;
	private float pivotX;
	private float pivotY;

	/**
	 * @param maxAngle degrees swept from the resting angle
	 * @param offset the resting angle in degrees
	 * @param duration of the whole sweep out and back, in ms
	 */
	public ReturnAnimation(float maxAngle, float offset, long duration) {
		this.maxAngle = maxAngle;
		this.offset = offset;
		setDuration(duration);
		setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		pivotX = width / 2f;
		pivotY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0 -> 1 in the first half, 1 -> 0 in the second
		float out = interpolatedTime < 0.5f ? 2 * interpolatedTime : 2 - 2 * interpolatedTime;
		t.getMatrix().setRotate(offset + maxAngle * out, pivotX, pivotY);
	}
}
