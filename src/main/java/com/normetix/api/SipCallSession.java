/*
 * Holds a snapshot of one SIP call (its invite state, direction, hold and security flags, remote
 * contact and last status code) and carries it between processes as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, with booleans carried
 * as ints 1 or 0, so adding or reordering a field means changing both in step. The state checks
 * all compare callState with the InvState constants.
 */
package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SipCallSession implements Parcelable {

	public static class InvState {
		/**
		 * The states are ordered by number, and isBeforeConfirmed depends on that order: NULL
		 * through CONNECTING (0 to 4) count as before confirmation.
		 */
		public static final int NULL = 0, CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = 6;
	}

	private int callState = InvState.NULL;
	private boolean incoming, localHeld, remoteHeld, secure;
	private String remoteContact;
	private int lastStatusCode;

	public SipCallSession() {
	}

	private SipCallSession(Parcel in) {
		callState = in.readInt();
		incoming = in.readInt() != 0;
		localHeld = in.readInt() != 0;
		remoteHeld = in.readInt() != 0;
		secure = in.readInt() != 0;
		// A null remoteContact written by writeString comes back as null here.
		remoteContact = in.readString();
		lastStatusCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(callState);
		out.writeInt(incoming ? 1 : 0);
		out.writeInt(localHeld ? 1 : 0);
		out.writeInt(remoteHeld ? 1 : 0);
		out.writeInt(secure ? 1 : 0);
		out.writeString(remoteContact);
		out.writeInt(lastStatusCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	public void setCallState(int s) {
		callState = s;
	}

	public void setIncoming(boolean b) {
		incoming = b;
	}

	public void setLastStatusCode(int code) {
		lastStatusCode = code;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean isAfterEnded() {
		return callState == InvState.DISCONNECTED;
	}

	public boolean isBeforeConfirmed() {
		// True for every state below CONFIRMED, NULL included. DISCONNECTED (6) gives false, so an
		// ended call is neither before confirmed nor ongoing.
		return callState < InvState.CONFIRMED;
	}

	public boolean isOngoing() {
		return callState == InvState.CONFIRMED;
	}

	public boolean isLocalHeld() {
		return localHeld;
	}

	public boolean isRemoteHeld() {
		return remoteHeld;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}
}
