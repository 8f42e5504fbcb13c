/*
 * Builds and sends requests to the billing service. Each public method starts from makeRequest,
 * which sets the method name, API version 1 and the package name, adds the keys its method needs
 * and passes the bundle to send. send uses the service held by BillingService and turns a missing
 * connection or a RemoteException into BillingException.
 */
package com.lanmelin.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Sends requests to the Market billing service (API version 1) bound by BillingService.
 */
public final class BillingHelper {
	/**
	 * Keys of the reply bundle, also read by PurchaseResponse.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String REQUEST_ID = "REQUEST_ID";
	static final String PURCHASE_INTENT = "PURCHASE_INTENT";

	/**
	 * Source of the nonces sent with purchase information requests.
	 */
	private static final SecureRandom random = new SecureRandom();

	private BillingHelper() {}

	public static PurchaseResponse requestPurchase(Context c, String storeId) throws BillingException {
		final Bundle request = makeRequest(c, "REQUEST_PURCHASE");
		request.putString("ITEM_ID", storeId);
		// The reply is wrapped as it is; its code, request ID and checkout intent are read from it
		// later.
		return new PurchaseResponse(send(request));
	}

	/**
	 * The answer comes later as a PURCHASE_STATE_CHANGED broadcast.
	 */
	public static void getPurchaseInformation(Context c, long notificationId) throws BillingException {
		final Bundle request = makeRequest(c, "GET_PURCHASE_INFORMATION");
		// A new random nonce for each request.
		request.putLong("NONCE", random.nextLong());
		// One notification per request, sent as a single-element array.
		request.putLongArray("NOTIFY_IDS", new long[]{notificationId});
		send(request);
	}

	/**
	 * @return the service's response code, 0 when the notifications were confirmed
	 */
	public static int confirmNotification(Context c, long[] ids) throws BillingException {
		final Bundle request = makeRequest(c, "CONFIRM_NOTIFICATIONS");
		request.putLongArray("NOTIFY_IDS", ids);
		// -1 when the reply has no code, so a missing code is never taken for 0.
		return send(request).getInt(RESPONSE_CODE, -1);
	}

	@NotNull
	private static Bundle makeRequest(Context c, String method) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", c.getPackageName());
		return request;
	}

	@NotNull
	private static Bundle send(Bundle request) throws BillingException {
		final IMarketBillingService service = BillingService.getService();
		// Without a connection the request fails at once instead of waiting for one.
		if (service == null) {
			throw new BillingException("Billing service is not connected");
		}
		try {
			return service.sendBillingRequest(request);
		} catch (RemoteException e) {
			throw new BillingException(e);
		}
	}
}
