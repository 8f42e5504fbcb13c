/*
 * Shared base for the workout screens: it draws a status bar and a progress bar across the top of
 * a 128-wide area and lays out up to two value rows with units below. All screen data lives in
 * static fields written by static setters, so every instance reads the same state and the setters
 * must run before draw. Subclasses call super.draw for the status bar, then drawProgressBar, which
 * paints over the lower rows of that bar, then drawStats.
 */
package com.lanmelin.jerry.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jaldetec.model.ActivityType;
import com.lanmelin.R;

import model.heartbeat.HRZoneCalculator;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public abstract class WorkoutFlow extends JerryHelper {
  private static final float SIZE = 128f;
  private static final int STEP_X = 0;
  static final int STEP_Y = 60;
  private final Resources res;
  /**
   * Static, so pause state, bar mode, progress values, texts and activity are shared by every
   * screen instance.
   */
  private static boolean isPause = false;
  private static boolean hrBarMode = false;
  private static float progress = 0;
  private static String progressText = null;
  private static String hrProgressText = null;
  private static float hrProgress = 0;
  private static float progressAverage = 0;
  private static boolean isIndoor = false;
  private static int activityType;

  public static final int ID_COUNTDOWN = 2;
  public static final int ID_DIFFERENCE = 3;
  public static final int ID_ELAPSED = 4;
  static final int ID_SPEED = 9;
  static final int ID_ALTITUDE = 0;
  static final int ID_CALORIES = 1;
  static final int ID_HR = 10;
  public static final int ID_REMAINING = 8;
  public static final int ID_HELP = 5;
  protected static final int ID_SENSORS = 11;

  public static void setPause(boolean pause) {
    WorkoutFlow.isPause = pause;
  }

  /**
   * Zero and negative inputs are stored as 0, and the cap at 100 is applied later in
   * drawProgressBar; for example, -5 stores 0, while 130 stays 130 until the next draw clamps it.
   */
  public static void setProgress(float progress) {
    if (progress > 0) {
      WorkoutFlow.progress = progress;
    } else {
      WorkoutFlow.progress = 0;
    }
  }

  public static void setProgressAverage(float progressAverage) {
    if (progressAverage > 0) {
      WorkoutFlow.progressAverage = progressAverage;
    } else {
      WorkoutFlow.progressAverage = 0;
    }
  }

  public static void isIndoor(boolean isIndoor) {
    WorkoutFlow.isIndoor = isIndoor;
  }

  public static void setActivityType(int activityType) {
    WorkoutFlow.activityType = activityType;
  }

  public static void setProgressText(String progressText) {
    WorkoutFlow.progressText = progressText;
  }

  public static void setHrProgressText(String hrProgressText) {
    WorkoutFlow.hrProgressText = hrProgressText;
  }

  /**
   * This is an instance method so a subclass can force heart-rate mode, and both getStatusText and
   * drawProgressBar read the mode through it.
   */
  boolean getHrBarMode() {
    return hrBarMode;
  }

  public static void setHrBarMode(boolean hrBarMode) {
    WorkoutFlow.hrBarMode = hrBarMode;
  }

  public static void setHrProgress(float hrProgress) {
    WorkoutFlow.hrProgress = hrProgress;
  }

  public abstract int getId();

  final Resources getResources() {
    return res;
  }

  WorkoutFlow(Context context, Canvas canvas) {
    super(context, canvas);
    this.res = context.getResources();
  }

  private void drawStatusBar() {
    final Canvas canvas = this.getCanvas();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Background
    paint.setColor(Color.BLACK);
    // The black strip runs from y 0 to 20, and the progress bar drawn afterwards starts at y 16
    // and covers its bottom rows.
    canvas.drawRect(0, 0, SIZE, 20, paint);

    // Activity
    if (isIndoor) {
      // Indoor workouts take the icon from the imported ActivityType; otherwise the fully
      // qualified ActivityType is used only when it accepts the id, and no icon is drawn when it
      // does not.
      canvas.drawBitmap(
        BitmapFactory.decodeResource(res, ActivityType.fromInt(activityType).getSmallIconResource(this.getContext())),
        null,
        new Rect(0,2, 13, 14),
        null);
    } else if(com.lanmelin.model.ActivityType.isValidActivityType(activityType)){
      canvas.drawBitmap(
        BitmapFactory.decodeResource(res, com.lanmelin.model.ActivityType.fromInt(activityType).getSmallIconResource(this.getContext())),
        null,
        new Rect(0,2, 13, 14),
        null);
    }

    // draw texts (activity status text)
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.WHITE);
    paint.setTextSize(15);
    canvas.drawText(getStatusText(), 64, 15, paint);

    // Gps
    canvas.drawBitmap(
      BitmapFactory.decodeResource(res, R.drawable.jerry_satellite),
      null,
      new Rect(95, 2, 108, 14),
      null);

    // status icon (play/stop)
    if (!isPause) {
      canvas.drawBitmap(
        BitmapFactory.decodeResource(res, R.drawable.jerry_play),
        null,
        new Rect(112, 2, 125, 14),
        null);
    } else {
      canvas.drawBitmap(
        BitmapFactory.decodeResource(res, R.drawable.jerry_stop),
        null,
        new Rect(112, 2, 125, 14),
        null);
    }
  }

  /**
   * Returns hrProgressText in heart-rate mode and progressText otherwise, giving an empty string
   * instead of null so drawText gets text.
   */
  String getStatusText() {
    String statusText = "";
    if (getHrBarMode()) {
      statusText = hrProgressText;
    } else {
      statusText = progressText;
    }

    if (statusText == null) {
      statusText = "";
    }

    return statusText;
  }

  void drawProgressBar() {
    final Canvas canvas = this.getCanvas();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(73, 149, 227));
    canvas.drawRect(0, 16, SIZE, 45, paint);
    // Values above 100 are clamped here and written back into the shared fields, so later draws
    // also see the capped value.
    if (progressAverage > 100) {
      progressAverage = 100;
    }

    if (progress > 100) {
      progress = 100;
    }

    if (getHrBarMode()) {
      paint.setColor(Color.GREEN);
      // In heart-rate mode the bar is a green fill for hrProgress plus white zone dividers. With 5
      // zones, part is 25 and lines fall at x 24, 49, 74 and 99; a single zone draws no divider.
      canvas.drawRect(0, 16, SIZE * hrProgress / 100, 45, paint);

      int numberOfSegments = HRZoneCalculator.getNumberOfZones(this.getContext());
      int part = (int) (SIZE / numberOfSegments);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(2);
      for (int i = 1; i < numberOfSegments; i++) {
        int lineCenter = part * i - 1;
        canvas.drawLine(lineCenter, 16, lineCenter, 45, paint);
      }
    } else  if (progressAverage > progress) {
      paint.setColor(Color.BLUE);
      canvas.drawRect(0, 16, SIZE * progressAverage / 100, 45, paint);
      paint.setColor(Color.RED);
      canvas.drawRect(0, 16, SIZE * progress / 100, 45, paint);
    } else {
      // At or ahead of the average, the green progress is drawn first and the blue average on top,
      // so green shows only past the average.
      paint.setColor(Color.GREEN);
      canvas.drawRect(0, 16, SIZE * progress / 100, 45, paint);
      paint.setColor(Color.BLUE);
      canvas.drawRect(0, 16, SIZE * progressAverage / 100, 45, paint);
    }
  }

  void drawStats(@Nullable String value1, @Nullable String value2, @Nullable String unit1, @Nullable String unit2) {
    drawStats(value1, value2, unit1, unit2, Color.WHITE);
  }

  void drawStats(@Nullable String value1, @Nullable String value2, @Nullable String unit1, @Nullable String unit2, int valueColor) {
    final Canvas canvas = this.getCanvas();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(valueColor);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(25);

    if (value1 != null) {
      // Values are centered, and a unit moves that center from x 70 to 59.5 to clear the unit text
      // at x 91; the two rows use baselines 85 and 110.
      final float x1 = 0 + STEP_X + ((unit1 != null) ? 70f - 10.5f : 70f);
      canvas.drawText(value1, x1, 85, paint);
    }
    if (value2 != null) {
      final float x2 = 0 + STEP_X + ((unit2 != null) ? 70f - 10.5f : 70f);
      canvas.drawText(value2, x2, 110, paint);
    }

    // Units are drawn white, small and left-aligned at x 91, whatever valueColor is.
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(10);
    if (unit1 != null) {
      canvas.drawText(unit1, 91, 85, paint);
    }
    if (unit2 != null) {
      canvas.drawText(unit2, 91, 110, paint);
    }
  }

  /**
   * Draws only the status bar, and subclasses add the progress bar and stats after calling this.
   */
  @Override
  public void draw() {
    drawStatusBar();
  }
}
