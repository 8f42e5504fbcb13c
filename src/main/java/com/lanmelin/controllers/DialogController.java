package com.lanmelin.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.InflateException;
import android.widget.Toast;

import com.lanmelin.Licence;
import com.lanmelin.R;
import com.lanmelin.SimpleDialogDismiss;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Module;
import com.lanmelin.view.OnActivitySelectedListener;

public final class DialogController {
	private DialogController() {
	}

	public static void showLoginToast(Context c) {
		Toast.makeText(c, R.string.login_required, Toast.LENGTH_SHORT).show();
	}

	public static AlertDialog makeReinstallDialog(Activity c) {
		return new AlertDialog.Builder(c)
				.setTitle(R.string.oops)
				.setMessage(R.string.reinstall_message)
				.create();
	}

	/**
	 * Make a dialog showing the list of sorted ActivityTypes with the current
	 * one selected.
	 *
	 * @param c           The context that the dialog will be created in.
	 * @param current     The currently selected ActivityType.
	 * @param newListener The listener to call when a new ActivityType
	 *                    is selected.
	 * @return An AlertDialog with the sorted ActivityTypes in a ListView
	 * @throws InflateException if one of the internal views cannot be inflated
	 */
	public static AlertDialog makeActivityTypeSelectionDialog(Activity c, ActivityType current,
															  final OnActivitySelectedListener newListener)
			throws InflateException {
		return makeActivityTypeSelectionDialog(c, current.value(), newListener);
	}

	/**
	 * Make a dialog showing the list of sorted ActivityTypes with the current
	 * one selected.
	 *
	 * @param c           The context that the dialog will be created in.
	 * @param currentId   The value of the currently selected ActivityType.
	 * @param newListener The listener to call when a new ActivityType
	 *                    is selected.
	 * @return An AlertDialog with the sorted ActivityTypes in a ListView
	 * @throws InflateException if one of the internal views cannot be inflated
	 */
	public static AlertDialog makeActivityTypeSelectionDialog(Activity c, int currentId,
															  final OnActivitySelectedListener newListener)
			throws InflateException {
		boolean canShowAll = Module.isValid(3, c);
		return new AlertDialog.Builder(c)
				.setTitle(R.string.change_type)
				.setSingleChoiceItems(canShowAll ? R.array.sorted_activity_types :
								R.array.sorted_activity_types_unregistered,
						currentId < 11 ? currentId - 1 : currentId - 2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (newListener != null) {
									try {
										newListener.onActivitySelected(ActivityType.fromInt(which < 10 ? which + 1 : which + 2));
									} catch (IllegalArgumentException ignored) {
									}
								}
								dialog.dismiss();
							}
						})
				.create();
	}

	public static AlertDialog makeLicenceDialog(final Activity c) {
		return new AlertDialog.Builder(c)
				.setTitle(R.string.subscription_required)
				.setMessage(R.string.subscription_dialog_text)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialogInterface,
							int i) {
						c.startActivity(new Intent(c, Licence.class));
					}
				})
				.create();
	}

	/**
	 * Create a dialog to tell the user that they have no GPS and offer
	 * them the choice between opening Settings to turn it on or to go
	 * on without.
	 *
	 * @param c Activity to spawn the dialog in and to start
	 *          {@link android.location.LocationManager#GPS_PROVIDER GPS_PROVIDER}
	 *          settings intent from.
	 * @return an AlertDialog.
	 */
	public static AlertDialog makeNoGpsDialog(final Activity c) {
		return new AlertDialog.Builder(c)
				.setTitle(R.string.no_gps_title)
				.setMessage(R.string.no_gps)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(c, ex.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.no, new SimpleDialogDismiss())
				.create();
	}

	/**
	 * Create an indeterminate ProgressDialog.
	 *
	 * @param c          Context that spawns this dialog
	 * @param message    resource ID for the message to put
	 * @param cancelable Whether or not the dialog can be cancelled.
	 * @return a new, indeterminate ProgressDialog
	 */
	public static ProgressDialog makeProgressDialog(Activity c, int message, boolean cancelable) {
		ProgressDialog result = new ProgressDialog(c);
		result.setTitle(R.string.Please_wait_string);
		result.setMessage(c.getText(message));
		result.setIndeterminate(true);
		result.setCancelable(cancelable);
		return result;
	}
}
