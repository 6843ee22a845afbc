// Stand-in for the store's billing service binder: answers unpaid (no purchases, every buy intent
// refused); only a test's own call to addPurchase records a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final ArrayList<String> mPurchases = new ArrayList<String>();

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchases));
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return bundle;
	}

	/** For tests only: records a bought product as the store's purchase data JSON. */
	public synchronized void addPurchase(String productId) {
		mPurchases.add("{\"productId\":\"" + productId + "\",\"purchaseState\":0}");
	}
}
