/*
 * A settings screen whose entries come wholly from R.xml.preferences; the framework saves each
 * change itself, so this class adds no logic.
 */
package com.pelvelor.anar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings over R.xml.preferences (default SharedPreferences: receiveNotifications, sendLocation).
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
