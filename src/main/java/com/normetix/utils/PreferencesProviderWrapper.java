/*
 * Wraps the default shared preferences with typed boolean access, a reset of the settings screen's
 * keys to their defaults, and checks of which networks allow incoming calls. Each network choice
 * is stored as a boolean named use_<net>_in, with <net> taken from NETWORKS.
 * isValidConnectionForIncoming picks the key for the current connection, and
 * getAllIncomingNetworks lists the enabled ones by display name.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lornenia.enanny.R;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PreferencesProviderWrapper {

	/**
	 * Parallel arrays: NETWORK_NAMES[i] is the label for NETWORKS[i], so both must keep the same
	 * order and length.
	 */
	private static final String[] NETWORKS = { "wifi", "3g", "gprs", "edge", "other" };
	private static final String[] NETWORK_NAMES = { "Wi-Fi", "3G", "GPRS", "EDGE", "Other" };

	private final Context ctx;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		ctx = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	// every setting of the settings screen (R.xml.prefs) back to its default; other keys stay
	public void resetAllDefaultValues() {
		SharedPreferences.Editor e = prefs.edit();
		try {
			XmlResourceParser p = ctx.getResources().getXml(R.xml.prefs);
			// Walks every XML event of the settings resource, since only start tags carry an
			// android:key attribute.
			for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
				String key = t == XmlPullParser.START_TAG ? p.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
				if (key != null)
					e.remove(key);
			}
			p.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// commit is synchronous, so the removals are in place before setDefaultValues runs.
		// setDefaultValues writes defaults only for keys missing from the store, which are now the
		// removed ones, and readAgain true makes it run even if defaults were applied before.
		e.commit();
		PreferenceManager.setDefaultValues(ctx, R.xml.prefs, true);
	}

	public boolean isValidConnectionForIncoming() {
		NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, incoming calls are not allowed.
		if (ni == null)
			return false;
		String net = "other";
		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			net = "wifi";
		else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
			net = ni.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS ? "gprs"
					: ni.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE ? "edge" : "3g";
		// An unset key reads as false, so a network is allowed only after it is enabled in
		// settings.
		return prefs.getBoolean("use_" + net + "_in", false);
	}

	public ArrayList<String> getAllIncomingNetworks() {
		ArrayList<String> list = new ArrayList<String>();
		// "other" is in NETWORKS too, so an enabled use_other_in is listed as "Other".
		for (int i = 0; i < NETWORKS.length; i++)
			if (prefs.getBoolean("use_" + NETWORKS[i] + "_in", false))
				list.add(NETWORK_NAMES[i]);
		return list;
	}
}
