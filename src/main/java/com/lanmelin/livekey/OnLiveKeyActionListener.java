/*
 * Turns raw press and release events into onPress or onLongPress calls. A press records its
 * timestamp and id, then starts a background thread that polls every 100 ms. If the long-press
 * timeout passes before release, the thread posts onLongPress through a Handler tied to the
 * constructing thread's Looper. A release of the same id before the timeout calls onPress.
 */
package com.lanmelin.livekey;

import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewConfiguration;

public abstract class OnLiveKeyActionListener {

    private static final long LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout();
    private Long timePressed = null;
    private boolean released;
    private int pressedButtonId;
    private Thread longPressChecker;
    private final Handler longPressHandler = new Handler();
    // polls until the key is released or the long press timeout has passed
    private final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The loop ends either when release() sets the flag or when the timeout is reached
                // here. For example, with a 500 ms timeout and a press at 1000, the long press
                // fires once elapsed time reaches 1500.
                if(timePressed != null) while(!released) {
                    if(SystemClock.elapsedRealtime() - timePressed >= LONG_PRESS_TIME) {
                        // Setting the flag means a later release sees no running poll.
                        released = true;
                        longPressHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                onLongPress(pressedButtonId);
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) { }

                }
            }
    };

    public void onLiveKeyAction(int id, boolean pressedState, long timeStamp) {
        if(pressedState) {
            timePressed = timeStamp;
            // Waits for any earlier checker to stop before the flag is cleared for the new thread;
            // clearing the flag first would make release() set it again.
            release();
            released = false;
            pressedButtonId = id;
            longPressChecker = new Thread(runnable);
            longPressChecker.start();
        }
        else {
            // Press at 1000, release at 1300, timeout 500: 300 < 500, so onPress runs. A release
            // after a long press fails this test, so no onPress follows it.
            if(id == pressedButtonId) if(timePressed != null && timeStamp - timePressed < LONG_PRESS_TIME) {
                onPress(id);
            }
            release();
        }
    }

    /**
     * Signals the poll loop to stop and blocks until that thread has exited.
     */
    void release() {
        released = true;
        if(longPressChecker != null) {
            try {
                longPressChecker.join();
            }
            catch (InterruptedException e) { }
        }
    }

    public abstract void onPress(int id);

    public abstract void onLongPress(int id);
}
