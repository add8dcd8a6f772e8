package com.lornenia.enanny;

import com.lornenia.enanny.stub.Start;
import com.normetix.ui.Main.NanyState;
import org.junit.Test;

public class TmpProbeTest extends AppTest {
	@Test
	public void probe() throws Exception {
		launch(null, null);
		click("Register");
		type(R.id.n06_editTextUser, "ann");
		type(R.id.n06_editTextPass, "pw");
		type(R.id.n06_editTextPass2, "pw");
		long t = System.nanoTime();
		click("Register");
		System.out.println("PROBE " + Start.waitFor(() -> main.nannyCurrentState == NanyState.LogedIn) + " " + (System.nanoTime() - t) / 1000000);
		System.out.println(Start.screen(main));
	}
}
