package com.lanmelin.model;

import android.content.Context;

import com.galberia.model.IActivityType;
import com.lanmelin.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Enum of all possible activity types
 */
public enum ActivityType implements IActivityType
{
	/**
	 * The numbers are the stored ids and icon names, not positions; keep each id unchanged.
	 */
	GOLFING(18),
	PARAGLIDING(14),
	CROSSSKIING(16),
	SNOWBOARDING(15),
	SKIING(6),
	HIKING(10),
	WALKING(4),
	RUNNING(1),
	MTB(20), // PRO only
	CYCLING(2),
	ROADCYCLING(21), // PRO only
	BLADING(3),
	DRIVING(9),
	FLYING(12),
	FREESTYLE(5),
	SWIMMING(19),
	SAILING(13),
	SURFING(17),
	ROWING(7),
	HORSERIDING(8);

	@NotNull
	public static ActivityType[] nonProValues() {
		// Drops the PRO-only types MTB and ROADCYCLING while keeping declaration order.
		List<ActivityType> result = new ArrayList<ActivityType>();
		for (ActivityType e : values()) {
			if (e != MTB && e != ROADCYCLING)
				result.add(e);
		}
		ActivityType[] resultAry = new ActivityType[result.size()];
		result.toArray(resultAry);
		return resultAry;
	}

	public static ActivityType[] getValues(@NotNull Context c)
	{
		// All types are offered only when Module.isValid(3, c) holds.
		if (Module.isValid(3, c))
		{
			return values();
		}
		else
		{
			return nonProValues();
		}
	}

	/**
	 * Integer value of this activity type
	 */
	private final int value;

	private ActivityType(final int value)
	{
		this.value = value;
	}

	/**
	 * Get the integer value of this activity type
	 */
	public int value() {
		return value;
	}

	/**
	 * Get Activity type from integer value
	 */
	public static ActivityType fromInt(final int value) throws IllegalArgumentException
	{
		// Linear search over the 20 constants; an unknown id is an error rather than a null.
		for (ActivityType at : ActivityType.values())
		{
			if (at.value == value)
			{
				return at;
			}
		}
		throw new IllegalArgumentException(value + " is not convertible to ActivityType");
	}

	/**
	 * Gets if the value is valid ActivityType
	 */
	public static boolean isValidActivityType(final int value)
	{
		for (ActivityType at : ActivityType.values())
		{
			if (at.value == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the string representation for the activity type
	 */
	public String toString(final Context context)
	{
		// Indexed by ordinal, so R.array.activity_types must list names in the same order as the
		// constants here; reordering or inserting a constant shifts every name.
		return context.getResources().getStringArray(R.array.activity_types)[ordinal()];
	}

	public String getEnglishName(final Context context)
	{
		// Same ordinal rule as toString for R.array.activity_types_explicit.
		return context.getResources().getStringArray(R.array.activity_types_explicit)[ordinal()];
	}

	@Override
	public int getLargeIconResource(Context context) {
		// Looks up drawable "b" plus the id, e.g. RUNNING gives "b1"; getIdentifier returns 0 when
		// no such drawable exists.
		return context.getResources().getIdentifier("b" + value, "drawable", "com.lanmelin");
	}

	@Override
	public int getSmallIconResource(Context context) {
		return context.getResources().getIdentifier("a" + value, "drawable", "com.lanmelin");
	}

	/**
	 * Get the amount of possible activity types
	 */
	public static int getActivityTypeSize()
	{
		return ActivityType.values().length;
	}
}
