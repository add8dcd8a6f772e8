/*
 * Stand-in for Google Play billing, which this host doesn't have. As on a device without the
 * store, setup fails and a purchase flow ends unpaid. That state lies in the package-private static
 * fields below; only test code (src/test/, same package) makes the store available or a purchase paid.
 * Listeners are called at once, on the caller's thread.
 */
package com.selsarex.inapppay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static boolean sStoreAvailable = false;
	static boolean sPayNext = false;
	static Inventory sOwned = new Inventory();
	private static int sOrders = 0;

	private boolean mDebugLog = false;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		listener.onIabSetupFinished(sStoreAvailable ? new IabResult(0, "Setup successful.")
				: new IabResult(3, "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		inv.mPurchaseMap.putAll(sOwned.mPurchaseMap);
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku);
		if (!sPayNext) {
			listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
			return;
		}
		sPayNext = false;
		try {
			JSONObject o = new JSONObject().put("orderId", "order." + (++sOrders)).put("productId", sku)
					.put("purchaseToken", UUID.randomUUID().toString()).put("developerPayload", extraData);
			Purchase purchase = new Purchase(o.toString(), "");
			sOwned.addPurchase(purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(6, e.getMessage()), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		Purchase owned = sOwned.getPurchase(purchase.getSku());
		if (owned == null || !owned.getToken().equals(purchase.getToken())) {
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned."));
			return;
		}
		sOwned.mPurchaseMap.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	/** Every flow here ends when it is launched, so no activity result belongs to it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
