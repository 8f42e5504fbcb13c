/*
 * Builds a single-choice dialog of activity type names with the current type checked; picking a
 * row maps its index back to an ActivityType, reports it to the listener if one is given, and
 * closes the dialog.
 */
package com.jaldetec.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.InflateException;

import com.jaldetec.model.ActivityType;
import com.lanmelin.R;
import com.lanmelin.view.OnActivitySelectedListener;

public final class DialogController {
	
	private DialogController() {
	}
	
	public static AlertDialog makeActivityTypeSelectionDialog(final Activity c,
			ActivityType currentType,
			final OnActivitySelectedListener listener) throws InflateException {
			// The enum's ordinal is used as the checked row index.
			return makeActivityTypeSelectionDialog(c, currentType.ordinal(), listener);
			
	}
	
	public static AlertDialog makeActivityTypeSelectionDialog(final Activity c,
			int currentTypeValue,
			final OnActivitySelectedListener listener) throws InflateException {
		return new AlertDialog.Builder(c)
		.setTitle(R.string.change_type)
		.setSingleChoiceItems(R.array.type_names, currentTypeValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					try {
						// If fromInt rejects the index, the listener is skipped but the dialog
						// still closes.
						listener.onActivitySelected(ActivityType.fromInt(which));
					}
					catch (IllegalArgumentException e) {
					}
					
				}
				dialog.dismiss();
			}
		}).create();
	}
	
	
}
