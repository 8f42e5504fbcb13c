/*
 * Opens a heart-rate protocol through BTHRProtocolFactory for a device whose name picks the strap
 * type. It then writes bytes into the shadowed socket's input and waits for the protocol's reader
 * to react. Each onChange appends the current heart rate, so readings holds every value seen,
 * including nulls that nonNull filters out. open must run before send. After each test, closeLink
 * keeps resending the last frame until the socket disconnects, because the reader returns only
 * when bytes arrive.
 */
package com.lanmelin.model.bthr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanmelin.WebServerRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The strap's bytes arrive on the Bluetooth socket; each protocol's link connects 3 s after it opens. */
@RunWith(RobolectricTestRunner.class)
public class BTHRProtocolTest {
    /**
     * A frame the Polar protocol accepts with heart rate 72. Its second length byte is the
     * complement of the first.
     */
    private static final byte[] POLAR_72 = {(byte) 0xFE, 8, ~8, 0x40, 0, 72, 0, 0, 0, 0, 0};
    private BluetoothSocket socket;
    private BTHRProtocol protocol;
    /**
     * Kept so the teardown can resend it to wake the blocked reader.
     */
    private byte[] lastFrame;
    /** Each change the protocol signals: its heart rate. */
    private final List<Integer> readings = Collections.synchronizedList(new ArrayList<Integer>());

    private void open(String strapName) throws IOException {
        // The name set next decides which protocol the factory returns, as the strap names in the
        // tests show.
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(strap).setName(strapName);
        socket = strap.createRfcommSocketToServiceRecord(UUID.randomUUID());
        protocol = BTHRProtocolFactory.getHRProtocol(strap, RuntimeEnvironment.getApplication());
        protocol.setOnChange(() -> readings.add(protocol.getHeartRate()));
    }

    private void send(byte[] bytes) throws IOException {
        // Bytes written to the feeder become readable on the socket's input stream, where the
        // protocol's reader picks them up.
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        lastFrame = bytes;
    }

    /** Closing waits for the reader, which returns only with bytes: the strap sends until the socket closes. */
    @After
    public void closeLink() throws Exception {
        // closeLink runs on its own thread because it waits for the reader, which blocks until
        // bytes come.
        new Thread(protocol::closeLink).start();
        WebServerRule.idleUntil(() -> {
            try {
                // Each poll writes the last frame to wake the reader. Once the stream has closed
                // the write throws and is ignored, and the poll ends when the socket disconnects.
                shadowOf(socket).getInputStreamFeeder().write(lastFrame);
            } catch (IOException readerEnded) {
                // the socket closes next
            }
            return !socket.isConnected();
        });
    }

    @Test
    public void polarSkipsAFrameWhoseLengthCopiesDisagree() throws Exception {
        open("Polar iWL");
        // Both length bytes are 8, so the copies disagree and this frame, with its 99, must be
        // skipped.
        send(new byte[] {(byte) 0xFE, 8, 8, 0x40, 0, 99, 0, 0, 0, 0, 0});
        send(POLAR_72);
        WebServerRule.idleUntil(() -> readings.contains(72));
        // A lone 72 among the non-null readings proves the 99 never appeared.
        assertEquals(Collections.singletonList(72), nonNull());
        assertEquals(HRProtocol.Status.OK, protocol.getStatus());
    }

    @Test
    public void zephyrSkipsOtherMessagesAndReportsAMissingHeartRateAsAnError() throws Exception {
        open("HXM012345");
        byte[] other = new byte[58];
        other[0] = 2;
        // Differs from the heart-rate message only in this second byte, 0x27 against 0x26, so it
        // is skipped.
        other[1] = 0x27;
        send(other);
        byte[] noHeartRate = new byte[58];
        noHeartRate[0] = 2;
        noHeartRate[1] = 0x26;
        noHeartRate[2] = 0x37;
        // The heart-rate layout with a zero rate, which the test expects to give ERROR and no
        // heart rate.
        send(noHeartRate);
        WebServerRule.idleUntil(() -> protocol.getStatus() == HRProtocol.Status.ERROR);
        assertNull(protocol.getHeartRate());
        byte[] ninety = noHeartRate.clone();
        // Offset 12 (3 + 9) holds the heart rate, so 90 there turns the same message into a
        // reading.
        ninety[3 + 9] = 90;
        send(ninety);
        WebServerRule.idleUntil(() -> readings.contains(90));
        assertEquals(Collections.singletonList(90), nonNull());
    }

    @Test
    public void zephyrReconnectsWhenTheStrapEndsTheStream() throws Exception {
        open("HXM012345");
        byte[] ninety = new byte[58];
        ninety[0] = 2;
        ninety[1] = 0x26;
        ninety[2] = 0x37;
        ninety[3 + 9] = 90;
        send(ninety);
        WebServerRule.idleUntil(() -> readings.contains(90));
        // Closing the feeder ends the stream, and the protocol goes back to CONNECTING.
        shadowOf(socket).getInputStreamFeeder().close();
        WebServerRule.idleUntil(() -> protocol.getStatus() == HRProtocol.Status.CONNECTING);
        protocol.closeLink();
    }

    @Test
    public void smartStrapWithoutAReadingReportsNoData() throws Exception {
        open("SmartHRM");
        // A marker byte followed by 0xFF gives no reading, so the status becomes NO_DATA.
        send(new byte[] {0x11, (byte) 0xF2, (byte) 0xFF});
        WebServerRule.idleUntil(() -> protocol.getStatus() == HRProtocol.Status.NO_DATA);
        assertNull(protocol.getHeartRate());
        // The next 0xF2 marker carries 72, which gives a reading and OK on the same stream.
        send(new byte[] {(byte) 0xF2, 72});
        WebServerRule.idleUntil(() -> readings.contains(72));
        assertEquals(HRProtocol.Status.OK, protocol.getStatus());
    }

    @Test
    public void smartReconnectsWhenAReadFails() throws Exception {
        reconnectsWhenAReadFails("SmartHRM");
    }

    @Test
    public void zephyrReconnectsWhenAReadFails() throws Exception {
        reconnectsWhenAReadFails("HXM012345");
    }

    /** The strap's sender goes away without closing the stream, so the read after its byte fails. */
    private void reconnectsWhenAReadFails(String strapName) throws Exception {
        open(strapName);
        // Waits for SYNCING so the byte below reaches an open link.
        WebServerRule.idleUntil(() -> protocol.getStatus() == HRProtocol.Status.SYNCING);
        Thread sender = new Thread(() -> {
            try {
                send(new byte[] {0x11});
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        sender.start();
        // join makes sure the sender has ended before the wait for CONNECTING starts.
        sender.join();
        WebServerRule.idleUntil(() -> protocol.getStatus() == HRProtocol.Status.CONNECTING);
        protocol.closeLink();
    }

    private List<Integer> nonNull() {
        List<Integer> l = new ArrayList<Integer>(readings);
        // Removing a singleton null drops every null entry, which is left when the protocol
        // signals without a heart rate.
        l.removeAll(Collections.singleton(null));
        return l;
    }
}
