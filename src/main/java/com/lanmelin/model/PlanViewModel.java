/*
 * Supplies a plan screen with a workout plan's progress figures. The constructor parses the plan
 * JSON cached in Settings and copies its numbers into fields through setValues. A background
 * WebTask then fetches the active plan over HTTP with the given cookie, stores it back in
 * Settings, reruns setValues and sends empty message 0 to the handler. Display getters format
 * those fields and return "-" or 0 while no plan JSON is held, while the isBehindPlan methods read
 * the behind and total keys straight from the JSON.
 */
package com.lanmelin.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.galberia.model.IActivityType;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.providers.Hosts;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.TimeDateUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanViewModel {
	private static final String TAG = "PlanViewModel";

	/**
	 * Passed through Hosts.url before each GET; the response body is read as a single line of
	 * JSON.
	 */
	private static final String ACTIVE_PLAN_URL = "https://fitness-portal.example/API/GetActivePlan?format=json";
	/**
	 * used by getProgress (progress=true is actual progress, false is expected
	 * progress)
	 */
	public final static boolean ACTUAL = true;
	/**
	 * Getters compare their flag with ACTUAL, so EXPECTED and REMAINING, both false, select the
	 * same expected or remaining branch.
	 */
	public final static boolean EXPECTED = false;
	/**
	 * used by getNumberOfWorkoutsToString, getDistanceToString, getTimeToString
	 * and getCalories
	 */
	public final static boolean REMAINING = false;
	/**
	 * used by isBehindPlan... functions
	 */
	public final static int ARROW_DOWN = 1;// progress is behind
	/**
	 * Returned when there is no plan, the matching total is 0, the plan has no end date, or the
	 * JSON lacks a key.
	 */
	private final static int ARROW_GONE = 0;// progress is on good level
	public final static int ARROW_UP = 2;// progress is ahead
	private JSONObject jsonString;
	private JSONArray activitiesJsonArray;
	private LinkedList<IActivityType> activities;
	private double actualDistance = 0;
	private long actualTime = 0; // [s]
	private double actualCalories = 0;
	private int actualNumberOfWorkouts = 0;
	private long actualPeriod = 0; // [d]
	/**
	 * These hold percentages: setValues multiplies the JSON fraction by 100, so 0.42 becomes 42.0.
	 */
	private double actualProgress = 0; // [%]
	private double expectedProgress = 0; // [%]
	private double remainingDistance = 0;
	private long remainingTime = 0; // [s]
	private long remainingPeriod = 0; // [d]
	private double remainingCalories = 0;
	private int remainingNumberOfWorkouts = 0;
	/**
	 * Only setValues sets this, and only to true, when dateEnd is present and not null; nothing
	 * here resets it to false.
	 */
	private boolean hasEndDate;
	private Context cntx;
	private Handler jsonFromInternetHandler;
	private String cookie;

	public PlanViewModel(SportyPalActivity cntx, String cookie,
			Handler jsonFromInternetHandler, boolean fromSettingsActivity) {
		// With fromSettingsActivity true nothing is set up, so jsonString stays null and the
		// display getters return "-" or 0.
		if (!fromSettingsActivity) {
			this.cntx = cntx;
			this.cookie = cookie;
			this.jsonFromInternetHandler = jsonFromInternetHandler;
			activities = new LinkedList<IActivityType>();
			try {
				jsonString = new JSONObject(Settings.getInstance()
						.getJsonPlanString(this.cntx));
			} catch (Exception e) {
			}
			// Runs on the cached plan first so the getters have values before the download
			// completes.
			setValues();
			new WebTask(cntx) {

				// returns true when a new plan was downloaded and applied,
				// false otherwise
				protected Boolean doInBackground(Void... params) {
					activities = new LinkedList<IActivityType>();
					ConnectivityManager connec = (ConnectivityManager) PlanViewModel.this.cntx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					try {
						// Downloads only if either queried network is CONNECTED; an exception
						// during this check falls to the catch below and yields false.
						if (connec != null
								&& (connec.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED || connec
										.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED)) {
							URL urlAddress = new URL(
									Hosts.url(ACTIVE_PLAN_URL));
							URLConnection connection = urlAddress
									.openConnection();
							HttpURLConnection httpConnection = (HttpURLConnection) connection;
							httpConnection.setRequestMethod("GET");
							httpConnection.setRequestProperty(
									"Content-Language", "en-US");
							httpConnection.setRequestProperty("Content-Type",
									"text; charset=\"utf-8\"");
							httpConnection.setRequestProperty("Cookie", cookie);
							httpConnection.setUseCaches(false);
							httpConnection.setDoInput(true);
							httpConnection.setDoOutput(false);
							httpConnection.connect();
							int responseCode = httpConnection
									.getResponseCode();
							// On a non-200 status the cached plan is reparsed but setValues is not
							// rerun, so the fields keep their values from construction.
							if (responseCode != 200) {
								jsonString = new JSONObject(Settings
										.getInstance().getJsonPlanString(
												PlanViewModel.this.cntx));
								Log.w(TAG, "Unable to retrieve online plan (HTTP status "
										+ responseCode + ")");
								return false;
							}

							// buffered reading input stream from web page
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(httpConnection
											.getInputStream()));
							// Only the first line of the body is parsed, so the whole JSON has to
							// arrive on one line.
							jsonString = new JSONObject(reader.readLine());
							Settings.getInstance().setJsonPlanString(
									PlanViewModel.this.cntx,
									jsonString.toString());
							reader.close();
							httpConnection.disconnect();
							// Fields are refreshed before the handler is notified, so its receiver
							// reads the new values; both steps run on the background thread.
							setValues();
							jsonFromInternetHandler.sendEmptyMessage(0);
							return true;
						} else {
							Log.w(TAG, "Unable to retrieve online plan (no connection)");
							return false;
						}
					} catch (Exception ex) {
						Log.w(TAG, "Unable to retrieve online plan", ex);
						return false;
					}
				}

				@Override
				protected void onPreExecute() {
					// empty

				}

				@Override
				protected void onPostExecute(Boolean result) {

				}
			}.execute();
		}

	}

	/**
	 * Copies plan numbers from jsonString into the fields, but only when workoutTypes is present
	 * and not null; times are in seconds and periods in days. A missing key throws JSONException
	 * and stops the copy partway, so fields before that key hold new values and later ones keep
	 * their old values.
	 */
	private void setValues() {
		if (jsonString != null) {
			try {
				if (!jsonString.isNull("workoutTypes")) {
					actualNumberOfWorkouts = jsonString.getInt("actualCount");
					actualDistance = jsonString.getDouble("actualDistance");
					actualTime = jsonString.getInt("actualTime");
					actualCalories = jsonString.getInt("actualCalories");
					actualPeriod = jsonString.getInt("actualPeriod");
					activitiesJsonArray = jsonString
							.getJSONArray("workoutTypes");

					actualProgress = jsonString.getDouble("actualProgress") * 100;
					expectedProgress = jsonString
							.getDouble("expectedProgress") * 100;
					remainingNumberOfWorkouts = jsonString
							.getInt("remainingCount");
					remainingDistance = jsonString
							.getDouble("remainingDistance");
					remainingTime = jsonString.getLong("remainingTime");
					remainingCalories = jsonString.getInt("remainingCalories");
					remainingPeriod = jsonString.getInt("remainingPeriod");

					if (!jsonString.isNull("dateEnd"))
						hasEndDate = true;
				} else {
					Log.i(TAG, "No valid plan (workoutTypes is null or missing)");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing plan JSON", e);
				Log.e(TAG, "Dumping JSON:");
				Log.e(TAG, jsonString.toString());
			} catch (NullPointerException e) {
				Log.e(TAG, "Error setting plan values", e);
			}
		} else {
			Log.w(TAG, "No plan to set values by (probably going to get a new one soon)");
		}
	}

	/**
	 * 
	 * @param plan
	 *            ACTUAL progress or EXPECTED progress percentage
	 * @return progress percentage; the actual progress is negated when it is
	 *         not ahead of the expected progress
	 */

	public int getProgress(boolean plan) {
		// Actual progress is returned negative unless it exceeds expected: actual 30 with expected
		// 50 gives -30, while 60 with 50 gives 60. The cast truncates, so 42.9 becomes 42.
		if (jsonString == null)
			return 0;
		else if (plan == ACTUAL) {
			if (actualProgress > expectedProgress)
				return (int) actualProgress;
			else
				return (int) -actualProgress;
		} else
			return (int) expectedProgress;
	}

	/**
	 * Appends each workoutTypes code, mapped by ActivityType.fromInt, unless it is already listed,
	 * so [1, 1, 2] adds two entries. The same list is kept across calls; an invalid code ends the
	 * loop and keeps the types before it.
	 */
	public LinkedList<IActivityType> getActivityTypes() {
		try {
			if (activitiesJsonArray != null) {
				for (int i = 0; i < activitiesJsonArray.length(); i++) {
					if (!activities.contains(ActivityType
							.fromInt(activitiesJsonArray.getInt(i)))) {
						activities.add(ActivityType.fromInt(activitiesJsonArray
								.getInt(i)));
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Invalid activity type received in plan", e);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing plan JSON", e);
		}
		return activities;
	}

	/**
	 * The actual count is shown even when it is 0, while a remaining count of 0 or less shows "-".
	 */
	public String getNumberOfWorkoutsToString(boolean plan) {
		if (jsonString == null)
			return "-";
		else if (plan == ACTUAL) {
			return String.valueOf(actualNumberOfWorkouts);
		} else
			return (remainingNumberOfWorkouts > 0) ? String
					.valueOf(remainingNumberOfWorkouts) : "-";

	}

	/**
	 * Non-positive distances show "-"; other distances go to StringUtils with the unit setting
	 * read from Settings.
	 */
	public String getDistanceToString(boolean plan) {
		if (jsonString == null)
			return "-";
		else if (plan == ACTUAL) {
			return (actualDistance > 0) ? StringUtils
					.distanceToKmDistanceString(actualDistance, Settings
							.getInstance().getMetricDistance(cntx))
					: "-";
		} else
			return (remainingDistance > 0) ? StringUtils
					.distanceToKmDistanceString(remainingDistance, Settings
							.getInstance().getMetricDistance(cntx)) : "-";
	}

	/**
	 * getInt truncates totalDistance, so a total of 0.5 counts as 0 and yields ARROW_GONE. A
	 * behindDistance of 0 or less yields ARROW_UP.
	 */
	public int isBehindPlanDistance() {
		try {
			if (jsonString == null || jsonString.getInt("totalDistance") == 0
					|| hasEndDate == false)
				return ARROW_GONE;
			else if (jsonString.getDouble("behindDistance") > 0)
				return ARROW_DOWN;
			else
				return ARROW_UP;
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing plan JSON", e);
		}
		return ARROW_GONE;
	}

	/**
	 * There is no zero check here: a time of 0 is still converted, and only a missing plan shows
	 * "-".
	 */
	public String getTimeToString(boolean plan) {
		if (jsonString == null)
			return "-";
		else if (plan == ACTUAL) {
			return TimeDateUtils.convertSecondsToHoursMinutes(actualTime);
		} else
			return TimeDateUtils.convertSecondsToHoursMinutes(remainingTime);
	}

	public int isBehindPlanTime() {
		try {
			if (jsonString == null || jsonString.getInt("totalTime") == 0
					|| hasEndDate == false)
				return ARROW_GONE;
			else if (jsonString.getLong("behindTime") > 0)
				return ARROW_DOWN;
			else
				return ARROW_UP;
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing plan JSON", e);
		}
		return ARROW_GONE;
	}

	/**
	 * Values are formatted with no decimals and rounded, so 123.6 shows "124"; values of 0 or less
	 * show "-".
	 */
	public String getCalories(boolean plan) {
		if (jsonString == null)
			return "-";
		else if (plan == ACTUAL) {
			return (actualCalories > 0) ? String.format("%.0f", actualCalories)
					: "-";
		} else
			return (remainingCalories > 0) ? String.format("%.0f",
					remainingCalories) : "-";
	}

	public int isBehindPlanCalories() {
		try {
			if (jsonString == null || jsonString.getInt("totalCalories") == 0
					|| hasEndDate == false)
				return ARROW_GONE;
			else if (jsonString.getInt("behindCalories") > 0)
				return ARROW_DOWN;
			else
				return ARROW_UP;
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing plan JSON", e);
		}
		return ARROW_GONE;
	}

	/**
	 * Periods are counted in days and converted by TimeDateUtils; like the time getter, this has
	 * no zero check.
	 */
	public String getPeriod(boolean plan) {
		if (jsonString == null)
			return "-";
		else if (plan == ACTUAL)
			return TimeDateUtils.convertDaysToDaysWeeks(actualPeriod);
		else
			return TimeDateUtils.convertDaysToDaysWeeks(remainingPeriod);
	}

}
