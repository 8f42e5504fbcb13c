package com.lanmelin.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.json.JSONException;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's store command GetAppleProducts: it lists the products the server
 * holds for the module asked for (WebStandIn.addProduct adds them). The portal serves each
 * product's picture at its SmallImage path: a plain square, its colour taken from the product id.
 */
final class StoreCommands {

    private StoreCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "GetAppleProducts", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                call.json(status(0, "").put("data", s.products(Integer.parseInt(call.query.get("moduleId")))));
            }
        });
        s.add("www.fitness-portal.example/Images/Products", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final int id = Integer.parseInt(call.lastPart().replace(".png", ""));
                if (s.hasProduct(id)) {
                    call.reply(200, "image/png", picture(id));
                } else {
                    call.reply(404, "text/plain", new byte[0]);
                }
            }
        });
    }

    /** A 48-pixel square in one colour, its hue taken from the product id. */
    private static byte[] picture(int id) throws IOException {
        final BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(id * 37, 360) / 360f, 0.7f, 0.8f));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        return TrackCommands.png(img);
    }
}
