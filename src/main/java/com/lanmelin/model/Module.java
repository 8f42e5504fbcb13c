package com.lanmelin.model;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.lanmelin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatFlagsException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to help extract info on supported modules.
 */
public class Module
{
	/**
	 * Free module.
	 */
	private static final int FREE = 1;

	/**
	 * Module for recording bike data.
	 */
	public static final int BIKE = 2;

	/**
	 * Module giving access to the pro features.
	 */
	public static final int PRO = 3;

	/**
	 * Web subscription to allow online storage of workouts etc.
	 */
	public static final int SUBSCRIPTION = 4;

	/**
	 * Module allowing use of heartrate monitor.
	 */
	public static final int HEARTRATE = 5;

	/**
	 * Module allowing use of bike sensors
	 */
	public static final int BIKE_SENSORS = 6;
	/**
	 * Module allowing use of strides sensors
	 */
	public static final int STRIDES_SENSOR = 7;

	/**
	 * Wrapped module record. Every accessor reads its key from this object on each call; nothing
	 * is cached.
	 */
	private final JSONObject module;

	public Module(JSONObject module)
	{
		this.module = module;
	}

	public Module(String json) throws JSONException
	{
		this(new JSONObject(json));
	}

	/**
	 * Get whether or not the module has been opened for trial.
	 *
	 * @return <code>true</code> if it is opened for trail,
	 *         else <code>false</code>
	 */
	boolean getTrail() {
		// A missing "hasTrial" key, or one that is not a boolean, counts as no trial rather than
		// an error.
		boolean hasTrial = false;
		try {
			hasTrial = module.getBoolean("hasTrial");
		} catch (JSONException ignored) {}
		return hasTrial;
	}

	/**
	 * Get whether or not the module has a licence.
	 *
	 * @return <code>true</code> if it has a licence,
	 *         else <code>false</code>
	 */
	boolean getLicence() {
		// A missing "hasLicence" key, or one that is not a boolean, counts as no licence.
		boolean hasLicence = false;
		try {
			hasLicence = module.getBoolean("hasLicence");
		} catch (JSONException ignored) {}
		return hasLicence;
	}

	/**
	 * Get the time-stamp of when the licence expires.
	 *
	 * @return The time-stamp or <code>null</code> if there is no defined
	 *         expiration time.
	 */
	Long expLicence()
	{
		// A missing or non-numeric "licenceExpires" key yields null, which the checks below treat
		// as never expiring.
		Long expires = null;
		try
		{
			expires = module.getLong("licenceExpires");
		}
		catch (JSONException ignored) {}
		return expires;
	}

	/**
	 * Get the time-stamp of when the trial expires.
	 *
	 * @return The time-stamp or <code>null</code> if there is no defined
	 *         expiration time.
	 */
	Long expTrail()
	{
		Long expires = null;
		try
		{
			expires = module.getLong("trialExpires");
		}
		catch (JSONException ignored) {}
		return expires;
	}

	/**
	 * Get the module ID of the module.
	 *
	 * @return The module ID of the module.
	 * @throws JSONException If the specified module ID key is not
	 *                       available or it is not an integer.
	 */
	int getID() throws JSONException {
		// Unlike the other accessors, a missing or malformed ID propagates as an exception.
		return module.getInt("moduleId");
	}

	/**
	 * Check whether or not a module is valid, i.e. whether or not it is
	 * non-expired.
	 *
	 * @return <code>true</code> if it is valid, else <code>false</code>
	 */
	public static boolean isValid(Module module) {
		// A null module counts as invalid, so callers may pass an unknown lookup result directly.
		return module != null && module.isValid();
	}

	/**
	 * Check whether or not a module is valid, i.e. whether or not it is
	 * non-expired.
	 *
	 * @return <code>true</code> if it is valid, else <code>false</code>
	 */
	public static boolean isValid(int moduleId, Context c) {
		return isValid(Settings.getInstance().getModule1(c, moduleId));
	}

	/**
	 * Get a "execModule" information in "pretty" text form. Not suited for
	 * storing.
	 *
	 * @param c The current context.
	 * @param what Whether or not the resulting string should contain
	 *             information on whether the current license is trial or not
	 * @return A "pretty" string representation of this "execModule".
	 * @throws JSONException If one of the fields in this "execModule" that is
	 *                       accessed is empty (null) or has either the wrong
	 *                       type or is not available.
	 */
	public String toString(Context c, boolean what) throws JSONException
	{
		String result;
		switch (getID())
		{
			case FREE:
				result = "Free";
				break;
			case BIKE:
				result = "Bike";
				break;
			case PRO:
				result = "Pro";
				break;
			case SUBSCRIPTION:
				result = "Web subscription";
				break;
			case HEARTRATE:
				result = "Heart rate";
				break;
			case BIKE_SENSORS:
				result = "Bike sensors";
				break;
			case STRIDES_SENSOR:
				result = "Strides sensor";
				break;
			default:
				result = String.format("Unknown (%d)", getID());
		}
		// A day count is appended only to valid modules. The licence takes precedence over the
		// trial, and a module with no expiry time shows just its name.
		if (isValid())
		{
			if (getLicence() && expLicence() != null)
			{
				// Rounded to whole days. For example, 1.4 days becomes 1 ("one day"), while 0.4
				// days becomes 0, so no suffix is shown even though the module is still valid.
				final int daysRemaining = (int) Math.round(timestampToDays(expLicence()));
				if (daysRemaining > 0)
				{
					if (daysRemaining > 1) {
						try
						{
							result = String.format(
									"%s (%s)", result,
									c.getString(R.string.x_days_remaining, daysRemaining));
						}
						//current translation has invalid format thingy :)
						catch (final IllegalFormatFlagsException e)
						{
							Log.e("Module", "Current translation has invalid format thingy", e);
						}
					}
					else {
						try
						{
							result = String.format("%s (%s)", result, c.getString(R.string.one_day_remaining));
						}
						//current translation has invalid format thingy :)
						catch (final IllegalFormatFlagsException e)
						{
							Log.e("Module", "Current translation has invalid format thingy", e);
						}
					}
				}
			}
			else if (getTrail() && expTrail() != null)
			{
				final int daysRemaining =
						(int) Math.round(timestampToDays(expTrail()));
				if (daysRemaining > 0)
				{
					if (daysRemaining > 1) {
						result = String.format("%s (%s)", result, c.getString(R.string.x_days_remaining, daysRemaining));
					}
					else {
						result = String.format("%s (%s)", result, c.getString(R.string.one_day_remaining));
					}
					// The trial label is added only when a day count was also shown.
					if (what) {
						result = String.format("%s (%s)", result, c.getString(R.string.trial));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Converts a time-stamp into how many days there are between the time of
	 * the time-stamp and now.
	 *
	 * @param timestamp The time-stamp.
	 * @return The number of days between now and the time-stamp.
	 */
	private static double timestampToDays(final long timestamp)
	{
		// Positive for a future time stamp, negative for a past one. For example, 172,800,000 ms
		// ahead / 1000 / 3600 / 24 = 2.0 days.
		return ((double) (timestamp - System.currentTimeMillis()) / 1000d)
				/ 3600d / 24d;
	}

	/**
	 * Get how many days are left on the licence.
	 *
	 * @return The number of days that are left on the licence, or
	 *         <code>Double.POSITIVE_INFINITY</code> if there is an infinite
	 *         amount of days left on the licence and <code>null</code> if there
	 *         is no licence.
	 */
	Double licenceDaysRemaining()
	{
		// A licence without an expiry time means unlimited days; having no licence at all gives
		// null.
		return getLicence() ? expLicence() != null ? Module
				.timestampToDays(expLicence()) : (Double) Double.POSITIVE_INFINITY
				: null;
	}

	/**
	 * Get how many days are left on the trial.
	 *
	 * @return The number of days that are left on the trial, or
	 *         <code>Double.POSITIVE_INFINITY</code> if there is an infinite
	 *         amount of days left on the trial and <code>null</code> if there
	 *         is no trial.
	 */
	Double trialDaysRemaining()
	{
		return getTrail() ? expTrail() != null ? timestampToDays(expTrail())
				: (Double) Double.POSITIVE_INFINITY : null;
	}

	/**
	 * Get how many days there are left on this module/licence/trial. (May be
	 * either the license or trial time-frame left on the module)
	 *
	 * @return How many days there are left on this module/licence/trial. (May
	 *         be either the license or trial time-frame left on the module, or
	 *         <code>Double.POSITIVE_INFINITY</code>, if it is infinite)
	 */
	public Double daysRemaining()
	{
		final Double licence = licenceDaysRemaining();
		// The negated >= test also routes NaN here. An expired (negative) licence falls back to
		// the trial figure, which may itself be null.
		if (licence == null || !(licence >= 0.0)) {
			return trialDaysRemaining();
		}
		else {
			return licence;
		}
	}

	boolean isValid() {
		// A module is usable if either its licence or its trial has not expired.
		return checkLicence() || checkTrial();
	}

	/**
	 * Check whether or not the trail of this module is still valid (i.e. if it
	 * has not expired).
	 *
	 * @return <code>true</code> if the trail of this module is still valid (i.e. if it
	 *         has not expired), else <code>false</code>
	 */
	boolean checkTrial() {
		// A null expiry means no end; otherwise the expiry time stamp is compared with now in
		// milliseconds.
		return getTrail() && (expTrail() == null || (expTrail() > System.currentTimeMillis()));
	}

	/**
	 * Check whether or not the licence of this module is still valid (i.e. if it
	 * has not expired).
	 *
	 * @return <code>true</code> if the licence of this module is still valid (i.e. if it
	 *         has not expired), else <code>false</code>
	 */
	boolean checkLicence() {
		return getLicence() && (expLicence() == null || (expLicence() > System.currentTimeMillis()));
	}

	/**
	 * Get a available modules information in "pretty" text form. Not suited for
	 * storing.
	 *
	 * @param c The current context.
	 * @return A "pretty" string representation of the users available modules.
	 */
	public static String toString(Context c)
	{
		final StringBuilder text = new StringBuilder(c.getString(R.string.available_modules) + ":");
		// Invalid modules and PRO are left out. A module whose fields cannot be read is logged and
		// skipped, so the header line is always returned.
		for (final Module n : Settings.getInstance().getModules(c))
		{
			if (isValid(n)) {
				try {
					if (n.getID() != Module.PRO) {
						text.append("\n").append(n.toString(c, true));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return text.toString();
	}

	/**
	 * Gets an array with all the "execModule" IDs that the application supports
	 * (and all user should have). For certain devices some modules might be
	 * omitted.
	 *
	 * @param c The current context.
	 * @return An array with all the "execModule" IDs that the application
	 *         supports (and all user should have). For certain devices some
	 *         modules might be omitted.
	 */
	public static @NotNull int[] getApplicableModuleIDs(@NotNull Context c) {
		// Capacity 3 matches the most optional modules that can be added below.
		final List<Integer> additionalModules = new ArrayList<>(3);
		// HEARTRATE needs SDK level 5 or higher; the two sensor modules additionally need ANT
		// support on the device.
		if (Build.VERSION.SDK_INT >= 5)
		{
			additionalModules.add(HEARTRATE);
			if (AntInterface.hasAntSupport(c))
			{
				Collections.addAll(additionalModules, BIKE_SENSORS, STRIDES_SENSOR);
			}
		}
		// The four base IDs always come first. With ANT support the result is [1,2,3,4,5,6,7];
		// with SDK 5+ but no ANT it is [1,2,3,4,5].
		final int[] result = new int[additionalModules.size() + 4];
		result[0] = FREE;
		result[1] = BIKE;
		result[2] = PRO;
		result[3] = SUBSCRIPTION;
		// Each entry lands at i + 4, so the list order is kept despite the reverse loop.
		for (int i = additionalModules.size() - 1; i >= 0; i--)
		{
			result[i + 4] = additionalModules.get(i);
		}
		return result;
	}
}
