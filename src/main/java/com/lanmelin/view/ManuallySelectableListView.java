package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * {@link ListView} that remembers the position last set through
 * {@link #setSelection(int)} or {@link #setSelectionFromTop(int, int)},
 * so it can be told apart from a selection made by the user
 *
 */
public class ManuallySelectableListView extends ListView {
	
	/**
	 * Stays -1 until a position is set in code; only the two overrides below change it.
	 */
	private int selectedItem = -1;

	public ManuallySelectableListView(Context context) {
		super(context);
	}

	public ManuallySelectableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManuallySelectableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setSelection(int position) {
		selectedItem = position;
		
		super.setSelection(position);
	}
	
	@Override
	public void setSelectionFromTop(int position, int y) {
		selectedItem = position;
		
		super.setSelectionFromTop(position, y);
	}
	
	/**
	 * Last position passed to setSelection or setSelectionFromTop, or -1 if neither was called.
	 */
	public int getManualSelection() {
		return selectedItem;
	}
	
}
