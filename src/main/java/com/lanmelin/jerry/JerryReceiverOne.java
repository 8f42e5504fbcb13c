/*
 * Handles broadcasts that carry a CMD extra. "preferences" opens the preferences activity when the
 * pluginName extra matches this app's plugin name, and "start" starts the Kramer service unless
 * Kramer.alreadyRunning is set. Any other command, or a missing one, is ignored.
 */
package com.lanmelin.jerry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmelin.R;

/**
 * This receiver receives commands from the LiveView service.
 * It opens this plugin's preferences or starts the plugin service.
 */
public class JerryReceiverOne extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String cmd = intent.getStringExtra("CMD");
        if (cmd != null) {
            if (cmd.contentEquals("preferences")) {
                String pluginName = intent.getStringExtra("pluginName");
                String myPluginName = context.getString(R.string.pluginname);

                if (pluginName != null && pluginName.contentEquals(myPluginName)) {
                    Intent showIntent = new Intent("com.lanmelin.jerry.PREFERENCES");
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs the new-task flag.
                    showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(showIntent);
                }
            } else if (cmd.contentEquals("start")) {

                // Skips the start request while an instance is recorded as running.
                if (Kramer.alreadyRunning == null) {
                    context.startService(new Intent(context, Kramer.class));
                }

            }
        }
    }
}
