/*
 * A circle icon that shows one character in both its normal and its selected item, taken from the
 * first character of the styled attribute or set by setChar.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lanmelin.R;

public class CircleCharLayout extends CircleIconBase{
	/**
	 * Null until setChar is called; getChar gives a space until then.
	 */
	private CharSequence character;
	
	public CircleCharLayout(Context context) {
		super(context);
	}

	public CircleCharLayout(Context context, AttributeSet aSet) {
		super(context, aSet);
	}

	public CircleCharLayout(Context context, AttributeSet aSet, int style) {
		super(context, aSet, style);
	}
	
	protected void processAttributes(AttributeSet aSet){
		super.processAttributes(aSet);
		
		TypedArray a = getContext().obtainStyledAttributes(aSet, R.styleable.CircleCharLayout);
		
		String c = a.getString(0);
		// A null or empty attribute leaves the character unset; "AB" keeps only 'A'.
		if(c!=null && c.length()>0)
			setChar(c.charAt(0));
		
		a.recycle();
	}
	
    /**
     * Both text views are white at 35 dip, so the two states differ only by the visibility and
     * background switch in CircleIconBase.
     */
    protected void defineItems(){    		
    	Context context = getContext();
    	
    	largeItem = new TextView(context);
    	((TextView)largeItem).setTextColor(Color.WHITE);
    	((TextView)largeItem).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35f);
    	
		item = new TextView(context);
		((TextView)item).setTextColor(Color.WHITE);
		((TextView)item).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35f);	
	}	
	
    /**
     * Writes the same one-character string to both views, so either state shows it.
     */
    public void setChar(char c){
    	((TextView)largeItem).setText(
			character = String.valueOf(c) );
    	
	    ((TextView)item).setText(character);
	}
    
    public char getChar(){
    	return character == null ? ' ' : character.charAt(0);
    }
}
