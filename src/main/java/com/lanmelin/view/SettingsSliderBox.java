/*
 * Settings box with one slider pinned to its right edge and centred vertically, whose state stands
 * for the box's selection. Reads go to the slider, and the listener is registered on the slider,
 * so callbacks name the slider rather than the box.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanmelin.util.ViewUtils;

/**
 * Settings box that includes
 * {@link com.lanmelin.view.SettingsSlider}
 */
public class SettingsSliderBox extends SettingsBox {

    private SettingsSlider slider;

    public SettingsSliderBox(Context context) {
        super(context);
        init();
    }

    public SettingsSliderBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSliderBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context c = getContext();
        slider = new SettingsSlider(c);
        RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        sliderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sliderParams.addRule(RelativeLayout.CENTER_VERTICAL);
        sliderParams.setMargins(0, 0, (int) ViewUtils.calculateDIPSize(39, c), 0);
        addView(slider, sliderParams);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // super.setSelected already passes a changed state down to the children. This check syncs
        // the slider when the state was not passed down, and it avoids firing the slider's
        // listener twice.
        if (slider.isSelected() != selected) {
            slider.setSelected(selected);
        }

    }

    @Override
    public boolean isSelected() {
        return slider.isSelected();
    }

    public void setOnSelectionChangedListener(OnViewStateChangedListener listener) {
        slider.setOnSelectionChangedListener(listener);
    }
}
