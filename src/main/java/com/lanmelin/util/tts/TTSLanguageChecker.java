/*
 * Wraps the TTS engine so that its init result is kept in a static flag shared by every instance:
 * false while pending or after shutdown, true on success, null on failure. The flag is set before
 * the caller's own listener runs.
 */
package com.lanmelin.util.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * A subclass of the TTS engine that tracks its initialization state and
 * offers a language check by language code.
 */
public class TTSLanguageChecker extends TextToSpeech {
	
	private static Boolean initialized = false;

	public TTSLanguageChecker(Context context, OnInitListener listener) {
		super(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				initialized = (status == TextToSpeech.SUCCESS)? true : null;
				if(listener != null) {
					listener.onInit(status);
				}
			}
		});
	}
	
	/**
	 * Enhanced languageCode check
	 * @param languageCode 2-letter code
	 */
	public boolean isLanguageAvailable(String languageCode) {
		int result = isLanguageAvailable(new Locale(languageCode));
		switch (result) {
		case TextToSpeech.LANG_AVAILABLE:
		case TextToSpeech.LANG_COUNTRY_AVAILABLE:
		case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			return true;
			
		case TextToSpeech.LANG_MISSING_DATA:
		case TextToSpeech.LANG_NOT_SUPPORTED:
			return false;
		// An unknown result code counts as available unless it is negative, because this branch
		// falls through to the final return.
		default:
			if(result < 0){
				return false;
			}
		}
		
		return true;
	}
	

	public Boolean isInitialized() {
		return initialized;
	}

	public boolean isInitDone() {
		// True once init has finished, whether it succeeded or failed.
		return initialized == null || initialized;
	}
	
	@Override
	public void shutdown() {
		initialized = false;
		super.shutdown();
	}
}
