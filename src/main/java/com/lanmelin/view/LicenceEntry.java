/*
 * Builds four LEditText fields of four characters each, separated by "-" labels, and joins their
 * contents into one upper-case string. The first three fields share a listener. When one of them
 * reports overflow, focus moves to the next field, and if that field is empty the overflow text is
 * placed there with the cursor at its end. isFull and getText read at most four characters from
 * each field.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelin.util.ViewUtils;

public class LicenceEntry extends LinearLayout {
	
	private static final int NO_OF_FIELDS = 4;
	private static final int CHARS_PER_FIELD = 4;
	
	private LEditText[] fields;
	
	public LicenceEntry(Context context) {
		super(context);
		
		init();
	}
	
	public LicenceEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public void set9KeyMode() {
		for (LEditText field: fields) {
			field.set9KeyMode();
		}
	}
	
	private void init() {
		// All four fields share this one LayoutParams object, 65 dip wide.
		LinearLayout.LayoutParams lParams = 
			new LinearLayout.LayoutParams(
					(int) ViewUtils.calculateDIPSize(65, getContext()), LayoutParams.WRAP_CONTENT);
		
		// the listener that takes care of moving over the focus of a filled field
		OnFieldFullListener listener = new OnFieldFullListener() {

			@Override
			public void onFieldFull(View view, CharSequence carryOver) {
				// Only the first three fields are searched, because the last one has no next field
				// and no listener.
				for (int i = 0; (i < NO_OF_FIELDS - 1); ++ i) {
					if (view.equals(fields[i])) {
						fields[i].clearFocus();
						LEditText nextField = fields[i + 1];
						
						// A next field that already has text keeps it, and only focus moves to it.
						if (nextField.getTextLength() == 0) {
							nextField.setText(carryOver);
							nextField.setSelection(nextField.getTextLength());
						}
						nextField.requestFocus();
						break;
					}
				}
				
			}
			
		};
		
		fields = new LEditText[NO_OF_FIELDS];
		
		for (int i = 0; i < NO_OF_FIELDS; ++ i) {
			fields[i] = new LEditText(getContext(), CHARS_PER_FIELD);
			fields[i].setLayoutParams(lParams);
			
			if (i < NO_OF_FIELDS - 1) {
				fields[i].setOnFilledListener(listener);
			}
		}
		
		// The first field is added alone so that a separator comes before each of the other three,
		// giving three dashes in total.
		addView(fields[0]);
		
		for (int i = 1; i < NO_OF_FIELDS; ++ i) {
			TextView separator = new TextView(getContext());
			separator.setText("-");
			separator.setTextSize(12);
			
			addView(separator);
			addView(fields[i]);
		}
	}
	
	public boolean isFull() {
		for (LEditText field: fields) {
			if (field.getTextLength() < CHARS_PER_FIELD) {
				return false;
			}
		}
		
		return true;
	}
	
	public String getText() {
		StringBuilder builder = new StringBuilder();
		
		for (LEditText field: fields) {
			// Text beyond four characters is cut off. For example, fields ABCD, EFGH, IJ and an
			// empty one give ABCDEFGHIJ.
			builder.append(field.getText().subSequence(0, Math.min(field.getTextLength(), CHARS_PER_FIELD)));
		}
		
		return builder.toString().toUpperCase();
	}
}
