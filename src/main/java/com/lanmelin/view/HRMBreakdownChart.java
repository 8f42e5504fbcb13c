package com.lanmelin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lanmelin.R;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.UserInfo;

import java.util.List;

import model.heartbeat.HRZoneCalculator;

/**
 * A simple extension of the PieChart so that you can easily use this PieChart for showing the percentages of time
 * spent in different Heart rate zones.
 *
 * There is an implementation for sending this chart a workout's points and then automatically categorise those points
 * according to the zones.
 */
public class HRMBreakdownChart extends PieChart {
    /** The colors for the zones, from blue to violet */
    private static final int[] COLORS = new int[]{
            Color.rgb(0, 51, 221), Color.rgb(0, 187, 187), Color.rgb(0, 187, 0),
            Color.rgb(204, 204, 0), Color.rgb(221, 0, 0), Color.rgb(187, 0, 187)
    };

    public HRMBreakdownChart(Context context) {
        super(context);

        init();
    }

    public HRMBreakdownChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public HRMBreakdownChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Labels are skipped in the layout editor preview, where edit mode is on.
     */
    private void init() {
        if(!isInEditMode()) {
            setLabels(R.array.hr_zones);
        }
    }

    @Override
    protected int[] getColors() {
        return COLORS;
    }

    /**
     * Counts one per sample into its zone, so slices reflect sample counts rather than time. Zones
     * come from the user's max heart rate when a profile exists, otherwise from the calculator's
     * default. getZone must return an index below getNumberOfZones.
     */
    public void setHeartrateValues(double[] values) {
        Context c = getContext();
        UserInfo user = UserInfoController.getInstance(c).getUserInfo();

        HRZoneCalculator hrZoneCalc;

        if(user != null) {
            hrZoneCalc = new HRZoneCalculator(c, user.getMaxHr());
        } else {
            hrZoneCalc = new HRZoneCalculator(c);
        }

        double[] actualValues = new double[hrZoneCalc.getNumberOfZones()];

        // Count the values that fall into each zone
        for(double value : values) {
            actualValues[hrZoneCalc.getZone(value)] += 1.0;
        }

        setValues(actualValues);
    }

    /**
     * A missing heart rate is replaced by avg, so each location still yields exactly one sample.
     */
    public void setPositionValues(MyLocation[] locations, double avg) {
        double[] values = new double[locations.length];

        for(int i = locations.length - 1; i >= 0; i--) {
            values[i] = locations[i].getHeartRate() != null ? locations[i].getHeartRate() : avg;
        }

        setHeartrateValues(values);
    }

    public void setPositionValues(List<MyLocation> locations, double avg) {
        double[] values = new double[locations.size()];

        for(int i = locations.size() - 1; i >= 0; i--) {
            values[i] = locations.get(i).getHeartRate() != null ? locations.get(i).getHeartRate() : avg;
        }

        setHeartrateValues(values);
    }
}
