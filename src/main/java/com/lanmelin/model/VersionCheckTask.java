package com.lanmelin.model;

import android.content.DialogInterface;

import com.lanmelin.SportyPalActivity;
import com.lanmelin.controllers.Version;

/**
 * Checks for a newer version off the UI thread. The update dialog is shown only when a newer
 * version is found.
 */
public class VersionCheckTask extends WebTask {

	private final DialogInterface.OnDismissListener onDismissListener;
	
	/**
	 * @param c activity showing the progress and update dialogs
	 * @param onDialogDismiss will be run when the updater dialog gets hidden
	 */
	public VersionCheckTask(SportyPalActivity c, DialogInterface.OnDismissListener onDialogDismiss) {
		super(c);
		onDismissListener = onDialogDismiss;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		SportyPalActivity c = getContext();
		return (Boolean) (Version.isNewerVersionAvailable(c));
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		// The super call hides the progress dialog before any update dialog is shown.
		super.onPostExecute(result);
		if (result.booleanValue()) {
			getContext().showNewVersionDialog(onDismissListener);
		}
	}

}
