// Stand-in for the store app's side of IMarketBillingService (no store here). It bills nothing:
// every request is answered with RESPONSE_CODE NOT_PAID and a new REQUEST_ID. Only a test's own
// call to setPurchase reports a bought order, the way the store tells the app: IN_APP_NOTIFY with
// the notification id, then PURCHASE_STATE_CHANGED with the order (an order id the stand-in
// counts up, and the state PURCHASED). A request whose NOTIFY_IDS
// (long[]) all name such notifications is answered OK. The broadcasts go to the app's package.
// Under Robolectric it is bound with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String NOTIFY_IDS = "NOTIFY_IDS";
	public static final int OK = 0;
	public static final int NOT_PAID = 1;
	/** purchaseState of a bought order */
	public static final int PURCHASED = 0;

	private final Context context;
	private final HashSet<Long> notifications = new HashSet<Long>();
	private long lastRequestId;
	private long lastOrderId;

	public MarketBillingStandIn(Context context) {
		this.context = context;
	}

	public Bundle sendBillingRequest(Bundle request) {
		long[] ids = request.getLongArray(NOTIFY_IDS);
		boolean known = ids != null && ids.length > 0;
		for (int i = 0; known && i < ids.length; i++) {
			known = notifications.contains(ids[i]);
		}
		Bundle reply = new Bundle();
		reply.putInt(RESPONSE_CODE, known ? OK : NOT_PAID);
		reply.putLong(REQUEST_ID, ++lastRequestId);
		return reply;
	}

	/** For a test only: the store reports that the order was bought. */
	public void setPurchase(long notificationId, String productId, long purchaseTime) throws JSONException {
		notifications.add(notificationId);
		String id = String.valueOf(notificationId);
		context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(context.getPackageName()).putExtra("notification_id", id));
		JSONObject order = new JSONObject().put("notificationId", id).put("orderId", String.valueOf(++lastOrderId))
				.put("productId", productId).put("purchaseState", PURCHASED).put("purchaseTime", purchaseTime);
		context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(context.getPackageName())
				.putExtra("inapp_signed_data", new JSONObject().put("orders", new JSONArray().put(order)).toString()));
	}
}
