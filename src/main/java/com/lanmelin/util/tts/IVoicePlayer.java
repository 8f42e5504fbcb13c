package com.lanmelin.util.tts;

/**
 * isInitialized() returns a three-state Boolean, and unboxing its null failure value to boolean
 * throws NullPointerException.
 */
public interface IVoicePlayer {
	void release();

	/**
	 * Convenience method for plain messages
	 */
	boolean playMessage(CharSequence msg);
	
	/**
	 * Returns whether the message was accepted for speaking.
	 */
	boolean playMessage(String msg);

	/**
	 * Convenience method to translate a message string on the fly
	 */
	void playMessage(String translatedFormat, String defaultFormat);
	
	void playMessage(int stringId, String defaultFormat);

	/**
	 * Convenience method to translate and format a message using string resources
	 */
	void playMessage(int stringId, String defaultFormat, Object... params);

	/**
	 * Retrieve the state of this player.
	 * @return
	 *   TRUE: Service started + initialized; audio data can be loaded
	 *   NULL: Initialization failed
	 *   FALSE: Not yet initialized OR released
	 */
	Boolean isInitialized();

	boolean isCurrentLanguageSupported();
}
