package com.jaldetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.jaldetec.JaldeTecActivity;

public class myGallery extends Gallery {
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 180;
	private static final int SWIPE_THRESHOLD_VELOCITY = 130;
	
	public myGallery(Context c, AttributeSet attr) {
		super(c, attr);
	}

	// function that capture the initial click and determine if a fling
	// has happened
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)

	{
		// Gestures that drift more than 180 px vertically are ignored entirely, including their
		// horizontal scroll.
		if ( Math.abs(e1.getY()-e2.getY()) > SWIPE_MAX_OFF_PATH)
			return false;
		if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)

		{
			// a fast upward swipe starts the selected exercise
			JaldeTecActivity.spk.startExercise(this.getSelectedItemPosition(), true);
		}

		// Horizontal velocity is quartered so a fling scrolls fewer items.
		return super.onFling(e1, e2, velocityX/4f, velocityY);

	}
}
