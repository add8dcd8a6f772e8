package com.lornenia.enanny;

import static org.junit.Assert.assertTrue;


import com.lornenia.enanny.stub.ApiServer;
import com.lornenia.enanny.stub.Start;
import com.normetix.ui.Main;
import com.normetix.ui.Main.NanyState;
import com.selsarex.inapppay.util.TestStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test runs a new app process against a new API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;
	protected Main main;

	@Before
	public void newProcess() throws Exception {
		server = ApiServer.start(Start.port(), debugServer());
		Main.TEST = debugServer();
		Main.conn_direction = -1;
		Main.conn_connection = "";
		TestStore.setAvailable(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected boolean debugServer() {
		return false;
	}

	/** Starts Main as the launcher does; with a saved login when user isn't null. */
	protected Main launch(String user, String pass) {
		if (user != null)
			Start.saveLogin(user, pass);
		return main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** A funded user (password pw) whose saved login has reached n04. */
	protected void loggedIn(String user) throws Exception {
		fundedUser(user, "pw");
		launch(user, "pw");
		waitFor(NanyState.LogedIn);
	}

	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out on\n" + (main == null ? "" : Start.screen(main)), Start.waitFor(done));
	}

	protected void waitFor(NanyState state) throws InterruptedException {
		waitFor(() -> main.nannyCurrentState == state);
	}

	protected void click(String text) {
		Start.click(main, text);
	}

	protected void type(int id, String text) {
		((android.widget.EditText) main.findViewById(id)).setText(text);
	}

	/** Calls the API stand-in directly (setting up a case, not a job); a form body makes it a POST. */
	protected static String api(String path, String query, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Start.port() + path + "?" + query).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A registered user with funds: the store purchase of funds_10 sent as the app sends it. */
	protected static void fundedUser(String user, String pass) throws Exception {
		String q = "user=" + user + "&pass=" + pass;
		api("/register", q, null);
		String json = "{\"orderId\":\"o-" + user + "\",\"productId\":\"funds_10\",\"purchaseToken\":\"t-" + user + "\"}";
		api("/android_product_buy", q, "OriginalJson=" + URLEncoder.encode(json, "UTF-8") + "&Signature=");
	}
}
