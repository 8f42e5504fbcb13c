/*
 * Builds a compact tile of three white, bold, shadowed TextViews: a small label in the top-left
 * corner, a unit line below it, and a large value pushed right by padding. Every constructor runs
 * init first to create the children. The two constructors that receive attributes then apply
 * styled text, so XML strings replace the built-in defaults. Callers change the unit and value
 * through the setters. The background is either a given color or a drawable resource.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.ViewUtils;

import org.jetbrains.annotations.Nullable;

public class SmallInfoDataBox extends RelativeLayout {

    private TextView label;
    private TextView unit;
    private TextView value;

    public SmallInfoDataBox(
            Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
        processAttrs(attrs);
    }

    public SmallInfoDataBox(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
        init();
        processAttrs(attrs);
    }

    public SmallInfoDataBox(
            Context context) {
        super(context);
        init();
    }

    /**
     * Reads the InfoDataBox styleable by position, using indices 0, 2 and 3 for the label, unit
     * and value; index 1 is not read here. A missing attribute gives null and leaves the child's
     * current text, so the value keeps "110.0" unless it is set. This must run after init, which
     * creates the TextViews.
     */
    private void processAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InfoDataBox);

        String text = a.getString(0);
        if (text != null) {
            label.setText(text);
        }

        text = a.getString(2);
        if (text != null) {
            unit.setText(text);
        }

        text = a.getString(3);
        if (text != null) {
            value.setText(text);
        }

        a.recycle();
    }

    private void init() {
        Context context = getContext();

        setPadding(0, 0, 0, 0);

        label = new TextView(context);
        label.setText("");
        LayoutParams layoutParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 4, 0, 0);
        label.setLayoutParams(layoutParams);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(2, 1, 1, Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        // The fixed id gives the unit's BELOW rule an anchor to refer to.
        label.setId(35);
        addView(label);

        unit = new TextView(context);
        unit.setText("");
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Math.round(ViewUtils.calculateDIPSize(7, context)), 3, 0, 0);
        layoutParams.addRule(RelativeLayout.BELOW, label.getId());
        unit.setLayoutParams(layoutParams);
        unit.setTextColor(Color.WHITE);
        unit.setShadowLayer(2, 1, 1, Color.BLACK);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        unit.setTypeface(Typeface.DEFAULT_BOLD);
        addView(unit);

        value = new TextView(context);
        // The value has no position rule, so it starts at the top-left. The 58 dip left padding,
        // four-em width and right gravity push its digits to the right of the label column.
        value.setEms(4);
        value.setText("110.0");
        value.setGravity(Gravity.RIGHT);
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        int leftPad = Math.round(ViewUtils.calculateDIPSize(58, context));
        value.setPadding(leftPad, 0, 2, 0);
        value.setLayoutParams(layoutParams);
        value.setTextColor(Color.WHITE);
        value.setShadowLayer(2, 1, 1, Color.BLACK);
        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33f);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        addView(value);
    }

    /**
     * This overloads View.setBackgroundColor(int) rather than overriding it. A primitive int
     * argument still binds to the inherited method, so the null branch is reached only through a
     * boxed Integer.
     */
    public void setBackgroundColor(@Nullable Integer color) {
        if (color != null) {
            super.setBackgroundColor(color);
        } else {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.small_info_background));
        }
    }

    public void setValue(CharSequence value) {
        this.value.setText(value);
    }

    public void setUnit(CharSequence unit) {
        this.unit.setText(unit);
    }

    public CharSequence getValue() {
        return value.getText();
    }

    public CharSequence getUnit() {
        return unit.getText();
    }
}
