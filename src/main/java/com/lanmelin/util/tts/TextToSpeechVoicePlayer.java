/*
 * Speaks messages through one shared TTS engine. Messages that arrive before the engine reports
 * init are queued in msgBuffer and replayed from onInit; after a failed init they are logged and
 * dropped. Each spoken message adds an id to utterances, and the engine's completion callback
 * removes it through removeUtterance. The first message of a burst saves the music volume and, in
 * mode 0, lowers it; the last one to finish restores it. Language support is probed once and
 * cached statically.
 */
package com.lanmelin.util.tts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.util.ICSMR1Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class TextToSpeechVoicePlayer implements IVoicePlayer, TextToSpeech.OnInitListener {
	private static final String TAG = "TextToSpeechVoicePlayer";
	
	/**
	 * Prefix of utterance ids. The suffix is the count of pending utterances when the message was
	 * queued: with two still playing, the next id is sp_vn_2.
	 */
	private static final String UTTERANCE_ID = "sp_vn_";
	
	// Stream Types
	private static final int HEADPHONES_STREAM = AudioManager.STREAM_VOICE_CALL;
	private static final int NON_HEADPHONES_STREAM = AudioManager.STREAM_NOTIFICATION;

	private static String getUtteranceStringId(int id) {
		return UTTERANCE_ID + id;
	}
	
	private static TextToSpeechVoicePlayer instance;
	/**
	 * Creates the player on the first call and keeps that context for its lifetime; later calls
	 * ignore their argument until release clears the instance.
	 */
	public static TextToSpeechVoicePlayer getInstance(@NotNull Context c) {
		if(instance == null) {
			instance = new TextToSpeechVoicePlayer(c);
		}
		return instance;
	}
	
	private final Context context;
	private final TextToSpeech mTts;
	private final AudioManager audioMgr;
	
	private TextToSpeech.OnInitListener initListener;
	private final ArrayList<String> utterances;
	private final LinkedList<String> msgBuffer;
	
	private Boolean initialized = false;
	private int musicVolume;
	
	private TextToSpeechVoicePlayer(Context context) {
		audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		utterances = new ArrayList<String>(3);
		msgBuffer = new LinkedList<String>();
		this.context = context;
		
		// The engine reports init later through onInit; English is set as the starting language
		// and is replaced once init succeeds.
		mTts = new TextToSpeech(context, this);
		mTts.setLanguage(Locale.ENGLISH);
	}
	
	public boolean isNotificationInProgress() {
		return utterances != null && utterances.size() > 0;
	}
	
	public int getStreamId() {
		// Mode 2 speaks on the music stream. Otherwise, wired or Bluetooth A2DP headphones select
		// the voice call stream, and no headphones selects the notification stream.
		return (Settings.getVoiceNotificationMode(context) == 2)? AudioManager.STREAM_MUSIC : (hasHeadphones()? HEADPHONES_STREAM : NON_HEADPHONES_STREAM);
	}
	
	private boolean hasHeadphones() {
		return (Build.VERSION.SDK_INT >= 5 && audioMgr.isWiredHeadsetOn()) || audioMgr.isBluetoothA2dpOn();
	}
	
	/**
	 * Build the speech parameters (stream and utterance id) for an utterance
	 * @param n utterance number
	 */
	@SuppressWarnings("deprecation")
	@NotNull
	private HashMap<String, String> getParams(int n) {
		HashMap<String, String> ret = new HashMap<String, String>(1);
		ret.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(getStreamId()));
		ret.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getUtteranceStringId(n));
		return ret;
	}

	public boolean playMessage(CharSequence msg) {
		return playMessage(msg.toString());
	}
	
	public synchronized boolean playMessage(String msg) {
		if(msg != null && msg.length() > 0 ) {
			// initialized is tri-state: null means init failed, and false means init is still
			// pending, so the message is buffered and reported as accepted.
			if(initialized == null) {
				Log.w(TAG, "TTS engine initialization failed, message "+msg+" not played");
			} else { 
				if(!initialized) {
					msgBuffer.add(msg);
					return true;
				} else {
					// Only the first message of a burst records the music volume, so later ones
					// can't capture the already lowered value. In mode 0, music is set to half the
					// speech stream's volume: 7 becomes 3 by integer division.
					if(utterances.size() == 0) {
						musicVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
						if(Settings.getVoiceNotificationMode(context) == 0) {
							audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(getStreamId()) / 2, 0);
						}
						
					}
					try {
						// QUEUE_ADD makes the message wait behind earlier utterances; the id is
						// recorded only after speak returns without throwing.
						mTts.speak(msg, TextToSpeech.QUEUE_ADD, getParams(utterances.size()));
						utterances.add(getUtteranceStringId(utterances.size()));
						return true;
					} catch(IllegalArgumentException ex) {
						Log.e(TAG, "Unable to say voice message: \""+msg+"\"", ex);
					}
				}
				
			}
		} 
		return false;
	}
	
	public void playMessage(String translatedFormat, String defaultFormat) {
		if(!isCurrentLanguageSupported()) {
			playMessage(defaultFormat);
	    } else {
	    	playMessage(translatedFormat);
	    }
	}
	
	public void playMessage(int stringId, String defaultFormat) {
		playMessage(context.getString(stringId), defaultFormat);
	}
	
	/**
	 * The fallback text is formatted with String.format, while the translated text is formatted by
	 * the resource lookup with the same params.
	 */
	public void playMessage(int stringId, String defaultFormat, Object... params) {
	    if(!isCurrentLanguageSupported()) {
	    	playMessage(String.format(defaultFormat, params));
	    } else {
	    	playMessage(context.getString(stringId, params));
	    }
	}
	
	/**
	 * If init already succeeded, the listener is called at once and true is returned; otherwise it
	 * is stored and onInit calls it later.
	 */
	public boolean setOnInitListener(TextToSpeech.OnInitListener listener) {
		initListener = listener;
		if(initialized != null && initialized) {
			listener.onInit(TextToSpeech.SUCCESS);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes an utterance from the global list
	 * @param id
	 */
	private synchronized void removeUtterance(String id) {
		// Synchronized with playMessage so the list and the saved volume change together; music is
		// restored only when the last pending utterance ends.
		utterances.remove(id);
		if(utterances.size() == 0 && Settings.getVoiceNotificationMode(context) == 0) {
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Set before the language check and the buffer replay. The check caches a negative
			// answer only when this is true, and playMessage would otherwise put each replayed
			// message straight back into the buffer.
			initialized = true;
			
			Log.i("TextToSpeech", "Success");
			mTts.setLanguage(isCurrentLanguageSupported()? Locale.getDefault() : Locale.ENGLISH);
			
			// Below API level 15, the deprecated completion listener is used; newer levels attach
			// a progress listener through the wrapper. Both end in removeUtterance.
			if(Build.VERSION.SDK_INT < 15) {
				mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						removeUtterance(utteranceId);
					}
				});
			} else {
				ICSMR1Wrapper.attachProgressListenerToTTSEngine(mTts, null,
						new ICSMR1Wrapper.StringCallback() {
							@Override
							public void execute(String utteranceId) {
								removeUtterance(utteranceId);
							}
						}, null);	
			}					
		}
		else {
			initialized = null;
			Log.i("TextToSpeech", "Failed");
		}
		if(initListener != null) {
			initListener.onInit(status);
		}
		// After a failed init, the buffer is left as it is and nothing is played.
		if(initialized != null) { // Do buffered messages
			for(String msg = msgBuffer.poll(); msg != null; msg = msgBuffer.poll()) {
				playMessage(msg);
			}
		}
	}
	
	public void release() {
		try {
			mTts.shutdown();
		} catch(IllegalArgumentException e) {
			Log.w(TAG, "Could not shut down TTS engine");
		}
		// Clearing the singleton makes the next getInstance build a new engine; the cached
		// language support is kept.
		initialized = false;
		instance = null;
	}
	
	public Boolean isInitialized() {
		return initialized;
	}
	
	public Context getContext() {
		return context;
	}
	
	private static Boolean isLanguageSupported;
	@Override
	public boolean isCurrentLanguageSupported() {
		// The static cache uses null to mean not yet known, so the answer is computed again on a
		// later call.
		if (isLanguageSupported == null) {
			Locale current = Locale.getDefault();
			int result = mTts.isLanguageAvailable(current);
			switch (result) {
			case TextToSpeech.LANG_NOT_SUPPORTED:
			case TextToSpeech.LANG_MISSING_DATA:
				// Before init succeeds, the engine's negative answer is not cached, so the engine
				// is asked again next time.
				if (initialized != null && initialized) {
					isLanguageSupported = false;
				}
				return false;

			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			case TextToSpeech.LANG_AVAILABLE:
				isLanguageSupported = true;
				break;

			default:
				isLanguageSupported = !(result < 0);
				Log.e(TAG, "Unknown value for isLanguageAvailable: " + result
						+ " (trying to infer language support: " + result
						+ ")");
			}

			// Engine support alone is not enough. The current language code must also appear,
			// ignoring case, in the supports_voice array, otherwise false is cached; a missing
			// array resets the cache to unknown.
			if(isLanguageSupported) {
				String curCode = current.getLanguage();
				try {
					String[] supported = context.getResources()
							.getStringArray(R.array.supports_voice);
					for (String code : supported) {
						if (curCode.compareToIgnoreCase(code) == 0) {
							return (isLanguageSupported = true);
						}
					}

				} catch (Resources.NotFoundException e) {
					Log.e(TAG,
							"Supported voice languages array not found", e);
					isLanguageSupported = null;
					return false;
				}
			}
			
			return (isLanguageSupported = false);
			
		}
		
		return isLanguageSupported;
	}
	
	public static void resetSupportedLanguage() {
		// Forces the next isCurrentLanguageSupported call to query the engine and the resource
		// array again.
		isLanguageSupported = null;
	}
	
	/**
	 * Retrieve an intent to pass to startActivityForResult to check for voice data
	 */
	public static Intent getVoiceCheckIntent() {
		return new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	}
	
	@SuppressWarnings("deprecation") 
	public static boolean hasVoice(int testResult) {
		return testResult == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS; 
	}
	/**
	 * Launch the Install TTS Data activity
	 * @param context
	 */
	public static boolean installVoice(Context context) {
		try {
			context.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			return true;
		} catch (ActivityNotFoundException e) {
			// Activity not found
			Log.w(TAG, "Could not find TTS installer activity "+TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, e);
			return false;
		}
	}
}
