/*
 * Content URIs for DBProvider's outgoing filter table: one for the whole table and one base to
 * which a row id is appended.
 */
package com.normetix.api;

import android.net.Uri;

public class SipManager {

	public static final Uri FILTER_URI = Uri.parse("content://com.normetix.db/outgoing_filters");
	public static final Uri FILTER_ID_URI_BASE = Uri.parse("content://com.normetix.db/outgoing_filters/");
}
