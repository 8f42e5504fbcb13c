package com.lanmelin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.util.ViewUtils;

/**
 * Settings box that includes a simple
 * information text
 */
public class SettingsStatusBox extends SettingsBox {

    private TextView status;

    public SettingsStatusBox(Context context) {
        super(context);
        init();
    }

    public SettingsStatusBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsStatusBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context c = getContext();
        // Single right-aligned text line, 6 dip from the right edge, in light grey.
        status = new TextView(c);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        status.setTextColor(Color.rgb(239, 239, 239));
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rllp.setMargins(0, 0, (int) ViewUtils.calculateDIPSize(6, c), 0);
        addView(status, rllp);
    }

    /**
     * Sets the text in the box. Can be any {@link CharSequence}
     *
     * @param text the text
     */
    public void setStatusText(CharSequence text) {
        status.setText(text);
    }

    /**
     * Sets the text in the box. Can be a string resource id
     *
     * @param resId the resource id
     */
    public void setStatusText(int resId) {
        status.setText(resId);
    }

    /**
     * Get the text in the box
     *
     * @return the text in the box
     */
    public CharSequence getStatusText() {
        return status.getText();
    }
}
