/*
 * Vertical variant of ZoneBarBase: the gradient bar runs from bottom to top, and the blank
 * drawable covers the unfilled top part according to progress.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

/**
 * A vertical rainbow zone bar that fills up from the bottom
 */
public class RotatedZoneBar extends ZoneBarBase {
    public RotatedZoneBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RotatedZoneBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotatedZoneBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBar(new RainbowBar(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient starts at the bottom edge and ends at the top, and it is clamped
                // beyond those edges.
                return new LinearGradient(0, height, 0, 0, getGradientArray(), null, Shader.TileMode.CLAMP);
            }
        }) {
            @Override
            protected void drawSeparatorLine(Canvas canvas, int line, Paint paint) {
                // Separators are horizontal lines at a y equal to line.
                canvas.drawLine(getBounds().left, line, getBounds().right, line, paint);
            }

            @Override
            protected int getSize() {
                return getBounds().height();
            }
        });
    }

    @Override
    protected void setBlankBounds() {
        int totalSize = getMeasuredHeight();

        // Example: a height of 200 and progress 30 give finishLine 140, so the blank covers the
        // top 140 pixels.
        int finishLine = totalSize * (100 - getProgress()) / 100;
        getBlank().setBounds(0, 0, getMeasuredWidth(), finishLine);
        // The blank's bottom corners are rounded only when the filled part is shorter than the
        // corner radius; with radius 80 and 60 pixels filled, the radius is 80-60=20.
        getBlank().setBottomRadius(Math.max(getCornerRadius() - (totalSize - finishLine), 0));
    }
}
