package com.sportypal.view.animation;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Turns a speedometer needle about its centre from one angle to another (degrees, clockwise) and
 * leaves it there. The angles can be changed between runs.
 */
public class SpeedometerAnimation extends Animation {
	private static final long DURATION = 500;

	private float fromDegrees;
	private float toDegrees;
	private float pivotX;
	private float pivotY;

	public SpeedometerAnimation() {
		setDuration(DURATION);
		setInterpolator(new DecelerateInterpolator());
		setFillAfter(true);
	}

	public void setFromDegrees(float fromDegrees) {
		this.fromDegrees = fromDegrees;
	}

	public void setToDegrees(float toDegrees) {
		this.toDegrees = toDegrees;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		pivotX = width / 2f;
		pivotY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		t.getMatrix().setRotate(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime, pivotX, pivotY);
	}
}
