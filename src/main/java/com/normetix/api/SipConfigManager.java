/*
 * Static helpers that read and write the app's default SharedPreferences, so a caller needs only a
 * Context and a key. Each setter opens a fresh editor and applies it, so the value is visible at
 * once and reaches disk later.
 */
package com.normetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The SIP settings, in the settings screen's store. Numbers are kept as strings so that screen can show them.
public class SipConfigManager {

	private static SharedPreferences.Editor edit(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
		edit(ctx).putBoolean(key, value).apply();
	}

	public static void setPreferenceStringValue(Context ctx, String key, String value) {
		edit(ctx).putString(key, value).apply();
	}

	public static void setPreferenceIntegerValue(Context ctx, String key, int value) {
		// Read it back with getPreferenceStringValue and parse it; for example, 5 is stored as
		// "5".
		setPreferenceStringValue(ctx, key, String.valueOf(value));
	}

	public static void setPreferenceFloatValue(Context ctx, String key, float value) {
		setPreferenceStringValue(ctx, key, String.valueOf(value));
	}

	public static String getPreferenceStringValue(Context ctx, String key) {
		// Returns null for a key that was never set.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
	}

	public static Boolean getPreferenceBooleanValue(Context ctx, String key) {
		// Boxes the primitive result, so an unset key yields false and never null.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
	}
}
