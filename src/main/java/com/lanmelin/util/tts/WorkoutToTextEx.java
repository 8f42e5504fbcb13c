/*
 * Turns workout figures and goal progress into short spoken sentences, with a bit mask of flags
 * choosing which parts to include. One shared instance is kept. Its language-support flag is read
 * once from the voice player when the instance is built and decides between string resources and
 * English literals for every part. msd is refreshed by each getInstance call and picks kilometers
 * at 0 and miles otherwise. The helpers pad their phrases with spaces, and cleanResult tidies the
 * assembled text before it is returned.
 */
package com.lanmelin.util.tts;

import android.content.Context;

import com.lanmelin.R;
import com.lanmelin.model.CurrentWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Useful methods for generating text that describes goal and status information,
 * for a language-immune voice interface
 *
 */
public class WorkoutToTextEx {
	private final Context c;
	private int msd;
	
	private final boolean isLanguageSupported;
	
	private static WorkoutToTextEx instance;
	public static WorkoutToTextEx getInstance(@NotNull Context c, int msd) {
		if(instance == null) {
			instance = new WorkoutToTextEx(c, msd);
		} else {
			instance.msd = msd;
		}
		return instance;
	}
	
	private WorkoutToTextEx(Context c, int msd) {
		this.c = c;
		isLanguageSupported = TextToSpeechVoicePlayer.getInstance(c).isCurrentLanguageSupported();
		this.msd = msd;
	}
	
	public String generateMessage(int flags, CurrentWorkout wo) {
		// The average heart rate is rounded to a whole number before being passed on.
		return generateMessage(flags, 
				wo.workout.getDistanceKM(msd), 
				wo.workout.totalTime, 
				wo.workout.getAvgSpeed(msd), 
				wo.getCurSpeed(msd), 
				wo.workout.getCalories(), 
				(int)Math.round(wo.workout.getAverageHeartrate(c)), 
				wo.getHR());
			
	}
	
	
	/**
	 * Generate a message from a workout, including all settings applied
	 */
	public String generateMessage(int flags, 
			double distance, 
			int time, 
			double avgSpeed, 
			double curSpeed, 
			double calories, 
			@Nullable Integer avgHr, 
			@Nullable Integer curHr) {
		
		Settings s = Settings.getInstance();
		
		// Time is spoken only when flag 2 is set and the time is positive; this also decides how
		// the distance part ends.
		boolean hasTime = checkFlag(flags, 2) && time > 0;
		boolean visiblePace = s.displayPace(c);
		
		StringBuilder result = new StringBuilder("");
		
		// Flag 1 adds the distance, followed by a joining word when time follows or by a full stop
		// when it does not.
		if (checkFlag(flags, 1)) {
			result.append(String.format("%s%s", convertDistance(distance), 
					(hasTime? 
						(isLanguageSupported? " " +c.getString(R.string.crossed_for)+" " : " in ") :
						"."
						)));
		}
		// With only flag 2 and 1830 seconds, this builds " 30 minutes and 30 seconds .", which
		// cleanResult turns into "30 minutes and 30 seconds.".
		if (hasTime) {
			result.append(convertTime(time));
			result.append(".");
			
		}
		// Flag 4 adds average pace or speed, depending on the pace display setting; an empty pace
		// string or a non-positive or infinite speed adds nothing.
		if((flags & 4) == 4) {
			if(visiblePace) {
				String valueString = convertPace(avgSpeed);
				if(valueString.length() > 0) {
					result.append(String.format(" %s %s.", 
							isLanguageSupported? 
								c.getString(R.string.average_pace_string) : 
								"average pace",
							valueString));
				}
			} else {
				if(avgSpeed > 0 && !Double.isInfinite(avgSpeed)) {
					result.append(String.format(" %s %s.", 
							isLanguageSupported? 
									c.getString(R.string.average_speed_string) : 
									"average speed",
									convertSpeed(avgSpeed)));
				}
			}
		}
		
		// Flag 0x20 does the same for the current speed.
		if((flags & 0x20) == 0x20) {
			if(visiblePace) {
				String valueString = convertPace(curSpeed);
				if(valueString.length() > 0) {
					result.append(String.format(" %s %s.", 
							isLanguageSupported? 
								c.getString(R.string.current_pace_string) : 
								"current pace",
							valueString));
				}
			} else {
				if(curSpeed > 0 && !Double.isInfinite(curSpeed)) {
					result.append(String.format(" %s %s.", 
							isLanguageSupported? 
									c.getString(R.string.current_speed_string) : 
									"current speed",
									convertSpeed(curSpeed)));
				}
			}
		}
		// Flags 8, 0x10 and 0x40 add calories, average heart rate and current heart rate. Each is
		// added only when its value is positive and, for heart rates, not null.
		if(checkFlag(flags, 8) && calories > 0) {
			result.append(convertCalories(calories));
		}
		if((flags & 0x10) == 0x10 && avgHr != null && avgHr > 0) {
			result.append(String.format(" %s %d %s.", 
					isLanguageSupported? 
							c.getString(R.string.avg_hr): 
								"average heart rate", 
					avgHr,
					isLanguageSupported? 
							c.getString(R.string.bpm): 
								"beats per minute"));
		}
		if((flags & 0x40) == 0x40 && curHr != null && curHr > 0) {
			result.append(String.format(" %s %d %s.", 
					isLanguageSupported? 
							c.getString(R.string.curr_hr): 
								"current heart rate", 
					curHr,
					isLanguageSupported? 
							c.getString(R.string.bpm): 
								"beats per minute"));
		}
		return cleanResult(result.toString());
	}

	/**
	 * Trims the ends and removes the doubled spaces and the spaces before full stops left by the
	 * helpers' padding.
	 */
	private static String cleanResult(@NotNull String result) {
		return result.trim().
				replace("  ", " ").
				replace(" .", ".");
	}


	private String convertTime(int seconds) {
		// Hours are not capped at a day: 90000 seconds gives 25 hours.
		int s = seconds % 60;
		int m = (seconds / 60) % 60;
		int h = seconds / 3600;
		
		StringBuilder result = new StringBuilder();
		String resH;
		String resM;
		String resS;
		String and;

		// The singular word is chosen only for a value of exactly 1.
		if(isLanguageSupported) {
			resH = c.getString((h != 1)? R.string.hours_string : R.string.hour_string);
			resM = c.getString((m != 1)? R.string.minutes : R.string.minute_string);
			resS = c.getString((s != 1)? R.string.seconds_string : R.string.second_string);
			and = c.getString(R.string.and_string);
		} else {
			resH = (h != 1)? "hours" : "hour";
			resM = (m != 1)? "minutes" : "minute";
			resS = (s != 1)? "seconds" : "second";
			and = "and";
		}
		
		boolean pH = h > 0;
		boolean pM = m > 0;
		boolean pS = s > 0;
		
		// "and" goes before the last part present: after hours when minutes end the time,
		// otherwise before seconds. 3660 gives " 1 hour and 1 minute ", and 0 seconds gives an
		// empty string.
		if(pH) {
			result.append(String.format(" %d %s ", h, resH));
			if(!pS && pM) {
				result.append(and);
			}
		}
		
		if(pM) {
			result.append(String.format(" %d %s ", m, resM));
		}
		
		if(pS) {
			if(pM || pH) {
				result.append(and);
			}
			result.append(String.format(" %d %s ", s, resS));
		}
		
		return result.toString();
	}

	private String convertCalories(double calories) {
		return String.format(" %d %s", 
				(int)Math.round(calories),
				isLanguageSupported? c.getString(R.string.calories): "calories");
	}

	private String convertDistance(double distance) {
		String resKm;
		String resMi;
		// The value is formatted with two decimals in the default locale; for the English
		// fallback, a comma decimal separator becomes a dot.
		String result = WorkoutToText.trimValue(String.format("%.2f", distance));
		
		if(isLanguageSupported) {
			resKm = c.getString(R.string.kilometers_string);
			resMi = c.getString(R.string.miles_string);
		} else {
			resKm = "kilometers";
			resMi = "miles";
			result = result.replace(",", ".");
		}
		
		return String.format("%s %s", result, (msd == 0? resKm : resMi));
	}


	private String convertSpeed(double speed) {
		String resKm;
		String resMi;

		// Same as convertDistance, but with one decimal and per-hour unit words.
		String result = WorkoutToText.trimValue(String.format("%.1f", speed));
		
		if(isLanguageSupported) {
			resKm = c.getString(R.string.kilometers_per_hour);
			resMi = c.getString(R.string.miles_per_hour);
		} else {
			resKm = "kilometers per hour";
			resMi = "miles per hour";
			result = result.replace(",", ".");
		}
			
		return String.format("%s %s", result, (msd == 0? resKm : resMi));
	}
	
	private String convertPace(double speed) {
		double _pace = Units.speedToPace(speed);
		// The integer part of the pace is taken as minutes, and the fraction times 60, truncated,
		// as seconds: 5.75 gives 5 minutes 45 seconds per kilometer.
		int pace_m = (int)_pace;
		int pace_s = (int) ((_pace - pace_m) * 60);
		
		String resM;
		String resS;
		String resPer;
		String resKm;
		String resMi;
		// A pace that truncates to 0 minutes and 0 seconds yields an empty string, which callers
		// treat as nothing to say.
		if(pace_m > 0 || pace_s > 0) {
			if(isLanguageSupported) {
				resM = c.getString(R.string.minutes);
				resS = c.getString(R.string.seconds_string);
				resPer = c.getString(R.string.per_string);
				resKm = c.getString(R.string.kilometer_string);
				resMi = c.getString(R.string.mile_string);
			} else {
				resM = "minutes";
				resS = "seconds";
				resPer = "per";
				resKm = "kilometer";
				resMi = "mile";
			}
			
			StringBuilder result = new StringBuilder();
			
			if(pace_m > 0) {
				result.append(String.format("%d %s ", pace_m, resM));
			}
			if(pace_s > 0) {
				result.append(String.format("%d %s ", pace_s, resS));
			}
			result.append(String.format("%s %s", resPer, (msd == 0? resKm : resMi)));
			
			return result.toString();
		}
		
		return "";
	}
	
	
	public String generateGoalMessage(int flags, int goalType, float percent, double diffDistance, int diffTime, double remaining) {
		StringBuilder result = new StringBuilder();

		// Flag 8192 adds the completed percentage, rounded to a whole number.
		if(checkFlag(flags, 8192)) {
			// Append the percentage completed result
			// e.g. "12%"
			result.append(String.format("%d %s", Math.round(percent), isLanguageSupported? c.getString(R.string.percent) : "percent"));
			result.append(". "); // FORMATTING
		}
		
		// Flag 128 with a non-zero distance difference reports being ahead or behind. The sign of
		// diffDistance decides the direction, and when behind, both differences are negated before
		// they are spoken.
		if(checkFlag(flags, 128) && (diffDistance != 0D)) {
			boolean ahead = diffDistance > 0;
			boolean hasNumbers = false;
			// Flags 2048 and 1024 add the distance and time gaps. When either is present, the
			// shorter ahead or behind word follows them; otherwise a full phrase stands alone.
			if(checkFlag(flags, 2048)) {
				// Append the distance difference
				// e.g. ".038 miles"
				result.append(convertDistance(ahead? diffDistance : -diffDistance)).append(" ");
				hasNumbers = true;
			}
			if(checkFlag(flags, 1024) && diffTime != 0) {
				// Append the time difference
				// e.g. "12 Seconds"
				result.append(convertTime(ahead? diffTime : -diffTime)).append(" ");
				hasNumbers = true;
			}
			
			if(hasNumbers) {
				if(ahead) {
					result.append(isLanguageSupported? c.getString(R.string.ahead_clean) : "ahead");
				} else {
					result.append(isLanguageSupported? c.getString(R.string.behind_clean) : "behind");
				}
			} else {
				if(ahead) {
					result.append(isLanguageSupported? c.getString(R.string.ahead) : "you are ahead");
				} else {
					result.append(isLanguageSupported? c.getString(R.string.behind) : "you are behind");
				}
			}
			result.append(". ");
		}
		
		// Flag 512 adds a positive remaining amount in the unit of the goal type: 1 and 3
		// distance, 2 time in truncated seconds, 4 calories. Other types add nothing, not even the
		// remaining word.
		if(checkFlag(flags, 512) && (remaining > 0)) {
			boolean hasDescription = true;
			
			// Append the remaining distance, time, or calories
			switch(goalType) {
			case 1:
			case 3:
				result.append(convertDistance(remaining));
				break;
			case 2:
				result.append(convertTime((int)remaining));
				break;
			case 4:
				result.append(convertCalories(remaining));
				break;
			default:
				hasDescription = false;
			}
			
			if(hasDescription) {
				result.append(" ").append(isLanguageSupported? c.getString(R.string.remaining) : "remaining").append(".");
			}
		}
		
		return cleanResult(result.toString());
	}



	/**
	 * True only when every bit of mask is set in flags.
	 */
	private static boolean checkFlag(int flags, int mask) {
		return (flags & mask) == mask;
	}
}
