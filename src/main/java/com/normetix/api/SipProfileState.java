/*
 * A read-only view of one accounts_status row. It reports whether the account is active, whether
 * the engine accepted it and whether it can place calls.
 */
package com.normetix.api;

import android.database.Cursor;

public class SipProfileState {

	private final long id;
	private final boolean active;
	private final int addedStatus, statusCode;

	public SipProfileState(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("id"));
		active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
		addedStatus = c.getInt(c.getColumnIndexOrThrow("added_status"));
		statusCode = c.getInt(c.getColumnIndexOrThrow("status_code"));
	}

	public boolean isActive() {
		return active;
	}

	// 0 = added to the engine, negative = failed
	public int getAddedStatus() {
		return addedStatus;
	}

	// active and registered
	public boolean isValidForCall() {
		// 200 is the SIP OK code. Any other status code, or an inactive account, makes the account
		// unusable for calls.
		return active && statusCode == 200;
	}

	@Override
	public String toString() {
		return "SipProfileState{id=" + id + ", active=" + active + ", added_status=" + addedStatus + ", status_code=" + statusCode + "}";
	}
}
