package com.selsarex.inapppay.util;

/** Test code alone sets the billing stand-in's state: whether the store is there, and a paid purchase. */
public class TestStore {

	/** The store is (or isn't) available, and owns nothing. */
	public static void setAvailable(boolean available) {
		IabHelper.sStoreAvailable = available;
		IabHelper.sPayNext = false;
		IabHelper.sOwned = new Inventory();
	}

	/** The next purchase flow ends paid. */
	public static void payNextPurchase() {
		IabHelper.sPayNext = true;
	}
}
