/*
 * Runs with debugServer() true and checks the debug menu Main then shows, along with the screens
 * it opens (accounts, settings, help, exit) and the incoming-network rule of
 * PreferencesProviderWrapper. Each opened activity is built by Robolectric from the intent Main
 * started. The active network comes from the ConnectivityManager shadow. Accounts are written
 * straight into the provider so the lists have rows to show.
 */
package com.lornenia.enanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lornenia.enanny.stub.Start;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.ui.Main;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.ui.prefs.hc.MainPrefs;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.wizards.BasePrefsWizard;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class DebugTest extends AppTest {

	/**
	 * True for every test here; loggedIn() below then expects the debug view R.id.n04_debug to be
	 * shown after login.
	 */
	@Override
	protected boolean debugServer() {
		return true;
	}

	private void loggedIn() throws Exception {
		loggedIn("dan");
		assertTrue(main.findViewById(R.id.n04_debug).isShown());
	}

	private void account(String name, boolean active) {
		SipProfile p = new SipProfile();
		p.display_name = name;
		p.acc_id = "<sip:" + name + "@sip.localhost>";
		p.active = active;
		RuntimeEnvironment.getApplication().getContentResolver().insert(SipProfile.ACCOUNT_URI, p.getDbContentValues());
	}

	/**
	 * A negative type leaves no active network at all. Otherwise the active network is a connected
	 * one of that type and subtype, e.g. TYPE_MOBILE with NETWORK_TYPE_EDGE.
	 */
	private static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void accountsListShowsAndTogglesAccounts() throws Exception {
		account("eve", true);
		account("fay", false);
		loggedIn();
		click("Accounts");
		// The list activity is built from the intent Main started, so it receives that intent's
		// extras.
		AccountsEditList list = Robolectric.buildActivity(AccountsEditList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = list.getListView();
		// Each row is the display name, a newline, then acc_id; the check marks follow the active
		// flag.
		assertEquals("eve\n<sip:eve@sip.localhost>", lv.getItemAtPosition(0));
		assertEquals("fay\n<sip:fay@sip.localhost>", lv.getItemAtPosition(1));
		assertTrue(lv.isItemChecked(0));
		assertFalse(lv.isItemChecked(1));
		// Clicking fay's row activates her, so getAllProfiles with true now returns both accounts.
		shadowOf(lv).performItemClick(1);
		assertTrue(lv.isItemChecked(1));
		assertEquals(2, SipProfile.getAllProfiles(list, true).size());
	}

	@Test
	public void settingsShowTheSharedStore() throws Exception {
		loggedIn();
		click("Settings");
		// Settings is started for a result, so it appears in the started-for-result queue, not the
		// plain one.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MainPrefs.class.getName(), intent.getComponent().getClassName());
		MainPrefs prefs = Robolectric.buildActivity(MainPrefs.class, intent).setup().get();
		ListView lv = prefs.getListView();
		// The first row is a checkbox preference that starts checked. Clicking it clears
		// use_wifi_in in the same store that SipConfigManager reads.
		assertTrue(((android.preference.CheckBoxPreference) lv.getItemAtPosition(0)).isChecked());
		shadowOf(lv).performItemClick(0);
		assertFalse(SipConfigManager.getPreferenceBooleanValue(prefs, "use_wifi_in"));
	}

	@Test
	public void helpShowsItsText() throws Exception {
		loggedIn();
		click("Help");
		assertEquals(main.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void quitWarnsOnAnIncomingNetworkElseNamesThem() throws Exception {
		account("eve", true);
		loggedIn();
		// With Wi-Fi active an incoming network is up, so Exit asks first. OK then quits:
		// has_been_quit is set, Main is finishing and no account is left active.
		network(ConnectivityManager.TYPE_WIFI, 0);
		click("Exit");
		click("OK");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("has_been_quit", false));
		assertTrue(main.isFinishing());
		assertTrue(SipProfile.getAllProfiles(main, true).isEmpty());

		launch(null, null);
		// With no active network, quitting from the menu doesn't ask. It toasts
		// disconnect_and_will_restart filled with the incoming networks, here all five names.
		network(-1, 0);
		main.onQuit_Menu(null);
		assertEquals(main.getString(R.string.disconnect_and_will_restart, "Wi-Fi, 3G, GPRS, EDGE, Other"), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void incomingNetworkRule() {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(ctx);
		// Starts from the defaults. Wi-Fi counts for incoming, and EDGE doesn't until use_edge_in
		// is set; UMTS stays refused. The list at the end names only the enabled types, Wi-Fi and
		// EDGE.
		prefs.resetAllDefaultValues();
		network(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(prefs.isValidConnectionForIncoming());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertFalse(prefs.isValidConnectionForIncoming());
		SipConfigManager.setPreferenceBooleanValue(ctx, "use_edge_in", true);
		assertTrue(prefs.isValidConnectionForIncoming());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		assertFalse(prefs.isValidConnectionForIncoming());
		assertEquals("[Wi-Fi, EDGE]", prefs.getAllIncomingNetworks().toString());
	}

	@Test
	public void wizardOpensWithoutAccountsAndSavesOne() throws Exception {
		launch(null, null);
		// postStartSipService is private, so it is called through reflection. With no accounts
		// stored, it opens BasePrefsWizard.
		Method postStart = Main.class.getDeclaredMethod("postStartSipService");
		postStart.setAccessible(true);
		postStart.invoke(main);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BasePrefsWizard.class.getName(), intent.getComponent().getClassName());
		BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class, intent).setup().get();
		((EditText) wizard.findViewById(R.id.wizard_user)).setText("gus");
		((EditText) wizard.findViewById(R.id.wizard_pass)).setText("secret");
		((EditText) wizard.findViewById(R.id.wizard_domain)).setText("sip.example.org");
		// Saving builds acc_id from user and domain, keeps the password in data, and finishes the
		// wizard.
		Start.click(wizard, "Save");
		assertTrue(wizard.isFinishing());
		SipProfile saved = SipProfile.getAllProfiles(wizard, true).get(0);
		assertEquals("<sip:gus@sip.example.org>", saved.acc_id);
		assertEquals("secret", saved.data);
	}
}
