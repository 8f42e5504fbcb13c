/*
 * Base activity that wraps common Android calls so their failures are logged instead of crashing:
 * inflating content views, showing and dismissing dialogs, toasts, key handling, unregistering
 * receivers and setting images. It restores the saved language before super.onCreate, sets
 * hardware acceleration by platform level, and on every onStart routes live-key events to the
 * overridable onLiveKey. Fixed dialog ids are built in onCreateDialog and shown through
 * safelyShowDialog, which posts to the UI thread and skips activities that are finishing. It also
 * holds at most one wake lock, which finish() releases. requiresModuleFlow checks module licences
 * and retries against the server, and DeleteTask removes a workout behind a progress dialog.
 */
package com.lanmelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.livekey.LiveKeyReceiver;
import com.lanmelin.livekey.OnLiveKeyActionListener;
import com.lanmelin.model.Settings;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.web.LicenceResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.NewVersionDialog;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public abstract class SportyPalActivity extends Activity {
	private static final String TAG = "SportyPalActivity";
	
	/**
	 * Intent extra read by checkOrientation; when it is absent, true is used.
	 */
	protected static final String ORIENTATION_KEY = "orientation";
    
	/**
	 * Dialog ids built in onCreateDialog below; they must not clash with ids that a subclass
	 * handles before falling through to it.
	 */
	private static final int PROGRESS_DIALOG = 151;
    private static final int SUBSCRIPTION_DIALOG = 150;
    private static final int REINSTALL_REQUIRED_DIALOG = 152;
    private static final int REINSTALL_REQUIRED_DIALOG_NOFINISH = 153;
    private static final int CANT_GET_MODULES_DIALOG = 155;
    
    /**
     * At most one is held at a time; non-null while held, and also after a release that threw.
     */
    private PowerManager.WakeLock wakeLock;
	private String wakeLockTag;
	
    /**
     * True when "rotation is not 90" equals the ORIENTATION_KEY extra (default true); without
     * extras it is just that test. E.g. extra false and rotation 90 gives false == false, so true.
     */
    boolean checkOrientation() {
    	final Bundle extras = getIntent().getExtras();
    	boolean orientation = getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_90;
		return extras != null ?
			extras.getBoolean(ORIENTATION_KEY, true) == orientation :
			orientation;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The locale receiver is switched off while the saved language is applied, and the finally
		// re-enables it even when restoring overflows the stack.
		LocaleChangeReceiver.setEnabled(false);
		try {
			Settings.restoreLanguage(this);
		} catch (StackOverflowError ex) {
			Log.e(TAG, "Could not restore language", ex);
		} finally {
			LocaleChangeReceiver.setEnabled(true);
		}
    	
		// Runs only after the language restore, whatever its outcome.
		super.onCreate(savedInstanceState);
		
		// API level 16 and above request hardware acceleration; older levels have it cleared.
		if (Build.VERSION.SDK_INT > 15) {
			getWindow().setFlags(
	                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} else {
			// <= Android 4.0
            getWindow().clearFlags(
            		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
    }
    
    /**
     * The listener is set again on every onStart, each time bound to this activity; press and long
     * press differ only in the longClick flag passed on.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// setting onLiveKeyActionListener here is not the cleanest way to do it,
    	// but every activity passes through onStart(),
    	// thus creating a single place responsible for dispatching keys
    	// to onLiveKey()
    	LiveKeyReceiver.setOnLiveKeyActionListener(new OnLiveKeyActionListener() {
			@Override
			public void onPress(int keyCode) {
				onLiveKey(keyCode, false);
			}
			@Override
			public void onLongPress(int keyCode) {
				onLiveKey(keyCode, true);
			}
		});
    }
    
    /**
     * Hook for subclasses; the default ignores every key.
     */
    void onLiveKey(int buttonKeyCode, boolean longClick) {
    	// does nothing in the default implementation
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	switch (id) {
	        case SUBSCRIPTION_DIALOG:
	        	dialog = DialogController.makeLicenceDialog(this);
		        break;
	        case REINSTALL_REQUIRED_DIALOG:
	        	// This variant finishes the activity once the dialog is dismissed by any means;
	        	// REINSTALL_REQUIRED_DIALOG_NOFINISH builds the same dialog without that.
	        	dialog = DialogController.makeReinstallDialog(this);
	        	// when dismissed, finish the activity
	        	((AlertDialog)dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
	            break;
	        case REINSTALL_REQUIRED_DIALOG_NOFINISH:
	        	dialog = DialogController.makeReinstallDialog(this);
	            break;
	        case PROGRESS_DIALOG:
	        	dialog = DialogController.makeProgressDialog(this, R.string.connecting_with_server, false);
	            break;
	        case CANT_GET_MODULES_DIALOG:
	    		dialog = new AlertDialog.Builder(this)
	        		.setTitle(R.string.subscription_required)
	        		.setMessage(R.string.cant_get_modules_text)
	        		.setPositiveButton(R.string.ok, new SimpleDialogDismiss())
	        		.create();
	        	break;
	        default:
	        	// Ids not listed here go to the platform, whose default returns null.
	        	dialog = super.onCreateDialog(id);
	        	break;
	    }
        
        return dialog;
    }

    void showSubcriptionDialog() {
    	safelyShowDialog(SUBSCRIPTION_DIALOG);
    }
    
    /**
     * finishOnCancel chooses between the two reinstall dialog ids; nothing is shown once the
     * activity is finishing.
     */
    void showReinstallDialog(boolean finishOnCancel) {
    	if (!isFinishing()) {
    		safelyShowDialog(finishOnCancel ? REINSTALL_REQUIRED_DIALOG : REINSTALL_REQUIRED_DIALOG_NOFINISH);
    	}
    }
    
    /**
     * This method does not go through safelyShowDialog, so it must be called on the UI thread and
     * any show failure is not caught.
     */
    public void showNewVersionDialog(DialogInterface.OnDismissListener onDismiss) {
    	if (!isFinishing()) {
    		final NewVersionDialog nvd = new NewVersionDialog(this);
    		nvd.setOnDismissListener(onDismiss);
    		nvd.show();
    	}
    }
    
    public void showProgressDialog() {
    	if (!isFinishing()) {
    		safelyShowDialog(PROGRESS_DIALOG);
    	}
    }
    
    public void hideProgressDialog() {
    	safelyDismissDialog(PROGRESS_DIALOG);
    }
    
    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown, so calling
     * this when no such dialog is up has no effect.
     */
    protected void safelyDismissDialog(int dialogId) {
    	try {
    		dismissDialog(dialogId);
    	} catch (IllegalArgumentException ex) {
    		// that's ok, ignore - this means that you've tried to hide the dialog, which is not shown
    	}
    }

	/**
	 * Posts to the UI thread, so background code may call it; runOnUiThread runs the body at once
	 * when already on that thread. The finishing check is made when the body runs, not when it is
	 * posted.
	 */
	protected void safelyShowDialog(final int dialogId) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The bad-token and inflate catches must precede the general RuntimeException
				// catch, which logs every other failure.
				try {
					if (!isFinishing()) {
						// show and trap ex!
						showDialog(dialogId);
					} else {
						Log.w(TAG, "Not showing dialog " + dialogId + " as the activity is currently finishing");
					}
				} catch (WindowManager.BadTokenException ex) {
					// this is the very mythical bad token exception that occurs from time to time
					Log.w(TAG, "The dreaded bad token exception while showing dialog " + dialogId, ex);
				} catch (InflateException ex) {
					Log.e(TAG, "Could not inflate dialog " + dialogId, ex);
				} catch (RuntimeException ex) {
					Log.e(TAG, "Could not show dialog " + dialogId, ex);
				}
			}
		});
    }
    
    /**
     * Same as the id variant but for a prepared Dialog; only bad-token and inflate exceptions are
     * caught here.
     */
    protected void safelyShowDialog(@NotNull final Dialog dialog) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isFinishing()) {
						Log.w(TAG, "Not showing dialog as the activity is currently finishing");
					} else {
						dialog.show();
					}
				} catch (WindowManager.BadTokenException ex) {
					// this is the very mythical bad token exception that occurs from time to time
					// there is nothing to do
					Log.w(TAG, "The dreaded bad token exception while showing a dialog", ex);
				} catch (InflateException ex) {
					Log.w(TAG, "Can't show dialog (out of memory?)", ex);
				}
			}
		});
    }

	/**
	 * Returns true once the toast is shown, false after an out-of-memory or inflate failure.
	 */
	protected boolean safeToast(int messageId, int duration) {
		try {
			Toast.makeText(this, messageId, duration).show();
			return true;
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "Not enough memory to toast", ex);
		} catch (InflateException ex) {
			Log.e(TAG, "Could not inflate toast (probably out of memory)", ex);
		}
		
		return false;
	}
	
	/**
	 * On any of the three failures the activity is finished and false is returned, so callers must
	 * stop setting up views. A second missing-resource error while reporting the first is only
	 * logged.
	 */
	protected boolean safelySetContentView(int layoutResId) {
		boolean result;
    	try {
			setContentView(layoutResId);
			result = true;
		} catch (InflateException ex) {
			ViewUtils.handleContentViewException(this, ex);
			result = false;
		} catch (Resources.NotFoundException ex) {
			try {
				ViewUtils.handleContentViewException(this, ex);
			} catch (Resources.NotFoundException ex2) {
				Log.e(TAG, "Completely lost touch with resources", ex2);
			}
			result = false;
		} catch (OutOfMemoryError ex) {
			ViewUtils.handleContentViewException(ex);
			result = false;
		}
    	
    	if (!result) {
    		finish();
    	}
    	return result;
	}
	
	/**
	 * This variant catches any Exception, not only inflation errors, and likewise finishes on
	 * failure.
	 */
	boolean safelySetContentView(View view) {
		boolean result;
    	try {
			setContentView(view);
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Could not show view", ex);
			result = false;
		} 
    	
    	if (!result) {
    		finish();
    	}
    	return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		try {
			result = super.onKeyDown(keyCode, event);
		} catch (IllegalStateException ex) {
			// a failure in the framework's key handling is not worth crashing for
			Log.e(TAG, "Something went wrong in Activity.onKeyDown()", ex);
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns true only when every listed module is valid locally, which includes calls with no
	 * modules. Otherwise it returns false at once: for a registered user it refetches the modules
	 * in the background, and for others it only shows the login toast.
	 */
	boolean requiresModuleFlow(final int... modules) {
		// the moment someone tries to run an activity that requires a module,
    	// re-check the flags, just in case something went wrong
		boolean moduleExists = true;
		// Stops at the first invalid module.
		for (int module : modules) {
			moduleExists = com.lanmelin.model.Module.isValid(module, this);
			if (!moduleExists) {
				break;
			}
		}
		
		if (!moduleExists) {
			if (Settings.getInstance().getRegistered(this)) {
				new WebTask(this) {
					private void showUnretrievableModulesDialog() {
						safelyShowDialog(CANT_GET_MODULES_DIALOG);
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						boolean moduleExists = false;
						boolean modulesRetrieved = false;
						try {
							final LicenceResponse lr = WebProvider.getModules(SportyPalActivity.this);
							if (lr.isOk()) {
								modulesRetrieved = true;
								for (int module : modules) {
									moduleExists = com.lanmelin.model.Module.isValid(module, SportyPalActivity.this);
									if (!moduleExists) {
										break;
									}
								}
							} else {
								Log.e(TAG, "Could not retrieve user's modules (" + lr.getErrorMessage() + "[" + lr.getErrorCode() + "])");
							}
						} catch (IOException ex) {
							Log.e(TAG, "Could not retrieve user's modules", ex);
						} catch (JSONException ex) {
							Log.e(TAG, "Could not retrieve user's modules", ex);
						} catch (WebException ex) {
							Log.e(TAG, "Could not retrieve user's modules", ex);
						}
						
						// Three outcomes: true when every module is valid after the fetch, false
						// when the fetch succeeded but a module is still invalid, and null when
						// the fetch threw or the server reported an error.
						return moduleExists ?
								Boolean.valueOf(true) :
								modulesRetrieved ?
										Boolean.valueOf(false) : 
										null;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// null shows the cannot-retrieve dialog, false the subscription dialog,
						// and true shows nothing; no dialog is shown once the activity is
						// finishing.
						if (!isFinishing()) {
							if (result == null) {
								showUnretrievableModulesDialog();
							} else if (!result) {
								showSubcriptionDialog();
							}
						}
					}
				}.execute();
			} else {
				// the user has to log in first
				DialogController.showLoginToast(this);
			}
			return false;
		}
		return true;
	}

	@Override
    public void finish() {
    	// Any held wake lock is released before finishing.
    	if (hasWakeLock()) {
			tryReleaseWakeLock();
    	}
    	super.finish();
    }
	
    protected void acquireWakeLock(int flags, String tag) {
    	// A second acquire is refused and logged; the existing lock and its tag are kept.
    	if (hasWakeLock()) {
    		Log.w(tag, "Attempted to get a wake lock, but there already is one for " + wakeLockTag);
    	} else {
    		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
    		wakeLockTag = tag;
			wakeLock = powerManager.newWakeLock(flags, tag);
	        wakeLock.acquire();
	        Log.i(tag, "Got wake lock");
    	}
    }

    /**
     * Returns true only when a held lock was released. If release throws, the reference stays set,
     * so hasWakeLock stays true and a later call tries again.
     */
    protected boolean tryReleaseWakeLock() {
		boolean result;
		if (hasWakeLock()) {
			try {
				wakeLock.release();
				Log.i(wakeLockTag, "Released wake lock");
				wakeLock = null;
				result = true;
			} catch (RuntimeException ex) {
				// this is not a major disaster
				Log.w(wakeLockTag, "Caught underlock", ex);
				result = false;
			}
		} else {
			result = false;
			Log.i(wakeLockTag, "No wake lock to release");
		}
		
		return result;
    }
    
    boolean hasWakeLock() {
    	return wakeLock != null;
    }

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
			// the receiver is not registered (e.g. it has already been unregistered) - ignore
		}
	}
	
	/**
	 * Returns true only when loading the image ran out of memory, and false on success.
	 */
	protected static boolean setImageViewResource(@NotNull ImageView imageView, int resId) {
		boolean oom = false;
		try {
			imageView.setImageResource(resId);
		} catch (OutOfMemoryError ex) {
			oom = true;
		}
		return oom;
	}
	
	/**
	 * Deletes one workout off the UI thread behind an indeterminate progress dialog; cancelable
	 * decides whether the dialog can be cancelled.
	 */
	protected class DeleteTask extends AsyncTask<Void, Void, Void> {
		private final boolean cancelable;
		private final long workoutId;
		private ProgressDialog dialog;
		
		public DeleteTask(long workoutId, boolean cancelable) {
			this.workoutId = workoutId;
			this.cancelable = cancelable;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created here on the UI thread, before doInBackground runs; until then
			// it is null.
			dialog = new ProgressDialog(SportyPalActivity.this);
			dialog.setTitle(R.string.Please_wait_string);
			dialog.setMessage(getText(R.string.deleting_workout));
			dialog.setIndeterminate(true);
			dialog.setCancelable(cancelable);
			dialog.show();
		}

		@Override
		protected final Void doInBackground(Void... params) {
			WorkoutsController.getInstance(SportyPalActivity.this).deleteWorkout(workoutId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The dialog is not dismissed while the activity is finishing; a failed dismissal is
			// only logged.
			if (!isFinishing()) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					Log.w("DeleteTask", "Unable to dismiss delete workout dialog", ex);
				}
			}
		}
		
		/**
		 * Has no effect before execute(), because the dialog exists only after onPreExecute.
		 */
		public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
			if (dialog != null) {
				dialog.setOnCancelListener(listener);
			}
		}
	}
}
