package com.lanmelin.standin;

import java.io.IOException;

import org.json.JSONException;
import org.w3c.dom.Element;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.ERROR;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's indoor workout upload (UploadIndoor): the IndoorWorkout element a
 * signed-in account sends (its exercises as Part elements, their heart-rate and distance samples
 * as Coord elements) is kept with the account.
 */
final class IndoorCommands {

    private IndoorCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "UploadIndoor", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final Element w = call.xmlElement("IndoorWorkout");
                if (w == null) {
                    call.json(status(ERROR, "No indoor workout"));
                    return;
                }
                a.indoorWorkouts.add(w);
                call.json(status(0, ""));
            }
        });
    }
}
