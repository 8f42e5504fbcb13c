/*
 * Builds the XML text sent for user accounts, licences, GPS workouts and indoor workouts, and
 * writes GPX track files. Each builder appends fragments from the small tag helpers to a
 * StringBuilder and returns the whole string, while makeGPXFile streams the same kind of fragments
 * straight to an OutputStream. The tag helpers are used in pairs: openTag starts a tag, addAttr
 * appends escaped attributes, and closeTag or closeEndTag finishes it. Only the workout and indoor
 * builders add the versioned root element from getVersionInfoHeader, and they close it themselves
 * at the end.
 */
package com.lanmelin.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jaldetec.controllers.ExerciseController;
import com.jaldetec.model.Exercise;
import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * Controller for creating XML files
 */
public class XMLController {
	/**
	 * XML declaration; every fragment here ends in CRLF.
	 */
	private static final String XML_HEADER1 = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	/**
	 * Opens the root element with the app version and the device name; workoutDataXML and
	 * UploadIndoor close it with makeClosedTag(SPORTY_PAL).
	 */
	private static final String XML_HEADER2 =
			"<SportyPal version=\"%s\" platform=\"Android\" device=\"%s\">\r\n";

	private static final String SPORTY_PAL = "SportyPal";
	private static final String USER_INFO = "UserInfo";
	private static final String NAME = "Nickname";
	private static final String EMAIL = "Email";
	private static final String WEIGHT = "Weight";
	private static final String HEIGHT = "Height";
	private static final String PASSWORD = "Password";
	private static final String BIRTHDAY = "Birthday";
	private static final String GENDER = "Gender";
	private static final String FEMALE = "Female";
	private static final String MALE = "Male";
	private static final String MAX_HR = "MaxHeartRate";
	private static final String MIN_HR = "RestHeartRate";
	private static final String VO2MAX="VO2Max";
	
	private static final String LICENCE = "Licence";
	private static final String KEY = "Key";

	private static final String WORKOUT = "Workout";
	private static final String USER_ID = "userId";
	private static final String WF_TYPE = "workType";
	private static final String WF_DATE = "date";
	private static final String WF_DISTANCE = "distance";
	private static final String WF_TIME = "time";
	private static final String WF_AVG_SPEED = "avgSpeed";
	private static final String WF_CALORIES = "calories";

	private static final String PART = "Part";
	private static final String PAUSE = "isPause";
	private static final String PART_ID = "id";
	
	private static final String COORDINATE = "Coord";
	private static final String LAT = "lat";
	private static final String LON = "lng";
	private static final String ALT = "alt";
	private static final String CP = "isCP";
	private static final String HR = "hr";
	private static final String TS = "ts";
	
	/**
	 * @return XML header info with version and device name 
	 */
	private static String getVersionInfoHeader(@NotNull final Context c){
		// If the package lookup fails, the stack trace is printed and the empty string is
		// returned, so no root opening tag is written.
		String infoHeader = "";
		try {
			infoHeader = String.format(XML_HEADER2,
					c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName,
					Build.DEVICE );
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return infoHeader;
	}

	/**
	 * Unchecked, because it extends IllegalStateException; it carries the object that changed
	 * while its XML was being built so that the caller can see which object it was.
	 */
	public static class ObjectModifiedException extends IllegalStateException {

		public final Object modifiedObject;

		public ObjectModifiedException(String msg, Object object, Throwable t) {
			super(msg, t);
			this.modifiedObject = object;
		}
	}

	// Escapes XML special characters in text and attribute values
	private static String escape(String value){
		// Null passes through, and String.format in the helpers then prints it as the text "null".
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again; for example "a<b" becomes "a&lt;b".
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Leading space included, so attributes can be chained: addAttr("lat", "1.5") gives
	 * lat="1.5".
	 */
	private static String addAttr(String att, String value){
		return String.format(" %s=\"%s\"", att, escape(value));
	}
	private static String closeEndTag(){
		return "/>\r\n";
	}
	private static String closeTag(){
		return ">\r\n";
	}
	private static String makeClosedTag(String tag){
		return String.format("</%s>\r\n", tag);
	}
	private static String makeLine(String tag, String value){
		return String.format("<%s>%s</%s>\r\n", tag, escape(value),	tag);
	}
	private static String makeOpenTag(String tag){
		return String.format("<%s>\r\n", tag);
	}
	private static String openTag(String tag){
		return String.format("<%s", tag);
	}
	
	/**
	 * Full profile with a device attribute, email and password. Any gender value other than
	 * UserInfo.FEMALE is written as Male.
	 */
	public static String userInfoXML(@NotNull UserInfo user){
		StringBuilder xml = new StringBuilder();
		
		xml.append(XML_HEADER1);
		xml.append(openTag(USER_INFO));
		xml.append(addAttr("device", Build.DEVICE));
		xml.append(closeTag());
		
		xml.append(makeLine(NAME, user.name));
		xml.append(makeLine(EMAIL, user.email));
		xml.append(makeLine(WEIGHT, String.valueOf(user.weight)));
		// The cast to short drops any fractional part of the height.
		xml.append(makeLine(HEIGHT, String.valueOf((short)user.height)));
		xml.append(makeLine(PASSWORD, user.password));
		
		if (user.date != null){
			// Slashes become dashes, so a/b/c is sent as a-b-c.
			xml.append(makeLine(BIRTHDAY, user.date.replace('/', '-')));
		}
		
		xml.append(makeLine(GENDER, user.gener == UserInfo.FEMALE ? FEMALE : MALE));
		xml.append(makeLine(MAX_HR, String.valueOf(user.getMaxHr())));
		xml.append(makeLine(MIN_HR, String.valueOf(user.getRestingHr())));
		// -1.0 marks VO2max as unset, and the element is then left out.
		if(user.vo2max != -1.0){
			xml.append(makeLine(VO2MAX, String.valueOf(user.vo2max)));
		}
		xml.append(makeClosedTag(USER_INFO));

		return xml.toString();
	}

	/**
	 * Same body as userInfoXML but with no device attribute, email or password.
	 */
	public static String updateProfileXML(@NotNull UserInfo user){
		StringBuilder xml = new StringBuilder();
		
		xml.append(XML_HEADER1);
		xml.append(makeOpenTag(USER_INFO));
		
		xml.append(makeLine(NAME, user.name));
		
		xml.append(makeLine(WEIGHT, String.valueOf(user.weight)));
		xml.append(makeLine(HEIGHT, String.valueOf((short)user.height)));
		
		if (user.date != null){
			xml.append(makeLine(BIRTHDAY, user.date.replace('/', '-')));
		}
		
		xml.append(makeLine(GENDER, user.gener == UserInfo.FEMALE ? FEMALE : MALE));
		xml.append(makeLine(MAX_HR, String.valueOf(user.getMaxHr())));
		xml.append(makeLine(MIN_HR, String.valueOf(user.getRestingHr())));
		if(user.vo2max != -1.0){
			xml.append(makeLine(VO2MAX, String.valueOf(user.vo2max)));
		}
		xml.append(makeClosedTag(USER_INFO));
		
		return xml.toString();
	}
	
	/**
	 * Sends the licence key together with the user's email, under the element name Username.
	 */
	public static String bindLicence(@NotNull UserInfo user, String key){
		StringBuilder xml = new StringBuilder();
		xml.append(XML_HEADER1);
		
		xml.append(makeOpenTag(LICENCE));
		xml.append(makeLine(KEY, key));
		xml.append(makeLine("Username", user.email));
		xml.append(makeClosedTag(LICENCE));
		
		return xml.toString();
	}

	/**
	 * Only the credentials are sent, inside a UserInfo element that carries the device attribute.
	 */
	public static String login(String email, String password){
		StringBuilder xml = new StringBuilder();
		
		xml.append(XML_HEADER1);
		xml.append(openTag(USER_INFO));
		xml.append(addAttr("device", Build.DEVICE));
		xml.append(closeTag());
		
		xml.append(makeLine(EMAIL, email));
		xml.append(makeLine(PASSWORD, password));
		xml.append(makeClosedTag(USER_INFO));
		
		return xml.toString();
	}
	
	/**
	 * Heart-rate, cadence and distance support are looked up once before the loop and then decide
	 * which attributes each coordinate gets.
	 */
	public static String workoutDataXML(@NotNull Workout workout, @NotNull Context c) throws OutOfMemoryError  {
		boolean saveHr = workout.hasHeartrate(null, true);
		boolean saveCadance = workout.hasCadence(c);
		boolean hasValidDFS = workout.hasValidDFS(c);

		StringBuilder xml = new StringBuilder();
		
		xml.append(XML_HEADER1);
		xml.append(getVersionInfoHeader(c));
		xml.append(openTag(WORKOUT));
		xml.append(addAttr(USER_ID, String.valueOf(workout.email)));
		xml.append(addAttr(WF_TYPE, String.valueOf(workout.mActivityType)));
		xml.append(addAttr(WF_DATE, String.valueOf(workout.date)));
		xml.append(addAttr(WF_DISTANCE, String.valueOf(workout.distance)));
		xml.append(addAttr(WF_TIME, String.valueOf(workout.totalTime)));
		xml.append(addAttr(WF_AVG_SPEED, String.valueOf(workout.getAvgSpeedKMH())));
		xml.append(addAttr(WF_CALORIES, String.valueOf(workout.callories)));
		if(saveHr){
			xml.append(addAttr("avgHeartRate", String.valueOf(workout.getAverageHeartrate(null))));
		}
		if(workout.getTags() != null){
			xml.append(addAttr("tags", workout.getTags()));
		}
		xml.append(closeTag());
		
		// A Track element is written only for a positive track id.
		if (workout.trackId > 0){
			xml.append(makeLine("Track", String.valueOf(workout.trackId)));
		}
		
		// n is read once, so if the list shrinks during the loop, get throws and the error is
		// wrapped below. Sampling example: n = 7500 gives skipCount 7500/3000+1 = 3, so points 0,
		// 3, 6, … are written, plus the last one. For n = 0 the loop is skipped and only the empty
		// Part 0 is written.
		int n = workout.locations.size();
		// write only every skipCount-th coordinate, about 3000 at most
		int skipCount = n / 3000 + 1;
		// num is the Part id. isPause alternates with its parity because the parts alternate
		// between moving and paused.
		short num = 0;
		boolean prevPause = false;

		// Part 0 is always opened as a non-pause part before any point is read.
		xml.append(openTag(PART));
		xml.append(addAttr(PART_ID, String.valueOf(num)));
		xml.append(addAttr(PAUSE, "0"));
		xml.append(closeTag());
		
		for (int i = 0; i < n; ++i) {
			MyLocation l;
			try {
				l = workout.locations.get(i);
			} catch (IndexOutOfBoundsException e) {
				throw new ObjectModifiedException(
						"Workout was modified while upload file was being generated",
						workout, e);
			}
			
			// This changes the stored locations: the first and last points become non-pause
			// checkpoints, so the track starts and ends in a moving part.
			if(i==0||i==n-1){
				l.setCheckpoint(true);
				l.setPause(false);
			}
			
			// Part changes are checked before sampling, so a pause change on a point that is not
			// written still starts a new Part. Example: moving, paused, moving gives Part 0
			// (isPause 0), Part 1 (1), Part 2 (0).
			if (l.isPause() && !prevPause) {
				xml.append(makeClosedTag(PART));
				num++;
				
				xml.append(openTag(PART));
				xml.append(addAttr(PART_ID, String.valueOf(num)));
				xml.append(addAttr(PAUSE, num % 2 == 0?"0":"1"));
				xml.append(closeTag());
				
				prevPause = true;
			} else if (!l.isPause() && prevPause) {
				// When leaving a pause, num is already at least 1 from entering it, so the paused
				// part is closed and the next id is used.
				if (num > 0) {
					xml.append(makeClosedTag(PART));
					num++;
				}
				
				xml.append(openTag(PART));
				xml.append(addAttr(PART_ID, String.valueOf(num)));
				xml.append(addAttr(PAUSE, num % 2 == 0?"0":"1"));
				xml.append(closeTag());
				
				prevPause = false;
			}

			if (i % skipCount == 0 || i == n - 1) {
				xml.append(openTag(COORDINATE));
				xml.append(addAttr(LAT, String.valueOf(l.getLatitude())));
				xml.append(addAttr(LON, String.valueOf(l.getLongitude())));
				xml.append(addAttr(ALT, String.valueOf(l.getAltitude())));
				xml.append(addAttr(TS, String.valueOf(l.getTimestamp())));
				xml.append(addAttr(CP, l.isCheckpoint() ? "1" : "0"));
				// A missing or non-positive reading is replaced by the workout's rounded average
				// heart rate.
				if(saveHr){
					xml.append(addAttr(HR,
							String.valueOf(l.getHeartRate() != null && l.getHeartRate().doubleValue() > 0.0
									? l.getHeartRate().intValue()
									: (int)Math.round(workout.getAverageHeartrate(null)))));
				}
				// A point without cadence takes the workout-level cadence.
				if(saveCadance){
					xml.append(addAttr("cad",
							String.valueOf(l.getCadence() != null
									? l.getCadence().intValue()
									: workout.getCadence())));
				}
				if(hasValidDFS && l.getSensorDFS() != null){
					xml.append(addAttr("dfs", String.valueOf(l.getSensorDFS())));
				}
				xml.append(closeEndTag());
			}
		}
		// Closes the last Part, the Workout and the root element opened by getVersionInfoHeader.
		xml.append(makeClosedTag(PART));
		xml.append(makeClosedTag(WORKOUT));
		xml.append(makeClosedTag(SPORTY_PAL));

		return xml.toString();
	}
	
	/**
	 * Writes every point, with no sampling, as GPX 1.0. A new trkseg starts at the first point and
	 * whenever the pause flag changes, so moving, moving, paused, moving gives three segments.
	 * Closing the writer in finally also closes the caller's stream.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void makeGPXFile(@NotNull Workout workout, OutputStream outputStream) throws IOException, OutOfMemoryError  {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(outputStream,"UTF-8");

			try {
				writer.write(XML_HEADER1);
				writer.write(openTag("gpx"));
				writer.write(addAttr("version", "1.0"));
				writer.write(addAttr("creator", "SportyPal"));
				writer.write(addAttr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"));
				writer.write(addAttr("xmlns", "http://www.topografix.com/GPX/1/0"));
				writer.write(addAttr("xmlns:gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1"));
				writer.write(addAttr("xsi:schemaLocation", "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd"));
				writer.write(closeTag());
				writer.write(makeOpenTag("trk"));
				
				writer.write(makeLine("name","SportyPalTrack"));
				writer.write(makeLine("desc","The track description"));
				
				List<MyLocation> coordinates = workout.locations;
				// A null location list still gives a valid empty track.
				if (coordinates != null) {
					int n = coordinates.size();
					boolean prevWasPause = false;

					for (int i = 0; i < n; ++i) {
						MyLocation p = coordinates.get(i);
						if(i == 0 || p.isPause() != prevWasPause){
							if (i != 0) {
								writer.write(makeClosedTag("trkseg"));
							}
							writer.write(makeOpenTag("trkseg"));
							prevWasPause = p.isPause();
						}
						writer.write(openTag("trkpt"));
						writer.write(addAttr("lat", String.valueOf(p.getLatitude())));
						writer.write(addAttr("lon", String.valueOf(p.getLongitude())));
						writer.write(closeTag());
						
						writer.write(makeLine("ele", String.valueOf(p.getAltitude())));
						writer.write(makeLine("time", getTimeString(p.getTimestamp())));
						if (p.getHeartRate() != null) {
							writer.write(makeOpenTag("extensions"));
							writer.write(makeOpenTag("gpxtpx:TrackPointExtension"));
							// Heart rate goes into the track point extension as a rounded whole
							// number.
							writer.write(makeLine("gpxtpx:hr", String.valueOf(Math.round(p.getHeartRate().doubleValue()))));
							writer.write(makeClosedTag("gpxtpx:TrackPointExtension"));
							writer.write(makeClosedTag("extensions"));
						}
						writer.write(makeClosedTag("trkpt"));
					}

					// Closes the last open segment; when there are no points, no segment was
					// opened.
					if (n > 0) {
						writer.write(makeClosedTag("trkseg"));
					}
				}
				writer.write(makeClosedTag("trk"));
				writer.write(makeClosedTag("gpx"));
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns epoch milliseconds into a yyyy-MM-ddTHH:mm:ssZ string in UTC. New formatters are made
	 * on each call, so no SimpleDateFormat instance is shared between callers.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String getTimeString(long timestamp) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timestamp);
		Date date = now.getTime();
		
		// the "Z" suffix marks UTC, so format in UTC
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String result = dayFormat.format(date) +
				"T" + timeFormat.format(date) + "Z" ;
		
		return result;
	}
	/**
	 * Writes one Part per exercise of the given workout, each holding its sensor samples as Coord
	 * elements, all inside an IndoorWorkout element under the versioned root element.
	 */
	@NotNull
	public static String UploadIndoor(@NotNull Context ctx, @NotNull com.jaldetec.model.Workout workoutId){
		Settings st = Settings.getInstance();
		StringBuilder xml = new StringBuilder();
		List<Exercise> mExercise= ExerciseController.getLocationsByWorkoutId(workoutId.id, ctx);	
		xml.append(XML_HEADER1);
		xml.append(getVersionInfoHeader(ctx));
		xml.append(openTag("IndoorWorkout"));
		xml.append(addAttr("name", workoutId.name));
		xml.append(addAttr("date", "" + workoutId.date));
		xml.append(addAttr("privacy", "2"));
		xml.append(closeTag());
		boolean isMetric;
		// A metric-weight setting of 0 means kilograms; any other value means pounds.
		if(st.getMetricWeight(ctx)==0)isMetric=true;
		else isMetric=false;
		for(Exercise exercises:mExercise){
			String calories = exercises.getCalloriesStr();
			String distance = "" + exercises.getDistance();
			String reps = "" + exercises.getReps();
			String category = exercises.getCategory();
			String weights = "" + exercises.getWeights();
			String starttime = "" + exercises.getStartTime();
			String endtime = "" + exercises.getEndTime();
			Double cal_weight=0.0;
			// A null weight becomes the text "null" through concatenation, and the weight then
			// stays 0.0. Text that is not numeric makes parseDouble throw NumberFormatException.
			// Example: 100 pounds gives 100 × 0.4535 = 45.35.
			if(!weights.equals("null")){
				if(!isMetric){
					cal_weight=Double.parseDouble(weights)*0.4535; // pound to kg
				}else
					cal_weight=Double.parseDouble(weights);
			}
					
			Log.d("XMLController", "Distance is "+distance);
			xml.append(openTag(PART));
			xml.append(addAttr("exerciseTypeId", "sp_24"));
			xml.append(addAttr("exerciseType", category));
			xml.append(addAttr("startTime", starttime+""));
			xml.append(addAttr("endTime", endtime));
			xml.append(addAttr("calories", calories));
			xml.append(addAttr("reps", reps));
			xml.append(addAttr("distance", distance));
			xml.append(addAttr("weight", cal_weight+""));
			xml.append(closeTag());
			// Loads the exercise's sensor events; this must happen before getSensorEvents is read
			// below.
			ExerciseController.getExerciseEvents(exercises, ctx);
			for(SensorEvent events:exercises.getSensorEvents()){
				Map<SensorDataType, ?> dataValues = events.getDataValues();
				Object dfs = dataValues.get(SensorDataType.DISTANCE);
				Object hr = dataValues.get(SensorDataType.HEART_RATE);
				// Samples with neither distance nor heart rate are skipped. The values are cast to
				// Number, so distance is rounded to a whole number and heart rate is truncated by
				// intValue.
				if (dfs == null && hr == null) {
					continue;
				}
				xml.append(openTag(COORDINATE));
				
				xml.append(addAttr("tfs", String.valueOf(events.timestamp)));
				if (dfs != null) {
					xml.append(addAttr("dfs", String.valueOf(Math.round(((Number) dfs).doubleValue()))));
				}
				if (hr != null) {
					xml.append(addAttr(HR, String.valueOf(((Number) hr).intValue())));
				}
				xml.append(closeEndTag());
			}
			xml.append(makeClosedTag("Part"));
		}
		// Closes the indoor workout and then the root element opened by getVersionInfoHeader.
		xml.append(makeClosedTag("IndoorWorkout"));
		xml.append(makeClosedTag(SPORTY_PAL));
		
		return xml.toString();
	}

}
