/*
 * Abstract view that paints a rounded gradient drawable (RainbowBar, supplied by a subclass
 * through setBar) divided into segments counted by HRZoneCalculator, then covers the unreached
 * part with a flat BlankBar. onMeasure sizes the bar to the whole view. The subclass's
 * setBlankBounds places the blank from the progress value after each measure and on each
 * setProgress. A subclass must call setBar before the first draw, because onDraw draws the bar
 * directly.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import com.lanmelin.util.ViewUtils;

import java.util.Arrays;

import model.heartbeat.HRZoneCalculator;

public abstract class ZoneBarBase extends View {

    private RainbowBar bar;
    /**
     * The field initializer runs after View's constructor, so getContext is ready when the corner
     * radius is computed.
     */
    private BlankBar blank = new BlankBar();
    private int progress;

    protected ZoneBarBase(Context context) {
        super(context);
    }

    protected ZoneBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected ZoneBarBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected static int[] getGradientArray() {
        // Returns a new six-color array on each call. ZoneBar passes null positions, so the
        // gradient spaces the colors evenly.
        return new int[]{
                Color.rgb(44, 76, 173), Color.rgb(61, 188, 168), Color.rgb(71, 190, 79),
                Color.rgb(200, 207, 84), Color.rgb(192, 67, 68), Color.rgb(183, 56, 86)
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode()) {
            if (bar != null) {
                bar.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }

            setBlankBounds();
        }
    }

    /**
     * Stores any value, even one outside 0 to 100, and repositions the blank. The return value
     * only reports whether the value was in range, so 120 is kept but returns false.
     */
    public boolean setProgress(int progress) {
        this.progress = progress;
        setBlankBounds();

        invalidate();
        return progress >= 0 && progress <= 100;
    }

    public int getProgress() {
        return progress;
    }

    protected float getCornerRadius() {
        return getCornerRadius(getContext());
    }

    public static float getCornerRadius(Context c) {
        return ViewUtils.calculateDIPSize(5, c);
    }

    protected final void setBar(RainbowBar bar) {
        this.bar = bar;
    }

    protected final BlankBar getBlank() {
        return blank;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bar.draw(canvas);
        blank.draw(canvas);
    }

    protected abstract void setBlankBounds();

    protected abstract class RainbowBar extends ShapeDrawable {

        private int numberOfSegments;
        private float strokeWidth;

        protected RainbowBar(ShaderFactory shaderFactory) {
            final float[] outerRadii = new float[8];
            Arrays.fill(outerRadii, getCornerRadius());
            setShape(new RoundRectShape(outerRadii, null, null));
            setShaderFactory(shaderFactory);

            // numberOfSegments comes from HRZoneCalculator, or is 6 in the layout editor, where
            // that call is skipped.
            this.strokeWidth = ViewUtils.calculateDIPSize(2, getContext());
            this.numberOfSegments = isInEditMode()
                    ? 6
                    : HRZoneCalculator.getNumberOfZones(getContext());
        }

        @Override protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            super.onDraw(shape, canvas, paint);

            // Separators sit at each multiple of part, shifted left by half the integer stroke
            // width. Size 300, 5 segments and a 4 px stroke put lines at 58, 118, 178 and 238,
            // with none at either end.
            final int part = getSize() / numberOfSegments;

            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // White at alpha 150 of 255, so the gradient shows through the separators.
            p.setColor(Color.argb(150, Color.red(Color.WHITE),
                    Color.green(Color.WHITE), Color.blue(Color.WHITE)));
            p.setStrokeWidth(strokeWidth);

            for (int i = 1; i < numberOfSegments; ++i) {
                int c = part * i - ((int) strokeWidth >> 1);
                drawSeparatorLine(canvas, c, p);
            }
        }

        protected abstract void drawSeparatorLine(Canvas canvas, int c, Paint p);
        protected abstract int getSize();
    }

    protected class BlankBar extends ShapeDrawable {

        public BlankBar() {
            setShaderFactory(new ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // Using the same start and end color makes the gradient a flat fill.
                    int color = Color.rgb(68, 93, 124);
                    return new LinearGradient(0, 0, width, height, color, color,
                            Shader.TileMode.CLAMP);
                }
            });

            setLeftRadius(getCornerRadius());
        }

        /**
         * RoundRectShape takes x/y radius pairs clockwise from top-left, so indices 0-1 and 6-7
         * are the left corners. Each call builds a new shape with the other corners at the default
         * radius, which drops any earlier setBottomRadius.
         */
        public void setLeftRadius(float leftRadius) {
            final float[] outerRadii = new float[8];
            Arrays.fill(outerRadii, getCornerRadius());
            outerRadii[6] = outerRadii[7] = leftRadius;
            outerRadii[0] = outerRadii[1] = leftRadius;
            setShape(new RoundRectShape(outerRadii, null, null));
        }

        public void setBottomRadius(float bottomRadius) {
            final float[] outerRadii = new float[8];
            Arrays.fill(outerRadii, getCornerRadius());
            // Indices 4-5 and 6-7 are the bottom-right and bottom-left corners. This call also
            // resets the top-left radius that setLeftRadius set.
            outerRadii[4] = outerRadii[5] = bottomRadius;
            outerRadii[6] = outerRadii[7] = bottomRadius;
            setShape(new RoundRectShape(outerRadii, null, null));
        }
    }
}
