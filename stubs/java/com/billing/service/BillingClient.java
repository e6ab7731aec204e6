// Plain stand-in for an in-app billing service: every purchase stays unpaid; only a test's call
// may mark an item as bought.
package com.billing.service;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Billing that answers unpaid: a purchase flow ends cancelled and no result counts as a purchase.
 */
public class BillingClient {
	private static final Set<String> testPurchases = new HashSet<String>();

	/** Request code of the last purchase flow started, -1 before any. */
	private int requestCode = -1;

	public boolean isPurchased(String sku) {
		return testPurchases.contains(sku);
	}

	/**
	 * Starts a purchase that is never completed: opens the store's purchase screen for a result,
	 * which, when handed to handleActivityResult, is taken as cancelled.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		this.requestCode = requestCode;
		activity.startActivityForResult(new Intent("com.billing.service.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * Returns true when the result belongs to this billing's purchase flow; nothing is bought
	 * whatever the result code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == this.requestCode;
	}

	/** For tests only: marks an item as bought. */
	public static void markPurchasedForTest(String sku) {
		testPurchases.add(sku);
	}

	/** For tests only: forgets the items marked as bought. */
	public static void clearPurchasesForTest() {
		testPurchases.clear();
	}
}
