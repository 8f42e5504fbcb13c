/*
 * Draws the cadence and strides screen, picking its layout from two static flags that say which
 * values are available. shouldDisplay is true when either flag is set, so the screen can be
 * skipped when neither is. draw still renders the status and progress bars before choosing one of
 * three stats layouts, and it draws no screen label.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

public class CadenceStrides extends WorkoutFlow{
  private static String cadence = "";
  private static String cadenceUnit = "";
  private static String strides = "";
  private static boolean hasCadence = false;
  private static boolean hasStrides = false;

  public static void setCadence(String cadence) {
    CadenceStrides.cadence = cadence;
  }

  public static void setCadenceUnit(String cadenceUnit) {
    CadenceStrides.cadenceUnit = cadenceUnit;
  }

  public static void setStrides(String strides) {
    CadenceStrides.strides = strides;
  }

  public static void setHasCadence(boolean hasCadence) {
    CadenceStrides.hasCadence = hasCadence;
  }

  public static void setHasStrides(boolean hasStrides) {
    CadenceStrides.hasStrides = hasStrides;
  }

  @Override
  public boolean shouldDisplay() {
    return hasCadence || hasStrides;
  }

  public CadenceStrides(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();

    // We should consider protecting the invariants (cadence and strides must be set) directly in the code and removing the 3rd condition to display the 'else'
    if (hasCadence && hasStrides) {
      // Cadence goes on the top row with its unit, and strides sits unitless and centered on the
      // second row.
      this.drawStats(cadence, strides, cadenceUnit, null);
    } else if (hasCadence) {
      this.drawStats(cadence, null, cadenceUnit, null);
    } else if (hasStrides) {
      // With only strides, the strides value moves up to the top row and stays centered because no
      // unit is passed.
      this.drawStats(strides, null, null, null);
    } else {
      // The stats area stays empty here, but the status and progress bars are already on the
      // canvas.
      Log.w("CadenceStrides", "Attempting to draw but no cadence/strides sensors have been set");
    }
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_SENSORS;
  }
}
