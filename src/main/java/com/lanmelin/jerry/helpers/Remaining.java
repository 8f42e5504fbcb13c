/*
 * Draws the remaining screen: status bar, progress bar, a localized label, distance and stopwatch
 * icons, then the remaining distance and time rows. The three values are static, are written
 * through setters whose names differ from the field names, and are shared by all instances.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Remaining extends WorkoutFlow {
  private static String distanceValue = "";
  private static String distanceUnit = "";
  private static String timeValue = "";

  public static void setRemainingDistanceValue(String remainingDistanceValue) {
    distanceValue = remainingDistanceValue;
  }

  public static void setRemainingDistanceUnit(String remainingDistanceUnit) {
    distanceUnit = remainingDistanceUnit;
  }

  public static void setRemainingTimeValue(String remainingTimeValue) {
    timeValue = remainingTimeValue;
  }

  public Remaining(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    final Resources res = this.getResources();
    final Canvas canvas = this.getCanvas();

    JerryImageCreator.drawCurrentScreenText(canvas, res.getString(R.string.remaining));
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_distance), null, new Rect(0, 66, 20, 84), null);
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_stopwatch), null, new Rect(0, 91, 19, 109), null);

    // The distance row carries its unit and shifts left to x 59.5, and the time row has no unit
    // and stays centered at x 70.
    drawStats(distanceValue, timeValue, distanceUnit, null);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_REMAINING;
  }
}
