/*
 * A horizontal zone bar. The rainbow is a left-to-right gradient across the full width with
 * vertical separator lines, and the blank overlay hides the part to the right of the progress
 * percentage.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

public class ZoneBar extends ZoneBarBase {

    public ZoneBar(Context context) {
        super(context);

        init();
    }

    public ZoneBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ZoneBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setBar(new RainbowBar(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, 0, ZoneBarBase.getGradientArray(),
                        null, Shader.TileMode.CLAMP);
            }
        }) {

            @Override
            protected void drawSeparatorLine(Canvas canvas, int lineCenter, Paint p) {
                canvas.drawLine(lineCenter, getBounds().top, lineCenter, getBounds().bottom, p);
            }

            @Override
            protected int getSize() {
                return getBounds().width();
            }
        });
    }

    @Override
    protected void setBlankBounds() {
        int measuredWidth = getMeasuredWidth();
        // Uses integer math, multiplying before dividing: width 200 and progress 30 give left 60.
        int left = getProgress() * measuredWidth / 100;
        getBlank().setBounds(left, 0, measuredWidth, getMeasuredHeight());
        // The blank's left corners are rounded only while its edge lies within one corner radius
        // of the start. At left 0 they match the bar's corners; past the radius they become
        // square.
        getBlank().setLeftRadius(Math.max(getCornerRadius() - left, 0));
    }

}
