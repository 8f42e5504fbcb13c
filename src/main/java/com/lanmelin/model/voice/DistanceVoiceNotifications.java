/*
 * Speaks the workout summary each time the workout's distance, in the chosen unit system, reaches
 * the next multiple of a fixed interval. The base constructor registers it as an observer of the
 * current workout, so every update runs checkNotification.
 */
package com.lanmelin.model.voice;

import android.content.Context;

import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.util.tts.IVoicePlayer;

public class DistanceVoiceNotifications extends WorkoutVoiceNotification
{
        // The distance of the interval in km
        private final float mDistance;
        // 1, 2, 3, 4... n intervals
        private int mCounter;

        public DistanceVoiceNotifications(IVoicePlayer voicePlayer, CurrentWorkout currentWorkout,
                        float distance, int units, Context c)
        {
                super(voicePlayer, currentWorkout, units, c);
                mDistance = distance;
                mCounter = 1;
        }

        @Override
        public void checkNotification()
        {
                // The distance is taken in the unit system given at construction, so mDistance
                // must be in that same unit.
                double distance = mCurrentWorkout.workout.getDistanceKM(mUnitSystem);
                // Do we have a new interval?
                if (distance >= mDistance * mCounter)
                {
                        playNotification();
                        // This skips any intervals already passed, so one announcement covers them
                        // all. With an interval of 1.0 and a distance of 2.5, the counter becomes
                        // 3 and the next message plays at 3.0.
                        mCounter = (int) (distance / mDistance) + 1;
                }
        }

}
