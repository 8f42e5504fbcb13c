/*
 * Holds one user's profile (email, weight in kilograms, height in centimetres, birth date string,
 * gender code, heart-rate and VO2 max settings) and derives defaults from it. Unset heart rates
 * fall back to estimates: age comes from the birth date, the maximum from age, and the resting
 * rate from the maximum, so the date feeds all three. Unit-aware getters and setters take an index
 * into the arrays of Units, 0 for metric and 1 for imperial. Static helpers split "year-month-day"
 * or "year/month/day" strings and check nickname part lengths.
 */
package com.lanmelin.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserInfo {

	public static class NicknameParseException extends ParseException {

		private static final long serialVersionUID = 537453526512563893L;

		private final String nickname;

		private final int firstSpace;

		private final int lastSpace;

		/**
		 * The error offset reported by getErrorOffset is the first space index, and the original
		 * exception is kept as the cause.
		 */
		public NicknameParseException(final String nickname,
				final int firstSpace, final int lastSpace, Throwable cause) {
			super(String.format("Could not parse nickname \"%s\" (%d, %d)",
					nickname, firstSpace, lastSpace), firstSpace);
			this.initCause(cause);
			this.nickname = nickname;
			this.firstSpace = firstSpace;
			this.lastSpace = lastSpace;
		}

		public String getNickname() {
			return nickname;
		}

		public int getFirstSpace() {
			return firstSpace;
		}

		public int getLastSpace() {
			return lastSpace;
		}

	}

	public static final int DEFAULT_AGE = 30;

	public static final String DEFAULT_EMAIL = "unknownuser@fitness.example";

	public static final int MALE = 1;
	public static final int FEMALE = 0;

	/** Email of the demo account */
	private static final String DEMO_USER = "demo@fitness.example";
	/** Supported date delimiters */
	private static final String[] DATE_DELIMITERS = { "-", "/" };

	public String email;
	public String name;
	public String password;
	public double weight;
	public String date;
	public int gener;
	/**
	 * -1 marks "not set", which makes getVo2max return a gender-based default instead.
	 */
	public double vo2max = -1;
	public long id;
	public double height; // in centimeters
	public boolean isRegistered;

	/**
	 * Null means not set by the user, so the getters estimate a value.
	 */
	private Integer maxHr;
	private Integer restingHr;

	/**
	 * @return Maximal heart rate from the user settings or the estimated
	 *         default one
	 */
	public int getMaxHr() {
		return maxHr != null ? maxHr.intValue() : (int) Math
				.round(getEstimatedHRMax());
	}

	public void setMaxHr(@Nullable final Integer val) {
		maxHr = val;
	}

	public int getRestingHr() {
		// Defaults to 40% of the maximal rate: a maximum of 185 gives round(74.0) = 74.
		return restingHr != null ? restingHr.intValue() : (int) Math
				.round(getMaxHr() * 0.4);
	}

	public void setRestingHr(@Nullable final Integer val) {
		restingHr = val;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns the stored value unless it is still -1; the default is 35 for FEMALE, 40 for MALE,
	 * and 0 with a warning for any other code.
	 */
	public double getVo2max() {
		if (vo2max != -1) {
			return vo2max;
		} else {
			if (gener == FEMALE) {
				return 35;
			} else if (gener == MALE) {
				return 40;
			} else {
				Log.w("UserInfo", "Unknown gender " + gener
						+ " when getting default VO2 max, returning 0");
				return 0;
			}
		}
	}

	public void setVo2max(double vo2max) {
		this.vo2max = vo2max;
	}

	public int getGener() {
		return gener;
	}

	public void setGener(int gener) {
		this.gener = gener;
	}

	// /////////////// Units conversion //////////////////////

	public double getWeight(int units) {
		// Converts kilograms with the unit factor and rounds to one decimal: 70 kg in units 1 is
		// 154.32 lbs, times 10 rounds to 1543, giving 154.3.
		return (double) Math.round((weight * Units.KG_TO_LBS[units]) * 10) / 10;
	}

	public double getHeightCMFT(int units) {
		// In imperial only whole feet are returned: 180 cm times 0.0328 is 5.905, floored to 5,
		// and getHeightInches gives the rest.
		return units == 0 ? height : Math.floor(height * Units.CM_TO_FT[units]);
	}
	
	public double getHeightInches(double cm) {
		// Subtracts the passed whole feet, in centimetres, from the height and rounds the rest to
		// inches: 180 - 5 * 30.48 = 27.6 cm, about 10.87, so 11.
		return Math.round((height-Units.FT_TO_CM*cm)*Units.CM_TO_IN);
	}

	public void setWeight(double weight, int units) {
		// Always stores kilograms; in units 1 the input is pounds, so 154.3 becomes about 69.99.
		this.weight = weight * Units.LBS_TO_KG[units];
	}

	public void setHeigth(double cm, double inches, int units) {
		// Imperial input is feet plus inches, floored to whole centimetres: 5 ft 11 in is 152.4 +
		// 27.94 = 180.34, stored as 180.
		this.height = units == 0 ? cm : Math.floor(cm * Units.FT_TO_CM + inches
				* Units.IN_TO_CM);
	}

	public int getAge() {
		int age = DEFAULT_AGE;
		// A null date or the literal text "null" keeps DEFAULT_AGE; a date with no supported
		// delimiter makes splitDate throw, and non-numeric or missing parts throw from
		// Integer.valueOf or the array index.
		if (date != null && !date.equalsIgnoreCase("null")) {
			String[] res = splitDate(date);
			Calendar cur = Calendar.getInstance();
			Calendar born = Calendar.getInstance();
			// Calendar months are zero-based, hence the minus one; the time of day stays as it is
			// now.
			born.set(Integer.valueOf(res[0]).intValue(), Integer.valueOf(
					res[1]).intValue() - 1, Integer.valueOf(res[2]).intValue());
			cur.setTimeInMillis(System.currentTimeMillis());
			// Divides elapsed milliseconds by an average Gregorian year of 365.2425 days
			// (31,556,952,000 ms) and truncates to whole years.
			age = (int) ((System.currentTimeMillis() - born.getTimeInMillis()) / 31556952000L);
		}
		return age;
	}

	/**
	 * @return Estimated maximal heart rate for current or default user age
	 */
	private double getEstimatedHRMax() {
		// Age 30 gives 205.8 - 20.55 = 185.25, which getMaxHr rounds to 185.
		return 205.8 - 0.685 * getAge();
	}

	/**
	 * @return true only if actual user's email equals to the demo one
	 */
	public boolean isDemo() {
		// The comparison ignores case; a null email throws NullPointerException.
		return email.equalsIgnoreCase(DEMO_USER);
	}

	/**
	 * @param date
	 * @return Date field splitted into String[] {year, month, day}
	 * @throws IllegalArgumentException
	 *             if the date passed does not match any of the supported
	 *             delimiter (see {@link #DATE_DELIMITERS})
	 */
	public static String[] splitDate(final String date)
			throws IllegalArgumentException {
		// Delimiters are tried in order, so a string containing both is split on "-"; String.split
		// treats the delimiter as a regular expression.
		for (final String delim : DATE_DELIMITERS) {
			if (date.contains(delim)) {
				return date.split(delim);
			}
		}
		throw new IllegalArgumentException(date + " could not be converted to a date");
	}
	
	/**
	 * @param nickname
	 * @return true if the trimmed nickname is shorter than 50 characters and
	 *         its first, middle and last space-separated parts are each
	 *         shorter than 20 characters
	 */
	public static boolean checkNickname(@NotNull final String nickname)
			throws NicknameParseException {
		// The annotation alone does not stop a null at run time, so it is checked explicitly.
		if (nickname == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"nickname", "com/lanmelin/model/UserInfo", "checkNickname"));
		}

		final String nick = nickname.trim();

		if (nick.length() >= 50) {
			return false;
		}

		boolean ret;

		final int firstSpaceIdx = nick.indexOf(' ');
		final int lastSpaceIdx = nick.lastIndexOf(' ');

		if (firstSpaceIdx == -1) {
			ret = nick.length() < 20;
		} else {
			try {
				// With two or more spaces the middle part runs from the first to the last space
				// and may itself hold spaces: "Anna Maria von Berg" gives "Anna", "Maria von",
				// "Berg".
				if (firstSpaceIdx != lastSpaceIdx) {
					ret = nick.substring(0, firstSpaceIdx).length() < 20
							&& nick.substring((firstSpaceIdx + 1),
									lastSpaceIdx).length() < 20
							&& nick.substring((lastSpaceIdx + 1)).length() < 20;
				} else {
					ret = nick.substring(0, firstSpaceIdx).length() < 20
							&& nick.substring(firstSpaceIdx + 1).length() < 20;
				}
			} catch (StringIndexOutOfBoundsException e) {
				// The failure is logged and rethrown as NicknameParseException carrying both space
				// indices.
				Log.e("UserInfo", "Could not parse nickname \"" + nick + "\" as a nickname", e);
				throw new NicknameParseException(nick, firstSpaceIdx,
						lastSpaceIdx, e);
			}
		}
		return ret;

	}

	public static int getYear(@NotNull final String[] splitDate) {
		if (splitDate == null) {
			throw new IllegalArgumentException(
					String
							.format(
									"Argument for @NotNull parameter '%s' of %s.%s must not be null",
									"splitDate", "com/lanmelin/model/UserInfo",
									"getYear"));
		}
		return Integer.valueOf(splitDate[0]);
	}

	public static int getMonth(@NotNull final String[] splitDate) {
		if (splitDate == null) {
			throw new IllegalArgumentException(
					String
							.format(
									"Argument for @NotNull parameter '%s' of %s.%s must not be null",
									"splitDate", "com/lanmelin/model/UserInfo",
									"getMonth"));
		}
		// Returns a zero-based month for Calendar: "1990-03-15" gives 2.
		return Integer.valueOf(splitDate[1]) - 1;
	}

	public static int getDay(@NotNull final String[] splitDate) {
		if (splitDate == null) {
			throw new IllegalArgumentException(
					String
							.format(
									"Argument for @NotNull parameter '%s' of %s.%s must not be null",
									"splitDate", "com/lanmelin/model/UserInfo",
									"getDay"));
		}
		return Integer.valueOf(splitDate[2]);
	}

}
