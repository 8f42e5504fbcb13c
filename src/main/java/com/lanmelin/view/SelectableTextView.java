/*
 * Text view that draws its own selected state: white text normally, and a selection rectangle
 * background with blue text while selected.
 */
package com.lanmelin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmelin.R;

public class SelectableTextView extends TextView {
    private static final int SELECTED_COLOR = Color.rgb(0x4D, 0x81, 0xAE);
    /**
     * Loaded per instance in a field initializer, which runs after the TextView constructor, so
     * getResources is already usable.
     */
    private final Drawable RECTANGLE = getResources().getDrawable(R.drawable.selection_rectangle);

    public SelectableTextView(final Context context) {
        super(context);
        // Set after super, so it overrides any text colour given in XML.
        setTextColor(Color.WHITE);
    }

    public SelectableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
    }

    public SelectableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(Color.WHITE);
    }

    /**
     * Calls super first so the state is recorded, then swaps the background and text colour and
     * requests a redraw.
     */
    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setBackgroundDrawable(RECTANGLE);
            setTextColor(SELECTED_COLOR);
        } else {
            setBackgroundDrawable(null);
            setTextColor(Color.WHITE);
        }
        invalidate();
    }
}
