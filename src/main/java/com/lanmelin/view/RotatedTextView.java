package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

/**
 * A line of text turned a quarter turn to the left, so it reads from bottom to top. It measures
 * with the turned size: the text's height is its width and the text's length its height.
 */
public class RotatedTextView extends View {
	private static final float DEFAULT_TEXT_SIZE_DIP = 20;

	private final Paint paint = new Paint();
	private CharSequence text = "";

	public RotatedTextView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(ViewUtils.calculateDIPSize(DEFAULT_TEXT_SIZE_DIP, context));
	}

	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(ViewUtils.calculateDIPSize(DEFAULT_TEXT_SIZE_DIP, context));
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextView);
		setTextSize(a.getDimension(R.styleable.RotatedTextView_android_textSize, paint.getTextSize()));
		setTextColor(a.getColor(R.styleable.RotatedTextView_android_textColor, paint.getColor()));
		CharSequence t = a.getText(R.styleable.RotatedTextView_android_text);
		if (t != null) setText(t);
		a.recycle();
	}

	public void setText(CharSequence text) {
		this.text = text;
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/**
	 * @param size in pixels
	 */
	public void setTextSize(float size) {
		paint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		int width = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(paint.measureText(text, 0, text.length())) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The text starts at the bottom left, inside the padding, and runs upwards.
		canvas.translate(getPaddingLeft(), getHeight() - getPaddingBottom());
		canvas.rotate(-90);
		canvas.drawText(text, 0, text.length(), 0, -paint.ascent(), paint);
		canvas.restore();
	}
}
