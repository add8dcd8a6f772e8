/*
 * Sells products either through the in-app billing helper, once its setup succeeds, or through a
 * server ticket opened in a browser while setup is pending or has failed. init must run first: it
 * stores the context and starts the asynchronous setup, whose callback sets the shared status and
 * queries inventory. Owned purchases found by inventory queries, and successful purchase flows,
 * are posted to the server with stored credentials. ObserveAjax handles the server replies and
 * calls consumeGood, and it reads the static context, activity and productId kept here.
 */
package com.selsarex.inapppay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsarex.inapppay.util.Ajax;
import com.selsarex.inapppay.util.Base64;
import com.selsarex.inapppay.util.IabHelper;
import com.selsarex.inapppay.util.IabResult;
import com.selsarex.inapppay.util.Inventory;
import com.selsarex.inapppay.util.Purchase;
import com.lornenia.enanny.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Main {

	/**
	 * Status stays checking until the setup callback in init runs, then becomes enabled or
	 * disabled.
	 */
	public enum PlayStoreStatus {
		checking, enabled, disabled
	};

	private static Boolean nannyPayWaitForBuy = false;
	private static PlayStoreStatus nannyPayIsPlayStoreEnabled = PlayStoreStatus.checking;

	public static IabHelper nannyPayHelper;
	/**
	 * Request code that launchPurchaseFlow attaches to the purchase result.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Set only by a successful inventory query, so consumeGood can consume nothing before one has
	 * completed.
	 */
	private static Inventory lastInventory = null;
	/**
	 * Set by buyNewGood and used for alert dialogs, for launching the purchase flow and by
	 * ObserveAjax to open the ticket URL.
	 */
	static Activity activity;
	static Context context;
	/**
	 * The most recently requested product, compared in the purchase listener and appended to the
	 * ticket URL.
	 */
	static String productId;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// On failure lastInventory keeps its earlier value and nothing is sent to the
				// server.
				return;
			}

			log("Query inventory was successful.");

			lastInventory = inventory;

			// Every owned purchase is reported to the API
			for (String sku : inventory.getPurchaseKeys()) {
				if (inventory.hasPurchase(sku)) {
					log("We  have " + sku + " Consuming it.");
					Purchase purchase = inventory.getPurchase(sku);
					// Consumption does not happen here; it follows only after the server answers
					// product_buy with status_play "ok".
					sendPurchaseToApi(purchase);
				}

			}

			log("Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when consumption is complete
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			log("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				log("Consumption successful. Provisioning.");

			}

			log("End consumption flow.");
		}
	};

	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			log("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain(context.getString(R.string.n07_buy_product_canceled));
				return;
			}

			log("Purchase successful.");

			// A purchase for any other product is not sent here, though a later inventory query
			// reports it if it is still owned.
			if (purchase.getSku().equals(productId)) {
				sendPurchaseToApi(purchase);
			}

		}
	};

	public static void checkForNonConsumedGoods() {
		// While checking, nothing is queried here because the setup callback queries inventory
		// itself on success.
		switch (nannyPayIsPlayStoreEnabled) {
			case checking:
			break;

			case enabled:
				nannyPayHelper.queryInventoryAsync(mGotInventoryListener);
			break;
			case disabled:
			break;
		}

	}

	public static void init(Context ctx) {
		context = ctx;

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		nannyPayHelper = new IabHelper(context, base64EncodedPublicKey);

		// Enable debug logging (for a production application, you should set this to false).
		nannyPayHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		log("Starting setup.");
		// Setup runs asynchronously, so buyNewGood called before this callback takes the ticket
		// path.
		nannyPayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				log("Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					nannyPayIsPlayStoreEnabled = PlayStoreStatus.disabled;

					return;
				}

				nannyPayIsPlayStoreEnabled = PlayStoreStatus.enabled;

				log("Setup successful. Querying inventory.");
				nannyPayHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	public static void buyNewGood(String id, Activity activity) {

		Main.activity = activity;

		log("buyNewGood  " + id);

		productId = id;


		switch (nannyPayIsPlayStoreEnabled) {

			case checking:
			case disabled:

				// The server reply is handled by ObserveAjax, which opens the ticket page in a
				// browser.
				Ajax a = new Ajax(new ObserveAjax());

				try {

					a.call(new URL(getApiAddres(R.string.serv_comm_getTicket)), Ajax.CallType.POST, getCredentialParams());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

			break;

			case enabled:
				// The developer payload is Base64 of "user&pass", e.g. user "ann" and pass "x1"
				// give the bytes of "ann&x1".
				nannyPayHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, mPurchaseFinishedListener, Base64
						.encode(getCredential()
								.getBytes()));
			break;
		}

	}

	/**
	 * Consume owned item.
	 * 
	 * @param sku product id
	 */
	public static void consumeGood(String sku) {
		// Consumption is attempted only when setup is enabled and the product is in lastInventory;
		// otherwise the call does nothing.
		switch (nannyPayIsPlayStoreEnabled) {
			case checking:
			break;
			case disabled:
			break;
			case enabled:
				if (lastInventory != null) {
					Purchase purchase = lastInventory.getPurchase(sku);
					if (purchase != null)
						nannyPayHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			break;
		}
	}

	public static void sendPurchaseToApi(Purchase purchase) {
		// The purchase's raw JSON and signature are added after the credentials so the server can
		// check them against each other.
		List<NameValuePair> params = getCredentialParams();
		params.add(new BasicNameValuePair("OriginalJson", purchase.getOriginalJson()));
		params.add(new BasicNameValuePair("Signature", purchase.getSignature()));

		Ajax a = new Ajax(new ObserveAjax());
		URL url = null;
		try {
			url = new URL(getApiAddres(R.string.serv_comm_android_product_buy));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		a.call(url, Ajax.CallType.POST, params);

	}

	private static void log(String txt) {
		String TAG = "inapppay.Main";
		// Every message is logged at error level under one tag.
		Log.e(TAG, txt);

	}

	private static void complain(String message) {
		log("**** : " + message);
		// alert builds its dialog on Main.activity, which buyNewGood sets before any purchase flow
		// can report back.
		Main.alert("Error: " + message);
	}

	private static void alert(String message) {
		final AlertDialog.Builder bld = new AlertDialog.Builder(activity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		log("Showing alert dialog: " + message);
		bld.create().show();
	}

	private static String getApiAddres(int command) {

		// The protocol, prefix, server and command strings are joined with nothing between them,
		// so any separators must be in the resources.
		return new StringBuilder(context.getString(R.string.protocol)).append(context.getString(R.string.api_prefix))
				.append(context.getString(R.string.server)).append(context.getString(command))
				.toString();
	}

	private static String getCredential() {
		SharedPreferences settings = context.getSharedPreferences(com.normetix.ui.Main.PREFS, Context.MODE_PRIVATE);
		String user = settings.getString(com.normetix.ui.Main.PREFS_USER, "");
		String pass = settings.getString(com.normetix.ui.Main.PREFS_PASS, "");
		// Missing preferences default to empty strings, so with neither stored the result is just
		// "&".
		return new StringBuilder(user).append("&").append(pass).toString();

	}

	/** user and pass, sent as the POST form so that they stay out of the URL. */
	private static List<NameValuePair> getCredentialParams() {
		SharedPreferences settings = context.getSharedPreferences(com.normetix.ui.Main.PREFS, Context.MODE_PRIVATE);
		String user = settings.getString(com.normetix.ui.Main.PREFS_USER, "");
		String pass = settings.getString(com.normetix.ui.Main.PREFS_PASS, "");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("pass", pass));
		return params;
	}

}
