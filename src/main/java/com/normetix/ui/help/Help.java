/*
 * A dialog fragment that shows the help title and text with one OK button, which only dismisses
 * it. newInstance creates it with no arguments.
 */
package com.normetix.ui.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lornenia.enanny.R;

public class Help extends DialogFragment {

	public static Help newInstance() {
		return new Help();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.n04_help)
			.setMessage(R.string.help_text)
			.setPositiveButton(R.string.ok, null)
			.create();
	}
}
