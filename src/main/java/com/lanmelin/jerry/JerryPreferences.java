package com.lanmelin.jerry;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanmelin.R;

/**
 * Opened by JerryReceiverOne when the watch host asks for this plugin's preferences.
 */
public class JerryPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
