/*
 * Adapts optional string callbacks to Android's text-to-speech progress listener and installs that
 * listener on a TextToSpeech engine. The listener forwards the utterance ID of each start, done
 * and error event to the matching callback.
 */
package com.lanmelin.util;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ICSMR1Wrapper {

    private ICSMR1Wrapper() {}

    public static void attachProgressListenerToTTSEngine(@NotNull TextToSpeech tts,
                                                         @Nullable StringCallback onStart,
                                                         @Nullable StringCallback onDone,
                                                         @Nullable StringCallback onError) {
        // Replaces any progress listener already set on the engine.
        tts.setOnUtteranceProgressListener(getUtteranceProgressListener(onStart, onDone, onError));
    }

    public static interface StringCallback {
        void execute(String string);
    }

    @NotNull
    public static UtteranceProgressListener getUtteranceProgressListener(@Nullable final StringCallback onStart,
                                                                         @Nullable final StringCallback onDone,
                                                                         @Nullable final StringCallback onError) {
        // Each callback is captured as given, and a null one makes that event a no-op, so callers
        // can pass only the events they need.
        return new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                if (onStart != null) {
                    onStart.execute(s);
                }
            }
            @Override
            public void onDone(String s) {
                if (onDone != null) {
                    onDone.execute(s);
                }
            }
            @Override
            public void onError(String s) {
                if (onError != null) {
                    onError.execute(s);
                }
            }
        };
    }

}
