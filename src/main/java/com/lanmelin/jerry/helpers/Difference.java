/*
 * Draws the difference screen with distance on the top row and time on the second, each next to an
 * icon. It is the only screen shown here that chooses the value color, through the static color
 * field, which stays white until setColor is called.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Difference extends WorkoutFlow {
  private static String distanceValue = "";
  private static String distanceUnit = "";
  private static String timeValue = "";
  private static int color = Color.WHITE;

  public static void setDistanceValue(String distanceValue) {
    Difference.distanceValue = distanceValue;
  }

  public static void setDistanceUnit(String distanceUnit) {
    Difference.distanceUnit = distanceUnit;
  }

  public static void setTimeValue(String timeValue) {
    Difference.timeValue = timeValue;
  }

  public static void setColor(int color) {
    Difference.color = color;
  }

  public Difference(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    final Resources res = this.getResources();
    final Canvas canvas = this.getCanvas();

    JerryImageCreator.drawCurrentScreenText(canvas, res.getString(R.string.difference));

    // Each icon box ends just above its row's baseline (85 and 110), so the icons line up with the
    // two stats rows at the left edge.
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_distance), null, new Rect(0, 66, 20, 84), null);
    canvas.drawBitmap(BitmapFactory.decodeResource(res, R.drawable.jerry_stopwatch), null, new Rect(0, 91, 19, 109), null);

    // Only distance carries a unit, so the distance value shifts left to x 59.5 and the time value
    // stays centered at x 70.
    drawStats(distanceValue, timeValue, distanceUnit, null, color);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_DIFFERENCE;
  }
}
