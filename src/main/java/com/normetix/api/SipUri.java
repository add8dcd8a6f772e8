package com.normetix.api;

import android.net.Uri;

public class SipUri {

	// escapes a SIP URI user part (RFC 3261: unreserved and user-unreserved characters stay)
	public static String encodeUser(String user) {
		return Uri.encode(user, "-_.!~*'()&=+$,;?/");
	}
}
