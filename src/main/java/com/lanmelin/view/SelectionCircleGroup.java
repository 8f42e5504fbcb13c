/*
 * Row or column of small dots with one highlighted, used as a position indicator.
 * setNumberOfCircles builds the dots, either from the XML attribute or when a caller sets them.
 * selectNext, selectPrevious and setSelection move the highlight, each wrapping around the count.
 * All dots share one LayoutParams of 6 dip with 3 dip margins along the layout axis.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

/**
 * Circle views group with selection for one of them. It represents position of
 * selected circle among others of the same group.
 */
public class SelectionCircleGroup extends LinearLayout {
    /**
     * One instance shared by every dot that gets added.
     */
    private LayoutParams params;
    /**
     * Dot count. It must be positive, because the modulo in setNumberOfCircles, selectNext and
     * setSelection throws ArithmeticException for zero.
     */
    private int n;
    private int index;

    public SelectionCircleGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
        processAttrs(context, attrs);
    }

    public SelectionCircleGroup(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        final int size = Math.round(ViewUtils.calculateDIPSize(6, context));
        final int margin = Math.round(ViewUtils.calculateDIPSize(3, context));
        params = new LayoutParams(size, size);
        // The orientation is read once here, so a later setOrientation does not move the margins
        // to the other axis.
        if (getOrientation() == HORIZONTAL) {
            params.rightMargin = params.leftMargin = margin;
        } else {
            params.bottomMargin = params.topMargin = margin;
        }
    }

    private void processAttrs(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectionCircleGroup);
        // The count comes from the first attribute of the styleable; zero or absent leaves the
        // group empty.
        final int circles = typedArray.getInt(0, 0);
        if (circles > 0) {
            setNumberOfCircles(circles);
        }
        typedArray.recycle();
    }

    public void setNumberOfCircles(final int circles) {
        removeAllViews();
        n = circles;
        // Keeps the old highlight inside the new count: index 4 with 3 circles becomes 1.
        index = index % n;
        final Context context = getContext();
        for (int i = 0; i < n; i++) {
            final SelectionCircle circle = new SelectionCircle(context);
            addView(circle, params);
            circle.setSelected(i == index);
        }
    }

    public void selectNext() {
        // Wraps from the last dot back to 0.
        index = (index + 1) % n;
        checkSelection();
    }

    public void selectPrevious() {
        index -= 1;
        // Wraps from 0 to the last dot.
        if (index < 0) index = n - 1;
        checkSelection();
    }

    public void setSelection(final int selection) {
        // Negative input is flipped first: -7 with 3 dots gives 1.
        index = Math.abs(selection) % n;
        checkSelection();
    }

    /**
     * Assumes the children are exactly the n dots built by setNumberOfCircles.
     */
    private void checkSelection() {
        for (int i = 0; i < n; i++) {
            final View circle = getChildAt(i);
            circle.setSelected(index == i);
        }
    }

    /**
     * Circle view element
     */
    private static class SelectionCircle extends View {
        private Paint paint;
        /**
         * Half the measured width, used as both the centre and the radius.
         */
        private int x;

        public SelectionCircle(final Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        @Override
        public void setSelected(final boolean selected) {
            super.setSelected(selected);
            // Only the paint colour changes here; onDraw applies it.
            paint.setColor(selected ? Color.WHITE : Color.GRAY);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            x = getMeasuredWidth() >> 1;
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // A circle at (x, x) with radius x fills the square that the shared params give each
            // dot.
            canvas.drawCircle(x, x, x, paint);
        }

    }

}
