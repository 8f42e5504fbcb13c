package com.lanmelin.controllers;

import android.content.Context;
import android.util.Log;

import com.lanmelin.model.StoreProduct;
import com.lanmelin.util.DatabaseAccessor;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton over the purchases (carts) table.
 */
public class PurchaseController extends DatabaseAccessor {
	private static final String TAG = "PurchaseController";

	private static PurchaseController instance = null;

	private PurchaseController(@NotNull Context c) {
		super(c);
	}

	/**
	 * Created lazily. Only the Context from the first call is kept, and later contexts are
	 * ignored.
	 */
	@NotNull public static synchronized PurchaseController getInstance(Context c) {
		if (instance == null) {
			instance = new PurchaseController(c);
		}
		return instance;
	}

	/**
	 * Records a requested purchase for the logged-in user, keyed by the billing request ID.
	 *
	 * @return the purchase's row id
	 * @throws IllegalStateException if no user is logged in
	 */
	public long createPurchase(long requestId, @NotNull StoreProduct product) {
		try {
			return prepareCall().createPurchase(requestId, product);
		}
		finally {
			endCall();
		}
	}

	/**
	 * Records an order from the store's purchase state for the logged-in user.
	 *
	 * @return the purchase's row id, -1 when no user is logged in
	 */
	public long recordOrder(@NotNull JSONObject order) throws JSONException {
		try {
			return prepareCall().createOrder(Long.parseLong(order.getString("notificationId")), order.getString("productId"),
					order.optString("orderId", null), order.optInt("purchaseState"), order.getLong("purchaseTime"));
		}
		catch (IllegalStateException e) {
			Log.w(TAG, "Order not recorded", e);
			return -1;
		}
		finally {
			endCall();
		}
	}
}
