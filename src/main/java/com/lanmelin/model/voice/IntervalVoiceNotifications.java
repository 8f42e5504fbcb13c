/*
 * Turns each interval-training phase into one spoken phrase. The high and low phases also carry
 * the current and total repetition numbers, and the warm-up, cool-down and end phases have fixed
 * wording.
 */
package com.lanmelin.model.voice;

import com.lanmelin.IntervalState;
import com.lanmelin.R;
import com.lanmelin.util.tts.IVoicePlayer;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

import org.jetbrains.annotations.NotNull;

public class IntervalVoiceNotifications {
    private final IVoicePlayer voicePlayer;
    /**
     * Only a text-to-speech player is accepted here, but it is stored and used only through the
     * generic player interface.
     */
    public IntervalVoiceNotifications(@NotNull final TextToSpeechVoicePlayer voicePlayer) {
        this.voicePlayer = voicePlayer;
    }

    public void playMessage(@NotNull final IntervalState state, final int currentRepetition, final int totalRepetitions) {
        // There is no default branch, so any state not listed below plays nothing.
        switch (state) {
            case WARMUP:
                voicePlayer.playMessage(R.string.warm_up, "Warm up");
                break;

            case HIGH:
                // Each call passes a string resource along with an English format. For repetition
                // 2 of 5, the English text reads "High intensity 2 of 5".
                voicePlayer.playMessage(R.string.high_spoken, "High intensity %d of %d",
                        currentRepetition, totalRepetitions);
                break;

            case LOW:
                voicePlayer.playMessage(R.string.low_spoken, "Low intensity %d of %d",
                        currentRepetition, totalRepetitions);
                break;

            case COOLDOWN:
                voicePlayer.playMessage(R.string.cool_down, "Cool down");
                break;

            case OVER:
                voicePlayer.playMessage(R.string.over_string, "Over");
                break;
        }
    }

}
