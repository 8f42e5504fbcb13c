// Stand-in for the ANT library and the ANT radio service (no ANT radio here). The phone's one
// radio is present only after setRadio(true). initService then binds (the listener hears of it
// on the main thread), enable() turns the radio on and broadcasts ANT_ENABLED, the ANT* calls set
// up and open channels, ANTResetSystem drops them and broadcasts ANT_RESET. A sensor's messages,
// played in with receive(), reach the app as ANT_RX_MESSAGE_ACTION broadcasts on open channels;
// a channel ID request (0x51) is answered with the sensor the channel has paired with. What the
// app sends on a channel can be read with getSentData.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.exception.AntInterfaceException;

public class AntInterface {
	private static final String ACTION = "com.dsi.ant.intent.action.";
	private static final String EXTRA_MESSAGE = "com.dsi.ant.intent.ANT_MESSAGE";
	private static final byte MESG_CHANNEL_ID = 0x51;

	public interface ServiceListener {
		void onServiceConnected();

		void onServiceDisconnected();
	}

	private static class Channel {
		short deviceNumber;
		byte deviceType, transmissionType;
		boolean open;
		byte[] sent;
	}

	private static boolean present;
	private static boolean enabled;
	private static Context context;
	private static final Channel[] channels = new Channel[32];

	private boolean connected;

	/** For a test or run: whether the phone has an ANT radio and its service. Starts it switched off. */
	public static void setRadio(boolean hasRadio) {
		present = hasRadio;
		enabled = false;
		for (int i = 0; i < channels.length; i++) channels[i] = null;
	}

	public static boolean hasAntSupport(Context c) {
		return present;
	}

	/** Opens the store page of the radio service. */
	public static void goToMarket(Context c) {
		c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=ANT%20Radio%20Service"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * For a test or run: the sensor with this device number (0 for the radio's own events) sends
	 * one message (length, message id, channel, data...). Returns whether it reached the app: the
	 * radio must be on and the channel open, and a channel set to another device ignores it.
	 */
	public static boolean receive(short deviceNumber, byte[] message) {
		Channel c = channels[message[2] & 0x1f];
		if (!enabled || c == null || !c.open) return false;
		if (deviceNumber != 0) {
			if (c.deviceNumber != 0 && c.deviceNumber != deviceNumber) return false;
			c.deviceNumber = deviceNumber;
		}
		context.sendBroadcast(new Intent(ACTION + "ANT_RX_MESSAGE_ACTION").putExtra(EXTRA_MESSAGE, message));
		return true;
	}

	/** For a test or run: the last data the app sent on the channel, or null. */
	public static byte[] getSentData(byte channel) {
		Channel c = channels[channel & 0x1f];
		return c != null ? c.sent : null;
	}

	public boolean initService(Context c, final ServiceListener listener) {
		if (!present) return false;
		context = c.getApplicationContext();
		connected = true;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (connected) listener.onServiceConnected();
				}
			});
		}
		return true;
	}

	public void releaseService() {
		connected = false;
	}

	public boolean isServiceConnected() {
		return connected;
	}

	private void check() throws AntInterfaceException {
		if (!connected || !present) throw new AntInterfaceException("ANT radio service not connected");
	}

	private Channel channel(byte number) throws AntInterfaceException {
		check();
		Channel c = channels[number & 0x1f];
		if (c == null) throw new AntInterfaceException("ANT channel " + number + " not assigned");
		return c;
	}

	public void enable() throws AntInterfaceException {
		check();
		if (!enabled) {
			enabled = true;
			context.sendBroadcast(new Intent(ACTION + "ANT_ENABLED"));
		}
	}

	public boolean isEnabled() throws AntInterfaceException {
		check();
		return enabled;
	}

	public void requestForceClaimInterface(String appName) throws AntInterfaceException {
		check();
	}

	public void releaseInterface() throws AntInterfaceException {
		check();
	}

	public void stopRequestForceClaimInterface() throws AntInterfaceException {
		check();
	}

	public void ANTResetSystem() throws AntInterfaceException {
		check();
		for (int i = 0; i < channels.length; i++) channels[i] = null;
		context.sendBroadcast(new Intent(ACTION + "ANT_RESET"));
	}

	public void ANTAssignChannel(byte channel, byte channelType, byte networkNumber) throws AntInterfaceException {
		check();
		channels[channel & 0x1f] = new Channel();
	}

	public void ANTUnassignChannel(byte channel) throws AntInterfaceException {
		channel(channel);
		channels[channel & 0x1f] = null;
	}

	public void ANTSetChannelId(byte channel, short deviceNumber, byte deviceType, byte transmissionType) throws AntInterfaceException {
		Channel c = channel(channel);
		c.deviceNumber = deviceNumber;
		c.deviceType = deviceType;
		c.transmissionType = transmissionType;
	}

	public void ANTSetChannelPeriod(byte channel, short period) throws AntInterfaceException {
		channel(channel);
	}

	public void ANTSetChannelRFFreq(byte channel, byte frequency) throws AntInterfaceException {
		channel(channel);
	}

	public void ANTSetChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		channel(channel);
	}

	public void ANTSetLowPriorityChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		channel(channel);
	}

	public void ANTSetProximitySearch(byte channel, byte bin) throws AntInterfaceException {
		channel(channel);
	}

	public void ANTOpenChannel(byte channel) throws AntInterfaceException {
		channel(channel).open = true;
	}

	public void ANTCloseChannel(byte channel) throws AntInterfaceException {
		channel(channel).open = false;
	}

	public void ANTRequestMessage(byte channel, byte messageId) throws AntInterfaceException {
		Channel c = channel(channel);
		if (messageId == MESG_CHANNEL_ID) {
			context.sendBroadcast(new Intent(ACTION + "ANT_RX_MESSAGE_ACTION").putExtra(EXTRA_MESSAGE, new byte[] {
					5, MESG_CHANNEL_ID, channel, (byte) c.deviceNumber, (byte) (c.deviceNumber >> 8),
					c.deviceType, c.transmissionType}));
		}
	}

	public void ANTSendBroadcastData(byte channel, byte[] data) throws AntInterfaceException {
		Channel c = channel(channel);
		if (!c.open) throw new AntInterfaceException("ANT channel " + channel + " not open");
		c.sent = data.clone();
	}
}
