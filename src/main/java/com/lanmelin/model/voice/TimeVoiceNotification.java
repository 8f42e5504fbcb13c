/*
 * Speaks the workout summary each time the workout's total time reaches the next multiple of a
 * fixed interval in seconds. It relies on the base class to register it as an observer of the
 * current workout.
 */
package com.lanmelin.model.voice;

import android.content.Context;

import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.util.tts.IVoicePlayer;

public class TimeVoiceNotification extends WorkoutVoiceNotification
{
        // The time of the interval in seconds
        private final int mNotificationTime;
        // 1, 2, 3, 4... n intervals
        private int mCounter;

        public TimeVoiceNotification(IVoicePlayer voicePlayer, CurrentWorkout current,
                        int notificationTime, int unitSystem, Context context)
        {
                super(voicePlayer, current, unitSystem, context);
                mNotificationTime = notificationTime;
                mCounter = 1;
        }

        @Override
        protected void checkNotification()
        {
                // The elapsed time is read straight from the workout, and the comparison below
                // uses whole seconds.
                int totalTime = mCurrentWorkout.workout.totalTime;
                // Do we have a new interval?
                if (totalTime >= mNotificationTime * mCounter)
                {
                        playNotification();
                        // Integer division skips the intervals that were passed. With an interval
                        // of 600 and a total time of 1250, the counter becomes 3 and the next
                        // message plays at 1800.
                        mCounter = totalTime / mNotificationTime + 1;
                }
        }

}
