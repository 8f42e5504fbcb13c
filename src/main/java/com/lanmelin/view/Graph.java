/*
 * Draws a custom Android view that plots one workout metric (speed, altitude, heart rate or
 * cadence) against elapsed time. One of the initGraph overloads fills averages, bucket values and
 * the first and last values from either a location-based workout or a sensor workout, then sets
 * mIsLoaded. onSizeChanged turns the view size into pixel margins and plot bounds. onDraw reads
 * all of that shared state to draw the axes, the time markers, the min/max/average labels and a
 * smooth curve through the endpoints and the bucket averages. The curve and labels are drawn only
 * once initGraph has run and the plot bounds have been set.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.jaldetec.model.events.SensorDataType;
import com.jaldetec.model.events.SensorEvent;
import com.galberia.model.IWorkout;
import com.lanmelin.R;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Units;
import com.lanmelin.model.Workout;
import com.lanmelin.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Graph extends View {
    /**
     * Graph type codes; the same numbers are read from the layout attribute in processAttrs, and
     * any other number makes the graph draw no data curve.
     */
    public static final int SPEED_VS_TIME = 0;
    public static final int ALTITUDE_VS_TIME = 1;
    public static final int HEART_BEAT_VS_TIME = 2;
    public static final int CADENCE_VS_TIME = 3;

    /**
     * Margins in dip; the left margin adds X_LEFT_OFFSET to X_GENERAL so the minimum and maximum
     * labels fit left of the vertical axis.
     */
    private final static int X_GENERAL = 25;
    private final static int Y_GENERAL = 25;
    private final static int MIN_Y = 10;
    /**
     * X_POINTS is the number of vertical time markers drawn across the plot width.
     */
    private final static int X_POINTS = 5, X_LEFT_OFFSET = 28;
    /**
     * Number of buckets the samples are split into; each bucket becomes one point of the curve.
     */
    private final static int NO_OF_SEGMENTS = 12;
    /**
     * Scratch path reused as the baseline for every text label, so it is reset before each label.
     */
    private Path mPath = new Path();

    /**
     * Averages of each bucket, or null until a workout with enough samples was loaded.
     */
    private double[] values;
    private Paint mLinePaint, mTextPaint;

    private int graphType;

    /**
     * Pixel geometry computed in onSizeChanged: x and y are the plot's top-left corner, mYY is the
     * baseline that maps to mMinValue, and mWidth and mHeight are the plot size.
     */
    private int x, y, mYY, mWidth, mHeight;
    private int right;
    private float left, bottom;
    private double mTotalTime;

    /**
     * They start at opposite extremes so that the first bucket average replaces both.
     */
    private double mMaxValue = -Double.MAX_VALUE;
    private double mMinValue = Double.MAX_VALUE;

    private int avgHr;
    private int avgCadence;
    private double avgSpeed;
    /**
     * Values at the very first and last sample, drawn as the curve's left and right endpoints
     * outside the buckets.
     */
    private double firstValue;
    private double lastValue;

    /**
     * Set by initGraph; until then onDraw draws only the axes, gridlines and time markers.
     */
    private boolean mIsLoaded;
    private boolean mIsFullScreen;

    /**
     * Index into the Units conversion arrays, used only when formatting labels.
     */
    private int mUnitSystem;

    /**
     * Colour of the data curve, taken from the layout attribute unless setGraphLineColor replaces
     * it.
     */
    private int graphLineColor;


    public Graph(Context context, AttributeSet attr) {
        super(context, attr);

        // One paint is shared by the axes, the gridlines and the curve; onDraw changes its colour
        // and stroke width between them.
        mLinePaint = new Paint();
        mLinePaint.setStyle(Style.FILL_AND_STROKE);
        mLinePaint.setStrokeWidth(2.f);
        mLinePaint.setStrokeJoin(Join.MITER);
        mLinePaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        // Text size is in raw pixels, not scaled by screen density.
        mTextPaint.setTextSize(12);
        mTextPaint.setColor(Color.WHITE);

        mPath = new Path();

        mIsLoaded = false;
        mIsFullScreen = false;

        processAttrs(attr);
    }


    /**
     * Same setup as the two-argument constructor; mIsLoaded and mIsFullScreen keep their false
     * defaults until processAttrs reads the full-screen attribute.
     */
    public Graph(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        mLinePaint = new Paint();
        mLinePaint.setStyle(Style.FILL_AND_STROKE);
        mLinePaint.setStrokeWidth(2.f);
        mLinePaint.setStrokeJoin(Join.MITER);
        mLinePaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(12);
        mTextPaint.setColor(Color.WHITE);

        processAttrs(attr);
    }


    /**
     * Reads attributes by their position in the GraphOptions styleable: position 0 is the curve
     * colour (white by default), 1 is full-screen (false), and 2 is the graph type (0, speed).
     */
    private void processAttrs(final AttributeSet attr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attr, R.styleable.GraphOptions);

        mIsFullScreen = attributes.getBoolean(1, false);
        graphLineColor = attributes.getColor(0, Color.WHITE);
        graphType = attributes.getInt(2, 0);

        // A TypedArray must be recycled after use so the framework can reuse it.
        attributes.recycle();
    }


    /**
     * Tells whether a workout has enough data to plot. For a location workout, the filtered list
     * must divide into buckets of at least two points, so it needs 24 or more points; 23 points
     * give 23 / 12 = 1 and return false. The same len > 1 test gates calculateValues. For a sensor
     * workout, only the presence of exercises is checked.
     */
    public static boolean checkWorkout(IWorkout wrk) {
        if (wrk instanceof Workout) {
            return ((Workout) wrk).locations != null
                    && (Graph.filterCoordinates(((Workout) wrk).locations).size() / NO_OF_SEGMENTS) > 1;
        } else if (wrk instanceof com.jaldetec.model.Workout) {
            return ((com.jaldetec.model.Workout) wrk).exercises != null;
        }

        return false;
    }


    /**
     * The averages must be set before calculateValues, because the filters substitute them for
     * missing readings. The 3.6 factor scales the average speed, e.g. 2.5 becomes 9.0, to match
     * the km/h values the speed buckets hold.
     */
    public void initGraph(@NotNull final Workout wrk) {
        final Context c = getContext();

        // Total time feeds the time labels, which drawXmarkers treats as seconds.
        mTotalTime = wrk.totalTime;
        avgHr = (int) Math.round(wrk.getAverageHeartrate(c));
        avgSpeed = wrk.getAvgSpeed() * Units.MS_KM_RATIO;
        avgCadence = wrk.hasCadence(c) ? wrk.getCadence() : 0;

        calculateValues(wrk);

        // The unit index is read here and used only when onDraw converts values for the labels.
        mUnitSystem = Settings.getInstance().getMetricDistance(c);
        // Set last, so onDraw does not draw a partly computed graph.
        mIsLoaded = true;
    }


    /**
     * Sensor-workout variant. The speed and cadence averages are those of the events' readings,
     * in the units the buckets hold.
     */
    public void initGraph(@NotNull final com.jaldetec.model.Workout wrk) {
        final Context c = getContext();

        mTotalTime = wrk.totalTime;
        avgHr = (int) Math.round(wrk.getAverageHeartrate(c));
        avgSpeed = averageOf(wrk.getSensorEvents(c, SensorDataType.SPEED), SensorDataType.SPEED);
        avgCadence = (int) Math.round(averageOf(wrk.getSensorEvents(c, SensorDataType.CADENCE), SensorDataType.CADENCE));

        calculateValues(wrk);

        mUnitSystem = Settings.getInstance().getMetricDistance(c);
        mIsLoaded = true;
    }


    /**
     * The mean of the events' positive readings of this type, or 0 when there are none.
     */
    private static double averageOf(@NotNull final List<SensorEvent> events, @NotNull final SensorDataType type) {
        double sum = 0;
        int count = 0;

        for (SensorEvent event : events) {
            final Number value = (Number) event.getDataValues().get(type);
            // Zero, negative and missing readings are skipped, so readings 0, 10 and 20 average to
            // 15 and not 10.
            if (value != null && value.doubleValue() > 0) {
                sum += value.doubleValue();
                ++count;
            }
        }

        return count > 0 ? sum / count : 0;
    }


    /**
     * Keeps the first and last points and every moving point, but drops a pause point whose
     * neighbours on both sides are also pauses. A run of pauses P1 P2 P3 between moving points
     * keeps P1 and P3 and drops P2. Neighbours are checked in the input list, not in the result.
     */
    private static List<MyLocation> filterCoordinates(@NotNull final List<MyLocation> locations) {
        final int n = locations.size();
        final List<MyLocation> result = new ArrayList<MyLocation>();
        int i;

        for (i = 0; i < n; ++i) {
            // The index bounds keep the first and last points unconditionally and stop get(i - 1)
            // and get(i + 1) from going out of range.
            if (i > 0 && i < n - 1 && locations.get(i).isPause()) {
                if (!locations.get(i - 1).isPause() || !locations.get(i + 1).isPause()) {
                    result.add(locations.get(i));
                }
            } else {
                result.add(locations.get(i));
            }
        }

        return result;
    }


    /**
     * Each filter replaces a missing or non-positive reading with the matching average from
     * initGraph, so a gap does not pull a bucket toward zero.
     */
    private double filterHR(final Double hr) {
        if (hr != null && hr.doubleValue() > 0) {
            return hr.doubleValue();
        } else {
            return avgHr;
        }
    }


    private double filterSpeed(final Double spd) {
        if (spd != null && spd.doubleValue() > 0) {
            return spd.doubleValue();
        } else {
            return avgSpeed;
        }
    }


    private double filterCadence(final Integer cadc) {
        if (cadc != null && cadc.intValue() > 0) {
            return cadc.doubleValue();
        } else {
            return avgCadence;
        }
    }


    /**
     * Splits the sensor events of the chosen type into NO_OF_SEGMENTS buckets of len consecutive
     * events. Each bucket's mean goes into values and widens the min/max range. The first and last
     * events are then read separately as the curve endpoints.
     */
    private void calculateValues(@NotNull final com.jaldetec.model.Workout wrk) {
        List<SensorEvent> events;

        switch (graphType) {
            case SPEED_VS_TIME:
                events = wrk.getSensorEvents(getContext(), SensorDataType.SPEED);
                break;
            case ALTITUDE_VS_TIME:
                events = wrk.getSensorEvents(getContext(), SensorDataType.ALTITUDE);
                break;
            case HEART_BEAT_VS_TIME:
                events = wrk.getSensorEvents(getContext(), SensorDataType.HEART_RATE);
                break;
            case CADENCE_VS_TIME:
                events = wrk.getSensorEvents(getContext(), SensorDataType.CADENCE);
                break;
            default:
                // An unknown graph type yields no events, so len is 0 and values stays null.
                events = new ArrayList<SensorEvent>();
        }

        // Integer division drops the remainder: 50 events give len 4, and buckets cover events 0
        // to 47. Events 48 and 49 count only through lastValue, which reads the final event.
        final int len = events.size() / NO_OF_SEGMENTS;
        Double d;
        int i, j, k;

        // A bucket needs at least two events; with fewer, values stays null and onDraw returns
        // before drawing the curve.
        if (len > 1) {
            values = new double[NO_OF_SEGMENTS];

            for (i = 0; i < NO_OF_SEGMENTS; i++) {
                switch (graphType) {
                    case SPEED_VS_TIME:
                        // The first event of each bucket is read on its own, and the inner loop
                        // adds the other len - 1 events.
                        values[i] = filterSpeed(events.get(len * i).getSpeed());
                        break;
                    case ALTITUDE_VS_TIME:
                        d = events.get(len * i).getAltitude();
                        // A missing altitude counts as 0 and still enters the bucket average.
                        values[i] = d != null ? d.doubleValue() : 0.0;
                        break;
                    case HEART_BEAT_VS_TIME:
                        values[i] += filterHR(events.get(len * i).getHeartRate().doubleValue());
                        break;
                    case CADENCE_VS_TIME:
                        values[i] = filterCadence(events.get(len * i).getCadence());
                        break;
                }

                // k counts the events summed into the bucket and ends equal to len.
                k = 1;

                for (j = 1; j < len; j++) {
                    switch (graphType) {
                        case SPEED_VS_TIME:
                            values[i] += filterSpeed(events.get(len * i + j).getSpeed());
                            break;
                        case ALTITUDE_VS_TIME:
                            d = events.get(len * i + j).getAltitude();

                            values[i] += d != null ? d.doubleValue() : 0.0;
                            break;
                        case HEART_BEAT_VS_TIME:
                            values[i] += filterHR(events.get(len * i + j).getHeartRate().doubleValue());
                            break;
                        case CADENCE_VS_TIME:
                            values[i] += filterCadence(events.get(len * i + j).getCadence());
                            break;
                    }

                    ++k;
                }

                // The four listed types divide by the count; k is always at least 1 here.
                switch (graphType) {
                    case SPEED_VS_TIME:
                    case ALTITUDE_VS_TIME:
                    case HEART_BEAT_VS_TIME:
                    case CADENCE_VS_TIME:
                        if (k > 0) {
                            values[i] /= k;
                        }
                }

                // The extremes come from bucket averages, so a single spike inside a bucket does
                // not set the range.
                if (values[i] > mMaxValue) {
                    mMaxValue = values[i];
                }

                if (values[i] < mMinValue) {
                    mMinValue = values[i];
                }
            }

            // Get the first and last values separately
            switch (graphType) {
                case SPEED_VS_TIME:
                    // The endpoints pass through the same filters, so a missing reading falls back
                    // to the average.
                    lastValue = filterSpeed(events.get(events.size() - 1).getSpeed());
                    firstValue = filterSpeed(events.get(0).getSpeed());
                    break;
                case ALTITUDE_VS_TIME:
                    d = events.get(events.size() - 1).getAltitude();
                    lastValue = d != null ? d.doubleValue() : 0.0;

                    d = events.get(0).getAltitude();
                    firstValue = d != null ? d.doubleValue() : 0.0;

                    final double absDiff = mMaxValue - mMinValue;

                    // Keep a minimum visible altitude range
                    if (absDiff < 20) {
                        // Widens a flat range symmetrically to 20: a maximum of 105 and a minimum
                        // of 95 give a difference of 10 and a delta of 5, so the range becomes 90
                        // to 110.
                        final double delta = (20 - absDiff) / 2.0;
                        mMaxValue += delta;
                        mMinValue -= delta;
                    }

                    break;
                case HEART_BEAT_VS_TIME:
                    lastValue = filterHR(events.get(events.size() - 1).getHeartRate().doubleValue());
                    firstValue = filterHR(events.get(0).getHeartRate().doubleValue());
                    break;
                case CADENCE_VS_TIME:
                    lastValue = filterCadence(events.get(events.size() - 1).getCadence());
                    firstValue = filterCadence(events.get(0).getCadence());
                    break;
            }
        }
    }


    /**
     * Location-workout variant. Points are filtered for pauses and split into buckets. Inside a
     * bucket only points that are not paused, or consecutive pairs that are not paused,
     * contribute. Speed comes either from the point's own speed reading or from distance divided
     * by time between pairs. The endpoints are clamped into the final range.
     */
    private void calculateValues(final Workout wrk) {
        // When points carry their own speed it is averaged directly; otherwise speed is derived
        // from distance and timestamps.
        final boolean sensorSpeed = wrk.hasPointSpeed(getContext());
        final List<MyLocation> locations = filterCoordinates(wrk.locations);
        final int len = locations.size() / NO_OF_SEGMENTS;
        double[] times = null;
        MyLocation loc1, loc2;
        int i, j, k;

        if (len > 1) {
            // times is allocated only for derived speed, the only path that reads it.
            final boolean calculateDistance = !sensorSpeed && graphType == SPEED_VS_TIME;

            if (calculateDistance) {
                times = new double[NO_OF_SEGMENTS];
            }

            values = new double[NO_OF_SEGMENTS];

            for (i = 0; i < NO_OF_SEGMENTS; i++) {
                k = 0;

                // A paused bucket start adds nothing and leaves k at 0, so it does not dilute the
                // average.
                if (!locations.get(len * i).isPause()) {
                    switch (graphType) {
                        case SPEED_VS_TIME:
                            if (sensorSpeed) {
                                values[i] = filterSpeed(locations.get(len * i).getSpeed());
                            }
                            break;
                        case ALTITUDE_VS_TIME:
                            values[i] = locations.get(len * i).getAltitude();
                            break;
                        case HEART_BEAT_VS_TIME:
                            values[i] += filterHR(locations.get(len * i).getHeartRate());
                            break;
                        case CADENCE_VS_TIME:
                            values[i] = filterCadence(locations.get(len * i).getCadence());
                            break;
                    }

                    k = 1;
                }

                for (j = 1; j < len; j++) {
                    loc1 = locations.get(len * i + j);
                    loc2 = locations.get(len * i + (j - 1));

                    // A point counts only when it and its predecessor both move, so distance and
                    // time never span a pause.
                    if (!loc1.isPause() && !loc2.isPause()) {
                        ++k;

                        switch (graphType) {
                            case SPEED_VS_TIME:
                                if (calculateDistance) {
                                    // Timestamps are divided by 1000 to turn milliseconds into
                                    // seconds, which pair with the summed distance.
                                    times[i] += (loc1.getTimestamp() - loc2.getTimestamp()) / 1000.0;
                                }

                                // With derived speed, values holds total distance until the
                                // division below.
                                values[i] += sensorSpeed ? filterSpeed(loc1.getSpeed()) : loc1.getDistance(loc2);
                                break;
                            case ALTITUDE_VS_TIME:
                                values[i] += loc1.getAltitude();
                                break;
                            case HEART_BEAT_VS_TIME:
                                values[i] += filterHR(loc1.getHeartRate());
                                break;
                            case CADENCE_VS_TIME:
                                values[i] += filterCadence(loc1.getCadence());
                                break;
                        }
                    }
                }

                // Derived speed breaks after dividing distance by time. Speed from the points' own
                // readings has no break and falls through to the average over k. The other types
                // average over k directly, and k of 0 leaves the value unchanged.
                switch (graphType) {
                    case SPEED_VS_TIME:
                        if (!sensorSpeed) {
                            // Distance 200 over 72 seconds gives about 2.78, which MS_KM_RATIO
                            // turns into 10.0; a bucket with no moving time gets 0.
                            values[i] = times[i] > 0 ? Units.MS_KM_RATIO * values[i] / times[i] : 0.0;
                            break;
                        }
                    case ALTITUDE_VS_TIME:
                    case HEART_BEAT_VS_TIME:
                    case CADENCE_VS_TIME:
                        if (k > 0) {
                            values[i] /= k;
                        }
                }

                if (values[i] > mMaxValue) {
                    mMaxValue = values[i];
                }

                if (values[i] < mMinValue) {
                    mMinValue = values[i];
                }
            }

            // Get the first and last values separately
            switch (graphType) {
                case SPEED_VS_TIME:
                    if (sensorSpeed) {
                        lastValue = filterSpeed(locations.get(locations.size() - 1).getSpeed());
                        firstValue = filterSpeed(locations.get(0).getSpeed());
                    } else {
                        double lastDistance = 0.0;

                        // Sums the distances of the last three point pairs: points n-1 to n-2, n-2
                        // to n-3 and n-3 to n-4. The len > 1 test guarantees at least 24 points.
                        for (j = locations.size() - 1; j > locations.size() - 4; j--) {
                            lastDistance += locations.get(j).getDistance(locations.get(j - 1));
                        }

                        // Divides those distances by the time from point n-4 to point n-1, in
                        // seconds, giving the speed over the final stretch.
                        lastValue = Units.MS_KM_RATIO * lastDistance / (locations.get(locations.size() - 1).getTime(locations.get(locations.size() - 4)) / 1000.0);
                        // No speed exists before the first interval, so the start is 0, which the
                        // clamp below raises to the minimum.
                        firstValue = 0.0f;
                    }

                    break;
                case ALTITUDE_VS_TIME:
                    lastValue = locations.get(locations.size() - 1).getAltitude();
                    firstValue = locations.get(0).getAltitude();

                    final double absDiff = mMaxValue - mMinValue;

                    // Keep a minimum visible altitude range
                    if (absDiff < 20) {
                        final double delta = (20 - absDiff) / 2.0;
                        mMaxValue += delta;
                        mMinValue -= delta;
                    }

                    break;
                case HEART_BEAT_VS_TIME:
                    lastValue = filterHR(locations.get(locations.size() - 1).getHeartRate());
                    firstValue = filterHR(locations.get(0).getHeartRate());
                    break;
                case CADENCE_VS_TIME:
                    lastValue = filterCadence(locations.get(locations.size() - 1).getCadence());
                    firstValue = filterCadence(locations.get(0).getCadence());
                    break;
            }

            // Clamping keeps the endpoints inside the plotted range, so a last value of 200 with a
            // maximum of 180 is drawn at 180, on the top gridline.
            lastValue = Math.min(mMaxValue, Math.max(lastValue, mMinValue));
            firstValue = Math.min(mMaxValue, Math.max(firstValue, mMinValue));
        }
    }


    /**
     * Replaces the attribute colour with a fixed colour per graph type; an unknown type keeps the
     * current colour.
     */
    public void setGraphLineColor() {
        switch (graphType) {
            case SPEED_VS_TIME:
                graphLineColor = Color.BLUE;
                break;
            case ALTITUDE_VS_TIME:
                graphLineColor = Color.GREEN;
                break;
            case HEART_BEAT_VS_TIME:
                graphLineColor = Color.RED;
                break;
            case CADENCE_VS_TIME:
                graphLineColor = Color.YELLOW;
                break;
        }

    }


    /**
     * Maps mMinValue to 0 and mMaxValue to mHeight - 10 pixels above the baseline. With a range of
     * 100 to 180 and mHeight 210, the value 140 gives 0.5 * 200 = 100. Callers subtract the result
     * from mYY because screen y grows downward.
     */
    private int valueToY(final double value) {
        return (int) (((value - mMinValue) / (mMaxValue - mMinValue)) * (mHeight - 10));
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Pixel margins come from dip constants; the left margin includes room for the value
        // labels.
        x = (int) ViewUtils.calculateDIPSize(X_GENERAL + X_LEFT_OFFSET, getContext());
        y = (int) ViewUtils.calculateDIPSize(Y_GENERAL, getContext());
        mWidth = getWidth() - (2 * x);
        // Outside full screen, the plot takes half the view's height; in full screen, it leaves
        // three top margins, one above and two below for the time labels.
        mHeight = !mIsFullScreen ? (getHeight() / 2) : (getHeight() - (3 * y));
        // mYY sits MIN_Y dip above the plot's bottom; when that converts to 10 pixels, valueToY's
        // maximum of mHeight - 10 lands exactly on y.
        mYY = y + mHeight - (int) ViewUtils.calculateDIPSize(MIN_Y, getContext());
        bottom = y + mHeight;
        right = x + mWidth;
        // Horizontal gridlines start 5 pixels left of the axis.
        left = x - 5;
    }


    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        //Draw the axis.
        mLinePaint.setColor(Color.WHITE);
        // The axes run along the plot's bottom edge and its left edge.
        canvas.drawLine(x, bottom, right, bottom, mLinePaint);
        canvas.drawLine(x, y, x, bottom, mLinePaint);

        // A stroke width of 0 draws hairline gridlines; it is set back to 2 before the curve is
        // drawn.
        mLinePaint.setStrokeWidth(0.f);
        mLinePaint.setColor(Color.argb(204, 128, 128, 128));

        // The time markers use the grey paint set above, before the minimum and maximum gridlines
        // are drawn.
        drawXmarkers(canvas, mTotalTime);
        canvas.drawLine(left, mYY, right, mYY, mLinePaint);
        canvas.drawLine(left, y, right, y, mLinePaint);

        if (mIsLoaded) {
            int avgY = 0;

            // Altitude has no average line, so avgY stays 0 and no average label is drawn.
            switch (graphType) {
                case SPEED_VS_TIME:
                    avgY = mYY - valueToY(avgSpeed);
                    canvas.drawLine(left, avgY, right, avgY, mLinePaint);
                    break;
                case HEART_BEAT_VS_TIME:
                    avgY = mYY - valueToY(avgHr);
                    canvas.drawLine(left, avgY, right, avgY, mLinePaint);
                    break;
                case CADENCE_VS_TIME:
                    avgY = mYY - valueToY(avgCadence);
                    canvas.drawLine(left, avgY, right, avgY, mLinePaint);
                    break;
            }

            // Labels are drawn on short paths left of the axis, offset downward by miniPad, so
            // each label sits under its gridline.
            final float miniPad = ViewUtils.calculateDIPSize(5, getContext());
            final float leftOffset = ViewUtils.calculateDIPSize(X_LEFT_OFFSET, getContext());

            mPath.reset();
            mPath.moveTo(leftOffset, mYY);
            mPath.lineTo(x, mYY);

            switch (graphType) {
                case SPEED_VS_TIME:
                    // Speed and altitude labels are converted by the unit index; heart rate and
                    // cadence are rounded whole numbers.
                    canvas.drawTextOnPath(String.format("%.1f", mMinValue * Units.KM_TO_MILES[mUnitSystem]), mPath, 0, miniPad, mTextPaint);
                    break;
                case ALTITUDE_VS_TIME:
                    canvas.drawTextOnPath(String.format("%.0f", mMinValue * Units.METER_TO_FEET[mUnitSystem]), mPath, 0, miniPad, mTextPaint);
                    break;
                case HEART_BEAT_VS_TIME:
                case CADENCE_VS_TIME:
                    canvas.drawTextOnPath(String.valueOf((int) Math.round(mMinValue)), mPath, 0, miniPad, mTextPaint);
                    break;
            }

            mPath.reset();
            mPath.moveTo(leftOffset, y);
            mPath.lineTo(x, y);

            switch (graphType) {
                case SPEED_VS_TIME:
                    canvas.drawTextOnPath(String.format("%.1f", mMaxValue * Units.KM_TO_MILES[mUnitSystem]), mPath, 0, miniPad, mTextPaint);
                    break;
                case ALTITUDE_VS_TIME:
                    canvas.drawTextOnPath(String.format("%.0f", mMaxValue * Units.METER_TO_FEET[mUnitSystem]), mPath, 0, miniPad, mTextPaint);
                    break;
                case HEART_BEAT_VS_TIME:
                case CADENCE_VS_TIME:
                    canvas.drawTextOnPath(String.valueOf((int) Math.round(mMaxValue)), mPath, 0, miniPad, mTextPaint);
                    break;
            }

            // The average label sits to the right of the plot, level with the average line.
            mPath.reset();
            mPath.moveTo(10 + x + mWidth, avgY);
            mPath.lineTo(2 * x + mWidth, avgY);

            switch (graphType) {
                case SPEED_VS_TIME:
                    canvas.drawTextOnPath(String.format("%.1f", avgSpeed * Units.KM_TO_MILES[mUnitSystem]), mPath, 0, miniPad, mTextPaint);
                    break;
                case HEART_BEAT_VS_TIME:
                    canvas.drawTextOnPath(String.valueOf(avgHr), mPath, 0, miniPad, mTextPaint);
                    break;
                case CADENCE_VS_TIME:
                    canvas.drawTextOnPath(String.valueOf(avgCadence), mPath, 0, miniPad, mTextPaint);
                    break;
            }

            // values is null when the workout had too few samples; the labels are still drawn, but
            // no curve is.
            if (values == null) {
                return;
            }

            // The bucket spacing is rounded down: a width of 605 gives 50, the 12th point lands at
            // x + 600, and the last segment spans the remaining 5 pixels to right.
            final int incr = mWidth / NO_OF_SEGMENTS;
            int curX, curY;
            int prevX, prevY;
            final int n = values.length;
            int i;

            // The curve starts at the left axis with firstValue rather than at the first bucket.
            prevY = mYY - valueToY(firstValue);
            prevX = x;

            mLinePaint.setStrokeWidth(2.f);
            mLinePaint.setColor(graphLineColor);

            // Bucket i is drawn at the right end of its slot, one spacing after the previous
            // point.
            for (i = 0; i < n; i++) {
                curX = x + (i + 1) * incr;
                curY = mYY - valueToY(values[i]);

                drawCurve(canvas, prevX, prevY, curX, curY);

                prevX = curX;
                prevY = curY;
            }

            // The final segment ends at the plot's right edge at lastValue.
            curX = right;
            curY = mYY - valueToY(lastValue);

            drawCurve(canvas, prevX, prevY, curX, curY);
        }
    }


    /**
     * Joins two points with a cubic Bezier whose x control points both sit at the midpoint and
     * whose y control points repeat the start and end heights. The curve therefore leaves and
     * arrives horizontally, which keeps the joins between consecutive segments smooth. It is drawn
     * as about 100 short straight lines.
     */
    private void drawCurve(final Canvas canvas, final int x0, final int y0, final int x1, final int y1) {
        final int middleX = (x0 + x1) / 2;
        float t = 0.f;
        float prevX, prevY, curX, curY;

        // The first point is at t = 0, which is exactly x0, y0; each loop pass then adds a 0.01
        // step.
        curX = bezierPoint(t, x0, middleX, middleX, x1);
        curY = bezierPoint(t, y0, y0, y1, y1);
        t += 0.01f;

        // A do-while loop draws at least one line even for a zero-width segment.
        do {
            prevX = curX;
            prevY = curY;

            curX = bezierPoint(t, x0, middleX, middleX, x1);
            curY = bezierPoint(t, y0, y0, y1, y1);

            t += 0.01f;

            canvas.drawLine(prevX, prevY, curX, curY, mLinePaint);
        } while (t < 1.f);
    }


    /**
     * Draws X_POINTS vertical gridlines at equal fractions of the plot width, each labelled with
     * its share of the total time as mm:ss. A total of 1500 seconds gives steps of 300, so the
     * labels read 05:00 up to 25:00.
     */
    private void drawXmarkers(final Canvas canvas, final double totalTime) {
        final int X = (int) ViewUtils.calculateDIPSize(X_GENERAL + X_LEFT_OFFSET, getContext());
        final int Y = (int) ViewUtils.calculateDIPSize(Y_GENERAL, getContext());
        // The marker spacing is a float, so the markers do not drift the way the integer bucket
        // spacing in onDraw can.
        final float dist = (1.f * mWidth) / X_POINTS;
        final double d = totalTime / X_POINTS;

        int minutes, seconds, i;

        for (i = 1; i <= X_POINTS; i++) {
            // Each marker extends 5 pixels above the top and below the bottom of the plot.
            canvas.drawLine(i * dist + X, Y - 5, i * dist + X, mHeight + Y + 5, mLinePaint);

            // A new path is created for each label; onDraw resets mPath before it uses it again.
            mPath = new Path();
            mPath.moveTo(X + i * dist - 15, mHeight + Y + 15);
            mPath.lineTo(X + i * dist + 15, mHeight + Y + 15);

            // Minutes and seconds are truncated: 450.9 seconds gives 07:30.
            minutes = (int) (i * d / 60.0);
            seconds = (int) (i * d % 60.0);

            canvas.drawTextOnPath(String.format("%02d:%02d", minutes, seconds), mPath, 0, 0, mTextPaint);
        }
    }


    // Point at t on the cubic Bezier curve with control values a, b, c, d
    private static float bezierPoint(final float t, final int a, final int b, final int c, final int d) {
        // The four Bernstein weights add up to 1, so t = 0 returns a and t = 1 returns d. At t =
        // 0.5 with a, b, c, d = 0, 0, 10, 10 the result is 3.75 + 1.25 = 5, the midpoint.
        final float tCompl = 1.f - t;

        return a * tCompl * tCompl * tCompl +
                b * 3 * t * tCompl * tCompl +
                c * 3 * t * t * tCompl +
                d * t * t * t;
    }
}
