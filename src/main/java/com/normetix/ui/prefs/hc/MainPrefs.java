/*
 * Builds the settings screen from R.xml.prefs, the same resource that PreferencesProviderWrapper
 * reads to reset settings to their defaults.
 */
package com.normetix.ui.prefs.hc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lornenia.enanny.R;

// Settings over the default shared preferences
public class MainPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
