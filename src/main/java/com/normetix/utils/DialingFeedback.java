package com.normetix.utils;

import android.app.Activity;

// dialing tones and vibration are not used by this app: only constructed
public class DialingFeedback {

	private final Activity context;
	private final boolean inCall;

	public DialingFeedback(Activity context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
	}
}
