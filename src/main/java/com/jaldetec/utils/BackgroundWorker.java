package com.jaldetec.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.InflateException;

import org.jetbrains.annotations.NotNull;

/**
 * this class shows up a progressbar when an operation takes some time.
 */
public class BackgroundWorker {

	private TaskHandler taskHandler;
	private ProgressDialog dialog = null;
	private Thread thread;
	private volatile boolean aborted = false;
	/**
	 * This is bound to the Looper of the thread that constructs the worker. Build the worker on
	 * the main thread so onComplete and onError run there.
	 */
	private Handler handler = new Handler();
	public interface TaskHandler {

		Object backgroundTask() throws Exception;

		/**
		 * Called from main thread.
		 */
		void onComplete(Object result);

		/**
		 * Called from main thread.
		 */
		void onError(Exception e);

	}

	/**
	 * Call the run() method to start this BackgroundWorker.
	 */
	public BackgroundWorker(@NotNull Context context, final String title) {

		// If inflating the dialog fails because memory ran out, the OutOfMemoryError found in the
		// cause chain is rethrown itself. Any other InflateException propagates unchanged.
		try {
			dialog = ProgressDialog.show(context, "", title, true);
		} catch (InflateException e) {
			Throwable cause = e.getCause();
			while (cause != null) {
				if (cause instanceof OutOfMemoryError) {
					throw (OutOfMemoryError)cause;
				}
				cause = cause.getCause();
			}
			throw e;
		}
	}

	/**
	 * Call the run() method to start this BackgroundWorker.
	 */
	public BackgroundWorker(@NotNull Context context, final int resIdTitle) {
		this(context, context.getString(resIdTitle));
	}

	/**
	 * Start the background processing.
	 */
	public void run(@NotNull final TaskHandler task) {
		taskHandler = task;
		aborted = false;

		thread = new Thread(new Runnable() {
			private Object result;

			@Override
			public void run() {
				try {
					// Only an Exception reaches onError. An Error thrown by the task leaves both
					// callbacks uncalled.
					result = taskHandler.backgroundTask();
					dismissDialog();
					handler.post(new Runnable() { //This part will be executed on main thread
						@Override
						public void run() {
							if (!aborted)
								taskHandler.onComplete(result);
							if (dialog != null)
								dialog.dismiss();
						}
					});

				} catch (Exception e) {
					handler.post(new Runnable() { //This part will be executed on main thread
						@Override
						public void run() {
							taskHandler.onError(e);
							if (dialog != null)
								dialog.dismiss();
						}
					});
				}
			}
		});
		thread.start();
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	/** 
	 * Creates a background worker showing the given title and starts the given TaskHandler.
	 */
	@NotNull
	public static BackgroundWorker run(@NotNull Context context, String title, @NotNull final TaskHandler taskHandler) {
		BackgroundWorker bgw = new BackgroundWorker(context, title);
		bgw.run(taskHandler);
		return bgw;
	}

	/** 
	 * Creates a background worker showing the given title and starts the given TaskHandler.
	 */
	@NotNull
	public static BackgroundWorker run(@NotNull Context context, int resIdTitle, @NotNull final TaskHandler taskHandler) {
		BackgroundWorker bgw = new BackgroundWorker(context, resIdTitle);
		bgw.run(taskHandler);
		return bgw;
	}

	/** 
	 * dismiss the dialog 
	 */
	public void dismissDialog() {
		// The dismiss is posted, so this may be called from any thread. A dialog that is already
		// gone is ignored.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						//dialog already dismissed
					}
				}
			}
		});
	}

	/** 
	 * Aborts the background worker thread.
	 */
	public void abort() {
		// Separate try blocks let stop run even if interrupt fails. Before run() the thread is
		// null, so both calls do nothing.
		aborted = true;
		try {thread.interrupt(); } catch (Exception e) {}
		try {thread.stop(); } catch (Exception e) {}
	}

}
