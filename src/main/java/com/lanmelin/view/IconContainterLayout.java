/*
 * A LinearLayout that accepts only ImageViews and shows at most three of them. Adds go through two
 * public addView overloads, and each calls the parent's three-argument addView itself, because
 * this class's own override of that method throws. When adding through addView(View, LayoutParams)
 * reaches the fourth item, an ellipsis icon inflated from R.layout.ellipsis_icon is shown instead
 * of that item. Index-based adds and removals throw UnsupportedOperationException, so counter is
 * changed only by the add paths, removeView and the two remove-all methods.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmelin.R;

public class IconContainterLayout extends LinearLayout {
	
	private int counter = 0;
	
	public IconContainterLayout(Context context) {
		super(context);
	}
	
	public IconContainterLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public void addView(View child) {
		if (! (child instanceof ImageView)) {
			throw new UnsupportedOperationException("IconContainerLayout can only contain ImageViews");
		}
		
		// counter is raised even when the child is dropped. After three images, any further add
		// through this overload is ignored, and unlike the params overload it never adds the
		// ellipsis.
		if (++ counter < 4) {
			// The index overloads below refuse, so the parent's three-argument add is called
			// itself, with the child's own layout params as ViewGroup.addView(View) takes them.
			super.addView(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams());
		}
	}

	@Override
	public void addView(View child, int index) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Unsupported, use overloaded method");
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Unsupported, use overloaded method");
	}

	@Override
	public void addView(View child, int width, int height) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Unsupported, use overloaded method");
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) throws UnsupportedOperationException {
		if (! (child instanceof ImageView)) {
			throw new UnsupportedOperationException("IconContainerLayout can only contain ImageViews");
		}
		
		// Adds one to three go in. The add that makes counter exactly 4 places the ellipsis
		// instead of its child, and later adds are dropped. For example, five adds give three
		// images followed by one ellipsis.
		if (++ counter < 4) {
			super.addView(child, -1, params);
		} else if (counter == 4) {
			// Inflated without attaching, as inflating into this layout would add it through
			// this method and return the layout itself.
			View ellipsis = LayoutInflater.from(getContext()).inflate(R.layout.ellipsis_icon, this, false);
			super.addView(ellipsis, -1, ellipsis.getLayoutParams());
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		counter = 0;
	}

	@Override
	public void removeAllViewsInLayout() {
		super.removeAllViewsInLayout();
		counter = 0;
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		// Decrementing frees one slot, so the next add is counted as if this view had never been
		// added.
		-- counter;
	}

	@Override
	public void removeViewAt(int index) throws UnsupportedOperationException {
		// Index and range removals are refused, so counter cannot drift from the children through
		// these paths.
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeViewInLayout(View view) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeViews(int start, int count) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeViewsInLayout(int start, int count) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
