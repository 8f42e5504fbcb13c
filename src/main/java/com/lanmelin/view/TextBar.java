/*
 * Draws a progress bar with overlays painted over the stock progress drawable in this order: a red
 * band from the left edge, a green band from the current progress onward, day-of-month dividers
 * with today's slot highlighted, and a centered caption. Constructors create the paint and
 * drawables, then read styled attributes. Positions are percentages of the width, and -1 turns a
 * line overlay off. onDraw and the synchronized setters share one lock.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lanmelin.R;

import java.util.Calendar;

public class TextBar extends ProgressBar {

    protected boolean updateText;

    protected boolean isShreaded;
    protected String text;
    protected Paint paint;
    protected float textSize = 20;
    protected int redLineProgress = -1;
    protected int greenLineProgress = -1;
    protected int topOffset;

    protected Drawable redLine;
    protected Drawable greenLine;
    protected Drawable whiteLine;
    protected int greenLineLeftBound;

    public TextBar(Context context) {
        super(context);
        initPaint();
    }

    public TextBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        processAttributes(attrs);
    }

    public TextBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
        processAttributes(attrs);
    }

    /**
     * Reads R.styleable.TextBar by position: 0 is the caption, 1 the text size in whole pixels
     * (default 20), 2 the top offset, 3 and 4 the green and red positions (default -1), and 5 the
     * divider flag. It needs the paint that initPaint creates.
     */
    protected synchronized void processAttributes(AttributeSet attrs) {
        TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.TextBar);

        textSize = a.getDimensionPixelOffset(1, 20);
        paint.setTextSize(textSize);

        topOffset = a.getDimensionPixelOffset(2, 0);
        greenLineProgress = a.getInteger(3, -1);
        redLineProgress = a.getInteger(4, -1);

        text = a.getString(0);
        isShreaded = a.getBoolean(5, false);

        a.recycle();
    }

    protected synchronized void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setDither(true);
        paint.setTextSize(textSize);

        Resources resources = getResources();

        setProgressDrawable(resources.getDrawable(R.drawable.progress_bar));
        redLine = resources.getDrawable(R.drawable.red_line);
        greenLine = resources.getDrawable(R.drawable.green_line_curved);
        whiteLine = resources.getDrawable(R.drawable.blue_gradient);

        setProgress(-1);
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setText(int text) {
        setText(getContext().getString(text));
    }

    public synchronized void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        invalidate();
    }

    public boolean isUpdated() {
        return updateText;
    }

    public void setAutoTextUpdate(boolean update) {
        this.updateText = update;
    }

    public void setRedLineProgress(int redLineProgress) {
        this.redLineProgress = redLineProgress;
    }

    public int getRedLineProgress() {
        return redLineProgress;
    }

    public void setGreenLineLeftBound(int greenLineLeftBound) {
        this.greenLineLeftBound = greenLineLeftBound;
    }

    public synchronized void setGreenLineProgress(int greenLineProgress) {
        // A value of 0 is ignored and keeps the previous position. The drawable is chosen from the
        // progress at call time, so a later progress change does not swap it.
        if (greenLineProgress != 0) {
            if (getProgress() > 1) {
                greenLine = getResources().getDrawable(R.drawable.green_line_right_curved);
            } else {
                greenLine = getResources().getDrawable(R.drawable.green_line_curved);
            }

            this.greenLineProgress = greenLineProgress;
        }
    }

    public synchronized int getGreenLineProgress(){
        return greenLineProgress;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // One percent of the width. percentCeil is that value truncated to whole pixels and serves
        // as both overlay padding and divider width. For w = 300 both are 3, so a red line at 50
        // fills 0 to 153.
        float percentW = w / 100f;

        int percentCeil = (int) percentW;

        super.onDraw(canvas);
        if (redLineProgress != -1) {
            int left = (int) (redLineProgress * percentW);
            redLine.setBounds(0, 0, left + percentCeil, h);
            redLine.draw(canvas);
        }

        if (greenLineProgress != -1) {
            final int progressLeft = (int) (getProgress() * percentW);

            int left = (int) (greenLineProgress * percentW);
            // The band starts at the current progress. With progress 20 and green 60 on w = 300,
            // it spans 60 to 183.
            greenLine.setBounds(progressLeft, 0, left + percentCeil, h);
            greenLine.draw(canvas);

        }

        if (isShreaded) {
            Calendar cal = Calendar.getInstance();
            // There is one slot per day after the first. A 31-day month on w = 300 gives 30 slots
            // 10 px wide, with dividers at 10, 20 … 290. On the 5th, selectedShread is 4, so 43 to
            // 53 is filled white and then the divider at 40 is drawn.
            int shreadCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
            int selectedShread = cal.get(Calendar.DAY_OF_MONTH) - 1;
            int shreadWidth = Math.max(1, w / shreadCount);

            for (int i = shreadWidth; i < w; i += shreadWidth) {
                if (i == selectedShread * shreadWidth) {
                    whiteLine = getResources().getDrawable(R.drawable.white_line);
                    whiteLine.setBounds(i + percentCeil, 0, i + shreadWidth + percentCeil, h);
                    whiteLine.draw(canvas);
                    // This restores the gradient drawable so that the other dividers keep it.
                    whiteLine = getResources().getDrawable(R.drawable.blue_gradient);
                }
                whiteLine.setBounds(i, 0, i + percentCeil, h);
                whiteLine.draw(canvas);
            }
        }

        if (text != null) {
            // The caption is centered horizontally, with its baseline textSize + topOffset - 4 px
            // from the top.
            canvas.drawText(text, (w - paint.measureText(text)) / 2f,
                    textSize + topOffset - 4f, paint);
        }
    }
}
