package com.lanmelin.model.voice;

import android.content.Context;

import com.lanmelin.R;
import com.lanmelin.model.ActivityType;
import com.lanmelin.util.tts.IVoicePlayer;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

/**
 * Class to handle spoken status messages about the workout.<br />
 * These messages are hard-coded ones, such as "Workout started", and "Workout completed".<br />
 * Other messages may be spoken via the {@link MessageType#EXPLICIT} message.
 * 
 */
public class SystemVoiceNotifications {

	/** The voice player to playback the messages with */
	private final IVoicePlayer voicePlayer;
	private Context context;

	/**
	 * Constructor<br />
	 * <br />
	 * Note! It is * the caller's responsibility to shutdown the voicePlayer *.
	 * 
	 */
	public SystemVoiceNotifications(IVoicePlayer voicePlayer, Context c) throws IllegalArgumentException {
		// A null player throws IllegalArgumentException. A null context is accepted, but the
		// resource-backed messages below dereference it.
		this.voicePlayer = voicePlayer;
		if (voicePlayer == null) throw new IllegalArgumentException("voicePlayer cannot be null");
		context = c;
	}
	/**
	 * Constructor<br />
	 * Requires a TextToSpeechVoicePlayer, and uses the context returned by that player's getContext()
	 */
	public SystemVoiceNotifications(TextToSpeechVoicePlayer voicePlayer) throws IllegalArgumentException {
		this(voicePlayer, voicePlayer.getContext());
	}
	/**
	 * Plays a status message
	 * 
	 * @param messageId
	 *            The ID of the message to play. For example {@link MessageType#LIVEKEY_INITIAL}.
	 * @throws IllegalArgumentException
	 *             When passing {@link MessageType#EXPLICIT} without a parameter
	 * @throws UnsupportedOperationException
	 *             When passing an unrecognized messageId
	 * @see #playMessage(com.lanmelin.model.voice.SystemVoiceNotifications.MessageType, Object...)
	 */
	public void playMessage(MessageType messageId)
			throws IllegalArgumentException, UnsupportedOperationException {
		// (Void) null passes a one-element array holding null, not a null array, so messages that
		// read parameters[0] see a null element.
		playMessage(messageId, (Void) null);
	}

	/**
	 * Plays a status message
	 * 
	 * @param messageId
	 *            The ID of the message to play. For example, {@link MessageType#WORKOUT_SELECTED}.
	 * @param parameters
	 *            Optional parameters for certain messageIds (such as {@link MessageType#LIVEKEY_UPLOAD_RESULT}).
	 * @throws IllegalArgumentException
	 *             When passing {@link MessageType#EXPLICIT} without a parameter.
	 *             When passing {@link MessageType#WORKOUT_SELECTED} without a parameter.
	 *             When passing {@link MessageType#WORKOUT_SELECTED} with a parameter not of type {@link ActivityType}.
	 *             When passing {@link MessageType#GPS_LOCKED} without a parameter.
	 * @throws UnsupportedOperationException
	 *             When passing an unrecognized messageId
	 */
	public <T> void playMessage(MessageType messageId, T... parameters)
			throws IllegalArgumentException, UnsupportedOperationException {
		switch (messageId) {
			case EXPLICIT:
				try {
					// A null array or null element gives NullPointerException and an empty array
					// gives ArrayIndexOutOfBoundsException; both become IllegalArgumentException.
					voicePlayer.playMessage(parameters[0].toString());
				} catch (NullPointerException npe) {
					throw new IllegalArgumentException("Explicit messages must contain a parameter", npe);
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					throw new IllegalArgumentException("Explicit messages must contain a parameter", aioobe);
				}
				break;

			case START_WORKOUT:
				String startedString;
				String[] startStrings;
				// Localized resources are used only when the player speaks the current language;
				// otherwise the English texts below keep the words matching the voice.
				if (voicePlayer.isCurrentLanguageSupported()) {
					startStrings = context.getResources().getStringArray(R.array.start_workout_voice);
					startedString = context.getString(R.string.started_string);
				} else {
					startStrings = new String[] { "Get moving", "Burn calories", "Speed Up",
							"You" + Character.toString((char) 65533) + "re slower than before", "Run like you stole something",
							"The truth is that you can always run faster", "Don" + Character.toString((char) 65533) + "t give up",
							"The difference between the impossible and the possible lies in a person's determination.",
							"Imagine a slimmer, fitter you", "Make your goal easily achievable", "Run Forrest run", "one foot in front of the other",
							"Today is your day",
							"You can't beat what your can't catch",
							"It" + Character.toString((char) 65533) + "s possible, don" + Character.toString((char) 65533) + "t stop",
							"It" + Character.toString((char) 65533) + "s possible, speed up",
							"You have not yet reached your full potential",
							"You can do better than this", "Run hard or go home" };
					startedString = "started";
				}
				voicePlayer.playMessage(startedString);
				// A random entry of the array is spoken, so any non-empty array may be used.
				voicePlayer.playMessage(startStrings[(int) (Math.random() * startStrings.length)]);
				break;

			case END_WORKOUT:
				voicePlayer.playMessage(R.string.ending_workout_string, "Workout completed");
				break;

			case INIT_GPS:
				voicePlayer.playMessage(R.string.initializingGPS_title, "Initializing GPS");
				break;

			case WORKOUT_SELECTED:
				ActivityType type = activityTypeFromParams(parameters, "Workout Selected");
				// Localized text takes the localized type name and English text the English name,
				// so each message stays in one language.
				voicePlayer.playMessage(context.getString(R.string.x_workout_selected, type.toString(context)),
						String.format("%s workout selected", type.getEnglishName(context)));
				break;

			case GPS_LOCKED:
				type = activityTypeFromParams(parameters, "GPS Locked");
				voicePlayer.playMessage(context.getString(R.string.gps_locked_voice, type.toString(context)),
						String.format("GPS locked. Press to start your %s", type.getEnglishName(context)));
				break;

			case WORKOUT_PAUSED:
				voicePlayer.playMessage(R.string.paused, "paused");
				break;

			case WORKOUT_RESUMED:
				voicePlayer.playMessage(R.string.resumed, "resumed");
				break;

			case LIVEKEY_INITIAL:
				// Re-enters with the same parameters, so this message also needs an ActivityType
				// and speaks the selection before the LiveKey instructions.
				playMessage(MessageType.WORKOUT_SELECTED, parameters);
				voicePlayer.playMessage(R.string.livekey_initial, "Press the LiveKey button to continue, or long press to quit.");
				break;

			case LIVEKEY_NOT_LOGGED_IN:
				voicePlayer.playMessage(R.string.livekey_not_logged_in, "Please log in or create a SportyPal account to use LiveKey. It's free!");
				break;

			case LIVEKEY_PAUSE_INSTRUCTIONS:
				voicePlayer.playMessage(R.string.livekey_pause_instuctions, "Press the LiveKey button to continue your workout, or long press to end it.");
				break;

			case LIVEKEY_END_WORKOUT:
				voicePlayer.playMessage(R.string.end_workout, "Are you sure you want to end your workout?");
				voicePlayer.playMessage(R.string.livekey_confirm, "Long press to confirm");
				break;

			case LIVEKEY_UPLOAD_PROMPT:
				voicePlayer.playMessage(R.string.upload_workout_q, "Do you want to upload this workout now?");
				break;

			case LIVEKEY_UPLOAD_RESULT:
				// This cast is not wrapped: a missing, null or non-Boolean parameter escapes as
				// the plain runtime exception rather than IllegalArgumentException.
				if ((Boolean) parameters[0]) {
					voicePlayer.playMessage(R.string.upload_complete, "Upload completed");
				} else {
					voicePlayer.playMessage(R.string.upload_failed, "Upload failed! Please try again.");
				}
				break;

			default:
				// Reached only by a constant without a case above; every current MessageType has
				// one, so a new constant needs its own case.
				throw new UnsupportedOperationException("Invalid message ID: " + messageId);
		}
	}

	/**
	 * Returns the ActivityType provided in the first parameter
	 * 
	 * @param parameters
	 *            The parameters object passed from playMessage
	 * @param msgName
	 *            The name of the message (for example: "Workout Selected")
	 * @throws IllegalArgumentException
	 *             If the Parameter is missing, doesn't exist, or is not an Activity Type
	 */
	private static ActivityType activityTypeFromParams(Object[] parameters, String msgName) throws IllegalArgumentException {
		try {
			// A null element passes the cast and is returned as null; only a missing element or a
			// non-ActivityType is rejected here.
			return (ActivityType) parameters[0];
		} catch (NullPointerException npe) {
			throw new IllegalArgumentException(msgName + " messages must contain a parameter", npe);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			throw new IllegalArgumentException(msgName + " messages must contain a parameter", aioobe);
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException("The parameter for " + msgName + " messages must be an ActivityType", cce);
		}
	}

	public static enum MessageType {
		/** Plays the string passed as parameters[0] */
		EXPLICIT,
		/** Plays start workout notification */
		START_WORKOUT,
		/** Plays end workout notification */
		END_WORKOUT,
		/** Plays initializing GPS notification */
		INIT_GPS,
		/** Plays selected workout notification. Parameters[0] must be a valid ActivityType */
		WORKOUT_SELECTED,
		/** Plays GPS locked notification. Parameters[0] must be a valid ActivityType */
		GPS_LOCKED,
		/** Plays workout paused notification */
		WORKOUT_PAUSED,
		/** Plays workout resumed notification */
		WORKOUT_RESUMED,
		/** Plays not logged in notification */
		LIVEKEY_NOT_LOGGED_IN,
		/** Plays initial notification */
		LIVEKEY_INITIAL,
		/** Plays pause instructions notifications */
		LIVEKEY_PAUSE_INSTRUCTIONS,
		/** Plays end workout notifications */
		LIVEKEY_END_WORKOUT,
		/** Plays upload workout prompt notification */
		LIVEKEY_UPLOAD_PROMPT,
		/** Plays upload complete/failed workout prompt notification. Parameters[0] must be a Boolean indicating success or fail */
		LIVEKEY_UPLOAD_RESULT;
	}
}
