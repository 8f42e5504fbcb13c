/*
 * Fills in the landscape hooks of ScrollingMenuBase. Items are placed below one another and
 * scrolling runs vertically. The starting offset depends on the display width. Selecting a type
 * scrolls to offset + factor * its adjusted ordinal, using the base class's offset, factor,
 * clickAreaSize and scrollView fields.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanmelin.model.ActivityType;

/**
 * This view is to be used for {@link ActivityType} selection in landscape orientations.
 * 
 */
public class LandscapeScrollingMenuView extends ScrollingMenuBase {

	private int lastY;
	private int[] buffer = new int[2];
	
	public LandscapeScrollingMenuView(Context context) {
		super(context);
	}

	public LandscapeScrollingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LandscapeScrollingMenuView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setOffset(int displayWidth, int displayHeight) {
		// Only the exact widths 240 and 480 have their own offsets; any other width, for example
		// 320, gets 32.
		switch (displayWidth) {
		case 240:
			offset = 24;
			break;
		case 480:
			offset = 50;
			break;
		default:
			offset = 32;
		}
	}

	@Override
	protected boolean checkForChange() {
		int last = scrollView.getScrollY();
		// change is true when the scroll position equals the one seen on the previous call. lastY
		// is then updated so the next call compares against this position.
		boolean change = last == lastY;
		lastY = last;
		return change;
	}

	@Override
	protected int getEdgeRule() {
		return RelativeLayout.BELOW;
	}

	@Override
	protected int getLeftMargin() {
		return 10;
	}

	@Override
	protected int getTopMargin() {
		return 5;
	}

	@Override
	protected int getRightMargin() {
		return 0;
	}

	@Override
	protected int getBottomMargin() {
		return 5;
	}

	@Override
	protected boolean isClicked(View view) {
		// This is the top of the click area: half the height left over after clickAreaSize, plus
		// 2. For example, a height of 300 and a clickAreaSize of 60 give y = 122, so the area
		// spans 122 to 182.
		int y = ((this.getHeight() - clickAreaSize) >> 1) + 2;
		view.getLocationOnScreen(buffer);
		Rect itemRect = new Rect(0, y, clickAreaSize,  y + clickAreaSize);
		// An item counts as clicked when its left edge and vertical centre on screen fall inside
		// that square. It also counts when it is the first item and the list is scrolled to the
		// top.
		return itemRect.contains(buffer[0], buffer[1] + (view.getHeight() >> 1)) || getItemIndex(view) == 0 && this.scrollView.getScrollY() == 0;
	}

	@Override
	protected void scrollToIndex(int index) {
		scrollView.scrollTo(0, offset + factor * index);
	}

	@Override
	public void pleaseSelectTheType(ActivityType type) {
		super.pleaseSelectTheType(type);

		// Scrolls by the same amount scrollToIndex would use for the type's adjusted ordinal.
		scrollView.scrollTo(0, offset + factor * this.getAdjustedOrdinal(type)); 
	}


}
