/*
 * Plays warning beeps for heart-rate alerts from a SoundPool, in a pattern chosen by the
 * heart-rate warning setting. start() sets a volatile in-progress flag and launches an AsyncTask
 * that either beeps twice or beeps every three seconds. stop() clears the flag and cancels the
 * repeating task, and release() stops, quits the thread's looper unless it is the main one, and
 * frees the sound pool.
 */
package com.lanmelin.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.model.Settings;

/**
 * Beeper for the HR high/low warnings
 */
public class HRWarningBeeper {

    private static final int BEEP_DURATION = 700; // milliseconds
    private static final long INTERVAL = 3000; // milliseconds
    /**
     * 50 + 700/2 = 400 ms of silence after the first beep in the two-beep pattern, so the second
     * beep starts 1100 ms after the first.
     */
    private static final long STOP_DURATION = 50 + BEEP_DURATION/2; // milliseconds
    private final Context context;
    private final LooperWrapper looper;
    private SoundPool sound;
    private final int soundId;
    private AsyncTask<Void, Void, Void> threeSecondBeepTask;

    private volatile boolean notificationsInProgress;

    public HRWarningBeeper(Context c) {
        // Looper.prepare throws if the calling thread already has a looper, in which case that
        // existing looper is wrapped instead.
        try {
            Looper.prepare();
        } catch (RuntimeException e) {
            Log.w("HRWarningBeeper", "Looper already prepared");
        }
        looper = new LooperWrapper(Looper.myLooper());
        context = c;
        sound = new SoundPool(0, AudioManager.STREAM_NOTIFICATION, 0);
        //noinspection ConstantConditions
        soundId = sound.load(c, R.raw.beep, 1);
    }

    /** @return true if notifications were started, false if already in progress or sound is released */
    public boolean start() {
        boolean result = true;
        // The flag stays set after the two-beep pattern ends, so another start() returns false
        // until stop() is called.
        if (sound != null && !notificationsInProgress) {
            notificationsInProgress = true;
            // Any other mode value starts no task, yet the flag is still set and true is returned.
            switch (Settings.getHRWarningMode(context)) {
                case 1: // two beeps
                    (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // beep 1
                            beepOnce();

                            try {
                                Thread.sleep(BEEP_DURATION + STOP_DURATION);
                            } catch (InterruptedException e) {}

                            // beep 2
                            beepOnce();

                            return null;
                        }
                    }).execute();
                    break;
                case 2:
                    // beep every INTERVAL until stopped
                    threeSecondBeepTask = (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The loop ends once stop() clears the volatile flag; cancel(true)
                            // interrupts the sleep, so the thread does not wait out the full
                            // interval.
                            while (notificationsInProgress) {
                                beepOnce();
                                try {
                                    Thread.sleep(INTERVAL);
                                } catch (InterruptedException e) {}
                            }
                            return null;
                        }
                    }).execute();
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void stop() {
        if (notificationsInProgress) {
            if (threeSecondBeepTask != null) {
                threeSecondBeepTask.cancel(true);
                threeSecondBeepTask = null;
            }
            notificationsInProgress = false;
        }
    }

    public boolean isNotifying() {
        return notificationsInProgress;
    }

    private void beepOnce() {
        if (sound != null) {
            sound.play(soundId, 1, 1, 1, 0, 1);
        } else {
            Log.w("HRWarningBeeper", "Can't beep, sound is null");
        }
    }

    public void release() {
        stop();
        // isNotMain() is true only for a non-null looper other than the main one, so the main looper
        // is never quit here.
        if (looper != null && looper.isNotMain()) {
            looper.quit();
        }
        if (sound != null) {
            sound.release();
            // Nulling it makes later start() calls return false and makes beepOnce only log.
            sound = null;
        }
    }


    private static class LooperWrapper {

        private final Looper looper;
        private boolean quit;

        public LooperWrapper(Looper looper) {
            this.looper = looper;
            this.quit = false;
        }

        public void quit() {
            // Guarded so that a second release() does not quit the looper twice.
            if (!quit) {
                looper.quit();
                quit = true;
            }
        }

        public boolean isNotMain() {
            return looper != null && looper != Looper.getMainLooper();
        }
    }
}
