/*
 * Tells whether the running API level is at least the one given; for example, isCompatible(11) is
 * true on 11 and later.
 */
package com.normetix.utils;

import android.os.Build;

public class Compatibility {

	public static boolean isCompatible(int api) {
		return Build.VERSION.SDK_INT >= api;
	}
}
