package com.lanmelin.model.antplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.lanmelin.R;
import com.lanmelin.SimpleDialogDismiss;
import com.lanmelin.model.bthr.HRProtocol;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class for implementations of HR protocols that use the ANT+ USB sensor
 */
@SuppressWarnings("RedundantIfStatement")
public abstract class AntPlusProtocol extends HRProtocol
{

	// ############################################ Static things

	private static final String TAG = "AntPlusProtocol";

	/**
	 * Special wildcard variable indicating that a HR strap of any ID may be paired
	 */
	static final short WILDCARD = 0;

	/**
	 * The MSB of the data page byte, toggled by the sensor
	 */
	static final byte PAGE_TOGGLE_BIT = (byte) 0x80;

	/**
	 * The index of the beginning of the actual message data in an ANT+ message
	 * Two first two (indices 0 and 1) bytes are the header
	 */
	static final int BUFFER_INDEX_MESG_DATA = 3;

	/**
	 * Defines the proximity search bin used for wildcard searches.
	 */
	private static final byte DEFAULT_BIN = (byte) 0x11;

	/**
	 * Channel assignments
	 */
	static final byte HRM_CHANNEL = 0x00;
	static final byte SDM_CHANNEL = 0x01;
	static final byte BIKE_POWER_CHANNEL = 0x03;
	static final byte SPEED_CHANNEL = 0x04;
	static final byte CADENCE_CHANNEL = 0x05;
	static final byte COMBINED_SC_CHANNEL = 0x06;
	static final byte WEIGHT_CHANNEL = 0x02;

	// Static variable to make sure that everybody gets hold of the link
	private static AntInterface link;

	/**
	 * Starts at 0, the wildcard, so the first channel setup pairs with any nearby device.
	 */
	private short mDeviceNumber;

	private boolean connected;

	/**
	 * Contains a list of the consumers that use the current channel. Is used to
	 * decide when to release the channel
	 */
	private static volatile Consumers consumers;

	/**
	 * Used for Broadcast
	 */
	private static volatile BroadcastReceiver receiver;

	private static boolean mAntResetSent;

	private Context context;

	private boolean enabled = true;

	// ####################################### Constructor and initializations

	@SuppressWarnings("WeakerAccess")
	AntPlusProtocol(@NotNull Context context)
	{
		super(context);
		setStatus(Status.NO_CONNECTION);
		this.context = context.getApplicationContext();

		if (link != null)
		{
			try
			{
				link.releaseInterface();
				link.stopRequestForceClaimInterface();
			}
			catch (AntInterfaceException e)
			{
				Log.w(TAG, "Could not release ANT+ interface", e);
			}
			link.releaseService();
		}

		try
		{
			// Each construction replaces the shared static link with a fresh instance that every
			// consumer then uses.
			link = new AntInterface();
			link.initService(this.context, mAntServiceListener);
			link.enable();
		}
		catch (AntInterfaceException e)
		{
			setStatus(Status.ERROR);
			Log.w(TAG, "Could not enable ANT+ link (everything's OK if this is the first registered interface)", e);
		}
		catch (SecurityException e)
		{
			setStatus(Status.ERROR);
			Log.e(TAG, "Connection to ANT+ denied", e);
		}

		// Add to consumers
		if (consumers == null) {consumers = new Consumers(3);}
		// Consumers.add drops any earlier consumer of the same concrete class, so the newest
		// instance wins.
		consumers.add(this);

		// Only the first consumer after startup or after onConsumersGone registers the shared
		// receiver.
		if (receiver == null)
		{ // Setup interface the first time a consumer is added
			try
			{
				link.requestForceClaimInterface(context.getString(R.string.app_name));
			}
			catch (AntInterfaceException e)
			{
				Log.w(TAG, "Could not claim ANT+ interface - gonna go ahead and try to work with it anyway");
			}

			// register for ANT broadcasts
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dsi.ant.intent.action.ANT_ENABLED"); // receive enable notifications
			filter.addAction("com.dsi.ant.intent.action.ANT_DISABLED"); // receive disable notifications
			filter.addAction("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION"); // receive incoming messages
			filter.addAction("com.dsi.ant.intent.action.ANT_RESET"); // receive service reset notifications
			// The application context is used, so the static receiver does not hold an Activity.
			this.context.registerReceiver(receiver = spawnReceiver(), filter);
		}

		try
		{
			// If no link exists this throws IllegalStateException. The setup is repeated on
			// service connection and on ANT_ENABLED.
			registerChannel();
		}
		catch (AntInterfaceException e)
		{
			Log.w(TAG, "Channel setup failed for " + getClass().getSimpleName() + ", will retry later");
		}
		catch (IllegalStateException e)
		{
			Log.w(TAG, "Channel setup failed for " + getClass().getSimpleName() + ", will retry later");
		}
	}

	final boolean isConnected() {return connected;}

	boolean requestChannelId() throws AntInterfaceException
	{
		if (link != null)
		{
			// 81 (0x51) is the channel ID message
			link.ANTRequestMessage(getChannelNumber(), (byte) 81);
			return true;
		}
		return false;
	}

	boolean unassignChannel() throws AntInterfaceException
	{
		if (link != null)
		{
			link.ANTUnassignChannel(getChannelNumber());
			return true;
		}
		return false;
	}

	@Override
	protected void setStatus(Status status)
	{
		super.setStatus(status);
		signalChange();
	}

	private final AntInterface.ServiceListener mAntServiceListener = new AntInterface.ServiceListener()
	{
		@Override
		public void onServiceConnected()
		{
			if (link == null)
			{
				Log.w(TAG, "Service connected but no ANT interface instance, getting one now");
				try
				{
					link = new AntInterface();
					// Passing this listener means a later connection calls back into
					// onServiceConnected.
					link.initService(context, this);
				}
				catch (SecurityException e)
				{
					Log.e(TAG, "Not allowed to connect to ANT+ service", e);
					setStatus(Status.ERROR);
					return;
				}
			}

			try
			{
				link.enable();
				connected = link.isEnabled();
			}
			catch (AntInterfaceException e)
			{
				connected = false;
			}

			try
			{
				link.requestForceClaimInterface(context.getString(R.string.app_name));
			}
			catch (AntInterfaceException e)
			{
				Log.w(TAG, "Could not claim ANT+ interface - gonna go ahead and try to work with it anyway", e);
			}
			// Don't wait for BroadcastReceiver for first connect
			if (!connected)
			{
				// connected is false here, so enableRadio skips the isEnabled check and calls
				// enable. True means enable() did not throw.
				connected = enableRadio();
				if (!connected)
				{
					Log.w(TAG, "ANT radio could not be enabled");
					setStatus(Status.NO_CONNECTION);
				}
			}
			else
			{
				setStatus(Status.CONNECTING);
			}

			if (consumers != null)
			{
				for (int i = consumers.size() - 1; i >= 0; --i)
				{
					try
					{
						consumers.get(i).registerChannel();
					}
					catch (AntInterfaceException e)
					{
						Log.w(TAG, "Channel setup failed for " + consumers.get(i).getClass().getSimpleName(), e);
					}
					catch (IllegalStateException e)
					{
						Log.w(TAG, "Channel setup failed for " + consumers.get(i).getClass().getSimpleName(), e);
					}
				}
			}
			else
			{
				Log.w(TAG, "No consumers on service connection");
				try
				{
					registerChannel();
				}
				catch (AntInterfaceException e)
				{
					Log.w(TAG, "Channel setup failed for " + getClass().getSimpleName(), e);
				}
				catch (IllegalStateException e)
				{
					Log.w(TAG, "Channel setup failed for " + getClass().getSimpleName(), e);
				}
			}
		}

		@Override
		public void onServiceDisconnected()
		{
			connected = false;
			setStatus(Status.NO_CONNECTION);
		}

		/**
		 * Attempt to ensure that the ANT radio is turned on.
		 */
		private boolean enableRadio()
		{
			// Returns true only when enable() was called without an exception. An already enabled
			// radio yields false.
			boolean enabled = false;
			try
			{
				enabled = connected && link.isEnabled();
			}
			catch (AntInterfaceException e)
			{
				Log.e(TAG, "Connection error while checking link", e);
			}
			if (!enabled)
			{
				try
				{
					link.enable();
					return true;
				}
				catch (AntInterfaceException e)
				{
					Log.e(TAG, "Error enabling link", e);
					return false;
				}
			}
			return false;
		}
	};

	private static BroadcastReceiver spawnReceiver()
	{
		return new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				String ANTAction = intent.getAction();
				if (ANTAction == null) {return;}

				if (ANTAction.equals("com.dsi.ant.intent.action.ANT_ENABLED"))
				{
					Log.i(TAG, "ANT+ enabled");
					setProtocolWideStatus(Status.CONNECTING);
					for (AntPlusProtocol consumer : consumers)
					{
						try
						{
							consumer.registerChannel();
						}
						catch (AntInterfaceException e)
						{
							Log.w(TAG, "Channel setup failed for " + consumer.getClass().getSimpleName(), e);
						}
						catch (IllegalStateException e)
						{
							Log.w(TAG, "Channel setup failed for " + consumer.getClass().getSimpleName(), e);
						}
					}
				}
				else if (ANTAction.equals("com.dsi.ant.intent.action.ANT_DISABLED"))
				{
					Log.i(TAG, "ANT+ disabled");
					setProtocolWideStatus(Status.NO_CONNECTION);
				}
				else if (ANTAction.equals("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION"))
				{
					byte[] ANTRxMessage = intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE");
					// Byte 2 is read below, so at least 3 bytes are needed.
					if (ANTRxMessage == null || ANTRxMessage.length < BUFFER_INDEX_MESG_DATA || consumers == null)
					{
						Log.w(TAG, "Ignoring malformed ANT+ message");
						return;
					}
					// The channel number is held in the lower five bits of the third byte
					byte rxChannelNumber = (byte) (ANTRxMessage[2] & 0x1f);
					for (AntPlusProtocol consumer : consumers)
					{
						if (rxChannelNumber == consumer.getChannelNumber())
						{
							consumer.decodeMessage(ANTRxMessage);
						}
					}
				}
				else if (ANTAction.equals("com.dsi.ant.intent.action.ANT_RESET"))
				{
					// A reset with the flag set only clears the flag. Any other reset drops every
					// consumer not in CONNECTING to NO_CONNECTION.
					if (mAntResetSent)
					{
						mAntResetSent = false;
					}
					else
					{
						Log.w(TAG, "Resetting state");
						for (AntPlusProtocol consumer : consumers)
						{
							if (consumer.getStatus() != Status.CONNECTING)
							{
								consumer.setStatus(Status.NO_CONNECTION);
							}
						}
					}
				}
			}

			private void setProtocolWideStatus(Status status)
			{
				if (consumers != null)
				{
					for (AntPlusProtocol consumer : consumers)
					{
						consumer.setStatus(status);
					}
				}
			}
		};
	}

	// ############################################ Cleanup methods ##### *

	@Override
	public final void closeLink()
	{
		closeLink(true);
	}

	private void closeLink(boolean removeConsumer)
	{
		// disconnectAll passes false because it walks the list by index and clears it itself.
		if (removeConsumer) {consumers.remove(this);}
		// Close and unassign channel
		if (link != null)
		{
			//noinspection SynchronizeOnNonFinalField
			synchronized (link)
			{
				try
				{
					link.ANTCloseChannel(getChannelNumber());
				}
				catch (AntInterfaceException e)
				{
					Log.w(TAG, "Unable to close ANT+ channel", e);
				}
				catch (NullPointerException e)
				{
					Log.w(TAG, "Another thread probably nulled the link before us", e);
				}

				try
				{
					link.ANTUnassignChannel(getChannelNumber());
				}
				catch (AntInterfaceException e)
				{
					Log.w(TAG, "Unable to unassign ANT+ channel", e);
				}
				catch (NullPointerException e)
				{
					Log.w(TAG, "Another thread probably nulled the link before us", e);
				}
			}
		}

		// Release the interface if there are no other consumers
		if (consumers.size() < 1) {onConsumersGone();}
	}

	private void onConsumersGone()
	{
		if (!tryUnregisterReceiver() && receiver != null) // should only succeed first time.
		{
			try
			{
				context.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException e)
			{
				// The receiver has already been unregistered.
			}
			receiver = null;
		}

		if (link != null)
		{
			// Stop the service if there are no more consumers
			//noinspection SynchronizeOnNonFinalField
			synchronized (link)
			{
				try
				{
					link.releaseInterface();
					link.stopRequestForceClaimInterface();
				}
				catch (AntInterfaceException e)
				{
					Log.w(TAG, "Could not release ANT+ interface", e);
				}
				catch (NullPointerException e)
				{
					Log.w(TAG, "Another thread probably nulled the link before us", e);
				}

				// Again - this line can't be moved up higher due to concurrency control
				if (link != null)
				{
					// After this, hasLink() is false until a constructor or onServiceConnected
					// creates a new link.
					link.releaseService();
					link = null;
				}
			}
		}

		connected = false;
	}

	public static int disconnectAll()
	{
		int consumersRemoved = 0;
		if (consumers != null)
		{
			// Every consumer's channel is closed. At the last index onConsumersGone runs while the
			// list is still populated, and the list is then cleared, which ends the loop. An empty
			// list returns 0 and releases nothing.
			for (int i = 0; i < consumers.size(); ++i)
			{
				consumers.get(i).closeLink(false);
				++consumersRemoved;
				if (consumersRemoved == consumers.size())
				{
					consumers.get(i).onConsumersGone();
					consumers.clear();
				}
			}
		}
		Log.i(TAG, String.valueOf(consumersRemoved) + " consumers removed");
		return consumersRemoved;
	}

	// ############################################ Inherited getters ##### *

	protected abstract byte getChannelNumber();

	protected abstract byte getDeviceType();

	protected abstract short getChannelPeriod();

	// ############################################ Getters ##### *

	@SuppressWarnings("WeakerAccess")
	Context getContext() {return context;}

	static boolean hasLink() {return link != null;}

	short getDeviceNumber() {return mDeviceNumber;}

	boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public static void setAllProtocolsEnabled(boolean value)
	{
		if (consumers != null) {for (AntPlusProtocol consumer : consumers) {consumer.setEnabled(value);}}
	}

	void setDeviceNumber(short deviceNumber) {this.mDeviceNumber = deviceNumber;}

	// ############################################ Business logic methods ##### *

	/**
	 * Parses ANT messages.
	 *
	 * @param rxMessage An ANT message
	 */
	protected abstract void decodeMessage(byte[] rxMessage);

	boolean isConsumer() {return consumers != null && consumers.contains(this);}

	private void registerChannel() throws AntInterfaceException, IllegalStateException
	{
		// Uses mDeviceNumber, which is 0 (wildcard) until a channel ID response sets it.
		antChannelSetup((byte) 1, getChannelNumber(), mDeviceNumber, getDeviceType(), (byte) 0, getChannelPeriod(), (byte) 57, DEFAULT_BIN);
	}

	private void antChannelSetup(byte networkNum, byte channelNum, short channelID, byte deviceType, byte transmissionType, short channelPeriod, byte rfFreq,
								 byte proxSearch) throws AntInterfaceException, IllegalStateException
	{
		// This local shadows the field. Failure is reported only by the thrown exception.
		boolean connected = false;
		if (link != null)
		{
			// ANT channels provide a pathway for communication. All open
			// channels *must* be assigned to a network.
			link.ANTAssignChannel(channelNum, (byte) 0x00, networkNum);

			// ANT channel IDs consist of a device number, device type ID, and
			// transmission type.
			// A channel ID will only connect to its exact match.
			// Set the channel ID. (Device number of 0 is a wildcard search).
			link.ANTSetChannelId(channelNum, channelID, deviceType, transmissionType);

			// Set the channel period
			link.ANTSetChannelPeriod(channelNum, channelPeriod);

			// Set the channel frequency
			link.ANTSetChannelRFFreq(channelNum, rfFreq);

			// The channel search timeouts reduce the searching overhead time
			// that open channels will be trying to connect.
			link.ANTSetChannelSearchTimeout(channelNum, (byte) 0);
			link.ANTSetLowPriorityChannelSearchTimeout(channelNum, (byte) 12);

			// Wildcard searches only pair with nearby sensors
			if (channelID == 0)
			{
				link.ANTSetProximitySearch(channelNum, proxSearch);
			}

			// The channel can now be opened.
			link.ANTOpenChannel(channelNum);
			connected = true;
		}
		if (!connected)
		{
			throw new IllegalStateException("Can't set up a channel without a valid interface instance");
		}
	}

	/**
	 * Requires a live link. Check hasLink() first.
	 */
	void sendData(byte[] data) throws AntInterfaceException
	{
		link.ANTSendBroadcastData(getChannelNumber(), data);
	}


	// Unregister receiver if there are no more consumers
	private static boolean tryUnregisterReceiver()
	{
		for (int i = 0; i < consumers.size(); ++i)
		{
			try
			{
				// Unregistering needs a consumer's context, so the list must still hold an entry.
				// disconnectAll calls onConsumersGone before clear() for this reason. Nulling the
				// receiver lets the next constructor register a new one.
				consumers.get(i).context.unregisterReceiver(receiver);
				receiver = null;
				return true;
			}
			catch (IllegalArgumentException e)
			{
				// The receiver has already been unregistered. Meh.
			}
		}
		return false;
	}

	// ########################################### SUB-CLASSES *

	protected enum StatePage
	{
		TOGGLE0, TOGGLE1, INIT, EXT
	}


	private static class Consumers extends ArrayList<AntPlusProtocol>
	{
		private static final long serialVersionUID = -979868313806627835L;

		@SuppressWarnings("SameParameterValue")
		public Consumers(int initialCapacity)
		{
			super(initialCapacity);
		}

		@Override
		public boolean add(@Nullable AntPlusProtocol object)
		{
			// At most one consumer per concrete class is kept. The replaced instance is removed
			// without closeLink, so its channel is left as is. Null is rejected with false.
			if (object != null)
			{
				for (int i = size() - 1; i >= 0; i--)
				{
					if (get(i).getClass() == object.getClass())
					{
						remove(i);
						i = size() - 1;
					}
				}
				return super.add(object);
			}
			else
			{
				Log.w("Consumers", "Tried to add null consumer");
				return false;
			}
		}
	}


	// ########################################## STATIC METHODS

	public static class RadioServiceNotInstalledException extends Exception
	{
		private static final long serialVersionUID = -5746754314067322718L;

		public RadioServiceNotInstalledException()
		{
			super("ANT+ Radio Service not installed");
		}
	}

	/**
	 * A link whose service is not connected is probed with initService and released again if that
	 * succeeds. With showDialog set and no service, the context must be an Activity or
	 * IllegalArgumentException is thrown.
	 */
	public static boolean hasRadioService(Context context, boolean showDialog) throws IllegalArgumentException
	{
		final boolean hasService;
		if (link != null)
		{
			boolean hasRadioService = link.isServiceConnected();
			if (!hasRadioService)
			{
				try
				{
					hasRadioService = link.initService(context, null);
				}
				catch (SecurityException e)
				{
					Log.e(TAG, "Not allowed to init ANT+ service", e);
					hasRadioService = false;
				}
				if (hasRadioService) {link.releaseService();}
			}
			hasService = hasRadioService;
		}
		else
		{
			boolean hasRadioService = false;
			AntInterface radio = new AntInterface();
			try
			{
				hasRadioService = radio.initService(context, null);
			}
			catch (SecurityException e)
			{
				Log.e(TAG, "Not allowed to init ANT+ service", e);
			}
			if (hasRadioService) {radio.releaseService();}
			hasService = hasRadioService;
		}
		if (!hasService && showDialog)
		{
			try
			{
				radioServiceInstallationFlow((Activity) context);
			}
			catch (ClassCastException e)
			{
				Log.e(TAG, "Non-Activity context passed to hasRadioService with showDialog == true" + " and radio service not installed");
				throw new IllegalArgumentException("c must be a valid Activity");
			}
		}
		return hasService;
	}

	private static void radioServiceInstallationFlow(@NotNull final Activity context)
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(context).setTitle(R.string.ant_radio_required).setMessage(R.string.ant_radio_text).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, @SuppressWarnings("UnusedParameters") int which)
			{
				dialog.dismiss();
				// Hands off to AntInterface.goToMarket so the service can be installed.
				AntInterface.goToMarket(context);
			}
		}).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
		alertDialog.show();
	}

	@Override
	@NotNull
	public String toString()
	{
		//noinspection UnnecessaryLocalVariable
		@NotNull String s = String.format(
			"%s (%s)",
			getClass().getSimpleName(),
			enabled ? "enabled" +
					  (connected ? " and connected to " + mDeviceNumber : ", disconnected")
					: "disabled"
		);
		return s;
	}
}
