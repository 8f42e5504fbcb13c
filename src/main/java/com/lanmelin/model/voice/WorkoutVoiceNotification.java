package com.lanmelin.model.voice;

import android.content.Context;

import com.lanmelin.R;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.util.tts.IVoicePlayer;
import com.lanmelin.util.tts.WorkoutToTextEx;

import java.util.Observable;
import java.util.Observer;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for voice notifications Extend this and override checkNotification to perform voice notifications when certain events occur in the
 * workout
 * 
 */
public abstract class WorkoutVoiceNotification implements Observer
{
        /** Default types */
        public static final Settings.NOTIFICATION_TYPE DEFAULT_TYPE = Settings.NOTIFICATION_TYPE.DISTANCE;
        /**
         * Interval defaults: distance in the chosen unit, time in seconds (10 * 60 = 600 s), goal
         * step in percent.
         */
        public static final float DEFAULT_DISTANCE = 1.0f;
        public static final int DEFAULT_TIME = 10 * 60;
        public static final float DEFAULT_PCT = 10.0f;
        public static final Settings.VOICE_TYPE DEFAULT_VOICE = Settings.VOICE_TYPE.FEMALE;

        public static final int AVERAGE_SPEED = 0;
        public static final int AVERAGE_PACE = 1;

        /*
         * Flags to determine what details to include in the voice message
         */
        public static final int FLAG_DISTANCE = 0x01;
        /**
         * Flags are distinct bits but are not declared in bit order; 0x100 and 0x1000 are unused
         * here, so check the whole list before adding one.
         */
        public static final int FLAG_TIME = 0x02;
        public static final int FLAG_AVERAGE = 0x04;
        public static final int FLAG_CALORIES = 0x08;
        public static final int FLAG_CURRENT = 0x20;
        public static final int FLAG_BEHIND_AHEAD = 0x80;
        public static final int FLAG_CURR_HR = 0x40;
        public static final int FLAG_AVG_HR = 0x10;
        public static final int FLAG_BEHIND_AHEAD_TIME = 0x400;
        public static final int FLAG_BEHIND_AHEAD_DISTANCE = 0x800;
        public static final int FLAG_REMAINING = 0x200;
        public static final int FLAG_PERCENTAGE = 0x2000;

        /**
         * Combined with |, for example DEFAULT_FLAGS = 0x01 | 0x02 | 0x04 = 0x07.
         */
        public static final int DEFAULT_FLAGS = FLAG_DISTANCE | FLAG_TIME | FLAG_AVERAGE;
        public static final int DEFAULT_FLAGS_FREE = FLAG_DISTANCE | FLAG_TIME;
        public static final int DEFAULT_GOAL_FLAGS = FLAG_PERCENTAGE | FLAG_BEHIND_AHEAD | FLAG_REMAINING;
        /*
         * DEFAULT_POST_FLAGS contains distance, time, average, calories and average heart rate only; the current,
         * behind/ahead, remaining and percentage flags don't make any sense in this context
         */
        private static final int DEFAULT_POST_FLAGS = FLAG_DISTANCE | FLAG_TIME | FLAG_AVERAGE | FLAG_CALORIES
                        | FLAG_AVG_HR;

        /**
         * Storage var for speed pace type (speed/pace) pref.
         */
        public static int mSpeedPaceType;

        /** The WorkoutToText object currently in use */
        private final WorkoutToTextEx workoutToText;

        /* Local fields *********/

        /** The voice player currently in use by the activity(or equivalent) that owns this */
        final IVoicePlayer mVoicePlayer;
        /** The CurrentWorkout being observed */
        final CurrentWorkout mCurrentWorkout;
        /** Either KM, or mi */
        final int mUnitSystem;
        /** The Context that owns this */
        private final Context context;

        /** Flags for {@link #playNotification()} */
        final int messageFlags;

        /**
         * Constructor. Sets the fields and registers the VoiceNotification as an observer in currentWorkout
         */
        WorkoutVoiceNotification(IVoicePlayer voicePlayer, CurrentWorkout currentWorkout, int units, @NotNull Context c) {
                super();
                mVoicePlayer = voicePlayer;
                mCurrentWorkout = currentWorkout;
                context = c;
                mUnitSystem = units;
                workoutToText = WorkoutToTextEx.getInstance(c, units);
                // Flags are read once, so later settings changes need a new instance. This call
                // reaches subclass overrides before their constructors run, so context must
                // already be assigned.
                messageFlags = getMessageFlags();
                // From here on, every notifyObservers on the workout calls update and then
                // checkNotification.
                mCurrentWorkout.addObserver(this);
        }

        /**
         * Gets the message flags to use the playNotification() method
         */
        int getMessageFlags()
        {
                return Settings.getInstance().getVoiceMessage(context);
        }

        /**
         * Method from Observer. Called when CurrentWorkout notifies.
         */
        @Override
        public void update(Observable observable, Object data)
        {
                // The data argument is ignored; any notification from the workout triggers a full
                // check.
                checkNotification();
        }

        public void playHrZoneNotification(int zone) throws ArrayIndexOutOfBoundsException
        {
                playHrZoneNotification(mVoicePlayer, context, zone);
        }

        public static void playHrZoneNotification(IVoicePlayer vp, Context c, int zone)
                        throws ArrayIndexOutOfBoundsException
        {
                String[] zoneStr = c.getResources().getStringArray(R.array.hr_zones);

                // zone is the array index with no offset; a zone outside hr_zones throws
                // ArrayIndexOutOfBoundsException.
                vp.playMessage(zoneStr[zone]);
        }

        @NotNull
        final Context getContext()
        {
                return context;
        }

        final WorkoutToTextEx getTextGenerator()
        {
                return workoutToText;
        }

        //////Abstract methods/////////////////////////////////////////////////////

        /**
         * Checks whether a notification is in order and performs it
         */
        protected abstract void checkNotification();

        //////Static methods/////////////////////////////////////////////////

        public static void playEndingNotification(IVoicePlayer vp, Workout workout, boolean pace, int msd,
                        Context c)
        {
                // Builds its own text generator for msd, so it can run without a live notification
                // instance.
                WorkoutToTextEx txt = WorkoutToTextEx.getInstance(c, msd);

                // The summary always uses DEFAULT_POST_FLAGS whatever the user's voice settings;
                // heart rate is null when the workout has none.
                vp.playMessage(txt.generateMessage(DEFAULT_POST_FLAGS, workout.getDistanceKM(msd), workout.totalTime,
                                workout.getAvgSpeed(msd), 0.0, workout.getCalories(),
                                workout.hasHeartrate(c, false) ? (int) Math
                                                .round(workout.getAverageHeartrate(c))
                                                : null,
                                null));
        }

        public void playNotification()
        {
           // Default notification: one summary of the observed workout, using the flags read at
           // construction.
           mVoicePlayer.playMessage(workoutToText.generateMessage(
                messageFlags, mCurrentWorkout));
        }
}
