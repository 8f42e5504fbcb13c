/*
 * Two-state toggle drawn as a background with a button image and two bold labels, the on text at
 * the left and the off text to its right. A click on the button, the off label or the slider
 * itself flips the state through setSelected. setSelected recolors the labels, shifts the button
 * by its left padding and notifies the listener. Label texts start as the constructor defaults and
 * are replaced by XML attributes, then by setOnText and setOffText.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

/**
 * Implements the slider motif in the settings menu
 */
public class SettingsSlider extends RelativeLayout implements View.OnClickListener {

    /**
     * Id given to the on label so that the off label can be placed RIGHT_OF it.
     */
    private static final int SETTING_ON_ID = 1;

    private TextView on;
    private TextView off;
    private ImageView box;
    private OnViewStateChangedListener listener;

    public SettingsSlider(Context context) {
        super(context);
        init();
    }

    public SettingsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        processAttrs(attrs);
    }

    public SettingsSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        processAttrs(attrs);
    }

    /**
     * Initializes this view
     */
    private void init() {
        Context c = getContext();
        setBackgroundResource(R.drawable.slider_background);

        box = new ImageView(c);
        box.setImageResource(R.drawable.slider_button);
        // Added before the labels so that the labels are drawn over the button image.
        addView(box);

        on = new TextView(c);
        on.setText("ON");
        on.setTypeface(Typeface.DEFAULT_BOLD);
        on.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        on.setTextColor(Color.WHITE);
        on.setId(SETTING_ON_ID);
        // Default left margin of 8, passed through ViewUtils.calculateDIPSize; setMargin replaces
        // these params later.
        addView(on, getOnParams(8));

        off = new TextView(c);
        off.setText("OFF");
        off.setTypeface(Typeface.DEFAULT_BOLD);
        off.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        off.setTextColor(Color.WHITE);
        LayoutParams offParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        offParams.setMargins((int) ViewUtils.calculateDIPSize(20, c), 0, 0, 0);
        offParams.addRule(RelativeLayout.CENTER_VERTICAL);
        offParams.addRule(RelativeLayout.RIGHT_OF, on.getId());
        addView(off, offParams);

        box.setOnClickListener(this);
        off.setOnClickListener(this);
        setOnClickListener(this);
    }

    private LayoutParams getOnParams(int margin) {
        LayoutParams onParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        onParams.setMargins((int) ViewUtils.calculateDIPSize(margin, getContext()), 0, 0, 0);
        onParams.addRule(RelativeLayout.CENTER_VERTICAL);
        return onParams;
    }

    /**
     * Reads the "on" and "off" texts from the
     * UI attributes
     */
    private void processAttrs(AttributeSet attrs) {
        // Index 0 of the styled attributes overrides the on text and index 1 the off text; an
        // absent attribute gives null and keeps the default. recycle hands the array back to the
        // framework, so it must come after both reads.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsSlider);
        String s = array.getString(0);
        if (s != null) {
            on.setText(s);
        }
        s = array.getString(1);
        if (s != null) {
            off.setText(s);
        }
        array.recycle();
    }

    /**
     * Sets the state change listener to listen to the state change
     *
     * @param listener the {@link OnViewStateChangedListener} instance
     */
    public void setOnSelectionChangedListener(OnViewStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // When selected, the on label is highlighted and the button has no padding. When not
        // selected, the off label is highlighted and the button is pushed right by a left padding
        // of 45 passed through calculateDIPSize.
        if (selected) {
            on.setTextColor(Color.CYAN);
            off.setTextColor(Color.LTGRAY);
            box.setPadding(0, 0, 0, 0);
        } else {
            off.setTextColor(Color.CYAN);
            on.setTextColor(Color.LTGRAY);
            box.setPadding((int) ViewUtils.calculateDIPSize(45, getContext()), 0, 0, 0);
        }

        // Fires on every call, including programmatic calls and calls that leave the state
        // unchanged.
        if (listener != null) {
            listener.onStateChanged(this, selected);
        }
    }

    /**
     * Set "on" text
     */
    public void setOnText(CharSequence text) {
        on.setText(text);
    }

    /**
     * Set "off" text
     */
    public void setOffText(CharSequence text) {
        off.setText(text);
    }

    /**
     * Set margin
     */
    public void setMargin(int margin) {
        // Only the on label's params are replaced; the off label moves with it because it is
        // placed relative to the on label.
        on.setLayoutParams(getOnParams(margin));
    }

    /**
     * Get "on" text
     */
    public CharSequence getOnText() {
        return on.getText();
    }

    /**
     * Get "off" text
     */
    public CharSequence getOffText() {
        return off.getText();
    }

    @Override
    public void onClick(View v) {
        // Toggles the state, so the listener receives the new value.
        setSelected(!isSelected());
    }


}
