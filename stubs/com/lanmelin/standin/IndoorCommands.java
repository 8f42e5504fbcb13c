package com.lanmelin.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.w3c.dom.Element;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's indoor workout upload (UploadIndoor): the IndoorWorkout element a
 * signed-in account sends (its exercises as Part elements, their heart-rate and distance samples
 * as Coord elements) is kept with the account.
 */
final class IndoorCommands {

    private static final int ERROR = 1;
    private static final int AUTH_FAIL = 2;

    private IndoorCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "UploadIndoor", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.account();
                if (a == null) {
                    call.json(status(AUTH_FAIL, "Not logged in"));
                    return;
                }
                final Element w;
                try {
                    w = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(call.body)).getElementsByTagName("IndoorWorkout").item(0);
                } catch (Exception e) {
                    throw new IOException("Body is not XML", e);
                }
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
