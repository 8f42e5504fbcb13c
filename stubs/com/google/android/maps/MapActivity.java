// Stand-in for the Maps add-on's MapActivity (no maps library here): the Activity a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
