/*
 * Checks two Settings behaviours. Voice setters must write SPSettings under the exact keys other
 * screens read. getWorkoutActivity must pick the recording screen from the activity type, the
 * boolean argument, the bike view setting and the module JSON stored by setJSONModule.
 */
package com.lanmelin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmelin.BikeStart;
import com.lanmelin.GoalStartLandscape;
import com.lanmelin.GoalStartPortrait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final Settings s = Settings.getInstance();

    /** The voice tabs read these values from "SPSettings" by literal key. */
    @Test
    public void voiceSettingsAreReadByTheTabsUnderTheirKeys() {
        // Each value set here is the opposite of the default passed to the reads below, so a wrong
        // key returns the default and fails.
        s.setVoiceNotifyHRZone(c, false);
        Settings.setSystemMessages(c, false);
        Settings.setReadStats(c, 2);
        s.setVoiceNotification(c, false);

        SharedPreferences sp = c.getSharedPreferences("SPSettings", 0);
        assertFalse(sp.getBoolean("zone_notify", true));
        assertFalse(sp.getBoolean("system_voice", true));
        assertEquals(2, sp.getInt("read_end_stats", 1));
        assertFalse(sp.getBoolean("VN", true));
    }

    @Test
    public void bikeScreenOnlyForCyclingWithBikeViewAndModule() throws Exception {
        Settings.setBikeViewEnabled(c, true);
        // Bike view alone is not enough. Without module 2, cycling gets the portrait goal screen.
        assertEquals(GoalStartPortrait.class, Settings.getWorkoutActivity(c, ActivityType.CYCLING, true));

        // A trial that expires a day from now makes module 2 count as held.
        s.setJSONModule(c, new JSONObject("{\"module\":[{\"moduleId\":2,\"hasTrial\":true,\"trialExpires\":"
                + (System.currentTimeMillis() + 86400000L) + "}]}"));
        assertEquals(BikeStart.class, Settings.getWorkoutActivity(c, ActivityType.CYCLING, true));
        // Running with false gets the landscape screen, while cycling with true and the module
        // gets BikeStart.
        assertEquals(GoalStartLandscape.class, Settings.getWorkoutActivity(c, ActivityType.RUNNING, false));

        Settings.setBikeViewEnabled(c, false);
        // With bike view off, MTB falls back to portrait even though the module is held.
        assertEquals(GoalStartPortrait.class, Settings.getWorkoutActivity(c, ActivityType.MTB, true));
    }
}
