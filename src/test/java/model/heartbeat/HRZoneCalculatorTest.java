/*
 * Checks HRZoneCalculator under Robolectric, which supplies the Context it needs, against a
 * maximal heart rate of 200.
 */
package model.heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HRZoneCalculatorTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** Six zones starting at 40, 50, 60, 70, 80 and 90% of the maximal heart rate. */
    @Test
    public void zonesFollowTheMaximalHeartRate() {
        HRZoneCalculator calc = new HRZoneCalculator(c, 200);

        assertEquals(6, calc.getNumberOfZones());
        // 60 lies below the first zone's start at 80 (40% of 200), yet still gives zone 0.
        assertEquals(0, calc.getZone(60));
        // 60% of 200 is 120, so 119 is the last value of zone 1 and 120 the first of zone 2.
        assertEquals(1, calc.getZone(119));
        assertEquals(2, calc.getZone(120));
        assertEquals(5, calc.getZone(195));
        assertEquals(0.0, calc.getZoneProgressbar(70), 1e-9);
        assertEquals(0.5, calc.getZoneProgressbar(140), 1e-9);
        assertEquals(1.0, calc.getZoneProgressbar(200), 1e-9);
    }
}
