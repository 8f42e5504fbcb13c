package com.lanmelin.jerry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Drawing shared by the watch's 128x128 workout screens.
 */
public final class JerryImageCreator {

    private JerryImageCreator() {}

    /**
     * Writes the screen's title centred in the gap between the progress band (down to y 45) and
     * the first stats row (icons from y 66), so the baseline sits at 60.
     */
    public static void drawCurrentScreenText(Canvas canvas, String text) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12);
        canvas.drawText(text, 64, 60, paint);
    }
}
