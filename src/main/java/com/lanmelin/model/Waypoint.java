/*
 * Immutable point of interest with coordinates, a name, a description and an optional icon file
 * name in the app's private file storage. getPoint turns the coordinates into a map point, and
 * getImage loads the icon as a drawable for a given context.
 */
package com.lanmelin.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.lanmelin.util.EclairWrapper;

import java.io.FileInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Waypoint {

	public final double latitude;

	public final double longitude;

	public final double altitude;

	public final String name;

	public final String description;

	@Nullable
	public final String icon;

	public Waypoint(double latitude, double longitude, double altitude,
			String name, String description, String icon) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.name = name;
		this.description = description;
		this.icon = icon;
	}

	public GeoPoint getPoint() {
		// GeoPoint takes microdegrees, so degrees are multiplied by one million and truncated
		// toward zero: 48.8566 becomes 48856600.
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public BitmapDrawable getImage(@NotNull Context cont) throws IOException {
		if (cont == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"cont", "com/lanmelin/model/Waypoint", "getImage"));
		}
		final BitmapDrawable oldImage;
		if (icon != null) {
			// On SDK 5 and later the drawable is given the display's metrics as its target
			// density, so it is scaled for the screen; older versions decode a plain bitmap.
			if (Build.VERSION.SDK_INT >= 5) {
				final FileInputStream in = cont.openFileInput(icon);
				// The finally block closes the stream even if decoding throws; a missing file
				// surfaces as an IOException from openFileInput.
				try {
					oldImage = EclairWrapper.getDrawable(cont.getResources(), in);
				} finally {
					in.close();
				}
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) cont.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getMetrics(metrics);
				oldImage.setTargetDensity(metrics);
			} else {
				final Bitmap bmImg;
				final FileInputStream in = cont.openFileInput(icon);
				try {
					bmImg = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				oldImage = new BitmapDrawable(cont.getResources(), bmImg);
			}
		} else {
			// Without an icon an empty drawable is returned rather than null.
			oldImage = new BitmapDrawable(cont.getResources());
		}
		return oldImage;
	}

}
