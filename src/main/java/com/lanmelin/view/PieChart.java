/*
 * Draws a pie chart from raw values, converting each value into a sweep angle and a percentage of
 * the total. setValues, setColors and setLabels keep three parallel arrays at least as long as the
 * values. Missing colors are padded with random ones and missing labels with null, and each setter
 * runs the change callback afterwards. onDraw walks the angles clockwise from the offset, and
 * getSliceAt exposes one slice's data. The setters don't invalidate the view themselves.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Random;

public class PieChart extends View {

    /**
     * Sweep angle of each slice in degrees; together they make about 360.
     */
    private float[] values = new float[0];
    /**
     * Share of each slice in percent, parallel to values.
     */
    private double[] pcts = new double[0];
    private int[] colors = new int[0];
    private String[] labels = new String[0];
    private Paint paint;
    private RectF rect;
    private float offset;
    private Random random;
    private Runnable onChangedListener;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        random = new Random();
        // Width and height are still zero here; onDraw resets the rectangle on every draw.
        rect = new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * @param colors to use for the chart. If the number of precolors is less than the number of dataPoints, the remaining colors
     *               will be filled with random values
     */
    public void setColors(int... colors) {
        // If this is called before any setValues, values is empty, so the given colors are simply
        // copied.
        if(colors.length >= values.length) {
            this.colors = colors.clone();
        } else {
            this.colors = new int[values.length];

            System.arraycopy(colors, 0, this.colors, 0, colors.length);

            // Positions past the supplied colors get random ints, which include random alpha bits.
            for(int i = values.length - 1; i >= colors.length; i--) {
                this.colors[i] = random.nextInt();
            }
        }

        if (onChangedListener != null) {
            onChangedListener.run();
        }
    }

    /**
     * Set pie chart slice labels
     */
    public void setLabels(String... labels) {
        if (labels.length >= values.length) {
            this.labels = labels.clone();
        } else {
            this.labels = new String[values.length];

            System.arraycopy(labels, 0, this.labels, 0, labels.length);

            for (int i = values.length - 1; i >= labels.length; i--) {
                this.labels[i] = null;
            }
        }

        if (onChangedListener != null) {
            onChangedListener.run();
        }
    }

    /**
     * Set pie chart label by array resource
     */
    public void setLabels(int resId) throws IllegalArgumentException {
        try {
            setLabels(getContext().getResources().getStringArray(resId));
        } catch (Resources.NotFoundException e) {
            throw new IllegalArgumentException("Resource " + resId + " does not exist", e);
        }
    }

    protected int[] getColors() {
        return colors;
    }

    /**
     * Example: values 1 and 3 total 4, giving angles 90 and 270 and percentages 25 and 75. Values
     * that sum to zero make every division produce NaN or infinity.
     */
    public void setValues(double... values) {
        double total = 0;

        for(double d : values) {
            total += d;
        }

        this.values = new float[values.length];
        this.pcts = new double[values.length];

        for(int i = this.values.length - 1; i >= 0; i--) {
            this.values[i] = (float) (360 * values[i] / total);
            this.pcts[i] = (100 * values[i] / total);
        }

        // Existing colors and labels are kept; only the extra slots are padded, with random ints
        // for colors and null for labels.
        if(colors.length < values.length) {
            int[] newArr = new int[values.length];

            if(colors.length > 0) {
                System.arraycopy(colors, 0, newArr, 0, colors.length);
            }

            for(int i = colors.length; i < values.length; i++) {
                newArr[i] = random.nextInt();
            }

            colors = newArr;
        }

        if (labels.length < values.length) {
            String[] newArr = new String[values.length];

            if (labels.length > 0) {
                System.arraycopy(labels, 0, newArr, 0, labels.length);
            }

            labels = newArr;
        }

        if(onChangedListener != null) {
            onChangedListener.run();
        }
    }

    /**
     * The offset is only stored; neither the callback nor invalidate runs, so the new start angle
     * appears at the next draw.
     */
    public void setOffset(float offset) {
        this.offset = offset;
    }

    public int getValueCount() {
        return values.length;
    }

    public Slice getSliceAt(int index) throws IndexOutOfBoundsException {
        try {
            return new Slice(values[index], pcts[index], getColors()[index], labels[index]);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Rethrown as the more general IndexOutOfBoundsException, with the attempted index in
            // the message.
            throw new IndexOutOfBoundsException(String.format("%d is an invalid index (the valid range is 0-%d)", index, values.length));
        }
    }

    /** Set the updateListener the PieChart is to notify when underlying data changes */
    public void setOnChangedListener(Runnable run) {
        onChangedListener = run;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The view size is read at draw time, so the pie fills the current bounds and is
        // elliptical if they aren't square.
        rect.set(0, 0, getWidth(), getHeight());
        // Angles follow the Canvas convention: 0 points right and angles grow clockwise, so an
        // offset of -90 starts the first slice at the top.
        float arc = offset;
        int[] colors = getColors();

        for(int i = 0; i < values.length; i++) {
            try {
                paint.setColor(colors[i]);
            } catch(IndexOutOfBoundsException e) {
                Log.e("PieChart", String.format("getColors() returned %d elements instead of at least %d (using random color to draw)", colors.length, values.length), e);
                paint.setColor(random.nextInt());
            }

            // useCenter true draws wedges joined at the center rather than open arcs.
            canvas.drawArc(rect, arc, values[i], true, paint);
            arc += values[i];
        }
    }

    public static class Slice {
        /**
         * value is the sweep angle in degrees, not the raw input.
         */
        public final float value;
        public final double pct;
        public final int color;
        public final String label;

        private Slice(float value, double pct, int color, String label) {
            this.value = value;
            this.pct = pct;
            this.color = color;
            this.label = label;
        }
    }
}
