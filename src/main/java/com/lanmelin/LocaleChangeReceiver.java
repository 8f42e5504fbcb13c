/*
 * Receives broadcasts and, while the static enabled switch is on, calls
 * Settings.preventLanguageChange with the application context.
 */
package com.lanmelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmelin.model.Settings;

public class LocaleChangeReceiver extends BroadcastReceiver {

	private static boolean enabled = true;

	public static void setEnabled(boolean enabled) {
		LocaleChangeReceiver.enabled = enabled;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (enabled) {
			Settings.preventLanguageChange(context.getApplicationContext());
		}
	}

}
