/*
 * An outgoing call filter row: the account it belongs to, an action and a regular expression for
 * dialed numbers. setMatcherRepresentation turns a simple type-and-text choice into that
 * expression, getDbContentValues writes the row out, and getFiltersForAccount reads an account's
 * filters back through DBProvider.
 */
package com.normetix.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.normetix.api.SipManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Filter {

	public static class RegExpRepresentation {
		public int type;
		public String fieldContent;
	}

	public long id = -1;
	public int account, action, matchType;
	public String matchPattern;

	// type 0: numbers starting with fieldContent; type 6: any number
	public void setMatcherRepresentation(RegExpRepresentation repr) {
		matchType = repr.type;
		if (repr.type == 0)
			matchPattern = "^" + Pattern.quote(repr.fieldContent) + "(.*)$";
		else if (repr.type == 6)
			matchPattern = "^(.*)$";
	}

	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		// With id -1, the id is left out so the table assigns one.
		if (id != -1)
			v.put("id", id);
		v.put("account", account);
		v.put("action", action);
		v.put("matches", matchPattern);
		v.put("match_type", matchType);
		return v;
	}

	public static List<Filter> getFiltersForAccount(Context ctx, long accountId) {
		List<Filter> list = new ArrayList<Filter>();
		// Rows come back in ascending id order.
		Cursor c = ctx.getContentResolver().query(SipManager.FILTER_URI, null, "account=?",
				new String[] { String.valueOf(accountId) }, "id");
		if (c != null) {
			while (c.moveToNext()) {
				Filter f = new Filter();
				f.id = c.getLong(c.getColumnIndexOrThrow("id"));
				f.account = c.getInt(c.getColumnIndexOrThrow("account"));
				f.action = c.getInt(c.getColumnIndexOrThrow("action"));
				f.matchPattern = c.getString(c.getColumnIndexOrThrow("matches"));
				f.matchType = c.getInt(c.getColumnIndexOrThrow("match_type"));
				list.add(f);
			}
			c.close();
		}
		return list;
	}
}
