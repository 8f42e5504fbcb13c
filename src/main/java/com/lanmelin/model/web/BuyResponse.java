/*
 * Licence reply for a purchase call that also carries a cart id and a numeric cart status; the
 * constants give the status values 1, 2 and 3 names.
 */
package com.lanmelin.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyResponse extends LicenceResponse {
    public final static int BROWSING = 1;
    public final static int WAITING_CONFIRMATION = 2;
    public final static int PAID = 3;

    public BuyResponse(JSONObject json) {
        super(json);
    }

    public String getCartId() throws JSONException {
        return getJSON().getString("cartId");
    }

    public int getCartStatus() throws JSONException {
        return getJSON().getInt("cartStatus");
    }
}
