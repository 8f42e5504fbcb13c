package com.lanmelin.standin;

import java.io.IOException;

import org.json.JSONException;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's store command GetAppleProducts: it lists the products the server
 * holds for the module asked for (WebStandIn.addProduct adds them).
 */
final class StoreCommands {

    private StoreCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "GetAppleProducts", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                call.json(status(0, "").put("data", s.products(Integer.parseInt(call.query.get("moduleId")))));
            }
        });
    }
}
