/*
 * Draws the altitude screen: status bar, progress bar, a localized label, then the altitude and
 * climb rows. The three static fields are shared by every instance, so a draw shows whatever the
 * setters last stored.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Canvas;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Altitude extends WorkoutFlow {
  private static String altitude = "";
  private static String climb = "";
  private static String unit = "";

  public static void setAltitude(String altitude) {
    Altitude.altitude = altitude;
  }

  public static void setClimb(String climb) {
    Altitude.climb = climb;
  }

  public static void setUnit(String unit) {
    Altitude.unit = unit;
  }

  public Altitude(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    JerryImageCreator.drawCurrentScreenText(this.getCanvas(), this.getResources().getString(R.string.altitude_climb));

    // Both rows get the same unit, so both values shift left of center to leave room for the unit
    // text.
    this.drawStats(altitude, climb, unit, unit);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_ALTITUDE;
  }
}
