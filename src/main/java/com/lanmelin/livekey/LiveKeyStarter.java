package com.lanmelin.livekey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.LanmeLin;
import com.lanmelin.model.Settings;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

/**
 * Relays a key press to the main screen or warns when not registered, then finishes at once in
 * both cases.
 */
public class LiveKeyStarter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launch main activity from top level if registered
        if (Settings.getInstance().getRegistered(getApplicationContext())) {
            Intent main = new Intent(getApplicationContext(), LanmeLin.class);
            main.putExtra("LiveKey", true);
            // Only starts LanmeLin when a new instance is needed for the intent; the result is
            // ignored.
            startActivityIfNeeded(main, 0);
        }
        // inform with toast and voice message if not yet logged in
        else {
            Toast.makeText(this, R.string.livekey_not_logged_in, Toast.LENGTH_LONG).show();
            new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext()), getApplicationContext()).playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_NOT_LOGGED_IN);
        }
        // This screen never stays open; it finishes whatever the registration state.
        finish();
    }

    // overwrite listener to avoid overwritten LiveKey action actions on this activity
    @Override
    protected void onStart() {
        super.onStart();
        // A do-nothing listener means key events go nowhere while this screen exists, instead of
        // reaching defaultAction and launching this screen again.
        LiveKeyReceiver.setOnLiveKeyActionListener(new OnLiveKeyActionListener() {
            @Override
            public void onPress(int id) {

            }

            @Override
            public void onLongPress(int id) {

            }
        });
    }

    @Override
    public void finish() {
        // null listener again
        LiveKeyReceiver.setOnLiveKeyActionListener(null);
        // Clearing the listener first lets later key presses reach defaultAction again.
        super.finish();
    }
}
