/*
 * Builds a box with a label, an optional image, large value text and a unit, plus a gear image
 * that the user drags up or down to change a number. init creates the child views in code and
 * installs the gear's touch listener, and processAttrs then fills them from InfoDataBox XML
 * attributes. A drag turns vertical movement into a change scaled by the input type, caps the
 * shown value at 0 to 999.9, displays it through setNumericValue and reports it to
 * editingDoneListener, while rollListener hears when the drag starts and ends. A pool of
 * MediaPlayers, created on init and on attach and released on detach, plays a click each time the
 * gear frame changes.
 */
package com.jaldetec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.view.GoalView.GoalInputType;
import com.lanmelin.view.OnEditingDoneListener;
import com.lanmelin.view.OnViewStateChangedListener;

public class BigInfoDataBox extends RelativeLayout {

	private static final String TAG = "BigInfoDataBox";

	private TextView label;
	private TextView unit;
	private ImageView flipperImage;
	private TextView value;
	private ImageView gearImage;
	/**
	 * Y of the previous touch event in the drag, set to -1000 after the finger lifts.
	 */
	private float lastPoint;
	/**
	 * Running value during a drag, seeded from numericValue on touch down and never clamped.
	 */
	private float oldValue;
	/**
	 * Index of the next player in mp, used in rotation.
	 */
	private int count;
	/**
	 * Drawable id of the gear frame last shown, null until the first move, so a click plays only
	 * when the frame changes.
	 */
	private Integer imageID;
	private static final int MEDIA_PLAYERS = 3;

	private double numericValue;

	private GoalInputType inputType = GoalInputType.DECIMAL;

	private MediaPlayer mp[] = new MediaPlayer[MEDIA_PLAYERS];

	private OnViewStateChangedListener rollListener;

	private OnEditingDoneListener editingDoneListener;

	public BigInfoDataBox(Context context) {
		super(context);

		init();
	}

	public BigInfoDataBox(Context context, AttributeSet attrs) {
		super(context,attrs);

		init();
		// Runs after init because it writes into the views that init creates.
		processAttrs(attrs);
	}

	public BigInfoDataBox(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);

		init();
		processAttrs(attrs);
	}

	private void processAttrs(AttributeSet attrs) {
		// As used here, attribute index 0 is the label, 1 the image, 2 the unit and 3 the value,
		// which is also read as a boolean for the gear.
		TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.InfoDataBox);
		String innerValue;

		if ((innerValue = ta.getString(0)) != null) {
			label.setText(innerValue);
		}
		if ((innerValue = ta.getString(2)) != null) {
			unit.setText(innerValue);
		}
		// A unit of "none", in any letter case, is still set as text and then hidden, but keeps
		// its space because it is INVISIBLE.
		if (innerValue != null && innerValue.compareToIgnoreCase("none") == 0)
			unit.setVisibility(View.INVISIBLE);
		if ((innerValue = ta.getString(3)) != null) {
			value.setText(innerValue);
		}

		Drawable innerImage;
		if ((innerImage = ta.getDrawable(1)) != null) {
			flipperImage.setImageDrawable(innerImage);
		} else {
			// With no image the view is GONE and takes no space.
			flipperImage.setVisibility(View.GONE);
		}
		// Only a boolean false, not a value text, hides the gear.
		if (ta.getType(3) == TypedValue.TYPE_INT_BOOLEAN && !ta.getBoolean(3, true))
			gearImage.setVisibility(View.GONE);

		// The TypedArray must be recycled once read.
		ta.recycle();
	}

	private void init() {
		Context ctx = this.getContext();
		RelativeLayout.LayoutParams params;
		setPadding(0, 0, 0, 0);

		label = new TextView(ctx);
		label.setText("");
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 4, 0, 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		label.setLayoutParams(params);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(2, 1, 1, Color.BLACK);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Ids 40 and 41 let the BELOW and ALIGN_BOTTOM rules place the other children against
		// label and value.
		label.setId(40);
		label.setLines(2);
		label.setGravity(15);
		this.addView(label);

		flipperImage = new ImageView(ctx);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(calculateSize(20), calculateSize(12), 0, 0);
		params.addRule(RelativeLayout.BELOW, label.getId());
		flipperImage.setLayoutParams(params);
		this.addView(flipperImage);

		value = new TextView(ctx);
		value.setText("");
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(calculateSize(85), 0, 0, 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		value.setLayoutParams(params);
		value.setTextColor(Color.WHITE);
		value.setShadowLayer(2, 1, 1, Color.BLACK);
		value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
		value.setId(41);
		this.addView(value);


		unit = new TextView(ctx);
		unit.setText("");
		unit.setEms(3);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// calculateSize gives pixels and the 45 is raw pixels. For example, at density 2.0 this is
		// 480 - 45 = 435 px.
		params.setMargins(calculateSize(240)-45, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, value.getId());
		unit.setGravity(14);
		unit.setLayoutParams(params);
		unit.setTextColor(Color.WHITE);
		unit.setShadowLayer(2, 1, 1, Color.BLACK);
		unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		unit.setTypeface(Typeface.DEFAULT_BOLD);
		this.addView(unit);

		gearImage = new ImageView(ctx);
		gearImage.setImageResource(R.drawable.gear1);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(calculateSize(225)+20, 0, 0,0);
		gearImage.setLayoutParams(params);
		gearImage.setPadding(5, 0, 0,0);
		this.addView(gearImage);

		gearImage.setSoundEffectsEnabled(true);
		// A new view is not selected, so this hides the gear at first.
		setImage();

		final String packageName = ctx.getPackageName();

		gearImage.setOnTouchListener(
			new OnTouchListener()
			{
				// Returns the starting value on touch down, 0 on touch up and the new value,
				// clamped at 0, on move.
				private float processMotionEvent(int action, float y)
				{
					float rval = 0;

					switch (action)
					{
					case MotionEvent.ACTION_DOWN:
						lastPoint = y;
						rval = oldValue = (float)numericValue;
						break;
					case MotionEvent.ACTION_UP:
						lastPoint = -1000;
						break;
					case MotionEvent.ACTION_MOVE:
						float currPoint = y;
						// Moving the finger down gives a positive distance that lowers the value,
						// so dragging up raises it.
						float distanceY = currPoint - lastPoint;

						float factor;
						switch (inputType)
						{
						case DECIMAL:
							factor = 0.1f;
							break;
						case TIME:
							// TIME values are seconds, so each pixel is one minute.
							factor = 60;
							break;
						default:
							factor = 1;
						}

						// small movements change the value more finely
						if (Math.abs(distanceY) < 15)
						{
							// Example for DECIMAL: a 10 px move changes the value by 10 * 0.01 =
							// 0.1, while a 20 px move changes it by 20 * 0.1 = 2.0.
							factor /= 10;
						}
						oldValue -= distanceY * factor;

						int imageID;

						// The frame advances every 10 units. For example, oldValue 37 gives 37 /
						// 10 = 3 and 3 % 4 = 3, so "gear3". Math.abs keeps negative values on
						// frames 0 to 3.
						imageID = getResources().getIdentifier("gear" + Math.abs(((int)(oldValue/10)) % 4), "drawable", packageName);
						if(BigInfoDataBox.this.imageID == null || imageID != BigInfoDataBox.this.imageID) {
							if (mp != null) {
								if (mp[count] != null) {
									try {
										mp[count].start();
									}
									catch (IllegalStateException e) {
										Log.w(TAG, "Unable to play clicker sound", e);
									}
								} else {
									// The slot is empty, so a player is created for a later click
									// and this move plays none.
									mp[count] = MediaPlayer.create(getContext(), R.raw.button);
								}

								count = (count+1) % MEDIA_PLAYERS;
							}
							BigInfoDataBox.this.imageID = imageID;
						}
						gearImage.setImageResource(imageID);

						lastPoint = currPoint;
						// oldValue can go below zero, so after overshooting, the user must drag
						// back up past the overshoot before the value rises from 0.
						rval = Math.max(0, oldValue);
						break;
					}
					return rval;
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (rollListener != null)
					{
						switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							// Stops a scrolling parent from taking over the drag, and this is
							// undone on up or cancel.
							getParent().requestDisallowInterceptTouchEvent(true);
							rollListener.onStateChanged(BigInfoDataBox.this, true);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							getParent().requestDisallowInterceptTouchEvent(false);
							rollListener.onStateChanged(BigInfoDataBox.this, false);
							break;
						}
					}

					// Down and up also pass through here to seed and reset the drag state, but
					// only a move changes the shown value.
					float rval = processMotionEvent(event.getAction(), event.getY());
					if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						// The cap applies to the result only, not to oldValue. It keeps DECIMAL
						// values in the one-decimal format.
						rval = Math.min(rval, 999.9f);
						// formatStr false shows TIME values to the second during the drag instead
						// of rounding them to minutes.
						setNumericValue(rval, false);
						if (editingDoneListener != null)
							editingDoneListener.onValueChanged(BigInfoDataBox.this, rval);
					}
					// Consuming every event keeps the move and up events coming to this listener.
					return true;
				}
			}
		);

		// When init runs, every slot is still null, so this loop only creates players.
		for (int i = 0; i < MEDIA_PLAYERS; ++i)
		{
			if (mp[i] != null)
				mp[i].release();

			mp[i] = MediaPlayer.create(ctx, com.lanmelin.R.raw.button);
		}
	}

	private void setImage()
	{
		// The gear shows only while the box is selected, and INVISIBLE keeps its space in the
		// layout.
		if (isSelected())
			gearImage.setVisibility(VISIBLE);
		else
			gearImage.setVisibility(INVISIBLE);
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		setImage();
	}

	/**
	 * Examples: DECIMAL 12.34 shows "12.3" and 1234.5 shows "1235". TIME 3725 shows "1:02:05".
	 * With formatStr true, TIME first rounds the seconds through
	 * TimeDateUtils.roundSecondsToMinutes.
	 */
	public void setNumericValue(double numericValue,boolean formatStr) {
		this.numericValue = numericValue;

		switch(inputType)
		{
		case DECIMAL:
			if (numericValue < 1000)
				value.setText(String.format("%.1f", numericValue));
			else
				value.setText(String.valueOf((int) Math.round(numericValue)));
			break;
		case TIME:
			int secs = (int) (formatStr ? TimeDateUtils.roundSecondsToMinutes(numericValue) : numericValue);
			value.setText(String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
			break;
		case INTEGER:
			value.setText(String.format("%d", (int)numericValue));
			break;
		case PACE:
			value.setText(StringUtils.speedAsPace(numericValue));
			break;
		}
	}

	/**
	 * Changes only the keyboard input type and the later formatting, and the current text is not
	 * reformatted.
	 */
	public void setInputType(GoalInputType inputType) {
		this.inputType = inputType;

		switch(inputType)
		{
		case DECIMAL:
		case PACE:
			value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case TIME:
			value.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
			break;
		case INTEGER:
			value.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}
	}

	public double getNumericValue()
	{
		return numericValue;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Recreates the players released on detach.
		for (int i = 0; i < MEDIA_PLAYERS; ++i)
		{
			if (mp[i] == null)
				mp[i] = MediaPlayer.create(getContext(), R.raw.button);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		for (int i = 0; i < MEDIA_PLAYERS; ++i)
		{
			if (mp[i] != null)
			{
				mp[i].release();
				// Nulling the slots lets onAttachedToWindow and the click code create new players.
				mp[i] = null;
			}
		}
		super.onDetachedFromWindow();
	}

	public float getRoundedNumericValue()
	{
		float rval;
		switch (inputType)
		{
		case DECIMAL:
		case PACE:
			// Example: 12.36 * 10 = 123.6, which rounds to 124, and 124 / 10 gives 12.4.
			rval = Math.round((float)numericValue*10) / 10f;
			break;
		case TIME:
			rval = (float)TimeDateUtils.roundSecondsToMinutes(numericValue);
			break;
		case INTEGER:
			rval = Math.round(numericValue);
			break;
		default:
			rval = (float)numericValue;
		}
		return rval;
	}

	private int calculateSize(int size)
	{
		// Converts dp to pixels. For example, at density 2.0, 20 dp becomes 40 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, this.getResources().getDisplayMetrics());
	}

	public void setLabel(CharSequence l)
	{
		label.setText(l);
	}

	public void setValue(CharSequence v)
	{
		value.setText(v);
	}

	public void setUnit(CharSequence u)
	{
		unit.setText(u);
	}

	public void setLabel(final int resId)
	{
		label.setText(resId);
	}

	public void setValue(final int resId)
	{
		value.setText(resId);
	}

	public void setUnit(final int resId)
	{
		unit.setText(resId);
	}

	public ImageView getGearImage()
	{
		return this.gearImage;
	}

	public void setLaberColor(int color)
	{

		// Sets the color of the value text.
		value.setTextColor(color);
	}

	public CharSequence getValue() {
		return value.getText();
	}

	public CharSequence getUnit() {
		return unit.getText();
	}

}
