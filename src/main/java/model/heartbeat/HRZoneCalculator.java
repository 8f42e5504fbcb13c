package model.heartbeat;

import android.content.Context;

import com.lanmelin.R;
import com.lanmelin.model.UserInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Heart rate zones, one per name in R.array.hr_zones, as shares of the maximal heart rate: the
 * top zone starts at 90%, each zone below it 10% of the range 50%..100% lower, so with 6 zones
 * they start at 40, 50, 60, 70, 80 and 90% (40% is the default resting rate of a profile).
 */
public class HRZoneCalculator {

    private final String[] zoneNames;
    private final int maxHr;
    /** Lower bound of each zone in bpm. */
    private final int[] bounds;

    /**
     * Uses the maximal heart rate estimated for a profile without data.
     */
    public HRZoneCalculator(@NotNull Context c) {
        this(c, new UserInfo().getMaxHr());
    }

    public HRZoneCalculator(@NotNull Context c, int maxHr) {
        this.zoneNames = c.getResources().getStringArray(R.array.hr_zones);
        this.maxHr = maxHr;
        final int n = zoneNames.length;
        final double step = n > 1 ? 0.5 / (n - 1) : 0.5;
        bounds = new int[n];
        for (int i = 0; i < n; i++) {
            bounds[i] = (int) Math.round(maxHr * (1.0 - (n - i) * step));
        }
    }

    public static int getNumberOfZones(@NotNull Context c) {
        return c.getResources().getStringArray(R.array.hr_zones).length;
    }

    public int getNumberOfZones() {
        return zoneNames.length;
    }

    /**
     * @return the zone index, 0..getNumberOfZones()-1; rates below the first zone count as zone 0
     */
    public int getZone(double hr) {
        int zone = bounds.length - 1;
        while (zone > 0 && hr < bounds[zone]) {
            zone--;
        }
        return zone;
    }

    /**
     * @return the position of hr on a bar split evenly into the zones: 0 at the start of the first
     *         zone, 1 at the maximal heart rate, over 1 above it
     */
    public double getZoneProgressbar(double hr) {
        final int zone = getZone(hr);
        final int top = zone + 1 < bounds.length ? bounds[zone + 1] : maxHr;
        final double inZone = Math.max(0, (hr - bounds[zone]) / (top - bounds[zone]));
        return (zone + inZone) / bounds.length;
    }

    public String getZoneString(double hr) {
        return zoneNames[getZone(hr)];
    }
}
