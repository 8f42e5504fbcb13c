package com.lanmelin.model;

/**
 * Constants for measurement unit conversion
 * 
 */
public final class Units {

	public static final String CALORIES = " kcal";
	public static final String TIME = "min";
	/**
	 * Converts m/s to km/h, since 1 m/s = 3.6 km/h; 5 m/s * 3.6 = 18 km/h.
	 */
	public static final double MS_KM_RATIO = 3.6;

	/**
	 * Two-entry tables are indexed by the units setting: 0 for metric and 1 for imperial. The unit
	 * names and the conversion factors share this index.
	 */
	public static final String[] SPEED = { "km/h", "mph" };
	public static final String[] DISTANCE = { "m", "mi" };
	public static final String[] DISTANCE_KM = { "km", "mi" };
	public static final String[] WEIGHT = { "kg", "lbs" };
	public static final String[] HEIGHT = { "cm", "ft" };
	public static final String[] ALTITUDE = { "m", "ft" };
	public static final String[] PACE = { "min/km", "min/mi" };
	public static final double[] METER_TO_YARD = { 1.0, 1.0936133 };
	public static final double[] METER_TO_FEET = { 1.0, 3.2808399 };
	/**
	 * Index 0 converts metres to kilometres rather than being an identity factor. For example,
	 * 5000 m * 0.000621371192 ≈ 3.107 mi.
	 */
	public static final double[] METER_TO_MILES = { 0.001, 0.000621371192 };
	public static final double[] MILES_TO_METER = { 1000, 1609.344000615};
	public static final double[] MY_TO_KM = { 1000, 1760 };
	public static final double[] KM_TO_M = { 1000, 5280 };
	public static final double[] KM_TO_MILES = { 1, 0.621371 };
	public static final double[] KG_TO_LBS = { 1, 2.20462262 };
	public static final double[] LBS_TO_KG = { 1, 0.45359237 };
	public static final double[] CM_TO_FT = { 1, 0.032808399 };
	public static final double FT_TO_CM = 30.48;

	public static final double CM_TO_IN = 0.393700787;
	public static final double IN_TO_CM = 2.54;
	
	public static final float[] CURRENT_SPEED_MAX1 = { 30.0f,18.0f };
	public static final float[] CURRENT_SPEED_MAX2 = { 70.0f, 40.0f };

	/**
	 * The utility class cannot be instantiated
	 */
	private Units() {
	}

	/**
	 * convert pace in min/km to speed in km/h
	 */
	public static double paceToSpeed(double value) {
		// Converts pace to speed, so 6 min/km gives 10 km/h. A pace of 0 gives Infinity under
		// double division.
		return 60 / value;
	}

	/**
	 * convert speed in km/h to pace in min/km
	 */
	public static double speedToPace(double value) {
		// Speeds of 2 km/h or less return 0 instead of a very large pace. 10 km/h gives 6 min/km.
		return value > 2 ? 60 / value : 0.0;
	}

	/**
	 * The per-activity tables below all use the same position for each activity, so an entry added
	 * or moved in one table must be matched in every other table.
	 */
	public static final double[] CALORIES_COEFICIENT = {
		0.0175078743,	// cycling
		0.00653064,	// all sports
		0.008018356,	// various
		0.011238,	// running, training
		0.0,		// none
		0.0103158,	// golf
		0.0145028,	// hiking
		0.0085,	// swimming
		0.0,		// frisbee
		0.0389,	// walking
		-1.0,		// running - 400m to mile
		0.0,		// running - marathon
		0.0,		// running - sprints
		0.0,		// running - middle distance
		0.01476457,	// soccer, field
		0.0184064,	// tennis
		0.00715296,	// volleyball
		0.0,		// skiing 
		0.045,	// moto
		0.011224,	// speedskating
		0.0063716		// cross-country skiing
	};
	
	public static final double[] AVERAGE_SPEED =  {
		10, // cycling
		20, // all sports
		13, // various
		5,	// running
		30,	// stragglers
		0,	// golf
		0,	// hiking
		0,	// swimming
		0,	// frisbee
		5,	// walking
		0,	// running - 400m to mile
		0,	// running - marathon
		0,	// running - sprints
		0,	// running - middle distance
		0,	// soccer, field
		0,	// tennis
		0,	// volleyball
		0,	// skiing
		0,	// moto
		12,	// speedskating
		24	// cross-country skiing
	};

	public static final int[] SAMPLE_RATE =
	{ 
		5,//cycling
		3,//all sports
		4, //various
		6,//running
		3,//stragglers
		3, //golf
		6, //hiking
		4,// swimming
		3, //frisbee
		3,//walking
		-1, // running - 400m to mile
		3, // running - marathon
		4,// running - sprints
		3,// running - middle distance
		4,// soccer, field
		5,// tennis
		5,// volleyball
		6, // skiing
		5, // moto
		4, // speedskating
		3 // cross-country skiing
	};
	
	
	public static final double[] AUTOPAUSE_SPEED =
	{ 
		2.0, //cycling
		2.5, //all sports
		2.0, //various
		1.5, //running
		3.0, //stragglers
		2.0, //golf
		1.5, //hiking
		2.0, //swimming
		5.0, //frisbee
		1.5, //walking
		0.0, // running - 400m to mile
		15.0, // running - marathon
		2.5, // running - sprints
		5.0, // running - middle distance
		2.0, // soccer, field
		1.5, // tennis
		1.5, // volleyball
		1.2, // skiing
		1.5, // moto
		1.5, // speedskating
		3.0 // cross-country skiing
	};
	
	public static final double[] AUTORESUME_SPEED =
	{ 
		4.5, // cycling
		5.0, // all sports
		4.0, // various
		3.0, // running
		6.0, // stragglers
		4.0, // golf
		3.0, // hiking
		5.0, // swimming
		10.0, // frisbee
		3.0, // walking
		0.0, // running - 400m to mile
		40.0, // running - marathon
		4.5, // running - sprints
		10.0, // running - middle distance
		4.0, // soccer, field
		3.5, // tennis
		3.5, // volleyball
		3.0, // skiing
		3.0, // moto
		4.0, // speedskating
		6.0  // cross-country skiing
	};
	
	
	public static final double[] MAX_SPEED =
	{ 
		50, // cycling
		140, // all sports
		50, // various
		20, // running
		1000, // stragglers
		260, // golf
		25, // hiking
		100, // swimming
		500, // frisbee
		10, // walking
		0, // running - 400m to mile
		1000, // running - marathon
		20, // running - sprints
		80, // running - middle distance
		210, // soccer, field
		260, // tennis
		50, // volleyball
		50, // skiing
		20, // moto
		140, // speedskating
		140  // cross-country skiing
	};

}
