/*
 * Base for round icons with two child views: item, shown normally, and largeItem, shown when
 * selected, over a background drawable that also follows the state. Subclasses create both views
 * in defineItems, which init calls from every constructor. The attribute constructors then run
 * processAttributes, which sets the initial selected state and so needs both views to exist. A
 * background load that runs out of memory is logged, and the view goes on without the new
 * background.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanmelin.R;

public abstract class CircleIconBase extends RelativeLayout {
	protected final static LayoutParams DEFAULT_PARAMS = new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
	
	protected View largeItem;
	protected View item;
	private boolean selected;

	protected CircleIconBase(Context context) {
		super(context);
		init();
	}

	protected CircleIconBase(Context context, AttributeSet aSet) {
		super(context, aSet);
		init();
		processAttributes(aSet);
	}

	protected CircleIconBase(Context context, AttributeSet aSet, int style) {
		super(context, aSet, style);
		init();
		processAttributes(aSet);
	}

	
	protected void init() {
		try{
			setBackgroundResource(selected ? R.drawable.bigbutton
					: R.drawable.standartbutton);      
		}catch(OutOfMemoryError e){
			Log.e("CircleIconBase", "Not enough memory to draw background", e);
		}
		
		defineItems();
		
		// Stops here if a subclass left either view null, since setSelected uses both.
		if( largeItem==null || item==null )
			throw new IllegalStateException("largeItem and item must be instantiated "+
					"in defineItems()");
		
		// Copies the shared static params so that the rules added here don't pile up on
		// DEFAULT_PARAMS.
		LayoutParams params = new LayoutParams(
				(MarginLayoutParams)DEFAULT_PARAMS);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		largeItem.setVisibility(View.GONE);
		addView(largeItem, params);
		
		params = new LayoutParams((MarginLayoutParams)DEFAULT_PARAMS);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(item, params);
	}
	
    protected void processAttributes(AttributeSet aSet){
    	TypedArray a = getContext().obtainStyledAttributes(aSet, R.styleable.CircleIconBase);
    	
    	setSelected( a.getBoolean(0, false) );
    	
    	a.recycle();
    }
    
    protected abstract void defineItems();
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		super.setSelected(selected);
		if (selected) {
			largeItem.setVisibility(View.VISIBLE);
			item.setVisibility(View.INVISIBLE);
			try{
				setBackgroundResource(R.drawable.bigbutton);
			}catch(OutOfMemoryError e){
				Log.e("CircleIconBase", 
						"Not enough memory to change circle icon background (selected)", e);
			}
		} else {
			largeItem.setVisibility(View.GONE);
			item.setVisibility(View.VISIBLE);
			try{
				setBackgroundResource(R.drawable.standartbutton);
			}catch(OutOfMemoryError e){
				Log.e("CircleIconBase", 
						"Not enough memory to change circle icon background (unselected)", e);
			}
			// The unselected state adds 20 px of bottom padding; the selected branch leaves the
			// padding as it is.
			setPadding(0, 0, 0, 20);
		}
		invalidate();
	}
	
	/**
	 * Reads the field set in setSelected rather than the View flag.
	 */
	public boolean isSelected(){
		return selected;
	}
}
