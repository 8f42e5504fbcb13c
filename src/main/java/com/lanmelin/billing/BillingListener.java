/*
 * Callback reporting a purchase as succeeded or failed with an error code.
 */
package com.lanmelin.billing;

public interface BillingListener {
	void onPurchaseSucceeded();
	void onPurchaseFailed(int errorCode);
}
