/*
 * Rounded settings holder: a RelativeLayout with a fixed background and one bold white label,
 * centred vertically 6 dip from the left edge. The label text comes from the first SettingsBox
 * styled attribute, from a placeholder in the layout editor, or from setText; the constructor
 * without attributes leaves it empty.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

/**
 * View that represents settings holders (little round rectangle).
 */
public class SettingsBox extends RelativeLayout {

    /**
     * Id that lets RelativeLayout rules refer to the label; it is static and not final, so every
     * box shares the one value.
     */
    protected static int LABEL_ID = 2;

    private TextView label;

    public SettingsBox(final Context context) {
        super(context);
        init(context);
    }

    public SettingsBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
        processAttrs(context, attrs);
    }

    public SettingsBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        processAttrs(context, attrs);
    }

    private void init(final Context context){
        // Full width with a top margin; these params hold until a parent adds the box with params
        // of its own.
        final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Uses SP rather than dip, so the margin scales with the user's font size setting.
        final int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, context.getResources().getDisplayMetrics());
        lp.setMargins(0, topMargin, 0, 0);
        setLayoutParams(lp);
        setBackgroundResource(R.drawable.settings_buttons_holder);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        label.setTextColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setId(LABEL_ID);
        final LayoutParams rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.setMargins((int) ViewUtils.calculateDIPSize(6, context), 0, 0, 0);
        rllp.addRule(CENTER_VERTICAL);
        addView(label, rllp);
    }

    private void processAttrs(final Context context, final AttributeSet attrs){
        if (this.isInEditMode()) {
            label.setText("Settings item");
        } else {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsBox);
            // The label text is read from index 0 of the SettingsBox styleable.
            final String label = typedArray.getString(0);
            this.label.setText(label);
            typedArray.recycle();
        }
    }

    public void setText(final CharSequence text) {
        label.setText(text);
    }

    public void setText(final int resId) {
        label.setText(resId);
    }

    public CharSequence getText(){
        return label.getText();
    }
}
