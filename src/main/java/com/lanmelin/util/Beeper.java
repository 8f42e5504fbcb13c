/*
 * Loads one beep sound into a SoundPool on the notification stream and lets subclasses play it at
 * a chosen playback rate. The constructor prepares a Looper on the calling thread, tolerating one
 * already prepared, and wraps it. release calls stop, quits that looper unless it is the main one,
 * then frees the pool in a background task.
 */
package com.lanmelin.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Log;

import com.lanmelin.R;

public abstract class Beeper {

	private static final String TAG = "Beeper";
	private final LooperWrapper looper;
	private SoundPool sound;
	private final int soundId;
	private final Context context;

	/**
	 * Initializes sound pool and gets sound id.
	 */
	protected Beeper(final Context context) {
		try {
			// Looper.prepare throws if this thread already has a looper, so the catch only logs
			// and construction goes on.
			Looper.prepare();
		} catch (RuntimeException e) {
			Log.w(TAG, "Looper already prepared");
		}
		looper = new LooperWrapper(Looper.myLooper());
		this.context = context;
		sound = new SoundPool(0, AudioManager.STREAM_NOTIFICATION, 0);
		soundId = sound.load(context, R.raw.beep, 1);
	}

	public void release() {
		stop();
		if (looper.isNotMain())
			looper.quit();
		if (sound != null) {
			SimpleBackgroundTask.doSomething(new Runnable() {

				@Override
				public void run() {
					sound.release();
					sound = null;
				}
			});
			
		}
	}

	public void stop() {
		// Override
	}

	protected SoundPool getSound() {
		return sound;
	}

	protected Context getContext() {
		return context;
	}

	protected int getSoundId() {
		return soundId;
	}

	protected void beepOnce() {
		beepOnce(1.0f);
	}

	protected void beepOnce(float frequency) {
		SoundPool sound = getSound();
		if (sound != null) {
			// Plays at full left and right volume, priority 1, with no loop; frequency is the
			// playback rate, where 1.0 is normal.
			sound.play(getSoundId(), 1.0f, 1.0f, 1, 0, frequency);
		} else {
			Log.w(TAG, "Can't beep, sound is null");
		}
	}

}
