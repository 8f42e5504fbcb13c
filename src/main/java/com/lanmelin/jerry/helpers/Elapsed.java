/*
 * Draws the elapsed screen: status bar, progress bar, a localized label, then distance and time
 * rows with a distance icon and a stopwatch icon at the left. The values are static fields set
 * before drawing and shared by all instances.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Elapsed extends WorkoutFlow {
  private static String distanceValue = "";
  private static String distanceUnit = "";
  private static String timeValue = "";

  public static void setDistanceUnit(String distanceUnit) {
    Elapsed.distanceUnit = distanceUnit;
  }

  public static void setDistanceValue(String distanceValue) {
    Elapsed.distanceValue = distanceValue;
  }

  public static void setTimeValue(String timeValue) {
    Elapsed.timeValue = timeValue;
  }

  public Elapsed(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    final Resources res = this.getResources();
    final Canvas canvas = this.getCanvas();

    JerryImageCreator.drawCurrentScreenText(canvas, res.getString(R.string.elapsed));

    // Each icon box ends one pixel above its row's baseline (85 and 110), which keeps it level
    // with that row's text.
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_distance), null, new Rect(0, 66, 20, 84), null);
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_stopwatch), null, new Rect(0, 91, 19, 109), null);

    // Distance has a unit and shifts left to make room for it, and time has none and stays
    // centered at x 70.
    drawStats(distanceValue, timeValue, distanceUnit, null);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_ELAPSED;
  }
}
