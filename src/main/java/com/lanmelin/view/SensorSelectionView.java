/*
 * Row for one sensor in a list: a check box carrying the sensor name sits above a row holding a
 * check button and a status text. Ticking the box and calling setSelected keep the view's selected
 * state and the box in step, and every change of the box goes to the OnViewStateChangedListener.
 * Button clicks go to whatever setOnButtonClickListener installed.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmelin.R;

import org.jetbrains.annotations.Nullable;

/**
 * Layout that represents sensor in list
 */
public class SensorSelectionView extends LinearLayout {

    private android.widget.CheckBox enabled;
    private TextView status;
    private Button button;
    private OnViewStateChangedListener listener;

    public SensorSelectionView(final Context context) {
        super(context);
        init(context);
    }

    public SensorSelectionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
        processAttrs(context, attrs);
    }

    private void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        final LinearLayout bottom = new LinearLayout(context);
        addView(enabled = new android.widget.CheckBox(context));
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Calls LinearLayout's setSelected directly, because this class's override would
                // call setChecked again.
                SensorSelectionView.super.setSelected(isChecked);
                restoreNonSelectedText();
                // Skipped while no listener is set; passing null to setOnCheckedChangedListener
                // turns notification off.
                if (listener != null) listener.onStateChanged(SensorSelectionView.this, isChecked);
            }
        });
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        button = new Button(context);
        button.setText(R.string.check);
        // Copies this view's id as it is at construction; a later setId on the row does not reach
        // the button.
        button.setId(getId());

        bottom.addView(button);
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        bottom.addView(status);

        addView(bottom);
    }

    private void processAttrs(final Context context, final AttributeSet attrs) {
        if (this.isInEditMode()) {
            enabled.setText("Name");
        } else {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextView);
            // The name label is read from index 2 of the RotatedTextView styleable.
            final String name = typedArray.getString(2);
            enabled.setText(name);
            typedArray.recycle();
        }
    }

    public void setOnButtonClickListener(final View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setOnCheckedChangedListener(final @Nullable OnViewStateChangedListener listener) {
        this.listener = listener;
    }

    public void setStatusText(final CharSequence text) {
        status.setText(text);
    }

    /**
     * setChecked fires the check box listener only when the checked state actually changes, and
     * that listener then also notifies the external listener.
     */
    @Override public void setSelected(final boolean selected) {
        super.setSelected(selected);
        enabled.setChecked(selected);
        restoreNonSelectedText();
    }

    /**
     * ViewGroup passes a selected state down to its children. Clearing only the LinearLayout
     * children resets the bottom row's button and status, while the check box keeps its state.
     */
    private void restoreNonSelectedText() {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            if (getChildAt(i) instanceof LinearLayout) getChildAt(i).setSelected(false);
        }
    }
}
