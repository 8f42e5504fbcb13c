/*
 * Ties a SeekBar to the system volume of the audio stream the speech player uses. The range and
 * position come from AudioManager at construction and on refreshState. The new level is written
 * only when the user lets go of the thumb. The bar keeps its own internal listener and forwards
 * each event to the listener the caller sets.
 */
package com.lanmelin.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

public class VoiceVolumeBar extends SeekBar {

    private AudioManager audioMgr;
    private TextToSpeechVoicePlayer tts;

    private SeekBar.OnSeekBarChangeListener changeListener;

    public VoiceVolumeBar(Context context) {
        super(context);
        init(context);
    }

    public VoiceVolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceVolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Skipped in the layout editor, which leaves the SeekBar's default range and progress.
        if (!isInEditMode()) {
            tts = TextToSpeechVoicePlayer.getInstance(context);
            audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            setMax(audioMgr.getStreamMaxVolume(tts.getStreamId()));
            setProgress(audioMgr.getStreamVolume(tts.getStreamId()));
        }

        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (changeListener != null) {
                    changeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume changes once per drag rather than on each step. Flags 0 shows no system
                // volume UI.
                audioMgr.setStreamVolume(tts.getStreamId(), getProgress(), 0);

                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void refreshState() {
        setMax(audioMgr.getStreamMaxVolume(tts.getStreamId()));
        setProgress(audioMgr.getStreamVolume(tts.getStreamId()));
    }

    /**
     * Stores the caller's listener instead of replacing the internal one registered on super,
     * which forwards to it. Passing null stops the forwarding.
     */
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        changeListener = l;
    }
}
