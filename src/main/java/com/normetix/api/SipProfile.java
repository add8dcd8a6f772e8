/*
 * A row of DBProvider's accounts table, held as public fields. It is built from a cursor row and
 * turned back into ContentValues for insert or update, and getAllProfiles loads rows through the
 * content resolver. Proxies are stored as one pipe-joined column and split again on read.
 */
package com.normetix.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class SipProfile {

	public static final Uri ACCOUNT_URI = Uri.parse("content://com.normetix.db/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.normetix.db/accounts/");
	public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://com.normetix.db/accounts_status/");

	/**
	 * -1 means the profile is not stored yet. getDbContentValues then leaves id out, so the
	 * table's AUTOINCREMENT assigns one.
	 */
	public long id = -1;
	public String display_name, acc_id, reg_uri, realm, username, data, scheme;
	public String[] proxies;
	public int datatype, reg_timeout, transport;
	public boolean active;

	public SipProfile() {
	}

	public SipProfile(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("id"));
		display_name = str(c, "display_name");
		acc_id = str(c, "acc_id");
		reg_uri = str(c, "reg_uri");
		realm = str(c, "realm");
		username = str(c, "username");
		data = str(c, "data");
		scheme = str(c, "scheme");
		String p = str(c, "proxy");
		// An empty or null column gives proxies null, not a one-element array; for example,
		// "sip:a|sip:b" splits into two entries. The regex escapes the pipe, which would otherwise
		// mean alternation.
		proxies = TextUtils.isEmpty(p) ? null : p.split("\\|");
		datatype = c.getInt(c.getColumnIndexOrThrow("datatype"));
		reg_timeout = c.getInt(c.getColumnIndexOrThrow("reg_timeout"));
		transport = c.getInt(c.getColumnIndexOrThrow("transport"));
		active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
	}

	private static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndexOrThrow(col));
	}

	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		if (id != -1)
			v.put("id", id);
		v.put("display_name", display_name);
		v.put("acc_id", acc_id);
		v.put("reg_uri", reg_uri);
		v.put("realm", realm);
		v.put("username", username);
		v.put("data", data);
		v.put("scheme", scheme);
		// This is the inverse of the split in the cursor constructor, so null proxies stay a null
		// column.
		v.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		v.put("datatype", datatype);
		v.put("reg_timeout", reg_timeout);
		v.put("transport", transport);
		// SQLite keeps the boolean as 1 or 0, which the cursor constructor reads back with != 0.
		v.put("active", active);
		return v;
	}

	public static ArrayList<SipProfile> getAllProfiles(Context ctx, boolean onlyActive) {
		ArrayList<SipProfile> list = new ArrayList<SipProfile>();
		// The active filter compares with the string "1", matching how the boolean is stored, and
		// rows come back in id order.
		Cursor c = ctx.getContentResolver().query(ACCOUNT_URI, null, onlyActive ? "active=?" : null,
				onlyActive ? new String[] { "1" } : null, "id");
		// A null cursor yields an empty list rather than an exception.
		if (c != null) {
			while (c.moveToNext())
				list.add(new SipProfile(c));
			c.close();
		}
		return list;
	}
}
