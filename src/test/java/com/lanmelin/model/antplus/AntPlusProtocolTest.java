/*
 * Feeds raw ANT messages to the singleton sensor protocols through AntInterface.receive and reads
 * back the values they decode. receive packs the ints into bytes, hands them over with the fixed
 * value 1234, and idles the main looper so work the protocol posted runs before the assertions.
 * Its boolean reports whether the message reached a protocol, which the heart-rate test uses to
 * show a freed channel.
 */
package com.lanmelin.model.antplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dsi.ant.AntInterface;
import com.lanmelin.model.bthr.HRProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sensor messages (length, message id, channel, data) played in through the ANT radio stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AntPlusProtocolTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void radio() {
        AntInterface.setRadio(true);
    }

    private static boolean receive(int... message) {
        byte[] m = new byte[message.length];
        for (int i = 0; i < m.length; i++) {
            // The cast keeps the low 8 bits, so values up to 0xFF pass as written.
            m[i] = (byte) message[i];
        }
        boolean reached = AntInterface.receive((short) 1234, m);
        ShadowLooper.idleMainLooper();
        return reached;
    }

    @Test
    public void speedCountersRollOverAt65536() throws Exception {
        AntPlusSpeedProtocol speed = AntPlusSpeedProtocol.getInstance(c);
        // Starts the time counter at 65000 and the turn counter at 65535.
        receive(9, 0x4E, 4, 0, 0, 0, 0, 65000 & 0xFF, 65000 >> 8, 0xFF, 0xFF);
        // 1024 ticks (1 s) and 2 turns later, both counters past 65535: a 66 cm wheel at 14.9 km/h.
        receive(9, 0x4E, 4, 0, 0, 0, 0, 488 & 0xFF, 488 >> 8, 1, 0);
        assertEquals(3.6 * Math.PI * 0.66 * 2, speed.getSpeed(), 1e-9);
    }

    @Test
    public void truncatedSpeedBroadcastIsIgnored() throws Exception {
        AntPlusSpeedProtocol speed = AntPlusSpeedProtocol.getInstance(c);
        // A length of 7 instead of 9 must leave the speed unset and the status not OK.
        receive(7, 0x4E, 4, 0, 0, 0, 0, 0, 0);
        assertNotEquals(HRProtocol.Status.OK, speed.getStatus());
        assertNull(speed.getSpeed());
    }

    @Test
    public void searchTimeoutDropsTheHeartRateStrapAndFreesItsChannel() throws Exception {
        AntPlusHRProtocol hr = AntPlusHRProtocol.getInstance(c);
        receive(9, 0x4E, 0, 0, 0, 0, 0, 0, 0, 0, 200);
        // The last data byte, 200, is read back as the heart rate.
        assertEquals(Integer.valueOf(200), hr.getHeartRate());
        // Channel event 1 (RF event), code 1: the search timed out.
        receive(3, 0x40, 0, 1, 1);
        assertEquals(HRProtocol.Status.NO_CONNECTION, hr.getStatus());
        // Once the channel is freed, the next heart-rate broadcast reaches no protocol and receive
        // returns false.
        assertFalse(receive(9, 0x4E, 0, 0, 0, 0, 0, 0, 0, 0, 120));
    }

    @Test
    public void strideDistanceAndCountWrapAt256() throws Exception {
        AntPlusSDMProtocol sdm = AntPlusSDMProtocol.getInstance(c);
        // 250.5 m and 250 strides, then 3.25 m and 4 strides: 8.75 m and 10 strides on.
        assertTrue(receive(9, 0x4E, 1, 1, 0, 0, 250, 0x80, 0, 250, 0));
        receive(9, 0x4E, 1, 1, 0, 0, 3, 0x42, 0x80, 4, 0);
        // Both counters wrap at 256: 256 − 250.5 + 3.25 = 8.75 m, and 256 − 250 + 4 = 10 strides.
        assertEquals(8.75f, sdm.getDistance(), 0);
        assertEquals(Integer.valueOf(10), sdm.getStrides());
        // The speed comes back in km/h: 2.5 m/s × 3.6 = 9.
        assertEquals(2.5f * 3.6f, sdm.getSpeed(), 1e-5);
    }

    @Test
    public void strideSpeedFromPage2IsInKmhAsFromPage1() throws Exception {
        AntPlusSDMProtocol sdm = AntPlusSDMProtocol.getInstance(c);
        // Page 2: cadence 90 strides/min, speed 2.5 m/s.
        assertTrue(receive(9, 0x4E, 1, 2, 0, 0, 90, 0x02, 0x80, 0, 0));
        // Page 2 speed must also come back in km/h: 2.5 m/s × 3.6 = 9.
        assertEquals(2.5f * 3.6f, sdm.getSpeed(), 1e-5);
    }
}
