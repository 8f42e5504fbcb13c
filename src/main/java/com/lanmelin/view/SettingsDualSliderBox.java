/*
 * Settings box that puts two sliders side by side to the right of the box's label, the first with
 * Kg/Lbs texts and the second with Km/Mi. The box's own selection state drives only the first
 * slider. The second keeps its own state, which is read and written through set2Selected and
 * is2Selected.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanmelin.util.ViewUtils;

/**
 * Settings box that includes
 * two {@link com.lanmelin.view.SettingsSlider}
 */
public class SettingsDualSliderBox extends SettingsBox {

    /**
     * Fixed id for the first slider so that the second can be laid out RIGHT_OF it.
     */
    private static final int FIRST_SLIDER_ID = 3;

    private SettingsSlider slider1;
    private SettingsSlider slider2;

    public SettingsDualSliderBox(Context context) {
        super(context);
        init();
    }

    public SettingsDualSliderBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsDualSliderBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes this view
     */
    private void init() {
        Context c = getContext();

        slider1 = new SettingsSlider(c);
        slider1.setId(FIRST_SLIDER_ID);
        slider1.setOnText("Kg");
        slider1.setOffText("Lbs");
        slider1.setMargin(14);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.RIGHT_OF, LABEL_ID);
        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        rllp.setMargins((int) ViewUtils.calculateDIPSize(20, c), 0, 0, 0);
        addView(slider1, rllp);

        slider2 = new SettingsSlider(c);
        slider2.setOnText("Km");
        slider2.setOffText("Mi");
        rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.RIGHT_OF, FIRST_SLIDER_ID);
        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
        rllp.setMargins((int) ViewUtils.calculateDIPSize(2, c), 0, 0, 0);
        addView(slider2, rllp);
    }

    @Override
    public void setSelected(boolean selected) {
        // View.setSelected on a ViewGroup passes a changed state down to every child, which would
        // overwrite the second slider, so its state is saved here and restored afterwards.
        boolean selected2 = slider2.isSelected();
        super.setSelected(selected);
        // Set explicitly because the framework passes the state down only when the box's own state
        // changes.
        slider1.setSelected(selected);
        slider2.setSelected(selected2);
    }

    @Override
    public boolean isSelected() {
        // Reads the first slider, so a click that toggled it is reported even when the box's own
        // flag was left unchanged.
        return slider1.isSelected();
    }

    public void set2Selected(boolean selected) {
        slider2.setSelected(selected);
    }

    public boolean is2Selected() {
        return slider2.isSelected();
    }
}
