/*
 * Forwards every broadcast it receives to SmartWatchService by retargeting the same intent, so the
 * service gets the original action and extras.
 */
package com.lanmelin.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartWatchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, SmartWatchService.class));
	}
}
