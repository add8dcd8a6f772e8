/*
 * Reads the codec names from resources and stores each codec's priority as a string setting
 * through SipConfigManager.
 */
package com.normetix.utils;

import android.content.Context;

import com.lornenia.enanny.R;
import com.normetix.api.SipConfigManager;

public class PreferencesWrapper {

	private final Context ctx;

	public PreferencesWrapper(Context context) {
		ctx = context;
	}

	public String[] getCodecList() {
		return ctx.getResources().getStringArray(R.array.codecs);
	}

	// band: "nb" (narrow) or "wb" (wide)
	public void setCodecPriority(String codec, String band, String value) {
		// The key is lower-cased with slashes turned into underscores; for example, codec
		// "PCMU/8000" in band "wb" gives codec_pcmu_8000_wb.
		SipConfigManager.setPreferenceStringValue(ctx, "codec_" + codec.toLowerCase().replaceAll("/", "_") + "_" + band, value);
	}
}
