/*
 * Shows the wizard layout. When onSave runs, it builds a SipProfile from the user, domain and
 * password fields, inserts it into the accounts table and closes the screen.
 */
package com.normetix.wizards;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lornenia.enanny.R;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;

// Account wizard (opened with extra "wizard"): saves a new active SIP account
public class BasePrefsWizard extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
	}

	public void onSave(View view) {
		String user = text(R.id.wizard_user), domain = text(R.id.wizard_domain);
		// A missing user or domain keeps the screen open and saves nothing. The password may be
		// empty.
		if (user.isEmpty() || domain.isEmpty()) {
			return;
		}
		SipProfile p = new SipProfile();
		p.display_name = user;
		// Only the user part is escaped; for example, user "a b" at domain "host" gives
		// <sip:a%20b@host>.
		p.acc_id = "<sip:" + SipUri.encodeUser(user) + "@" + domain + ">";
		p.reg_uri = "sip:" + domain;
		// The registrar address is also the only proxy, so it is stored as a one-entry proxy
		// column.
		p.proxies = new String[] { p.reg_uri };
		p.realm = "*";
		p.username = user;
		p.data = text(R.id.wizard_pass);
		p.scheme = "Digest";
		p.datatype = 0;
		p.reg_timeout = 1;
		p.transport = 1;
		p.active = true;
		getContentResolver().insert(SipProfile.ACCOUNT_URI, p.getDbContentValues());
		finish();
	}

	/**
	 * The id must name an EditText in the wizard layout, or the cast fails.
	 */
	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
}
