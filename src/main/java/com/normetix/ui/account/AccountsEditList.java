/*
 * Lists every stored account, active or not, with a checkbox that shows its active flag. The
 * accounts field and the adapter are rebuilt together on each onResume, so a position in
 * onListItemClick indexes the same list the screen shows.
 */
package com.normetix.ui.account;

import android.app.ListActivity;
import android.content.ContentUris;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetix.api.SipProfile;

import java.util.ArrayList;

// Stored SIP accounts (name, address); a tap toggles and saves the account's active state
public class AccountsEditList extends ListActivity {

	private ArrayList<SipProfile> accounts;

	@Override
	protected void onResume() {
		super.onResume();
		accounts = SipProfile.getAllProfiles(this, false);
		ArrayList<String> items = new ArrayList<>();
		for (SipProfile p : accounts) {
			items.add(p.display_name + "\n" + p.acc_id);
		}
		ListView lv = getListView();
		// Multiple choice lets each row keep its own checked state, mirroring its account.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, items));
		// The checks are set after the adapter so that they apply to the rows just added.
		for (int i = 0; i < accounts.size(); i++) {
			lv.setItemChecked(i, accounts.get(i).active);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SipProfile p = accounts.get(position);
		p.active = !p.active;
		// Writes the whole profile back through the single-account URI, not just the active
		// column.
		getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, p.id), p.getDbContentValues(), null, null);
		// Sets the check from the saved value, so the row matches what was stored.
		l.setItemChecked(position, p.active);
	}
}
