/*
 * Checks the first screens. With no saved credentials, the login/register window shows its three
 * buttons. With a registered user, the relogin window shows while the request is held, then the
 * no-money window once the request goes through.
 */
package com.lornenia.enanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lornenia.enanny.stub.Start;
import com.normetix.ui.Main.NanyState;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void newUserSeesLoginRegisterAndRegisteredUserRelogsIn() throws Exception {
		launch(null, null);
		assertEquals(NanyState.LoginRegisterWindow, main.nannyCurrentState);
		assertTrue(Start.screen(main).contains("[Log in]\n[Register]\n[Quit]\n"));

		api("/register", "user=ann&pass=pw", null);
		// Holding keeps the relogin request from finishing, so the window can be checked while it
		// waits: progress bar and Cancel shown, Refresh gone.
		Start.hold();
		launch("ann", "pw");
		assertEquals(NanyState.ReloginWindowStart, main.nannyCurrentState);
		assertEquals(View.VISIBLE, main.findViewById(R.id.n03_progressBar1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.n03_buttonCancel).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.n03_buttonRefresh).getVisibility());
		// the relogin call reaches the server: ann has no funds yet
		Start.release();
		// ApiServer answers relogin with status 3 for a user with no funds.
		waitFor(NanyState.NoMoneyWindow);
		assertTrue(Start.screen(main).contains("[Buy funds]"));
	}
}
