/*
 * Every constructor ends in initPaint, which sets up the line paint and also forces white text and
 * clickability, overriding any XML color set in super. onDraw paints the line after the text.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * White, clickable text view that draws a 2 px white line along its bottom edge.
 */
public class UnderlineTextView extends TextView {

    private Paint paint;

    public UnderlineTextView(Context c) {
        super(c);

        initPaint();
    }

    public UnderlineTextView(Context c, AttributeSet attrs) {
        super(c, attrs);

        initPaint();
    }

    public UnderlineTextView(Context c, AttributeSet attrs,
            int defStyle) {
        super(c, attrs, defStyle);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);

        setTextColor(Color.WHITE);
        setClickable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The stroke is centered on the line, so raising it by half its width keeps it inside the
        // view. A height of 40 puts it at y 39, covering 38 to 40.
        float bottom = getHeight() - paint.getStrokeWidth() / 2;

        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
    }

}
