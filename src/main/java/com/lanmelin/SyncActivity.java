/*
 * Synchronizes workouts in two stages, each on a background thread that reports back through a
 * Handler made on the UI thread. startWorkoutSync holds a partial wake lock and shows a spinner
 * while WorkoutsController.unSynchronize counts the workouts left. It then shows a list dialog
 * whose choices depend on that count. Choosing a batch sets the maximum of a new horizontal
 * progress dialog. Building that dialog starts RunnableSynchronization, whose messages advance the
 * bar. Cancelling either dialog, or the bar filling, releases the lock and runs the onSyncFinished
 * callback. A failed count only releases the lock and shows a toast.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.lanmelin.controllers.SyncException;
import com.lanmelin.controllers.WorkoutsController;

public abstract class SyncActivity extends com.lanmelin.SportyPalActivity
{
	private static final String TAG = "SyncActivity";
	private static final int SYNC_CHECK_DIALOG = 156;
	private static final int SYNC_DIALOG = 157;
	private static final int SYNC_PROGRESS_DIALOG = 158;
	/**
	 * Written by the check thread before it posts message 1, then read by the handler to show the
	 * toast.
	 */
	private String errorMessage;
	private ProgressDialog syncProgress;
	/**
	 * Count from unSynchronize. It picks the list, appears in the list title and is the maximum
	 * for the "all" choice.
	 */
	private int workoutsLeft;
	/**
	 * Set by startWorkoutSync and run on every cancel path, including when the bar fills, but not
	 * after a failed count.
	 */
	private Runnable onSyncFinished;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		
		switch (id)
		{
		case SYNC_CHECK_DIALOG:
			ProgressDialog pr = new ProgressDialog(this);
			d = pr;
			
			pr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pr.setTitle(R.string.sync_dialog_title);
			pr.setMessage(getString(R.string.connecting_with_server));
			
			break;
		case SYNC_DIALOG:
			
			CharSequence[] array;
			
			// Picks the longest list whose batch sizes fit, e.g. 35 left reaches the >=30 branch.
			// Counts 1 to 9, and negative counts, use the "all" list. A count of 0 uses the
			// cancel-only list.
			if (workoutsLeft >= 50)
			{
				array = getResources().getStringArray(
						R.array.sync_dialog_items_50);
			} else if (workoutsLeft >= 30)
			{
				array = getResources().getStringArray(
						R.array.sync_dialog_items_30);
			} else if (workoutsLeft >= 20)
			{
				array = getResources().getStringArray(
						R.array.sync_dialog_items_20);
			} else if (workoutsLeft >= 10) {
				array = getResources().getStringArray(
						R.array.sync_dialog_items_10);
			}
			else if (workoutsLeft == 0) {
				array = getResources().getStringArray(R.array.sunc_dialog_cancle);
			} else {
				array = getResources().getStringArray(
						R.array.sunc_dialog_items_all);
			}
			
			// The click handler branches on list length, not on workoutsLeft, so the item order
			// must match. For a length n above 1, index n-1 cancels, n-2 syncs all workoutsLeft,
			// and the earlier indices pick 10, 20, 30 and, in the 6-item list, 50.
			final int listSize = array.length;
			
			OnCancelListener onCancelListener = new OnCancelListener() { 
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					cancelSync(dialog);	
					
					
				}
			};
			
			OnClickListener onClickListener = new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// A fresh ProgressDialog is made on every click, including cancel choices. The
					// maximum set below is read when SYNC_PROGRESS_DIALOG is built.
					syncProgress = new ProgressDialog(SyncActivity.this);
					
					switch (listSize) {
					case 6:
						
						switch (which) {
						case 0:
							syncProgress.setMax(10);
							dialog.dismiss();
							// Removing the managed dialog makes showDialog rebuild the list with
							// the new count next time instead of reusing this one.
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							
							break;
						case 1:
							syncProgress.setMax(20);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 2:
							syncProgress.setMax(30);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 3:
							syncProgress.setMax(50);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 4:
							syncProgress.setMax(workoutsLeft);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 5:
							
							cancelSync(dialog);
							
							break;

						default:
							break;
						}
						
						break;
					case 5:
						
						switch (which) {
						case 0:
							syncProgress.setMax(10);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
						
							break;
						case 1:
							syncProgress.setMax(20);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 2:
							syncProgress.setMax(30);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 3:
							syncProgress.setMax(workoutsLeft);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 4:
							
							cancelSync(dialog);
							
							break;

						default:
							break;
						}
						break;
						
					case 4:
						
						switch (which) {
						case 0:
							
							syncProgress.setMax(10);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 1:
							
							syncProgress.setMax(20);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 2:
							
							syncProgress.setMax(workoutsLeft);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 3:
							
							cancelSync(dialog);
							
							break;

						default:
							break;
						}
						 
						break;

					case 3:
						switch (which) {
						case 0:
							syncProgress.setMax(10);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 1:
							syncProgress.setMax(workoutsLeft);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 2:
							cancelSync(dialog);
							break;

						default:
							break;
						}
						break;
					case 2:
						switch (which) {
						case 0:
							syncProgress.setMax(workoutsLeft);
							dialog.dismiss();
							removeDialog(SYNC_DIALOG);
							safelyShowDialog(SYNC_PROGRESS_DIALOG);
							break;
						case 1:
							cancelSync(dialog);
							break;

						default:
							break;
						}
						
						break;
					// A single-item list offers only cancel.
					case 1:
						
							cancelSync(dialog);
							 
						break;
					default:
						break;
					}
					
					
					
				}

				
			};
			
			
			d = new AlertDialog.Builder(this).setItems(array,
					onClickListener).setOnCancelListener(onCancelListener).setTitle(
							getString(R.string.sync_dialog_title) + " " + workoutsLeft).create();
			break;
		case SYNC_PROGRESS_DIALOG:
			
			// Only a choice in the list sets syncProgress and shows this dialog. Without one, the
			// screen was made again (e.g. turned) while its sync runs on: the dialog isn't restored,
			// as that would start a second sync.
			if (syncProgress == null) {
				return null;
			}
			syncProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			syncProgress.setTitle(R.string.sync_progress_title);

			syncProgress.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {

					WorkoutsController.breakWorkout = true;

					tryReleaseWakeLock();
					
					removeDialog(SYNC_PROGRESS_DIALOG);
					
					if (onSyncFinished != null) {
						onSyncFinished.run();
					}
				}
			});

			syncProgress.setMessage(getText(R.string.sync_progres_workouts_message));

			// Building the dialog starts the sync thread, so the work begins once per dialog
			// creation, not each time it is shown.
			RunnableSynchronization synhObject = new RunnableSynchronization();

			// Made on the UI thread, where onCreateDialog runs, so progress messages are handled
			// there.
			Handler syncronizationHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					
					Bundle data = msg.getData();
					int synhWorkouts = data.getInt("synhWorkouts");

					syncProgress.setProgress(synhWorkouts);
					
					// ProgressBar clamps progress to the maximum, so a count at or past it ends
					// the sync, e.g. with max 20 the 20th workout reported closes the bar.
					if (syncProgress.getProgress() == syncProgress.getMax()) {
						
						
						WorkoutsController.breakWorkout = true; 
						
						// cancel() fires the cancel listener above, which also runs the callback.
						syncProgress.cancel();
						
						tryReleaseWakeLock();
						
					}
				}
			};

			synhObject.setHandeler(syncronizationHandler);
			Thread th = new Thread(synhObject);
			th.start();

			syncProgress.setCancelable(true);
			
			d = syncProgress;
			break;
		default:
			
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}
	
	/**
	 * Shared exit for cancel choices and for backing out of the list: closes and discards the
	 * list, releases the lock and runs the callback.
	 */
	private void cancelSync(DialogInterface dialog) {
		dialog.dismiss();
		tryReleaseWakeLock();
		removeDialog(SYNC_DIALOG);
		
		if (onSyncFinished != null) {
			onSyncFinished.run();
		}
	}

	/**
	 * Must run on a thread with a Looper, normally the UI thread, since the Handler below attaches
	 * to it. Lowering breakWorkout undoes the stop left by any earlier sync.
	 */
	void startWorkoutSync(Runnable callback)
	{
		WorkoutsController.breakWorkout = false;
		
		acquireWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Workout sync");
	
		safelyShowDialog(SYNC_CHECK_DIALOG);

		this.onSyncFinished = callback;
		
		final Handler syncHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				safelyDismissDialog(SYNC_CHECK_DIALOG);

				if(msg.what == 0) {
					// No errors, go on
					safelyShowDialog(SYNC_DIALOG);
					
				} else if(msg.what == 1) {
					// An error occurred, show error

					Toast.makeText(SyncActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					
					tryReleaseWakeLock();
				}
			}
		};

		Thread checkSyncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// workoutsLeft is written before the message is sent, so the handler that
					// shows the list reads the new count.
					workoutsLeft = WorkoutsController.unSynchronize(SyncActivity.this);
					syncHandler.sendEmptyMessage(0);
				} catch(SyncException e) {
					errorMessage = e.getMessage();
					syncHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
					syncHandler.sendEmptyMessage(1);
				}
			}
		});

		checkSyncThread.start();
	}

	/**
	 * Asks whether to sync. No finishes at once. Yes finishes only when the sync callback runs,
	 * which a failed count never reaches. Nothing happens while finishing, and a BadTokenException
	 * from a window that is gone is logged instead of thrown.
	 */
	void showSyncPromptDialog(int msgId) {
		if (!isFinishing())
		{
			try
			{
				Dialog d = new AlertDialog.Builder(this).
						setTitle(msgId).
						setMessage(R.string.post_login_sync_msg).
						setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								startWorkoutSync(new Runnable() {
									
									@Override
									public void run() {
										
										finish();
										
									}
								});
							}
						}).
						setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).create();
				
				// Both buttons dismiss the dialog, so the subclass hook runs for either answer.
				d.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						onSyncDialogDismissed();
					}
				});
				
				d.show();
			}
			catch (android.view.WindowManager.BadTokenException e)
			{
				Log.e(TAG, "Could not show sync dialog", e);
			}
		}
	}

	/**
	 * Empty hook for subclasses, called whenever the prompt closes.
	 */
	void onSyncDialogDismissed()
	{
	}
	
	private class RunnableSynchronization implements Runnable {

		private Handler handler;

		public void setHandeler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {

			// A new thread is started per progress dialog, so prepare runs once per thread, as
			// Looper requires.
			Looper.prepare();
			try {

				WorkoutsController.synchronizeWorkout(SyncActivity.this, handler);
			} catch (SyncException e) {
				Log.e(TAG, "Workout sync failed", e);
				// Posted through the UI-thread handler because toasts and dialogs must be touched
				// there. cancel() then fires the dialog's cancel listener, which releases the lock
				// and runs the callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SyncActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						syncProgress.cancel();
					}
				});
			}

		}
	}
}
