/*
 * Draws the heart-rate screen with the current heart rate on the top row and the average on the
 * second, both using the same unit, plus a heart icon beside the top row. The values are static
 * and shared by all instances.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class HR extends WorkoutFlow {
  private static String unit = "";
  private static String hrValue = "";
  private static String avgHrValue = "";

  public static void setAvgHRValue(String avgHRValue) {
    HR.avgHrValue = avgHRValue;
  }

  public static void setUnit(String unit) {
    HR.unit = unit;
  }

  public static void setHrValue(String hrValue) {
    HR.hrValue = hrValue;
  }

  public HR(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  /**
   * Always true, so this screen shows the heart-rate bar with zone dividers and uses
   * hrProgressText in the status bar, whatever the shared hrBarMode flag holds.
   */
  @Override
  protected boolean getHrBarMode() {
    return true;
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    final Canvas canvas = this.getCanvas();
    JerryImageCreator.drawCurrentScreenText(canvas, this.getResources().getString(R.string.hr_avg));
    drawStats(hrValue, avgHrValue, unit, unit);

    final Bitmap heartImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.jerry_heart);
    canvas.drawBitmap(heartImage, null, new Rect(0, 66, 20, 84), null);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_HR;
  }
}
