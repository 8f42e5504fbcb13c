/*
 * Catalogues workout activities as enum constants, each carrying a menu category, the workout
 * figures it records, the sensor data it accepts and whether it is accelerometer-based. Display
 * resources and calorie factors live in static arrays indexed by ordinal, so constant order and
 * array order must stay in step. Category lists its members by scanning all constants, and static
 * lookups turn an ordinal or a case-insensitive name back into a constant.
 */
package com.jaldetec.model;

import android.content.Context;

import com.jaldetec.model.events.SensorDataType;
import com.galberia.model.IActivityType;
import com.lanmelin.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ActivityType implements CategoryMenuViewable, IActivityType {

    /**
     * Declaration order fixes each constant's ordinal, which indexes every array below and is what
     * fromInt decodes, so inserting or reordering a constant shifts all of them. Constants given
     * no sensor set get HEART_RATE only, and constants without a trailing boolean are not
     * accelerometer-based.
     */
    STATIONARY_BICYCLE(Category.CARDIO, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES, WorkoutInfoType.DISTANCE),
            EnumSet.of(SensorDataType.SPEED, SensorDataType.CADENCE, SensorDataType.DISTANCE, SensorDataType.HEART_RATE)),
    TREADMILL(Category.CARDIO, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES, WorkoutInfoType.DISTANCE),
            EnumSet.of(SensorDataType.SPEED, SensorDataType.CADENCE, SensorDataType.DISTANCE, SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    ELLIPTICAL_TRAINER(Category.CARDIO, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES, WorkoutInfoType.DISTANCE),
            EnumSet.of(SensorDataType.SPEED, SensorDataType.CADENCE, SensorDataType.DISTANCE, SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    INDOOR_ROWING(Category.CARDIO, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES, WorkoutInfoType.DISTANCE)),
    STEPPER_STAIR_MACHINE(Category.CARDIO, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES),
            EnumSet.of(SensorDataType.SPEED, SensorDataType.CADENCE, SensorDataType.DISTANCE, SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    STEP_AEROBICS(Category.AEROBICS, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    YOGA(Category.AEROBICS, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    PILATES(Category.AEROBICS, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    JUMPING_ROPE(Category.AEROBICS, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES), true),
    DANCING(Category.AEROBICS, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    DUMBBELL(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES, WorkoutInfoType.WEIGHTS), true),
    BARBELL(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES, WorkoutInfoType.WEIGHTS), true),
    BOWFLEX(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES), true),
    BODY_BUILDING(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES), true),
    PUSHUPS(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES), true),
    SEAT_UPS(Category.GYM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS, WorkoutInfoType.CALORIES), true),
    BOWLING(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    BOXING(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    GYMNASTICS(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.REPS)),
    SWIMMING(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES, WorkoutInfoType.DISTANCE, WorkoutInfoType.AVERAGE_SPEED), true),
    SQUASH(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    KARATE(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    WRESTLING(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    FENCING(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    TABLE_TENNIS(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    TENNIS(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES),
            EnumSet.of(SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    BASEBALL(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES),
            EnumSet.of(SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    BASKETBALL(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES),
            EnumSet.of(SensorDataType.STRIDES, SensorDataType.HEART_RATE)),
    LACROSSE(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    FOOTBALL(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    ICE_HOCKEY(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    SOCCER(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    VOLLEYBALL(Category.TEAM, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES)),
    UNIVERSAL(Category.INDIVIDUAL, EnumSet.of(WorkoutInfoType.TIME, WorkoutInfoType.CALORIES));

    /**
     * One string resource per constant, matched by position rather than by suffix; TREADMILL has
     * ordinal 1 and so is named by cardio2.
     */
    private static final int[] NAME_IDS = {R.string.cardio1, R.string.cardio2, R.string.cardio3, R.string.cardio4,
            R.string.cardio5, R.string.aerobics1, R.string.aerobics2, R.string.aerobics3, R.string.aerobics4,
            R.string.aerobics5, R.string.gym1, R.string.gym2, R.string.gym3, R.string.gym5, R.string.gym6, R.string.gym7,
            R.string.individual1, R.string.individual2, R.string.individual3, R.string.individual4, R.string.individual5, R.string.individual6, R.string.individual7, R.string.individual8,
            R.string.individual9, R.string.individual10, R.string.team1, R.string.team2, R.string.team4, R.string.team5,
            R.string.team6, R.string.team8, R.string.team9, R.string.universal1
    };

    /**
     * Factors returned by getCalorieFactor, one per constant in declaration order.
     */
    private static final double[] CALORIE_FACTORS = {0.083, 0.148, 0.2, 0.1417, 0.1263, 0.166, 0.166666, 0.0865, 0.1672222, 0.075, 0.067, 0.07667, 0.1475, 0.05, 0.075, 0.1, 0.05, 0.15, 0.06667, 0.175,
            0.2, 0.1674, 0.139, 0.1, 0.06667, 0.116666, 0.09, 0.1, 0.14, 0.16667, 0.13333, 0.1167, 0.13333, 0.15};

    /**
     * Large icons, one per constant in declaration order, read by getIcon and
     * getLargeIconResource.
     */
    private static final int[] ICON_IDS = { R.drawable.bicycle, R.drawable.treadmill, R.drawable.elliptical_trainer,
            R.drawable.rowing, R.drawable.stepper, R.drawable.step_aerobics, R.drawable.yoga,
            R.drawable.pilates, R.drawable.rope, R.drawable.dancing, R.drawable.dumbbell, R.drawable.barbell,
            R.drawable.bowflex, R.drawable.body_building, R.drawable.pushups, R.drawable.squats, R.drawable.bowling,
            R.drawable.boxing, R.drawable.gymnastics, R.drawable.swiming, R.drawable.squash, R.drawable.karate,
            R.drawable.wrestling, R.drawable.fencing, R.drawable.table_tennis, R.drawable.tennis, R.drawable.baseball,
            R.drawable.basketball, R.drawable.lacrosse, R.drawable.football, R.drawable.hockey, R.drawable.soccer,
            R.drawable.volleyball, R.drawable.universal_icon };

    /**
     * Small images aligned the same way, read by getSmallImage and getSmallIconResource;
     * UNIVERSAL, the last constant, maps to general.
     */
    private static final int[] SMALL_IMAGE_IDS = { R.drawable.bicycle1, R.drawable.treadmill1, R.drawable.elliptical_trainer1,
            R.drawable.rowing1, R.drawable.stepper1, R.drawable.step_aerobics1, R.drawable.yoga1,
            R.drawable.pilates1, R.drawable.rope1, R.drawable.dancing1, R.drawable.dumbbell1, R.drawable.barbell1,
            R.drawable.bowflex1, R.drawable.body_building1, R.drawable.pushups1, R.drawable.squats_1, R.drawable.bowling1,
            R.drawable.boxing1, R.drawable.gymnastics1, R.drawable.swiming1, R.drawable.squash1, R.drawable.karate1,
            R.drawable.wrestling1, R.drawable.fencing1, R.drawable.table_tennis1, R.drawable.tennis1, R.drawable.baseball1,
            R.drawable.basketball1, R.drawable.lacrosse1, R.drawable.football1, R.drawable.hockey1, R.drawable.soccer1,
            R.drawable.volleyball1, R.drawable.general };

    /**
     * Workout figures an activity can record, tested through hasInfoType.
     */
    public enum WorkoutInfoType {
        TIME, REPS, CALORIES, DISTANCE, AVERAGE_SPEED, WEIGHTS
    }

    /**
     * HISTORY and SETTINGS are given to no constant, so their member list is always empty.
     */
    public enum Category {
        HISTORY, CARDIO, AEROBICS, GYM, INDIVIDUAL, TEAM, SETTINGS;

        /**
         * Builds a new list on each call by scanning every constant in ordinal order and keeping
         * those whose category is this one, so CARDIO yields the first five constants,
         * STATIONARY_BICYCLE through STEPPER_STAIR_MACHINE.
         */
        @NotNull
        public List<ActivityType> getAllActivitiesInCategory() {
            List<ActivityType> result = new ArrayList<ActivityType>();
            for (ActivityType activityType : ActivityType.values()) {
                if (activityType.category == this)
                    result.add(activityType);
            }

            return result;
        }
    }

    /**
     * Set once by the four-argument constructor, which every other constructor delegates to.
     */
    private final Category category;
    private final EnumSet<WorkoutInfoType> infoTypes;
    private final EnumSet<SensorDataType> sensorTypes;
    private final boolean accelerometerBased;

    /**
     * Defaults to no accelerometer and, through the next constructor, to a HEART_RATE-only sensor
     * set; INDOOR_ROWING takes this path.
     */
    ActivityType(Category category, @NotNull EnumSet<WorkoutInfoType> infoTypes) {
        this(category, infoTypes, false);
    }

    /**
     * Fills in a sensor set of HEART_RATE alone, so JUMPING_ROPE accepts heart rate and is
     * accelerometer-based.
     */
    ActivityType(Category cat, @NotNull EnumSet<WorkoutInfoType> infoTypes, boolean accBased) {
        this(cat, infoTypes, EnumSet.of(SensorDataType.HEART_RATE), accBased);
    }

    /**
     * Used by every constant that lists its own sensor set, which leaves all of them
     * non-accelerometer.
     */
    ActivityType(Category cat, @NotNull EnumSet<WorkoutInfoType> infoTypes,
                 @NotNull EnumSet<SensorDataType> sensorTypes) {
        this(cat, infoTypes, sensorTypes, false);
    }

    /**
     * Stores the sets as passed; each constant builds its own EnumSet, so no two constants share
     * one.
     */
    ActivityType(Category cat, @NotNull EnumSet<WorkoutInfoType> infoTypes,
                 @NotNull EnumSet<SensorDataType> sensorTypes, boolean accBased) {
        this.category = cat;
        this.infoTypes = infoTypes;
        this.sensorTypes = sensorTypes;
        accelerometerBased = accBased;
    }

    @Override
    public int getName() {
        // Each lookup array must hold an entry for every ordinal, or this index throws
        // ArrayIndexOutOfBoundsException.
        return NAME_IDS[this.ordinal()];
    }

    @Override
    public int getIcon() {
        return ICON_IDS[this.ordinal()];
    }

    public int getSmallImage() {
        return SMALL_IMAGE_IDS[this.ordinal()];
    }

    public double getCalorieFactor() {
        // Reads CALORIE_FACTORS at this constant's ordinal, so SWIMMING at ordinal 19 gives 0.175.
        return CALORIE_FACTORS[this.ordinal()];
    }

    public boolean hasInfoType(WorkoutInfoType infoType) {
        return infoTypes.contains(infoType);
    }

    /**
     * TREADMILL accepts STRIDES, for example, while STATIONARY_BICYCLE does not.
     */
    public boolean hasSensorType(SensorDataType sensorType) {
        return sensorTypes.contains(sensorType);
    }

    public boolean supportsAccelerometer() {
        return accelerometerBased;
    }

    @NotNull
    public static ActivityType fromInt(int value) throws IllegalArgumentException {
        try {
            // An out-of-range index such as -1, or the number of constants, raises
            // ArrayIndexOutOfBoundsException, which is rethrown below as IllegalArgumentException
            // with the original as its cause.
            return ActivityType.values()[value];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException(Integer.toString(value) + " is not a valid ActivityType", e);
        }
    }

    @Nullable
    public static ActivityType fromString(String str) throws IllegalArgumentException {
        // Null comes back as null rather than being rejected, unlike an unknown name.
        if (str == null) {
            return null;
        }
        for (ActivityType activityType : ActivityType.values()) {
            // Matches case-insensitively against toString, which this enum does not override, so
            // "treadmill" yields TREADMILL; the scan returns the first match.
            if (str.compareToIgnoreCase(activityType.toString()) == 0)
                return activityType;
        }

        // Reached only when no constant's name matched.
        throw new IllegalArgumentException(str + " is not a valid ActivityType");
    }

    public static int getNumberOfTypes() {
        // Also one more than the highest index fromInt accepts.
        return ActivityType.values().length;
    }

    @Override
    public int getLargeIconResource(Context context) {
        return getIcon();
    }
    @Override
    public int getSmallIconResource(Context context) {
        return getSmallImage();
    }

    @NotNull
    public ArrayList<String> getAllNames(@NotNull Context c) {
        ArrayList<String> result = new ArrayList<>();

        for (ActivityType activityType : ActivityType.values()) {
            result.add(c.getString(activityType.getName()));
        }

        return result;
    }



}
