// Stand-in for the watch SDK's ExtensionUtils (no watch host app here).
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;

public class ExtensionUtils {
	/** The resource's URI, by which a host app can load it from this package. */
	public static String getUriString(Context context, int resourceId) {
		return "android.resource://" + context.getPackageName() + "/" + resourceId;
	}
}
