/*
 * Dialog button listener that only dismisses the dialog, whichever button was clicked.
 */
package com.lanmelin;

import android.content.DialogInterface;

public class SimpleDialogDismiss implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
