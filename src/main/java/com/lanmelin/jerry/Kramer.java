/*
 * Runs as a started Android service that binds to the plugin host behind IPluginServiceV1,
 * registers itself with a menu icon written to private storage, and repeatedly pushes a 128x128
 * bitmap to the watch screen. Static setters let other code swap the active JerryCanvas and the
 * screen image, and the Kramer instance last created is kept in singletonOne. A main-thread
 * Handler re-posts mSendAnnounce every mPollInterval ms while isPluginRunning is true and the
 * press window allows it. Polling starts only after registration gives a nonzero plugin id and the
 * checkboxPlugin preference is on. Host callbacks, preference changes and unbinding start, stop or
 * restart the loop.
 */
package com.lanmelin.jerry;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sonyericsson.extras.liveview.IPluginServiceCallbackV1;
import com.sonyericsson.extras.liveview.IPluginServiceV1;
import com.lanmelin.R;
import com.lanmelin.model.Module;
import com.lanmelin.util.SystemUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class Kramer extends Service {

	public static final long TIME_TO_SLEEP = 20000;
    public static Kramer alreadyRunning = null;
	public static Kramer singletonOne = null;
	private final static String TAG = "Kramer";
	private static JerryCanvas jerryCanvas;
	private static Bitmap screenImage;
	private final static String PLUGIN_INTENT = "com.sonyericsson.extras.liveview.PLUGIN_SERVICE_V1";
	private IPluginServiceV1 mJerryService;
	private int mPluginId = 0;
	private String mMenuIcon;
	// Use for the Launcher display in Jerry
	private String mPluginName;
	private String mLauncherIntent;;
	private boolean screenOn = true;
	
	/**
	 * Handler for sending the announce event.
	 */
	private Handler mHandler;
	
	/**
	 * the time how long to wait before polling again.
	 */
	private double mPollInterval = 1000.0;
	private boolean isPluginRunning;
	private long lastPress;
	private long howLong;
	private boolean preferenceSetting;
	private boolean keepAwake;

	/**
	 * Returns false if the package check throws IllegalStateException instead of passing the error
	 * on.
	 */
	public static boolean hasJerry(Context c) {
		try {
			return SystemUtils.isPackageInstalled("com.sonyericsson.extras.liveview", c);
		} catch (IllegalStateException e) {
			
		}
		return false;
	}
	
	public static boolean isPluginValid() {
		return singletonOne != null && singletonOne.preferenceSetting;
	}
	
	/**
	 * A null canvas clears the current one. If allocation runs out of memory the previous canvas
	 * stays. A successful change resets the press timer, so a bounded send loop measures its
	 * window from now.
	 */
	public static void setCanvas(@Nullable JerryCanvas canvas, Context c) {
		if (canvas != null) {
			try {
				// A canvas that needs a pro licence is swapped for NoLicenceCanvas when module 3
				// is not valid; that one is drawn here, as its caller draws only its own canvas.
				if (canvas.requiresPro() && !Module.isValid(3, c)) {
					jerryCanvas = new NoLicenceCanvas(c);
					jerryCanvas.draw();
				} else {
					jerryCanvas = canvas;
				}
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Could not change LiveView canvas", e);	
			}
			if (jerryCanvas != null && singletonOne != null) {
				singletonOne.resetPressTimer();
			}
		} else {
			jerryCanvas = null;
		}
	}
	
	public static JerryCanvas getCanvas() {
		return jerryCanvas;
	}
	
	/**
	 * Scales any input to 128x128 with filtering; mSendAnnounce sends the latest bitmap stored
	 * here.
	 */
	public static void setScreenImage(Bitmap screenBitmap) {
		screenImage = Bitmap.createScaledBitmap(screenBitmap, 128, 128, true);
	}

	/**
	 * With module 3 valid, an existing DefaultCanvas is kept as is; otherwise a new one is drawn
	 * and sent once. Without module 3, a NoLicenceCanvas is set but not drawn here.
	 */
	public static void setDefaultCanvas(Context c) {
		if (Module.isValid(3, c)) {
			if (jerryCanvas != null && jerryCanvas instanceof DefaultCanvas) {
				return;
			}
			try {
				jerryCanvas = new DefaultCanvas(c);
				jerryCanvas.draw();
				JerryCanvas.sendImageOnce();;
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Could not initialize default LiveView canvas", e);
			}
		} else {
			try {
				jerryCanvas = new NoLicenceCanvas(c);
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Could not initialize LiveView canvas", e);
			}
		}
	}

	/**
	 * Vibrates for 150 ms before turning the screen on; if the vibrate call throws, screenOn is
	 * skipped and false is returned.
	 */
	public boolean wakeUp() {
		if (mJerryService != null) {
			try {
				vibrate(150);
				mJerryService.screenOn(mPluginId);
				return true;
			} catch (RemoteException e) {
				Log.e("SportyPal Pro - LiveView", "Failed to vibrate and turn screen on", e);
			}
		}
		return false;
	}

	/**
	 * Gives screen power control back to the host's automatic mode; false when not connected or
	 * the call fails.
	 */
	public boolean restorePowerMode() {
		if (mJerryService != null) {
			try {
				mJerryService.screenOnAuto(mPluginId);
				return true;
			} catch (RemoteException e) {
				Log.e("SportyPal Pro - LiveView", "Failed to restore power mode", e);
			}
		}
		return false;
	}
	
	public void vibrate(int time) throws RemoteException {
		if (mJerryService != null) {
			mJerryService.vibrateControl(mPluginId, 0, time);
		}
	}
	
	private void resetPressTimer() {
		this.lastPress = System.currentTimeMillis();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPluginRunning = false;
		alreadyRunning = this;
		singletonOne = this;
		resetPressTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unbindService throws IllegalArgumentException when the connection was never bound;
		// nulling the field keeps a second onDestroy from unbinding again.
		if (mServiceConnection != null) {
			try {
				unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
				
			}
			mServiceConnection = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mSendAnnounce);
		}
		isPluginRunning = false;
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
		alreadyRunning = null;
	}
	
	
	/**
	 * Replaces any pending send with one posted at once. An interval of -1 or less keeps the
	 * current interval. howLong is the time in ms after the last press during which sending
	 * repeats; a negative value repeats without limit.
	 */
	public void sendImage(long interval, long howLong) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mSendAnnounce);
			if (interval > -1) {
				mPollInterval = interval;
			}
			this.howLong = howLong;
			mHandler.post(mSendAnnounce);
		}
	}

	public void setInterval(long value) {
		this.mPollInterval = value;
	}

	/**
	 * Before registration mPluginId is 0, so nothing is scheduled; onServiceConnected calls this
	 * again once the id is known. The isPluginRunning check keeps a second call from starting a
	 * second loop.
	 */
	private void startPoll() {
		if (preferenceSetting) {
			if (mPluginId == 0) {
				isPluginRunning = false;
			} else if (!isPluginRunning) {
				isPluginRunning = true;
				scheduleNewAnnounce();
			}
		}
	}

	private void stopPoll() {
		if (isPluginRunning) {
			mHandler.removeCallbacks(mSendAnnounce);
			isPluginRunning = false;
		}
	}

	/**
	 * Removing first keeps at most one pending send in the handler queue.
	 */
	private void scheduleNewAnnounce() {
		mHandler.removeCallbacks(mSendAnnounce);
		mHandler.postDelayed(mSendAnnounce, (long) mPollInterval);
	}
	
	private final Runnable mSendAnnounce = new Runnable() {
		// While screenOn is false no image goes out, but the loop keeps rescheduling, so sending
		// resumes as soon as the screen is back on.
		public void run() {
			if (!isPluginRunning) {
				mHandler.removeCallbacks(mSendAnnounce);
			} else {
				try {
					if (mJerryService != null && screenImage != null) {
						if (screenOn) {
							try {
								mJerryService.sendImageAsBitmap(mPluginId, 0, 0, screenImage);
							} catch (IllegalStateException e) {
								Log.w(TAG, "Could not send image to Jerry", e);
							}
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Could not send image to Jerry", e);
					// A RemoteException means the host connection is unusable, so the whole
					// service is stopped.
					stopService(new Intent(Kramer.this, Kramer.class));
				}
	            // Example: howLong 20000 with the last press 15 s ago reschedules; at 25 s the
	            // loop ends while isPluginRunning stays true. startPoll then does nothing, and
	            // only sendImage or a screen-on callback restarts it.
	            if (howLong < 0 || (System.currentTimeMillis() - lastPress) < howLong) {
	            	scheduleNewAnnounce();
	            }
			}
		}
	};
	
	private void connectToJerry() {
		// Flags of 0 bind only to a host that is already running; if binding fails the service
		// stops itself.
		final boolean bindResult
				= bindService(new Intent(PLUGIN_INTENT).setPackage("com.sonyericsson.extras.liveview"),
						mServiceConnection, 0);
		if (!bindResult) {
			stopSelf();
		}
	}
	
	private void initHandler() {
		mHandler = new Handler();
	}
	
	private void getPreferences() {
		final SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferenceSetting = preference.getBoolean("checkboxPlugin", true);
		// Stored as seconds in a string: "5" gives 5000 ms.
		mPollInterval = 1000.0 * Double.parseDouble(preference.getString( "UpdateInterval", "1"));
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Steps run in order: the listener and icon path are needed before registration, and the
		// handler must exist before binding, because onServiceConnected may call startPoll.
		super.onStart(intent, startId);
        mPluginName = getString(R.string.pluginname);
        mLauncherIntent = getString(R.string.launcherintent);

		PreferenceManager.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
		
        Resources resources = getResources();
        mMenuIcon = storeIconToFile(this, resources, R.raw.jerry_icon, "jerry_menu.png");
        initHandler();
	    connectToJerry();
	    
		getPreferences();
		if (jerryCanvas == null) {
			try {
				setCanvas(new LaunchCanvas(this), this);
				jerryCanvas.updateScreen();
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Could not initialize initial LiveView canvas", e);
			}
		}
		// The first send is posted with a 1000 ms interval and no time limit; the interval is then
		// set to 3000 ms, overriding the preference value until UpdateInterval changes again.
		sendImage(1000, -1);
		mPollInterval = 3000.0;
		if (preferenceSetting) {
			startPoll();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener
		= new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences pref, String key){
				// Interval changes affect only the next scheduling; a send that is already pending
				// keeps its old delay.
				if(key.equals("UpdateInterval")) {
					// the preference is stored in seconds
					mPollInterval
							= Double.parseDouble(pref.getString(
									"UpdateInterval", "1")) * 1000.0;
				} else if (key.equals("checkboxPlugin")) {
					preferenceSetting = pref.getBoolean("checkboxPlugin", true);
					if (preferenceSetting) {
						startPoll();
					} else {
						stopPoll();
					}
				} 
			}
		};
	
	private final IPluginServiceCallbackV1.Stub mCallback = new IPluginServiceCallbackV1.Stub() {
		private static final int SCREEN_OFF = 0;
		private static final int SCREEN_ON = 1;

		public void startPlugin() throws RemoteException {
			startPoll();
		}

		public void stopPlugin() throws RemoteException {
			stopPoll();
		}

		public String getPluginName() throws RemoteException {
			return mPluginName;
		}

		public void button(String s, boolean doublepress, boolean longpress)
				throws RemoteException {
			// Each press also moves lastPress forward, which extends a bounded send window.
			jerryCanvas.buttonPress(JerryCanvas.getAction(s), doublepress, longpress);
            lastPress = System.currentTimeMillis();
		}

		public void displayCaps(int displayWidthPixels,
				int displayHeigthPixels) throws RemoteException {
		}

		public void onUnregistered() throws RemoteException {
			stopPoll();
		}

		public void openInPhone(String openInPhoneAction) throws RemoteException {
		}

		public void screenMode(int mode) throws RemoteException {
			// On screen-on the canvas is redrawn, the press timer is reset, and the send loop
			// restarts with the current interval and window.
			if (mode == SCREEN_ON) {
				screenOn = true;
				if (jerryCanvas != null) {
					jerryCanvas.draw();
					jerryCanvas.updateScreen();
				}
				lastPress = System.currentTimeMillis();
				sendImage((long) mPollInterval, howLong);
			} else if (mode == SCREEN_OFF) {
				// With keepAwake the host is asked to turn the screen straight back on, and
				// screenOn stays true so sending goes on.
				if (keepAwake) {
					mJerryService.screenOn(mPluginId);
				} else {
					screenOn = false;
				}
			} else {
				Log.w(TAG, "Unknown screen mode: " + mode);
			}
		}
	};
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
				IBinder service) {
			mJerryService = IPluginServiceV1.Stub.asInterface(service);
			// Register plugin
			try {
				// The returned id identifies this plugin in every later host call and enables
				// startPoll.
				mPluginId = mJerryService.register(mCallback, mMenuIcon,
						mPluginName, true,
						singletonOne.getPackageName());
				if (preferenceSetting) {
					startPoll();
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "Could not register LiveView service", e);
				// Registration failures skip notifyInstalled and leave alreadyRunning unset.
				return;
			} catch (RemoteException e) {
				Log.e(TAG, "Could not register LiveView service", e);
				stopSelf();
				return;
			} catch (NullPointerException e) {
				// Reached when singletonOne is null during registration; the service is left bound
				// but unregistered.
				return;
			}
			
			// A failed notifyInstalled is ignored; registration still counts and alreadyRunning is
			// set.
			try {
				mJerryService.notifyInstalled(
						mLauncherIntent, mPluginName);
			} catch (RemoteException e) {	
			}
		    alreadyRunning = singletonOne;
		}
		
		// Losing the host clears the interface so no more calls go out, stops polling and ends the
		// service.
		public void onServiceDisconnected(ComponentName className) {
			mJerryService = null;
			stopPoll();
			alreadyRunning = null;
			stopService(new Intent(
					Kramer.this, Kramer.class));
		}
	};

	public void setKeepAwake(boolean value) {
		this.keepAwake = value;
	}
	
	/**
	 * Decodes the raw resource, writes it as PNG to app-private storage and returns its absolute
	 * path for registration. The path is returned even when writing failed, and an empty string is
	 * returned when resources is null. PNG is lossless, so the quality of 100 has no effect.
	 */
	private static String storeIconToFile(Context ctx, final Resources resources, final int resourceId, String fileName) {
		if (resources == null) {
			return "";
		}
		final InputStream stream = resources.openRawResource(resourceId);

		final Bitmap icon = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (final IOException e) {
		}

		try {
			final FileOutputStream fos
					= ctx.openFileOutput(fileName, Context.MODE_PRIVATE);

			try {
				icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (final IOException e) {
			Log.e(TAG, "Failed to store icon to device", e);
		}

		final String absoluteIconPath = ctx.getFileStreamPath(fileName).getAbsolutePath();

		return absoluteIconPath;
	}
}
