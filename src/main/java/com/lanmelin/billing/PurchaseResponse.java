package com.lanmelin.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The billing service's reply to a purchase request.
 */
public class PurchaseResponse {
	private final Bundle reply;

	PurchaseResponse(@NotNull Bundle reply) {
		this.reply = reply;
	}

	/**
	 * @return 0 when the request was accepted; -1 when the reply had no code
	 */
	public int getResponseCode() {
		return reply.getInt(BillingHelper.RESPONSE_CODE, -1);
	}

	public long getRequestID() {
		return reply.getLong(BillingHelper.REQUEST_ID);
	}

	/**
	 * @return the checkout screen to show, only given with an accepted request
	 */
	@Nullable
	public PendingIntent getPendingIntent() {
		return reply.getParcelable(BillingHelper.PURCHASE_INTENT);
	}
}
