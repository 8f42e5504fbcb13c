package com.lanmelin.livekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// receiver for key-presses and key-long-presses
public class LiveKeyReceiver extends BroadcastReceiver {

    /**
     * Static, so only one listener is active for the whole process and it stays set until it is
     * replaced or cleared with null.
     */
    private static OnLiveKeyActionListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1 for the id and timestamp, and these are still passed on.
        final int id = intent.getIntExtra("com.sonyericsson.extras.livekey.id", -1);
        int state = intent.getIntExtra("com.sonyericsson.extras.livekey.state", -1);
        final long timeStamp = intent.getLongExtra("com.sonyericsson.extras.livekey.timestamp", -1);

        // A state of 0 means pressed; any other value, including a missing extra, is handled as a
        // release.
        final boolean pressedState = (state == 0);

        // call registered action method
        if(listener != null) listener.onLiveKeyAction(id, pressedState, timeStamp);
        // if none present call default action
        else defaultAction(id, pressedState, timeStamp, context);
    }

    // starts up the app in a new task, hidden from recents, when the key is pressed
    private void defaultAction(final int id, final boolean pressedState, final long timeStamp, @NotNull final Context context) {
        // NEW_TASK is needed because the context of a receiver is not an Activity.
        if (pressedState) context.startActivity(new Intent(context, LiveKeyStarter.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra("LiveKey", true));
    }

    // the listener there can only be one of and supports both press and long press events
    public static void setOnLiveKeyActionListener(@Nullable OnLiveKeyActionListener l) {
        listener = l;
    }
}
