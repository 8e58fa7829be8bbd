/*
 * Shows the settings screen built from the preferences XML resource; on pause it pushes the
 * settings to the packages and starts the application's transition timer, and on resume it stops
 * that timer.
 */
package com.allemex.ipietav001a;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen on res/xml/preferences. Leaving it pushes the settings to the packages.
 */
public class MyPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApplication myApplication = (MyApplication) getApplication();
		myApplication.updateSettingsToPackages();
		myApplication.startActivityTransitionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication myApplication = (MyApplication) getApplication();
		// The packages' settings are read back only when the application's wasInBackground flag is
		// set.
		if (myApplication.wasInBackground) {
			myApplication.updatePreferencesFromPackages();
		}
		myApplication.stopActivityTransitionTimer();
	}
}
