/*
 * Horizontal form of the scrolling menu: each icon sits to the right of the previous one, the
 * scroll view moves along x, and the selected icon is the one whose centre falls in a square
 * centred at the top of this view. Scrolling counts as settled when scrollX is the same at two
 * polls in a row.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanmelin.model.ActivityType;
import com.lanmelin.util.ViewUtils;

/**
 * View that represents simple scrolling menu of activities that provides API
 * for tracking which activity user wants to track
 */
@Deprecated public class ScrollingMenuView extends ScrollingMenuBase {

    /**
     * scrollX seen at the previous poll; it starts at 0, so the first poll compares against 0.
     */
    private int lastX;
    /**
     * Reused by isClicked for screen coordinates, which avoids allocating an array on every test.
     */
    private int[] buffer = new int[2];


    public ScrollingMenuView(final Context context) {
        super(context);
    }

    public ScrollingMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingMenuView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setOffset(int width, int height) {
        // Worked example: a width of 480 gives an offset of 35; unlisted widths use 23 dip,
        // converted through ViewUtils.
        switch (width) {
            case 240:
                offset = 18;
                break;
            case 480:
                offset = 35;
                break;
            case 540:
                offset = 40;
                break;
            default:
                offset = (int) ViewUtils.calculateDIPSize(23, getContext());
                break;
        }
    }

    /**
     * Returns true when the view has not moved since the last poll, which is the settled state
     * that run waits for.
     */
    protected boolean checkForChange() {
        boolean changed = false;
        if (scrollView != null) {
            int x = scrollView.getScrollX();
            if (x == lastX) {
                changed = true;
            }
            lastX = x;
        }
        return changed;
    }

    protected int getEdgeRule() {
        return RIGHT_OF;
    }

    protected int getLeftMargin() {
        return SMALL_MARGIN;
    }

    protected int getTopMargin() {
        return LARGE_MARGIN;
    }

    protected int getRightMargin() {
        return SMALL_MARGIN;
    }

    protected int getBottomMargin() {
        return EMPTY_MARGIN;
    }

    protected boolean isClicked(final View view) {
        // Builds a clickAreaSize square centred horizontally at the top of this view and tests the
        // icon's horizontal centre and top edge from its screen location. For example, a width of
        // 480 and a size of 90 give x from 195 up to 285. The first icon also counts whenever
        // scrollX is 0.
        final int startingX = (getWidth() - clickAreaSize) >> 1;
        view.getLocationOnScreen(buffer);
        final Rect bounds = new Rect(startingX, 0, startingX + clickAreaSize, clickAreaSize);
        return bounds.contains(buffer[0] + (view.getWidth() >> 1), buffer[1]) || (getItemIndex(view) == 0 && scrollView.getScrollX() == 0);
    }

    protected void scrollToIndex(final int index) {
        // Example: with a width of 480, index 2 scrolls to 35 + 78 × 2 = 191.
        scrollView.scrollTo(offset + factor * index, 0);
    }

    @Override
    public void pleaseSelectTheType(ActivityType inActivityType) {
        super.pleaseSelectTheType(inActivityType);
        // Scrolls to the adjusted index again after the base class has reset the margins.
        scrollView.scrollTo(offset + factor * getAdjustedOrdinal(inActivityType), 0);
    }

}
