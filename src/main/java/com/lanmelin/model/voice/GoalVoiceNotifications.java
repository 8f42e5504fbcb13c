/*
 * Speaks goal progress each time the workout's goal percentage reaches the next multiple of a step
 * percentage. Instances come from create. The base constructor calls the overridden
 * getMessageFlags, so these objects use the goal-message setting rather than the general voice
 * setting.
 */
package com.lanmelin.model.voice;

import android.content.Context;

import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.util.tts.IVoicePlayer;

public class GoalVoiceNotifications extends WorkoutVoiceNotification
{
        /** Percentage of the goal to play back after */
        private final float mPct;
        private final int goalType;
        // 1, 2, 3, 4... n intervals
        private int mCounter;

        private GoalVoiceNotifications(IVoicePlayer voicePlayer, CurrentWorkout currentWorkout,
                        float pct, int units, Context c)
        {
                super(voicePlayer, currentWorkout, units, c);
                mPct = pct;
                mCounter = 1;
                // The goal type is read once here, so later changes on the workout are not
                // reflected in the messages.
                goalType = currentWorkout.getGoalType();
        }

        public static GoalVoiceNotifications create(IVoicePlayer voicePlayer,
                        CurrentWorkout currentWorkout, float pct, int units, Context c)
        {
                return new GoalVoiceNotifications(voicePlayer, currentWorkout, pct, units, c);
        }

        @Override
        protected int getMessageFlags()
        {
                // This runs inside the base constructor. It works because the base class stores
                // the context before it asks for the flags.
                return Settings.getInstance().getGoalMessage(getContext());
        }

        @Override
        protected void checkNotification()
        {
                float pct = mCurrentWorkout.getGoalPct();
                // Do we have a new interval?
                if (pct >= mPct * mCounter)
                {
                        playNotification();
                        // With a step of 10 and a progress of 25, the counter becomes 3 and the
                        // next message plays at 30. The steps that were passed get only one
                        // message.
                        mCounter = (int) (pct / mPct) + 1;
                }
        }

        @Override
        public void playNotification()
        {
                // Two messages are queued in order: first the goal status (percentage, distance
                // and time differences, remaining), then the regular workout summary built with
                // the same flags.
                mVoicePlayer.playMessage(getTextGenerator().generateGoalMessage(messageFlags,
                                goalType, mCurrentWorkout.getGoalPct(),
                                mCurrentWorkout.getDifferenceDistance(),
                                mCurrentWorkout.getDifferenceTime(), mCurrentWorkout.getRemaining()));
                mVoicePlayer.playMessage(getTextGenerator().generateMessage(messageFlags,
                                mCurrentWorkout));

        }
}
