/*
 * Parses a store purchase's JSON for its product id and token, and keeps the raw JSON and the
 * signature alongside.
 */
package com.selsarex.inapppay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, parsed from the store's JSON and kept with its signature.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// getString throws JSONException when productId is missing, so the constructor fails.
		// purchaseToken is optional, and optString gives an empty string when it is absent.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
