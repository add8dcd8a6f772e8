/*
 * Tests Main's funding screens against ApiServer and the IabHelper in stubs: the product list, SMS
 * products, store products with and without a store, and store purchases that are credited on the
 * server and later consumed. TestStore sets whether the store is there and whether the next
 * purchase is paid, and owned() reads what the store holds. productList brings a newly registered
 * user with no funds to the product list, where each purchase test starts.
 */
package com.lornenia.enanny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lornenia.enanny.stub.ApiServer;
import com.lornenia.enanny.stub.Start;
import com.normetix.ui.Main.NanyState;
import com.selsarex.inapppay.util.IabHelper;
import com.selsarex.inapppay.util.Inventory;
import com.selsarex.inapppay.util.Purchase;
import com.selsarex.inapppay.util.TestStore;

import java.net.URLEncoder;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTest {

	/**
	 * The password is URL-encoded for the register form, so a password like "p&w" isn't split at &
	 * by ApiServer's form parser. A new user has no funds, hence the no-money window comes first.
	 */
	private void productList(String pass) throws Exception {
		api("/register", "user=ann&pass=" + URLEncoder.encode(pass, "UTF-8"), null);
		launch("ann", pass);
		waitFor(NanyState.NoMoneyWindow);
		click("Buy funds");
		waitFor(NanyState.ProductsList);
	}

	/** What the store says the user owns. */
	private static Inventory owned() {
		// IabHelper calls the listener before queryInventoryAsync returns, so inv[0] is set by the
		// time it is read. The inventory is a copy of what the store owns.
		Inventory[] inv = new Inventory[1];
		new IabHelper(RuntimeEnvironment.getApplication(), "").queryInventoryAsync((r, i) -> inv[0] = i);
		return inv[0];
	}

	@Test
	public void buyFundsListsServerProductsAndBackRelogs() throws Exception {
		productList("pw");
		ListView list = (ListView) main.findViewById(R.id.n08_productsList);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row view is taken from the adapter directly, so rows that are not on screen are
			// read too.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.n08_list_title, R.id.n08_list_price, R.id.n08_list_desc })
				rows.append(((TextView) row.findViewById(id)).getText()).append('\n');
		}
		assertEquals("10 days by SMS\n12.30 PLN\nSend a text message to add 10 days of monitoring.\n"
				+ "30 days by SMS\n30.75 PLN\nSend a text message to add 30 days of monitoring.\n"
				+ "10 days\n9.99 PLN\nAdd 10 days of monitoring through the store.\n"
				+ "30 days\n24.99 PLN\nAdd 30 days of monitoring through the store.\n", rows.toString());
		// Back relogs; ann still has no funds, so the no-money window returns.
		click("Back");
		waitFor(NanyState.NoMoneyWindow);
	}

	@Test
	public void smsProductOpensSmsAppOrToastsWhenThereIsNone() throws Exception {
		productList("pw");
		// SMS products open the SMS app, with the number as sms: data and the text in sms_body.
		click("10 days by SMS");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:7155", sms.getDataString());
		assertEquals("ENANNY 10", sms.getStringExtra("sms_body"));
		assertNull(ShadowToast.getTextOfLatestToast());

		// From here Robolectric checks that a started intent resolves. None does, so starting the
		// SMS app fails and the app shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("30 days by SMS");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("No application can send the SMS.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeProductWithoutStoreOpensTicketPage() throws Exception {
		// With no store (the default, where setup fails), a store product opens the ticket page.
		// The key is the UUID that ApiServer issues from /get_ticket, hence the 8-4-4-4-12 hex
		// groups. The p&w password checks that the ticket request still logs in.
		productList("p&w");
		click("30 days");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().matches(
				"http://" + main.getString(R.string.server) + "/doladowania\\?key=\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}&idProcuct=funds_30"));
		// the ticket request's URL, as logged, holds no credentials
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("====KB====="))
			assertFalse(l.msg, l.msg.contains("pass="));
	}

	@Test
	public void unpaidStorePurchaseAlertsAndBuysNothing() throws Exception {
		// The store is there but no payment is queued, so the purchase flow ends canceled and
		// nothing is owned.
		TestStore.setAvailable(true);
		productList("pw");
		click("10 days");
		assertEquals("Error: The purchase was not completed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(owned().getPurchaseKeys().isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());
		click("OK");
		click("Back");
		waitFor(NanyState.NoMoneyWindow);
	}

	@Test
	public void paidStorePurchasesFundAccountAndAreConsumedAtNextStart() throws Exception {
		TestStore.setAvailable(true);
		productList("pw");
		// The paid flag clears after each purchase, so it is set again before each click.
		for (String name : new String[] { "10 days", "30 days" }) {
			TestStore.payNextPurchase();
			click(name);
		}
		// The app's extra data reaches the store as developerPayload in the purchase JSON.
		assertTrue(owned().getPurchase("funds_10").getOriginalJson().contains("\"developerPayload\":\"YW5uJnB3\""));
		assertTrue(owned().hasPurchase("funds_30"));
		// ApiServer credited the purchases, so Back relogs into the logged-in state.
		click("Back");
		waitFor(NanyState.LogedIn);

		// At the next start, the app consumes what the store still holds.
		launch("ann", "pw");
		waitFor(() -> owned().getPurchaseKeys().isEmpty());
		waitFor(NanyState.LogedIn);
	}

	@Test
	public void purchaseMadeWhileServerIsDownIsCreditedAtNextStart() throws Exception {
		TestStore.setAvailable(true);
		productList("pw");
		// The purchase is paid in the store but can't reach the server, so the relogin on Back
		// fails.
		server.stop();
		TestStore.payNextPurchase();
		click("30 days");
		click("Back");
		waitFor(NanyState.ReloginWindowFailure);
		// the server is back (a new one, where ann has no funds)
		server = ApiServer.start(Start.port(), false);
		api("/register", "user=ann&pass=pw", null);
		launch("ann", "pw");
		// At launch the owned purchase is consumed, yet the no-money window still shows. The
		// relogin after Back finds ann funded and reaches LogedIn.
		waitFor(() -> owned().getPurchaseKeys().isEmpty());
		waitFor(NanyState.NoMoneyWindow);
		click("Buy funds");
		waitFor(NanyState.ProductsList);
		click("Back");
		waitFor(NanyState.LogedIn);
	}

	@Test
	public void purchaseKeepsStoreJsonAndNeedsProductId() throws Exception {
		// Purchase keeps the JSON text exactly as given, spaces included, and takes the SKU from
		// productId. JSON without productId throws.
		String json = "{ \"orderId\":\"o.1\", \"productId\":\"funds_10\",\"purchaseToken\":\"t\" }";
		Purchase p = new Purchase(json, "sig");
		assertEquals("funds_10", p.getSku());
		assertEquals(json, p.getOriginalJson());
		assertEquals("sig", p.getSignature());
		assertThrows(JSONException.class, () -> new Purchase("{\"orderId\":\"o.1\"}", ""));
	}
}
