/*
 * Shows the smart watch settings screen as a plain preference activity built from the
 * preferences_smart_watch XML resource.
 */
package com.lanmelin.smartwatch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanmelin.R;

public class SmartWatchPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_smart_watch);
	}
}
