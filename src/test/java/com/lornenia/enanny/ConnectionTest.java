/*
 * Drives Main's two connection modes end to end against ApiServer and SipService: a test clicks
 * RECV or SEND, then checks the SIP accounts, call filters, sound settings and status rows the app
 * writes through the content provider. Call progress is fed in by call(), which broadcasts
 * CALL_CHANGED with a built SipCallSession. Each step is checked on the status text or on the
 * dialog last shown. The helpers read and write the same provider rows the app uses, so a test can
 * set an account's registration before the app looks at it.
 */
package com.lornenia.enanny;

import static com.normetix.api.SipCallSession.InvState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.normetix.api.*;
import com.normetix.models.Filter;
import com.normetix.ui.Main.NanyState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class ConnectionTest extends AppTest {
	/**
	 * Button labels that click() looks up: RECV sets this device up as the child unit, SEND as the
	 * parent unit.
	 */
	static final String RECV = "Stay with the child (child unit)", SEND = "Listen to the child (parent unit)";
	/**
	 * Status text shown while the child unit waits for a call, and shown again after that call
	 * ends.
	 */
	static final int WAITING = R.string.n05_waiting_for_connection;

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private String s(int id) {
		return main.getString(id);
	}

	/**
	 * Returns "" rather than null when the status view isn't in the current layout, so waitText's
	 * equals check never dereferences a missing view.
	 */
	private String text() {
		TextView t = (TextView) main.findViewById(R.id.textViewStatusDesc);
		return t == null ? "" : t.getText().toString();
	}

	private void waitText(int id) throws Exception {
		waitFor(() -> text().equals(s(id)));
	}

	/**
	 * Matches only a dialog that is still showing. The message is joined to "", so a dialog with
	 * no message compares as "null" and never matches.
	 */
	private void waitDialog(int id) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && s(id).equals("" + shadowOf(d).getMessage());
		});
	}

	private void n04() {
		assertEquals(NanyState.LogedIn, main.nannyCurrentState);
	}

	private String pref(String k) {
		return SipConfigManager.getPreferenceStringValue(app(), k);
	}

	private java.util.List<SipProfile> accounts() {
		return SipProfile.getAllProfiles(app(), false);
	}

	/**
	 * With a non-null active value, first writes the account's status row (active flag and status
	 * code) the way SipService does, then reads it back; a null active value only reads. Returns
	 * null when the provider has no status row for the id, as after the app deletes an account.
	 * Example: state(id, 1, 200) gives a row valid for call, while state(id, 0, 200) gives one
	 * that is not.
	 */
	private SipProfileState state(long id, Integer active, int code) {
		Uri u = ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, id);
		if (active != null) {
			ContentValues v = new ContentValues();
			v.put("active", active);
			v.put("added_status", 0);
			v.put("status_code", code);
			app().getContentResolver().update(u, v, null, null);
		}
		try (Cursor c = app().getContentResolver().query(u, null, null, null, null)) {
			return c.moveToFirst() ? new SipProfileState(c) : null;
		}
	}

	/**
	 * Adds an active account plus one filter on it, so a test can check whether the app reuses or
	 * deletes both. Returns the new row id parsed from the insert URI.
	 */
	private long insert(String name) {
		SipProfile p = new SipProfile();
		p.display_name = name;
		p.active = true;
		long id = ContentUris.parseId(app().getContentResolver().insert(SipProfile.ACCOUNT_URI, p.getDbContentValues()));
		Filter f = new Filter();
		f.account = (int) id;
		app().getContentResolver().insert(SipManager.FILTER_URI, f.getDbContentValues());
		return id;
	}

	/**
	 * Feeds the app one call-state change: state st, incoming flag in, and the last SIP status
	 * code.
	 */
	private void call(int st, boolean in, int code) throws Exception {
		SipCallSession c = new SipCallSession();
		c.setCallState(st);
		c.setIncoming(in);
		c.setLastStatusCode(code);
		app().sendBroadcast(new Intent("com.normetix.service.CALL_CHANGED").putExtra("call_info", c));
		waitFor(() -> true);
	}

	/**
	 * Pops started activities until one is ACTION_CALL; the array holds the result because the
	 * lambda can't assign a local. Intents started before the call are consumed along the way and
	 * are lost to later checks.
	 */
	private Intent callIntent() throws Exception {
		Intent[] c = { null };
		waitFor(() -> {
			for (Intent i; c[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null;)
				if (Intent.ACTION_CALL.equals(i.getAction()))
					c[0] = i;
			return c[0] != null;
		});
		return c[0];
	}

	/**
	 * Only the key-down event is sent, and it goes straight to Main's onKeyDown.
	 */
	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startStoresSettingsAndCodecPriorities() {
		// No credentials are given, so these settings are written at start, before any login. In
		// the codec priorities, narrow-band iLBC ranks highest (10) and narrow-band Speex is 0.
		launch(null, null);
		assertTrue(SipConfigManager.getPreferenceBooleanValue(main, "use_3g_in"));
		assertEquals("8000 1", pref("snd_clock_rate") + " " + pref("keep_alive_interval_mobile"));
		assertEquals("10 9 3 0", pref("codec_ilbc_8000_1_nb") + " " + pref("codec_ilbc_8000_1_wb") + " "
				+ pref("codec_pcma_8000_1_wb") + " " + pref("codec_speex_8000_1_nb"));
	}

	@Test
	public void receiveMakesOneAutoAnswerAccountAndFollowsParentCalls() throws Exception {
		loggedIn("ann");
		// An account named eNanny exists beforehand; the asserts below show that the app reuses
		// that row (same id) instead of adding one.
		long id = insert("eNanny");
		click(RECV);
		waitText(WAITING);
		assertEquals(s(R.string.n03_btChildrenConfirmation), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		var all = accounts();
		assertEquals(1, all.size());
		SipProfile a = all.get(0);
		assertEquals(id, a.id);
		// 1000 is the child number ApiServer gives the first user it registers (child 1000 + 2n,
		// parent 1001 + 2n for the n-th user, counting from zero). The receive answer puts the
		// child number in userid.
		assertEquals("eNanny <sip:1000@sip.localhost> sip:sip.localhost true", a.display_name + " " + a.acc_id + " " + a.reg_uri + " " + a.active);
		var f = Filter.getFiltersForAccount(app(), id);
		assertEquals(1, f.size());
		// The child account's filter has action 4. Its pattern must match the parent number 1001
		// at the start of the caller, with any suffix, and nothing else: 1002 fails, and 21001 has
		// no match anywhere.
		assertEquals(4, f.get(0).action);
		String m = f.get(0).matchPattern;
		assertTrue("1001".matches(m) && "10012".matches(m));
		assertFalse("1002".matches(m) || java.util.regex.Pattern.compile(m).matcher("21001").find());
		// The child unit sets both microphone and speaker level to 10.
		assertEquals(10f, Float.parseFloat(pref("snd_mic_level")), 0);
		assertEquals(10f, Float.parseFloat(pref("snd_speaker_level")), 0);

		// An outgoing confirmed call and an incoming ringing one both leave the waiting text. Only
		// an incoming call that reaches CONFIRMED shows connected, and its DISCONNECTED brings the
		// waiting text back.
		call(CONFIRMED, false, 200);
		call(EARLY, true, 180);
		assertEquals(s(WAITING), text());
		call(CONFIRMED, true, 200);
		assertEquals(s(R.string.n05_status_connected), text());
		call(DISCONNECTED, true, 200);
		assertEquals(s(WAITING), text());
	}

	@Test
	public void receiveWhenChildUnitOnAsksAndStopEndsIt() throws Exception {
		loggedIn("ann");
		// Sets ann's connection to on in ApiServer, so the app's own receive request gets
		// "connection":"on" back and the app asks the n04_Recieve_OpenedQuestion question.
		api("/relogin_b4_connectionRecive", "user=ann&pass=pw", null);
		click(RECV);
		waitDialog(R.string.n04_Recieve_OpenedQuestion);
		// No returns to the logged-in state without making an account.
		click("No");
		waitFor(NanyState.LogedIn);
		assertTrue(accounts().isEmpty());
		click(RECV);
		waitDialog(R.string.n04_Recieve_OpenedQuestion);
		click("Yes");
		waitText(WAITING);
		long id = accounts().get(0).id;
		// SipService's register() gives each active account status 200, so this account is valid
		// for call. The UNREGISTER broadcast makes SipService rewrite status 0 while leaving
		// active set.
		assertTrue(state(id, null, 0).isValidForCall());
		app().sendBroadcast(new Intent("com.normetix.service.ACTION_OUTGOING_UNREGISTER"));
		waitFor(() -> !state(id, null, 0).isValidForCall());
		assertTrue(state(id, null, 0).isActive());

		// Stop returns to the logged-in state and keeps the account but deactivates it. A second
		// RECV then reaches the waiting text with no question.
		click("Stop");
		n04();
		assertFalse(accounts().get(0).active);
		click(RECV);
		waitText(WAITING);
		click("Stop");
		// After receiving, a switch to sending is refused with the out-direction error, and the
		// state stays LogedIn.
		click(SEND);
		waitDialog(R.string.n04_change_direction_out_error);
		n04();
	}

	@Test
	public void sendConfirmsCallsChildAndEndsWithAlarm() throws Exception {
		// ann is registered first, so bob is the second user: child 1002 and parent 1003 in
		// ApiServer's numbering.
		fundedUser("ann", "pw");
		loggedIn("bob");
		click(SEND);
		waitDialog(R.string.n04_btParentConfirmation);
		// Not yet shows a second confirmation and leaves no account behind.
		click("Not yet");
		waitDialog(R.string.n04_btParentConfirmationNotYetConfirm);
		n04();
		assertTrue(accounts().isEmpty());
		click(SEND);
		waitDialog(R.string.n04_btParentConfirmation);
		click("Yes");
		// The send answer puts the parent number 1003 in userid and the child number 1002 in
		// tel_nr, so the account is 1003 and the call goes to 1002. The intent's profile extra
		// names that account's id.
		Intent c = callIntent();
		SipProfile a = accounts().get(0);
		assertEquals(Uri.parse("csip:1002@sip.localhost"), c.getData());
		assertEquals("<sip:1002@sip.localhost>", c.getStringExtra("acc_id"));
		assertEquals(a.id, c.getIntExtra("profile", -1));
		assertEquals("<sip:1003@sip.localhost>", a.acc_id);
		assertEquals(3, Filter.getFiltersForAccount(app(), a.id).get(0).action);
		// The parent unit's microphone level is 0, unlike the child's 10.
		assertEquals(0f, Float.parseFloat(pref("snd_mic_level")), 0);
		// For the parent unit, its own outgoing call reaching CONFIRMED shows connected.
		call(CONFIRMED, false, 200);
		assertEquals(s(R.string.n05_status_connected), text());
		// the host's alarm sound
		Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Robolectric's ShadowMediaPlayer needs media info registered for a data source before the
		// app can use that source, here the alarm played when the call ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), alarm), new ShadowMediaPlayer.MediaInfo());
		call(DISCONNECTED, false, 200);
		n04();
		assertFalse(accounts().get(0).active);

		// Sets bob's connection to on in ApiServer, so the send answer carries "connection":"on".
		// The app then shows the second confirmation, and the call follows with no further click.
		api("/relogin_b4_connectionRecive", "user=bob&pass=pw", null);
		click(SEND);
		waitDialog(R.string.n04_btParentConfirmation2);
		callIntent();
		// A call ending with status 486 instead of 200 shows the connection error text.
		call(DISCONNECTED, false, 486);
		assertEquals(s(R.string.n05_status_connection_error), text());
		// After back, RECV is refused with the in-direction error, and the state is LogedIn.
		back();
		click(RECV);
		waitDialog(R.string.n04_change_direction_in_error);
		n04();
	}

	@Test
	public void otherAccountsAreDeletedWithTheirFiltersAndStatus() throws Exception {
		loggedIn("cy");
		// Other is active and has a filter; the two state calls write its status row first as
		// registered, then as inactive.
		long other = insert("Other");
		assertTrue(state(other, 1, 200).isValidForCall());
		assertFalse(state(other, 0, 200).isValidForCall());
		click(RECV);
		waitText(WAITING);
		// Starting to receive deleted the other account together with its filter and its status
		// row, leaving only the app's own.
		var all = accounts();
		assertEquals(1, all.size());
		assertTrue(Filter.getFiltersForAccount(app(), other).isEmpty());
		assertNull(state(other, null, 0));

		back();
		n04();
		assertFalse(accounts().get(0).active);
		// Both inserted accounts are dropped, including the one named like the app's own. The
		// single account left has an id above both, so it is a new row.
		long max = Math.max(insert("Other"), insert("eNanny"));
		click(RECV); // no question: the back key ended the receiving on the server too
		waitText(WAITING);
		all = accounts();
		assertEquals(1, all.size());
		assertTrue(all.get(0).active && all.get(0).id > max);
	}
}
