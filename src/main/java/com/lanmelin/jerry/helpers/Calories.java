/*
 * Draws the calories screen: status bar, progress bar, a localized label, and one value row with
 * its unit. The value and unit are static, so every instance shares them and they must be set
 * before drawing.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.graphics.Canvas;

import com.lanmelin.R;
import com.lanmelin.jerry.JerryImageCreator;

public class Calories extends WorkoutFlow {
  private static String caloriesValue = "";
  private static String caloriesUnit = "";

  public static void setCaloriesValue(String caloriesValue) {
    Calories.caloriesValue = caloriesValue;
  }

  public static void setCaloriesUnit(String caloriesUnit) {
    Calories.caloriesUnit = caloriesUnit;
  }

  public Calories(final Context context, final Canvas canvas) {
    super(context, canvas);
  }

  @Override
  public void draw() {
    super.draw();
    drawProgressBar();
    JerryImageCreator.drawCurrentScreenText(this.getCanvas(), this.getResources().getString(R.string.calories_hr));
    // The second value and unit are null, so only the top row is drawn.
    drawStats(caloriesValue, null, caloriesUnit, null);
  }

  @Override
  public int getId() {
    return WorkoutFlow.ID_CALORIES;
  }
}
