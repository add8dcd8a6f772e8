package com.lornenia.enanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.lornenia.enanny.stub.Start;
import com.normetix.api.SipProfile;
import com.normetix.ui.Main;
import com.normetix.ui.Main.NanyState;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		// This is the private preferences file in which Main keeps the saved login.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The first click opens the register screen, and the second submits it after all three fields
	 * are filled.
	 */
	private void register(String user, String pass, String pass2) {
		click("Register");
		type(R.id.n06_editTextUser, user);
		type(R.id.n06_editTextPass, pass);
		type(R.id.n06_editTextPass2, pass2);
		click("Register");
	}

	private void login(String user, String pass) {
		click("Log in");
		type(R.id.editTextUser, user);
		type(R.id.editTextPass, pass);
		click("Log in");
	}

	@Test
	public void registerChecksPasswordsAndNameThenLogsIn() throws Exception {
		launch(null, null);
		// The message is asserted without waiting, so the click itself must show the password
		// mismatch.
		register("ann", "pw", "px");
		assertEquals(main.getString(R.string.n06_pass_hint_error), text(R.id.n06_textViewLoginMsg));
		// Correcting only the second password field and submitting again must succeed and save the
		// login.
		type(R.id.n06_editTextPass2, "pw");
		click("Register");
		waitFor(NanyState.LogedIn);
		assertEquals("ann", prefs().getString(Main.PREFS_USER, ""));
		assertTrue(prefs().getBoolean(Main.PREFS_REGISTRED, false));

		click("Log out");
		// A name that is already taken must leave the app on the register screen with the server's
		// message.
		register("ann", "other", "other");
		waitFor(() -> text(R.id.n06_textViewLoginMsg).equals("This user name is taken."));
		assertEquals(NanyState.RegisterWindow, main.nannyCurrentState);
	}

	@Test
	public void loginByFundsAndWrongPassword() throws Exception {
		// bob has funds and ann is registered without any, so a correct login ends on a different
		// screen for each of them.
		fundedUser("bob", "pw");
		api("/register", "user=ann&pass=pw", null);
		launch(null, null);
		login("bob", "bad");
		waitFor(() -> text(R.id.textViewLoginMsg).startsWith("Wrong user name or password."));
		// After a failed login, the progress bar is hidden and nothing is saved as registered.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.n02_progressBar).getVisibility());
		assertFalse(prefs().getBoolean(Main.PREFS_REGISTRED, false));

		// The retry uses the same login screen, whose fields are still shown.
		type(R.id.editTextUser, "bob");
		type(R.id.editTextPass, "pw");
		click("Log in");
		waitFor(NanyState.LogedIn);
		assertEquals("bob", prefs().getString(Main.PREFS_USER, ""));

		click("Log out");
		login("ann", "pw");
		// ann has no funds, so her correct login ends on the no-money screen, with the buy button
		// shown and relogin hidden.
		waitFor(NanyState.NoMoneyWindow);
		assertEquals(View.VISIBLE, main.findViewById(R.id.n07_BuyFunds).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.n07_relogin).getVisibility());
	}

	@Test
	public void loginWithoutServerShowsCommunicationError() throws Exception {
		server.stop();
		launch(null, null);
		login("ann", "pw");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.n00_communication_error), ShadowToast.getTextOfLatestToast());
		assertEquals(NanyState.LoginWindowFailure, main.nannyCurrentState);
		assertTrue(main.findViewById(R.id.editTextUser).isShown());
	}

	@Test
	public void loginSendsPasswordInBodyNotUrl() throws Exception {
		server.stop();
		List<String> got = new CopyOnWriteArrayList<>();
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", Start.port()), 0);
		recorder.createContext("/", ex -> {
			got.add(ex.getRequestURI().getRawQuery() + " | " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		recorder.start();
		try {
			launch(null, null);
			login("ann", "p&w");
			waitFor(() -> !got.isEmpty());
		} finally {
			// Stopped in finally, so the port is released even if the wait times out.
			recorder.stop(0);
		}
		// Only the ti number may appear in the URL. The user and password must be in the body,
		// with the & in the password encoded as %26; for example, "ti=123& | user=ann&pass=p%26w".
		assertTrue(got.get(0), got.get(0).matches("ti=\\d+& \\| user=ann&pass=p%26w"));
	}

	@Test
	public void reloginButtons() throws Exception {
		// Start.hold keeps the server's answer back, so the loading relogin screen can be
		// cancelled. After release the held request completes and fails, because cat is not
		// registered yet.
		Start.hold();
		launch("cat", "pw");
		click("Cancel");
		// After Cancel, refresh is offered and the spinner is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.n03_buttonRefresh).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.n03_progressBar1).getVisibility());
		Start.release();
		waitFor(NanyState.ReloginWindowFailure);

		// Registering and funding cat now lets Try again succeed with the same saved login.
		fundedUser("cat", "pw");
		click("Try again");
		waitFor(NanyState.LogedIn);

		// A fresh launch with a wrong saved password fails the relogin, and Change login data must
		// return to the plain login form.
		launch("cat", "bad");
		waitFor(NanyState.ReloginWindowFailure);
		click("Change login data");
		assertEquals(NanyState.LoginWindow, main.nannyCurrentState);
	}

	@Test
	public void logoutClearsLoginAndQuitDeactivatesAccounts() throws Exception {
		api("/register", "user=ann&pass=pw", null);
		launch("ann", "pw");
		waitFor(NanyState.NoMoneyWindow);
		click("Log out");
		// Log out must set the saved user to an empty string, not remove it, and must clear the
		// registered flag.
		assertEquals(NanyState.LoginRegisterWindow, main.nannyCurrentState);
		assertEquals("", prefs().getString(Main.PREFS_USER, null));
		assertFalse(prefs().getBoolean(Main.PREFS_REGISTRED, true));

		// An active account is inserted directly through the provider to check what Quit does to
		// stored accounts.
		SipProfile p = new SipProfile();
		p.display_name = "eNanny";
		p.active = true;
		main.getContentResolver().insert(SipProfile.ACCOUNT_URI, p.getDbContentValues());
		click("Quit");
		assertTrue(main.isFinishing());
		// Quit must deactivate every account but keep it stored, leaving none active and one in
		// total.
		assertTrue(SipProfile.getAllProfiles(main, true).isEmpty());
		assertEquals(1, SipProfile.getAllProfiles(main, false).size());
	}
}
