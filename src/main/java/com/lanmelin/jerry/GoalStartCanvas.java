/*
 * Drives the watch screen through a pre-workout sequence and then the workout pages. Until
 * killAnimation is called, a self-rescheduling ticker cycles a waiting-animation frame every two
 * seconds. After that the screen shows either a push-to-start prompt or countdown frames set
 * through setCountdown. Once startWorkout is called, it draws the current helper with a row of
 * page dots. updateScreen and getScreenImage choose their image from the same shared flags, so a
 * change to one choice must be made in both.
 */
package com.lanmelin.jerry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.jerry.helpers.JerryHelper;
import com.lanmelin.jerry.helpers.WorkoutFlow;

import org.jetbrains.annotations.NotNull;

/**
 * Jerry watch face controller capable of counting down and starting a workout
 */
public abstract class GoalStartCanvas extends JerryCanvas {

    private final static String TAG = "GoalStartCanvas";

    private final Context context;
    private final ExternalScreenController externalScreen;
    /**
     * Dots for animations
     */
    private int dotIndex = 2;
    /**
     * Set only by killAnimation; while false the screen shows the waiting frame named from
     * dotIndex.
     */
    private boolean hasSignal;
    private boolean promptForStart;
    private boolean workoutStarted;
    private boolean countdownStarted;
    /**
     * Countdown frames are drawn only when this is 7 or less, so the initial 100 shows nothing
     * until setCountdown lowers it.
     */
    private int autoStartCounter = 100;
    private final Handler timeHandler;
    /**
     * Reschedules itself every 2000 ms and bounces dotIndex between 0 and 2: starting from 2, the
     * sequence is 1, 0, 1, 2, 1, 0 and so on, because overshooting either end resets it to 1 and
     * flips direction.
     */
    private final Runnable ticker = new Runnable() {

        private boolean forward = true;

        public void run() {
            timeHandler.postDelayed(this, 2000);
            if (forward) {
                if (++dotIndex > 2) {
                    dotIndex = 1;
                    forward = false;
                }
            } else {
                dotIndex--;
                if (dotIndex < 0) {
                    dotIndex = 1;
                    forward = true;
                }
            }
            updateScreen();
            externalScreen.send();
        }
    };

    protected GoalStartCanvas(@NotNull final Context c) throws OutOfMemoryError {
        super();
        this.context = c;
        externalScreen = ExternalScreenController.getInstance(c);
        timeHandler = new Handler();
        // The Handler is bound to the constructing thread's looper, so the first tick and every
        // later tick run on that thread.
        timeHandler.post(ticker);
    }

    /**
     * Stop the animation / screen updates
     */
    public void killAnimation() {
        // Stopping the ticker also marks the signal as acquired, which switches both image
        // choosers from the waiting frames to the prompt, countdown or workout view.
        timeHandler.removeCallbacks(ticker);
        hasSignal = true;
    }

    int getCurrentHelperId() {
        final JerryHelper helper = getCurrentHelper();
        // Yields -1 unless the signal is marked, the workout has started and the current helper is
        // a WorkoutFlow; instanceof already rules out null.
        return (hasSignal && workoutStarted && helper != null && helper instanceof WorkoutFlow) ? ((WorkoutFlow) helper).getId() : -1;
    }

    public void sendImage() {
        long delay = 0L;

        // Helper ids 3, 4 and 8 get a 1000 ms delay, any other workout id gets 3000 ms, and -1
        // sends with no delay.
        switch (getCurrentHelperId()) {
            case -1:
                break;

            case 3:
            case 4:
            case 8:
                delay = 1000L;
                break;

            default:
                delay = 3000L;
                break;
        }

        externalScreen.send(delay);
    }

    @Override
    public void draw() throws OutOfMemoryError {

        if (externalScreen.hasExternalScreen() && externalScreen.isExternalScreenEnabled()) {

            if (hasSignal && workoutStarted) {
                final Canvas canvas = getCanvas();
                final Paint paint = getPaint();
                // Clears the whole 128x128 bitmap to dark blue before the current helper draws
                // over it.
                paint.setColor(Color.rgb(1, 20, 49));
                canvas.drawRect(0, 0, 128, 128, paint);
                super.draw();

                // Page dots are 10 px apart; with 4 screens startPosition is (128 - 30 + 6) / 2 =
                // 52, giving centres at 52, 62, 72 and 82 on row 120.
                final int startPosition = ((128 - (getNumberOfScreens() - 1) * 10) + 6) / 2;
                for (int i = 0; i < getNumberOfScreens(); i++) {
                    paint.setColor(getCurrentIndex() == i ? Color.WHITE : Color.DKGRAY);
                    canvas.drawCircle(i * 10 + startPosition, 120, 3, paint);
                }
            }
            // Runs even before the workout starts, so the waiting, prompt or countdown image still
            // reaches the screen.
            updateScreen();
        }
    }

    @Override
    void updateScreen() {
        // Priority order: without a signal the waiting frame is shown; with a signal but no
        // workout, the prompt or a countdown frame is shown; a started workout pushes the drawn
        // bitmap. With the counter above 7 and no prompt, nothing is pushed.
        if (hasSignal) {
            if (workoutStarted) {
                super.updateScreen();
            } else if (shouldDraw()) {
                if (promptForStart) {
                    this.safelyUpdateScreen(R.raw.jerry_push_to_start);
                } else if (autoStartCounter <= 7) {
                    this.safelyUpdateScreen("jerry_countdown_" + String.valueOf(autoStartCounter));
                }
            }
        } else if (shouldDraw()) {
            this.safelyUpdateScreen("jerry_gps" + String.valueOf(dotIndex));
        }
    }

    @NotNull
    @Override
    public Bitmap getScreenImage() {
        // Follows updateScreen's choice without the shouldDraw check, and falls back to the drawn
        // bitmap while the counter is above 7; the other branches decode a fresh bitmap on every
        // call.
        if (hasSignal) {
            if (!workoutStarted) {
                if (promptForStart) {
                    return getImage(R.raw.jerry_push_to_start);
                } else if (autoStartCounter <= 7) {
                    return getImage("jerry_countdown_" + autoStartCounter);
                }
            }

            return super.getScreenImage();
        } else {
            return getImage("jerry_gps" + dotIndex);
        }
    }

    private Bitmap getImage(final int drawableResource) {
        return BitmapFactory.decodeResource(context.getResources(), drawableResource);
    }

    private Bitmap getImage(final String drawableName) {
        return BitmapFactory.decodeResource(context.getResources(), getId(drawableName));
    }

    private boolean safelyUpdateScreen(final String drawableName) {
        return safelyUpdateScreen(getId(drawableName));
    }

    /**
     * Looks up the name under the raw resource type in package com.lanmelin; getIdentifier returns
     * 0 when no such resource exists.
     */
    private int getId(final String drawableName) {
        return context.getResources().getIdentifier(drawableName, "raw", "com.lanmelin");
    }

    /**
     * Decoding can run out of memory; the error is caught and logged, so a frame that cannot be
     * loaded returns false instead of propagating.
     */
    private boolean safelyUpdateScreen(final int resource) {
        boolean success;
        try {
            Kramer.setScreenImage(getImage(resource));
            success = true;
        } catch (OutOfMemoryError error) {
            // Cannot draw this, report failure
            Log.e(TAG, "Could not update LiveView screen with resource " + resource, error);
            success = false;
        }
        return success;
    }

    /**
     * Enable fullscreen push for start until workout starts
     *
     * @param prompt whether to do fullscreen prompts
     */
    public void setStartPrompt(final boolean prompt) {
        this.promptForStart = prompt;
        // Vibrates on every call, whether the prompt is being turned on or off.
        vibrate(150);
    }

    /**
     * Allow goal tracking
     */
    public void startWorkout() {
        workoutStarted = true;
    }

    protected void setCountdown(final int c) {
        // Negative counts are clamped to 0, so setCountdown(-1) shows frame jerry_countdown_0.
        autoStartCounter = Math.max(c, 0);
        // Only the first call can wake the device, and only if this canvas is being drawn;
        // countdownStarted is set either way, so later calls never wake it.
        if (!countdownStarted) {
            if (shouldDraw()) {
                Kramer.singletonOne.wakeUp();
            }
            countdownStarted = true;
        }
        // Each negative count schedules a power-mode restore 12 s later on a new handler, so
        // repeated negative calls schedule repeated restores.
        if (c < 0 && shouldDraw()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Kramer.singletonOne.restorePowerMode();
                }
            }, 12000L);
        }
    }

    public abstract void updateData();

}
