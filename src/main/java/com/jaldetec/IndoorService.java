/*
 * Runs an indoor workout as an Android service that gathers heart-rate, speed, cadence and stride
 * readings and passes them to registered sensor listeners. onCreate sets up the sensor protocols
 * that Settings enables and leaves ANT+ output switched off. A client binds through IndoorBinder,
 * then calls initializeWorkout, startWorkout, pauseWorkout or continueWorkout, endWorkout and
 * saveWorkout. Heart-rate status changes drive a reconnect schedule on a Handler whose delay grows
 * after repeated attempts and resets once data flows again. The static running flag means only the
 * first onStart sets up the notification and the resume state.
 */
package com.jaldetec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.events.HeartRateEvent;
import com.jaldetec.model.events.OnSensorEventListener;
import com.jaldetec.model.events.SpeedCadenceEvent;
import com.jaldetec.model.events.StridesEvent;
import com.lanmelin.GoalStart;
import com.lanmelin.IWorkoutListener;
import com.lanmelin.R;
import com.lanmelin.controllers.BarometricAltitudeController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.OnHeartRateChangedListener;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusHRProtocol;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;
import com.lanmelin.model.bthr.HRProtocol;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.model.voice.WorkoutVoiceNotification;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import model.heartbeat.HRZoneCalculator;

public class IndoorService extends Service {

	private static final String TAG = "IndoorService";
	/**
	 * Static, so it is shared by every instance and stays true from the first handled onStart
	 * until onDestroy.
	 */
	private static boolean running = false;

	private int mActivity;
	private boolean mPauseFlag;
	private boolean mIsPause;
	private WorkoutVoiceNotification mVoiceNotification;
	private SystemVoiceNotifications systemNotifications;
	private int mAutosavePoints;

	private Long startedAt;
	private Notification notification;
	private PendingIntent contentIntent;

	/**
	 * These flags become the what field of the message that save sends to mSaveHandler.
	 */
	private static final int AUTO_SAVE = 1;
	private static final int END_SAVE = 0;

	private final IBinder mWorkoutBinder = new IndoorBinder();
	private final ArrayList<IWorkoutListener> mWorkoutListeners = new ArrayList<IWorkoutListener>();
	private TextToSpeechVoicePlayer mTtsVoicePlayer;
	private Handler voiceInitHandler;

	/**
	 * Looked up by reflection in onCreate. Only the pair for the running SDK level is set, and the
	 * others stay null.
	 */
	private Method startForeground;
	private Method stopForeground;
	private Method setForeground;

	private int goalType;

	private boolean resuming;
	private long resumeId;

	private boolean instaresume;

	private HRZoneCalculator zoneCalc;
	private Integer hrZone;
	private AntPlusSpeedProtocol speedProtocol;
	private AntPlusCadenceProtocol cadenceProtocol;
	private AntPlusSDMProtocol stridesProtocol;
	private AntPlusCombinedProtocol speedCadenceProtocol;
	private HeartBeatController hrController;
	private boolean hrConnected;

	private HRProtocol.Status lastHrStatus;
	/**
	 * These lists are created only when heart rate is enabled at onCreate, so they stay null
	 * otherwise.
	 */
	private ArrayList<Runnable> hrConnectedListeners, hrDisconnectedListeners;
	private ArrayList<OnSensorEventListener> sensorListeners;
	private Handler reconnectHandler, uiThreadHandler;
	private int reconnectCounter;
	/**
	 * Delay in milliseconds before a reconnect attempt. It starts at 10000, is multiplied by 5
	 * after every fifth attempt, and goes back to 10000 once the status is OK, CONNECTING, SYNCING
	 * or NO_DATA.
	 */
	private long reconnectInterval = 10000;

	/**
	 * Duplicates are refused and return false. sensorListeners is created in onCreate, so this
	 * must not be called earlier.
	 */
	public boolean addSensorListener(OnSensorEventListener listener) {
		if (!sensorListeners.contains(listener)) {
			return sensorListeners.add(listener);
		}
		return false;
	}

	/**
	 * Returns false and logs a warning when heart rate was disabled at onCreate, because the list
	 * then does not exist.
	 */
	public boolean addHrmConnectedListener(Runnable listener) {
		if (hrConnectedListeners != null) {
			return hrConnectedListeners.add(listener);
		} else {
			Log.w(TAG,
					"Could not add HR connection listener (HR is most likely disabled)");
		}
		return false;
	}

	public boolean addHrmDisconnectedListener(Runnable listener) {
		if (hrDisconnectedListeners != null) {
			return hrDisconnectedListeners.add(listener);
		} else {
			Log.w(TAG,
					"Could not add HR disconnection listener (HR is most likely disabled)");
		}
		return false;
	}

	public boolean removeSensorListener(OnSensorEventListener listener) {
		return sensorListeners.remove(listener);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mAutosavePoints = 0;

		// getMethod also finds inherited public methods, so the lookup succeeds only if the
		// platform's Service declares them. On failure the field stays null and the stop and start
		// helpers fall through to the other branch.
		if (Build.VERSION.SDK_INT >= 5) {
			try {
				startForeground = getClass().getMethod("startForeground",
						int.class, Notification.class);
				stopForeground = getClass().getMethod("stopForeground",
						boolean.class);
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				setForeground = getClass().getMethod("setForeground",
						new Class[] { Boolean.TYPE });
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			}
		}

		sensorListeners = new ArrayList<OnSensorEventListener>();

		// Both Handlers are bound to the thread running onCreate. reconnect and statusListener
		// later use them without null checks, which is only sound because heart-rate callbacks
		// exist only under this same setting.
		if (Settings.isHREnabled(this)) {
			reconnectHandler = new Handler();
			uiThreadHandler = new Handler();
			hrDisconnectedListeners = new ArrayList<Runnable>();
			hrConnectedListeners = new ArrayList<Runnable>();
			reconnectHeartRate();
		}

		if (Settings.isSpeedSensorEnabled(this)) {
			try {
				speedProtocol = AntPlusSpeedProtocol.getInstance(this);
				speedProtocol.setOnChange(new Runnable() {
					private long lastEvent;

					// lastEvent starts at 0, so the first change always passes. After that, events
					// less than 1000 ms apart are dropped: changes at 5000, 5400 and 6100 ms send
					// only the first and the third. A null speed is sent as 0.0.
					public void run() {
						long timestamp = System.currentTimeMillis();
						if (timestamp - lastEvent >= 1000) {
							lastEvent = timestamp;
							SpeedCadenceEvent toSend = new SpeedCadenceEvent(
									timestamp,
									speedProtocol.getSpeed() != null ? speedProtocol
											.getSpeed().doubleValue() : 0.0,
									speedProtocol.getDistance());
							for (OnSensorEventListener listener : sensorListeners) {
								listener.onSensorEvent(toSend);
							}
						}
					}
				});
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				Log.w(TAG, "ANT+ radio service not installed", e);
			}
		}

		if (Settings.isCadenceSensorEnabled(this)) {
			try {
				cadenceProtocol = AntPlusCadenceProtocol.getInstance(this);
				cadenceProtocol.setOnChange(new Runnable() {
					private long lastEvent;

					public void run() {
						long timestamp = System.currentTimeMillis();
						if (timestamp - lastEvent >= 1000) {
							lastEvent = timestamp;
							SpeedCadenceEvent toSend = new SpeedCadenceEvent(
									timestamp,
									cadenceProtocol.getCadence() != null ? cadenceProtocol
											.getCadence().intValue() : 0);
							for (OnSensorEventListener listener : sensorListeners) {
								listener.onSensorEvent(toSend);
							}
						}
					}
				});
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				Log.w(TAG, "ANT+ radio service not installed", e);
			}
		}

		if (Settings.isSpeedCadenceSensorEnabled(this)) {
			try {
				speedCadenceProtocol = AntPlusCombinedProtocol
						.getInstance(this);
				speedCadenceProtocol.setOnChange(new Runnable() {
					private long lastEvent;

					public void run() {
						long timestamp = System.currentTimeMillis();
						if (timestamp - lastEvent >= 1000) {
							lastEvent = timestamp;
							SpeedCadenceEvent toSend = new SpeedCadenceEvent(
									timestamp,
									speedCadenceProtocol.getSpeed(),
									speedCadenceProtocol.getCadence(),
									speedCadenceProtocol.getDistance());
							for (OnSensorEventListener listener : sensorListeners) {
								listener.onSensorEvent(toSend);
							}
						}
					}
				});
			} catch (AntPlusProtocol.RadioServiceNotInstalledException e) {
				Log.w(TAG, "ANT+ radio service not installed", e);
			}
		}

		// Unlike the other three sensors, a RadioServiceNotInstalledException is not caught here.
		if (Settings.isSDMSensorEnabled(this)) {
			stridesProtocol = AntPlusSDMProtocol.getInstance(this);
			stridesProtocol.setOnChange(new Runnable() {
				private long lastEvent;

				public void run() {
					long timestamp = System.currentTimeMillis();
					if (timestamp - lastEvent >= 1000) {
						lastEvent = timestamp;
						// Null readings become zero, and cadence is rounded to an int, so 84.6 is
						// sent as 85.
						StridesEvent toSend = new StridesEvent(
								timestamp,
								stridesProtocol.getSpeed() != null ? stridesProtocol
										.getSpeed().floatValue() : 0.0,
								stridesProtocol.getCadence() != null ? Math
										.round(stridesProtocol.getCadence()
												.floatValue()) : 0,
								stridesProtocol.getDistance() != null ? stridesProtocol
										.getDistance().floatValue() : 0.0,
								stridesProtocol.getStrides() != null ? stridesProtocol
										.getStrides().intValue() : 0);
						for (OnSensorEventListener listener : sensorListeners) {
							listener.onSensorEvent(toSend);
						}
					}
				}
			});
		}

		// Turns off every ANT+ protocol, so no sensor events flow until startWorkout or
		// continueWorkout enable them again.
		AntPlusProtocol.setAllProtocolsEnabled(false);
	}

	/**
	 * Returns true when heart rate is enabled and an attach has been started, and false otherwise.
	 * Any pending delayed disconnect is cancelled first so the existing connection can be reused.
	 */
	boolean reconnectHeartRate() {
		if (Settings.isHREnabled(this)) {
			if (HeartBeatController.hasPendingDisconnect()) {
				HeartBeatController.interruptDisconnect();
			}
			AntInterface tempAntInterface = null;
			// device type 1 is ANT+
			final boolean isAnt = Settings.getHRDeviceType(this) == 1;

			if (isAnt) {
				HeartBeatController.setReinitFlag();
				try {
					// A SecurityException leaves the interface null. The background task then only
					// logs a warning and still asks for the controller.
					tempAntInterface = new AntInterface();
				} catch (SecurityException e) {
					Log.w(TAG, "Not allowed to connect to ANT+ service", e);
				}
			}

			final AntInterface antInterface = tempAntInterface;
			final boolean antEnabled = isAnt;

			// ANT service setup and controller lookup run off the main thread. onPostExecute runs
			// on the main thread, attaches both listeners and checks the current status.
			new AsyncTask<Void, Void, HeartBeatController>() {

				@Override
				protected HeartBeatController doInBackground(Void... params) {
					if (antEnabled) {
						HeartBeatController.setReinitFlag();
						if (antInterface == null
								|| !antInterface
										.initService(getApplicationContext(),
												null)) {
							Log.w(TAG, "Did not find ANT+ service");
						}
					}
					return HeartBeatController
							.getInstance(getApplicationContext());
				}

				@Override
				protected void onPostExecute(HeartBeatController result) {
					hrController = result;
					hrController.addListener(hrListener);
					hrController.addListener(statusListener);
					lastHrStatus = hrController.getProtocolStatus();
					// A null status schedules nothing. Any status other than the four listed
					// queues a reconnect after reconnectInterval.
					if (lastHrStatus != null) {
						switch (lastHrStatus) {
						case OK:
						case CONNECTING:
						case SYNCING:
						case NO_DATA:
							break;
						default:
							reconnectHandler.postDelayed(reconnect,
									reconnectInterval);
							break;
						}
					}
				}
			}.execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Detaches only hrListener at first, so statusListener still tracks the old controller until
	 * the new one arrives. The reset work is then posted to uiThreadHandler.
	 */
	private final Runnable reconnect = new Runnable() {

		@Override
		public void run() {
			hrController.removeListener(hrListener);
			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					HeartBeatController.setReinitFlag();
					// For ANT+ devices, closes the controller and the protocol and resets the ANT
					// system before a fresh controller is requested.
					if (Settings.getHRDeviceType(IndoorService.this) == 1) {
						HeartBeatController.close();
						AntPlusHRProtocol.disconnect();
						try {
							final AntInterface antInterface = new AntInterface();
							if (!antInterface.initService(
									getApplicationContext(), null)) {
								Log.w(TAG, "Did not find ANT+ service");
							} else {
								try {
									antInterface.ANTResetSystem();
								} catch (AntInterfaceException e) {
									Log.e(TAG,
											"Could not reset ANT+ system", e);
								}
							}
						} catch (SecurityException e) {
							Log.w(TAG, "Not allowed to connect to ANT+ service",
									e);
						}
					}
					new AsyncTask<Void, Void, HeartBeatController>() {

						@Override
						protected HeartBeatController doInBackground(
								Void... params) {
							return HeartBeatController
									.getInstance(getApplicationContext());
						}

						@Override
						protected void onPostExecute(HeartBeatController result) {
							super.onPostExecute(result);
							// statusListener moves from the old controller to the new one. Every
							// fifth completed attempt multiplies the interval by 5, so the delays
							// go 10 s, then 50 s, then 250 s.
							hrController.removeListener(statusListener);
							hrController = result;
							hrController.addListener(statusListener);
							if (++reconnectCounter >= 5) {
								reconnectInterval *= 5;
								reconnectCounter = 0;
							}
							hrController.addListener(hrListener);
						}
					}.execute();
				}
			});
		}
	};

	/**
	 * Passes heart-rate values on as HeartRateEvents at most once per second. lastEvent is updated
	 * before the null check, so a null reading still blocks the next second.
	 */
	private final OnHeartRateChangedListener hrListener = new OnHeartRateChangedListener() {

		private long lastEvent;

		@Override
		public void onValueChanged(Integer value, boolean connected,
				HRProtocol.Status status) {
			final long timestamp = System.currentTimeMillis();
			if (timestamp - lastEvent >= 1000) {
				lastEvent = timestamp;
				if (value != null) {
					HeartRateEvent event = new HeartRateEvent(timestamp, value);

					for (OnSensorEventListener listener : sensorListeners) {
						listener.onSensorEvent(event);
					}
				}
			}
		}
	};

	/**
	 * Records each status and decides whether heart-rate data is flowing, which fires the
	 * connected or disconnected listeners once per change.
	 */
	private final OnHeartRateChangedListener statusListener = new OnHeartRateChangedListener() {

		@Override
		public void onValueChanged(Integer value, boolean connected,
				HRProtocol.Status status) {
			lastHrStatus = status;
			switch (status) {
			case OK:
				if (!hrConnected) {
					hrConnected = true;
					if (hrConnectedListeners != null) {
						for (Runnable listener : hrConnectedListeners) {
							listener.run();
						}
					}
				}
				// A zone is announced only when it differs from the last one and more than 15 s
				// have passed since startWorkout. The first zone seen within 15 s is stored
				// silently.
				if (Settings.getInstance()
						.getVoiceNotifyHRZone(IndoorService.this)
						&& value != null && zoneCalc != null) {
					int newHrZone = zoneCalc.getZone(value);
					if (hrZone == null || hrZone.intValue() != newHrZone) {
						hrZone = newHrZone;
						if (startedAt != null
								&& (System.currentTimeMillis() - startedAt) > 15 * 1000) {
							if (mVoiceNotification != null) {
								mVoiceNotification
										.playHrZoneNotification(newHrZone);
							} else {
								WorkoutVoiceNotification
										.playHrZoneNotification(
												mTtsVoicePlayer,
												IndoorService.this, newHrZone);
							}
						}
					}
				}
			// OK has no break, so it also runs this block: a status that shows the sensor is alive
			// cancels any queued reconnect and resets the backoff to 10000 ms.
			case CONNECTING:
			case SYNCING:
			case NO_DATA:
				reconnectHandler.removeCallbacks(reconnect);
				reconnectCounter = 0;
				reconnectInterval = 10000;
				break;
			default:
				// Removing callbacks first keeps at most one reconnect queued however many failing
				// statuses arrive.
				if (reconnectInterval > 0) {
					reconnectHandler.removeCallbacks(reconnect);
					reconnectHandler.postDelayed(reconnect, reconnectInterval);
				}
				if (hrConnected) {
					hrConnected = false;
					if (hrDisconnectedListeners != null) {
						for (Runnable listener : hrDisconnectedListeners) {
							listener.run();
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Created with the thread that constructs the service, so messages sent from the save thread
	 * are handled on that thread's looper.
	 */
	private final Handler mSaveHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public class IndoorBinder extends Binder {
		IndoorService getService() {
			return IndoorService.this;
		}
	}

	private final Runnable mAutoSaveTask = new Runnable() {
		// Synchronized on the Runnable itself, so overlapping runs of the same task are
		// serialized.
		public synchronized void run() {
			save(AUTO_SAVE);
		}
	};

	private final Runnable mSaveTask = new Runnable() {
		public synchronized void run() {
			save(END_SAVE);
		}
	};

	public boolean isPaused() {
		return mIsPause;
	}

	public void setInstaresumeFlag() {
		instaresume = true;
	}

	/**
	 * Only the first call while running is false reads the extras. resuming is true when the
	 * "resuming" extra holds an id other than -1, and it is not read at all when instaresume is
	 * set.
	 */
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (!running) {
				if (extras != null) {
					try {
						goalType = extras.getInt("goalType", 0);
						instaresume = extras.getBoolean("instaresume", false);
						if (!instaresume) {
							resuming = (resumeId = extras.getLong("resuming",
									-1L)) != -1;
						}
					} catch (NullPointerException e) {
						resuming = false;
						resumeId = -1L;
					}
				}
				super.onStart(intent, startId);
				notification = new Notification(R.drawable.icon, null,
						System.currentTimeMillis());
				notification.flags = Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;

				// The content intent carries mActivity as it stands at this moment. Without
				// extras, contentIntent stays null and showNotification posts nothing.
				if (extras != null) {
					Intent intentTrain = new Intent(
							"sportypal.intent.action.INDOOR_START").putExtra("wt",
							mActivity);
					contentIntent = PendingIntent.getActivity(this, 0,
							intentTrain, 0);
					notification.setLatestEventInfo(this,
							getText(R.string.app_name),
							getText(R.string.notification_message),
							contentIntent);
				}				
				
				Log.i(TAG, "Service start");
				running = true;
			}

		} else {
			Log.e(TAG, "Received no intent for workout service");
		}
	}

	public void onDestroy() {
		super.onDestroy();
		running = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancelAll();
		stopForeground();
		if (reconnectHandler != null) {
			reconnectHandler.removeCallbacks(reconnect);
			uiThreadHandler.removeCallbacksAndMessages(null);
		}
		if (hrController != null) {
			hrController.removeListener(hrListener);
			hrController.removeListener(statusListener);
		}
		sensorListeners.clear();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HeartBeatController.close();
				HeartBeatController.setReinitFlag();
				return null;
			}
		}.execute();
	}

	/**
	 * Uses stopForeground(true) on SDK 5 and above, otherwise setForeground(false). It only logs
	 * when neither method was found.
	 */
	private void stopForeground() {
		if (stopForeground != null) {
			try {
				stopForeground.invoke(this, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Error stopping foreground (SDK 5+)", e);
			}
		} else if (setForeground != null) {
			try {
				setForeground.invoke(this, false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Could not find any foreground stop method");
		}
	}

	/**
	 * Builds the heart-rate zone calculator, using the user's maximum heart rate when userInfo is
	 * present, then sets up voice output.
	 */
	public void initializeWorkout(int training, UserInfo userInfo)
			throws IllegalArgumentException {
		Log.i(TAG, "Initializing workout");
		mActivity = training;
		if (userInfo != null) {
			zoneCalc = new HRZoneCalculator(getApplicationContext(),
					userInfo.getMaxHr());
		} else {
			zoneCalc = new HRZoneCalculator(getApplicationContext());
		}
		initVoiceNotifications();
	}

	public void addWorkoutListener(IWorkoutListener listener) {
		if (!mWorkoutListeners.contains(listener)) {
			mWorkoutListeners.add(listener);
		}
	}

	private void initVoiceNotifications() {
		mTtsVoicePlayer = TextToSpeechVoicePlayer.getInstance(this);
		// Pace or speed display type: 0 when GoalStart.viewPaceSpeed is 0, otherwise 1.
		WorkoutVoiceNotification.mSpeedPaceType = (GoalStart.viewPaceSpeed == 0) ? 0
				: 1;
			// systemNotifications stays null unless system messages are enabled, and every spoken
			// workout message depends on it.
			if (Settings.readSystemMessages(this.getApplicationContext())) {
				systemNotifications = new SystemVoiceNotifications(
						mTtsVoicePlayer, this.getApplicationContext());
				voiceInitHandler = new Handler();
			}
	}

	/**
	 * startedAt marks the start of the 15 s window that holds back HR zone announcements.
	 * Foreground mode uses the notification built in onStart, under the same id that
	 * showNotification posts with.
	 */
	public void startWorkout() {
		startedAt = System.currentTimeMillis();

		if (systemNotifications != null) {
			systemNotifications
					.playMessage(SystemVoiceNotifications.MessageType.START_WORKOUT);
		}

		if (startForeground != null) {
			try {
				startForeground.invoke(this, R.string.app_name, notification);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Error starting foreground (SDK 5+)", e);
			}
		} else if (setForeground != null) {
			try {
				setForeground.invoke(this, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Could not find any foreground starter method");
		}
		showNotification();
		mIsPause = false;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HeartBeatController.initialize(IndoorService.this);
				return null;
			}
		}.execute();
		AntPlusProtocol.setAllProtocolsEnabled(true);
	}

	public void continueWorkout() {
		// The resumed message is spoken only on a real pause-to-run change, but listeners are
		// notified on every call.
		if (mIsPause && systemNotifications != null) {
			systemNotifications
					.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_RESUMED);
		}

		mIsPause = false;

		AntPlusProtocol.setAllProtocolsEnabled(true);

		for (IWorkoutListener workoutListener : mWorkoutListeners) {
			workoutListener.onResumed();
		}
	}

	public void pauseWorkout() {
		// The paused message is spoken only when not already paused. Switching ANT+ off here stops
		// sensor events until continueWorkout.
		if (!mIsPause && systemNotifications != null) {
			systemNotifications
					.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_PAUSED);
		}
		
		mIsPause = true;

		AntPlusProtocol.setAllProtocolsEnabled(false);

		for (IWorkoutListener workoutListener : mWorkoutListeners) {
			workoutListener.onPaused();
		}
	}

	private void showNotification() {
		if (contentIntent != null) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.notify(R.string.app_name, notification);
		}
	}

	/**
	 * The Bluetooth heart-rate disconnect is delayed by 5 * 60 * 1000 = 300000 ms, so the link can
	 * be reused shortly afterwards. Always returns true.
	 */
	public boolean endWorkout() {
		if (systemNotifications != null) {
			systemNotifications
					.playMessage(SystemVoiceNotifications.MessageType.END_WORKOUT);
		}
		HeartBeatController.startDelayedDisconnectIfBt(5 * 60 * 1000L);
		stopForeground();
		AntPlusProtocol.disconnectAll();
		BarometricAltitudeController.getInstance(getApplicationContext())
				.release();
		return true;
	}

	/**
	 * The save runs on a new thread each call, so the database delete inside save stays off the
	 * calling thread.
	 */
	public void saveWorkout() {
		new Thread(mSaveTask).start();

	}

	/**
	 * When resuming, the earlier stored copy is deleted once and resumeId is set to -1, so a later
	 * save skips the delete. If the delete fails with SQLException, resumeId is kept and the
	 * delete is tried again next time.
	 */
	private void save(int aFlag) {
		if (resuming && resumeId != -1) {
			try {
				WorkoutsController.deleteWorkout(resumeId, this);
				resumeId = -1;
			} catch (SQLException e) {
				Log.w(TAG, "Could not delete previous copy of workout", e);
			}
		}
		mSaveHandler.sendEmptyMessage(aFlag);
	}

	/**
	 * Every bind gets the same IndoorBinder, whose getService returns this instance.
	 */
	public IBinder onBind(Intent intent) {
		return mWorkoutBinder;
	}

}
