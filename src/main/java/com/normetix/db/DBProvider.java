/*
 * Content provider over the normetix.db SQLite file, with the tables accounts, accounts_status and
 * outgoing_filters. Each request first maps its URI to a code through MATCHER, and that code
 * indexes TABLES. Codes from ACCOUNT_ID up are single-row URIs, and the last path segment of such
 * a URI is added as an id=? condition. Inserts go only to the table URIs, updates only to one
 * account or one status row, and deletes only to one account or one filter.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

// The SIP layer's store: accounts, their registration status and the call filters.
public class DBProvider extends ContentProvider {

	/**
	 * The order matters: TABLES is indexed by these codes, and query treats every code from
	 * ACCOUNT_ID (2) up as a single-row URI.
	 */
	private static final int ACCOUNTS = 0, FILTERS = 1, ACCOUNT_ID = 2, STATUS_ID = 3, FILTER_ID = 4;
	/**
	 * Entry i is the table for code i. Both account codes share one table, and so do both filter
	 * codes.
	 */
	private static final String[] TABLES = { "accounts", "outgoing_filters", "accounts", "accounts_status", "outgoing_filters" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.normetix.db", "accounts", ACCOUNTS);
		MATCHER.addURI("com.normetix.db", "outgoing_filters", FILTERS);
		MATCHER.addURI("com.normetix.db", "accounts/#", ACCOUNT_ID);
		MATCHER.addURI("com.normetix.db", "accounts_status/#", STATUS_ID);
		MATCHER.addURI("com.normetix.db", "outgoing_filters/#", FILTER_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The helper opens the database lazily, on the first getReadableDatabase or
		// getWritableDatabase call. At version 1 with an empty onUpgrade, raising the version runs
		// no migration.
		helper = new SQLiteOpenHelper(getContext(), "normetix.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, acc_id TEXT, reg_uri TEXT, "
						+ "realm TEXT, username TEXT, data TEXT, scheme TEXT, proxy TEXT, datatype INTEGER, reg_timeout INTEGER, "
						+ "transport INTEGER, active INTEGER)");
				// There is no AUTOINCREMENT here, because a status row's id is its account's id,
				// set by update.
				db.execSQL("CREATE TABLE accounts_status (id INTEGER PRIMARY KEY, active INTEGER, added_status INTEGER, status_code INTEGER)");
				db.execSQL("CREATE TABLE outgoing_filters (id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER, action INTEGER, "
						+ "matches TEXT, match_type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		// UriMatcher.NO_MATCH is -1, so an unmatched URI fails here instead of indexing TABLES out
		// of range.
		if (m < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	// the id of an .../# uri as a selection argument
	private static String[] idArgs(Uri uri, String[] args) {
		// Appends the id after any caller arguments, so it binds to the id=? that concatenateWhere
		// places last; for example, accounts/7 with args {"x"} gives {"x","7"}.
		return DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		int m = match(uri);
		// For example, accounts_status/3 matches STATUS_ID (3), so the query runs with the
		// caller's selection AND id=?, bound to "3".
		if (m >= ACCOUNT_ID) {
			selection = DatabaseUtils.concatenateWhere(selection, "id=?");
			args = idArgs(uri, args);
		}
		return helper.getReadableDatabase().query(TABLES[m], projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		if (m != ACCOUNTS && m != FILTERS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id = helper.getWritableDatabase().insert(TABLES[m], null, values);
		// SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI. Otherwise
		// accounts plus row 5 gives accounts/5.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int m = match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// A status update is an upsert. The URI id is forced into the values, and CONFLICT_REPLACE
		// replaces any existing row, so the caller's selection and arguments are ignored and the
		// count is 1 or 0.
		if (m == STATUS_ID) {
			ContentValues v = new ContentValues(values);
			// Copying leaves the caller's ContentValues unchanged.
			v.put("id", ContentUris.parseId(uri));
			return db.insertWithOnConflict(TABLES[m], null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0 ? 0 : 1;
		}
		if (m != ACCOUNT_ID)
			throw new IllegalArgumentException("Cannot update " + uri);
		return db.update(TABLES[m], values, DatabaseUtils.concatenateWhere(selection, "id=?"), idArgs(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int m = match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] id = { uri.getLastPathSegment() };
		if (m == ACCOUNT_ID) {
			// Deleting an account first removes its filters and its status row. These refer to it
			// only by id and would otherwise stay behind.
			db.delete("outgoing_filters", "account=?", id);
			db.delete("accounts_status", "id=?", id);
		} else if (m != FILTER_ID)
			throw new IllegalArgumentException("Cannot delete " + uri);
		// The caller's selection is ANDed with id=?, so at most one row is removed.
		return db.delete(TABLES[m], DatabaseUtils.concatenateWhere(selection, "id=?"), idArgs(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
