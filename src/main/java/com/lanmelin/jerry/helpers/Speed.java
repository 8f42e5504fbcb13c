/*
 * Draws either a speed screen or a pace screen, switched by the static paceView flag set through
 * displayPace. Speed and pace values keep separate fields and units, so both pairs can be updated
 * at any time and only the flag decides which pair and which localized label appear.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Canvas;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Speed extends WorkoutFlow {
  /**
   * False by default, so the speed layout shows until displayPace(true) is called.
   */
  private static boolean paceView = false;
  private static String currentSpeed = "";
  private static String currentPace = "";
  private static String averageSpeed = "";
  private static String averagePace = "";
  private static String speedUnit = "";
  private static String paceUnit = "";

  public static void setCurrentSpeed(String currentSpeed) {
    Speed.currentSpeed = currentSpeed;
  }

  public static void setAverageSpeed(String averageSpeed) {
    Speed.averageSpeed = averageSpeed;
  }

  public static void setSpeedUnit(String unit) {
    speedUnit = unit;
  }

  public static void setCurrentPace(String currentPace) {
    Speed.currentPace = currentPace;
  }

  public static void setAveragePace(String averagePace) {
    Speed.averagePace = averagePace;
  }

  public static void setPaceUnit(String unit) {
    paceUnit = unit;
  }

  public static void displayPace(boolean value) {
    paceView = value;
  }

  public Speed(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();

    if (paceView) {
      JerryImageCreator.drawCurrentScreenText(this.getCanvas(), this.getResources().getString(R.string.pace_avg));
      // Current pace goes on top and average pace below, and both use the pace unit, so both
      // values shift left of center.
      drawStats(currentPace, averagePace, paceUnit, paceUnit);
    } else {
      JerryImageCreator.drawCurrentScreenText(this.getCanvas(), this.getResources().getString(R.string.speed_avg));
      drawStats(currentSpeed, averageSpeed, speedUnit, speedUnit);
    }
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_SPEED;
  }
}
