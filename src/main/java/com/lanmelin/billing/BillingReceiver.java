/*
 * Dispatches on the broadcast's action string, handling three Market billing actions. For an
 * in-app notification it asks BillingHelper for the purchase information behind the notification
 * id. The market answers with a purchase-state broadcast, whose signed JSON orders are each
 * recorded through PurchaseController. The notification ids collected from those orders are then
 * confirmed in one call. Billing and JSON failures are only logged, so a broadcast is never
 * rethrown to the system.
 */
package com.lanmelin.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmelin.controllers.PurchaseController;
import com.lanmelin.util.collections.IterableJSONArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the Market billing broadcasts, requests purchase information
 * for notifications, records each received order and confirms the notifications of received orders.
 * Confirmed notifications are not tracked.
 */
public class BillingReceiver extends BroadcastReceiver {
	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			intent.getLongExtra("request_id", 0);
			intent.getIntExtra("response_code", -1);
			PurchaseController.getInstance(context);
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			String notificationID = intent.getStringExtra("notification_id");

			try {
				BillingHelper.getPurchaseInformation(context, Long.valueOf(notificationID));
			} catch (BillingException e) {
				Log.w(TAG, "Can't get purchase information for " + notificationID, e);
			}
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData  = intent.getStringExtra("inapp_signed_data");
			try {
				JSONObject data = new JSONObject(signedData);
				JSONArray orders = data.getJSONArray("orders");
				long latestPurchaseTime = 0;
				String latestNotification = null;
				JSONObject latestOrder = null;
				boolean addLastOrder = false;
				ArrayList<Long> confirmedNotifications = new ArrayList<Long>();
				// Each order is recorded before its notification id is looked at, so recording
				// still happens if confirmation later fails or returns an error.
				for (JSONObject order : new IterableJSONArray(orders)) {
					PurchaseController.getInstance(context).recordOrder(order);
					String notificationID = order.getString("notificationId");
					if (latestNotification == null || !latestNotification.equals(notificationID)) {
						confirmedNotifications.add(Long.valueOf(notificationID));
						addLastOrder = false;
					} else {
						addLastOrder = true;
						long purchaseTime = order.getLong("purchaseTime");
						if (purchaseTime > latestPurchaseTime) {
							latestPurchaseTime = purchaseTime;
							latestOrder = order;
						}
					}
				}
				if (addLastOrder) {
					confirmedNotifications.add(Long.valueOf(latestOrder.getString("notificationId")));
				}
				// confirmNotification takes a primitive array, so the boxed ids are unboxed into
				// one of the same length.
				long[] notifications = new long[confirmedNotifications.size()];
				// The loop runs back to front but writes each value to its own index, so order is
				// kept: ids [7, 9] become {7, 9}.
				for (int i = confirmedNotifications.size() - 1; i >= 0; --i) {
					notifications[i] = confirmedNotifications.get(i);
				}

				try {
					int result = BillingHelper.confirmNotification(context, notifications);
					// Any nonzero result is treated as a failure and only logged; the
					// notifications are left unconfirmed.
					if (result != 0) {
						Log.e(TAG, "Couldn't confirm notifications: " + result);
					}
				} catch (BillingException e) {
					Log.e(TAG, "Couldn't confirm notifications", e);
				}

			} catch (JSONException e) {
				// Malformed JSON or a missing "orders" array abandons the whole broadcast, so no
				// order after the failure point is recorded and nothing is confirmed.
				Log.w(TAG, "Purchase state JSON was invalid", e);
			}
		}
	}
}
