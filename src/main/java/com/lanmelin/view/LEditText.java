package com.lanmelin.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

/**
 * Text field that keeps only letters and digits, holds at most limit characters and hands extra
 * input to an OnFieldFullListener.
 */
public class LEditText extends EditText {
	
	private static final String TAG = "LEditText";
	
	private OnFieldFullListener listener;
	private boolean smallScreen;
	private int limit;
	private boolean editing;
	private int lastLength;
	
	public LEditText(Context context, int limit) {
		super(context);
		
		this.limit = limit;
		
		setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	/**
	 * In 9-key mode overflow is still trimmed, but it is no longer passed to the listener.
	 */
	public void set9KeyMode() {
		smallScreen = true;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// if we're already editing the text, don't do anything
		if (editing) {
			return;
		}
		
		editing = true;
		
		// delete the text that is not allowed
		if (start < text.length()) {
		
			// Only the character at start, the first one of the change, is checked. A disallowed
			// one is removed.
			char newChar = getText().charAt(start);
			if (! Character.isDigit(newChar) && ! Character.isLetter(newChar)) {
				setTextKeepState(getText().delete(start, start + 1));
			}
			
			// if we are not on a small screen, pass the overflow on to the listener
			if (! smallScreen && // if we are not on a small screen and we are adding something 
					(lastLength < getText().length()) && // and if the new text is longer than the one we are allowed
					(getText().length() > limit) &&  
					// and we've previously gotten a listener, notify it
					(listener != null)) {
				// With limit 4 and text growing to "ABCDE", the listener gets "E" and the field is
				// then cut back to "ABCD". Without a listener the extra text is simply dropped.
				listener.onFieldFull(this, getText().subSequence(limit, getText().length()));
			}
			
			
			if (getText().length() > limit) {
				// A limit of zero or less never trims; it only logs a warning.
				if (limit > 0) {
					// shorten the text
					try {
						setTextKeepState(getText().subSequence(0, limit));
					} catch (IndexOutOfBoundsException exception) {
						Log.e(TAG, "Could not shorten text", exception);
					}
				} else {
					Log.w(TAG, "Limit is " + limit + " (should be >0)");
				}
			}
		}
		
		editing = false;
		lastLength = text.length();
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// Uppercasing keeps the length, so the limit still holds after focus is lost.
		if (! focused) {
			try {
				// make the text uppercase
				setTextKeepState(getText().toString().toUpperCase());
			} catch (IndexOutOfBoundsException exception) {
				Log.w(TAG, "Could not change to uppercase on focus change (should be OK)", exception);
			}
		}
	}
	
	public int getTextLength() {
		return getText().length();
	}

	public void setOnFilledListener(OnFieldFullListener listener) {
		this.listener = listener;
	}
}
