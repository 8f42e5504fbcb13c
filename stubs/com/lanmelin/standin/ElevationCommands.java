package com.lanmelin.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for the elevation lookup host (height-1.0/latitude/longitude): the ground height at
 * the point, interpolated by inverse distance from a small table of surveyed points, in metres
 * and feet. A path without two numbers gets a reply without a height.
 */
final class ElevationCommands {

    static final String HEIGHT = "www.earthtools.org/height-1.0";

    /** latitude, longitude, metres */
    private static final double[][] POINTS = {
            {46.0514, 14.5060, 295}, {46.3783, 13.8367, 2864}, {45.6495, 13.7768, 2},
            {45.8150, 15.9819, 158}, {48.2082, 16.3738, 190}, {48.1351, 11.5820, 519},
            {59.9130, 10.7390, 23}, {38.7220, -9.1390, 45}, {-1.2860, 36.8170, 1795},
            {39.7392, -104.9903, 1609}, {-0.1807, -78.4678, 2850},
    };

    private ElevationCommands() {}

    static void addTo(WebStandIn s) {
        s.add(HEIGHT, new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final String[] p = call.path.substring(HEIGHT.length()).split("/");
                final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n<height>"
                        + "<version>1.0</version>");
                try {
                    final double lat = Double.parseDouble(p[1]);
                    final double lon = Double.parseDouble(p[2]);
                    final double m = height(lat, lon);
                    xml.append(String.format(Locale.US, "<location><latitude>%s</latitude><longitude>%s</longitude></location>"
                            + "<meters>%.1f</meters><feet>%.1f</feet>", lat, lon, m, m / 0.3048));
                } catch (RuntimeException e) {
                    // no height for this path
                }
                call.reply(200, "text/xml", xml.append("</height>").toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        });
    }

    /** Inverse-distance-squared weighting of the table; a surveyed point gives its own height. */
    private static double height(double lat, double lon) {
        double sum = 0;
        double weights = 0;
        for (double[] q : POINTS) {
            final double x = (q[1] - lon) * Math.cos(Math.toRadians((q[0] + lat) / 2));
            final double y = q[0] - lat;
            final double d2 = x * x + y * y;
            if (d2 == 0) {
                return q[2];
            }
            sum += q[2] / d2;
            weights += 1 / d2;
        }
        return sum / weights;
    }
}
