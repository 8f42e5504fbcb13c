/*
 * Serves replies built from the fixed three-place table, so the forecast reply always reports wind
 * direction 0, pressure 1013, an empty region and a wind chill equal to the temperature, where the
 * real forecast feed reports measured values for these.
 */
package com.lanmelin.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the weather service's two hosts, from a small table of places: the place finder
 * behind the YQL query host (coordinates to the WOEID of the nearest place within 50 km, or no
 * result) and the forecast RSS (a WOEID to its current conditions and a 2-day forecast in Celsius
 * or Fahrenheit). An unknown WOEID gets an RSS reply without a location.
 */
final class WeatherCommands {

    static final String PLACE_FINDER = "query.yahooapis.com/v1/public/yql";
    static final String FORECAST = "weather.yahooapis.com/forecastrss";

    /** One place: temperatures in Celsius, visibility in km, wind in km/h. */
    private static final class Place {
        final String woeid, city, country, text;
        final double lat, lon, visibility, wind;
        final int temp, humidity, code;
        /** low, high and condition code of today, then of tomorrow */
        final int[] forecast;
        final String[] forecastText;

        Place(String woeid, String city, String country, double lat, double lon, int temp, int humidity,
              double visibility, double wind, int code, String text, int[] forecast, String... forecastText) {
            this.woeid = woeid;
            this.city = city;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.temp = temp;
            this.humidity = humidity;
            this.visibility = visibility;
            this.wind = wind;
            this.code = code;
            this.text = text;
            this.forecast = forecast;
            this.forecastText = forecastText;
        }
    }

    private static final Place[] PLACES = {
            new Place("1001", "Oslo", "Norway", 59.913, 10.739, -3, 86, 9.5, 14, 16, "Snow",
                    new int[]{-6, -1, 16, -8, -2, 32}, "Snow", "Sunny"),
            new Place("1002", "Lisbon", "Portugal", 38.722, -9.139, 18, 61, 16.1, 22, 30, "Partly Cloudy",
                    new int[]{13, 20, 30, 14, 21, 11}, "Partly Cloudy", "Showers"),
            new Place("1003", "Nairobi", "Kenya", -1.286, 36.817, 24, 48, 10, 11, 4, "Thunderstorms",
                    new int[]{15, 26, 4, 14, 25, 28}, "Thunderstorms", "Mostly Cloudy"),
    };

    private static final Pattern COORDINATES = Pattern.compile("text=\"(-?[0-9.]+),(-?[0-9.]+)\"");

    private WeatherCommands() {}

    static void addTo(WebStandIn s) {
        s.add(PLACE_FINDER, new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final String q = call.query.get("q");
                final Matcher m = COORDINATES.matcher(q == null ? "" : q);
                final Place p = m.find() ? nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))) : null;
                final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query count=\"")
                        .append(p == null ? 0 : 1).append("\"><results>");
                if (p != null) {
                    xml.append("<Result><latitude>").append(p.lat).append("</latitude><longitude>").append(p.lon)
                            .append("</longitude><city>").append(p.city).append("</city><country>").append(p.country)
                            .append("</country><woeid>").append(p.woeid).append("</woeid></Result>");
                }
                reply(call, xml.append("</results></query>"));
            }
        });
        s.add(FORECAST, new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                Place p = null;
                for (Place place : PLACES) {
                    if (place.woeid.equals(call.query.get("w"))) {
                        p = place;
                    }
                }
                final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>");
                if (p == null) {
                    reply(call, xml.append("<title>Error</title><item><title>City not found</title></item></channel></rss>"));
                    return;
                }
                // A missing or unknown u gives Celsius here, while the real forecast feed defaults
                // to Fahrenheit when u is left out.
                final boolean c = !"f".equals(call.query.get("u"));
                final Date now = new Date();
                final Date tomorrow = new Date(now.getTime() + 86400000L);
                xml.append(String.format(Locale.US, "<title>Weather - %s, %s</title>"
                                + "<yweather:location city=\"%s\" region=\"\" country=\"%s\"/>"
                                + "<yweather:units temperature=\"%s\" distance=\"%s\" pressure=\"%s\" speed=\"%s\"/>"
                                + "<yweather:wind chill=\"%d\" direction=\"0\" speed=\"%s\"/>"
                                + "<yweather:atmosphere humidity=\"%d\" visibility=\"%s\" pressure=\"1013\" rising=\"0\"/><item>"
                                + "<yweather:condition text=\"%s\" code=\"%d\" temp=\"%d\" date=\"%s\"/>",
                        p.city, p.country, p.city, p.country, c ? "C" : "F", c ? "km" : "mi", c ? "mb" : "in",
                        c ? "km/h" : "mph", temperature(p.temp, c), distance(p.wind, c), p.humidity,
                        distance(p.visibility, c), p.text, p.code, temperature(p.temp, c),
                        new SimpleDateFormat("EEE, d MMM yyyy h:mm a z", Locale.US).format(now)));
                final Date[] days = {now, tomorrow};
                for (int i = 0; i < 2; i++) {
                    xml.append(String.format(Locale.US,
                            "<yweather:forecast day=\"%s\" date=\"%s\" low=\"%d\" high=\"%d\" text=\"%s\" code=\"%d\"/>",
                            new SimpleDateFormat("EEE", Locale.US).format(days[i]),
                            new SimpleDateFormat("d MMM yyyy", Locale.US).format(days[i]),
                            temperature(p.forecast[3 * i], c), temperature(p.forecast[3 * i + 1], c),
                            p.forecastText[i], p.forecast[3 * i + 2]));
                }
                reply(call, xml.append("</item></channel></rss>"));
            }
        });
    }

    /** @return the place within 50 km nearest to the point, or null */
    private static Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = 50;
        for (Place p : PLACES) {
            final double x = Math.toRadians(p.lon - lon) * Math.cos(Math.toRadians((p.lat + lat) / 2));
            final double y = Math.toRadians(p.lat - lat);
            final double km = Math.sqrt(x * x + y * y) * 6371;
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    private static int temperature(int celsius, boolean c) {
        return c ? celsius : (int) Math.round(celsius * 9 / 5.0 + 32);
    }

    /** @return km or miles, to one decimal */
    private static String distance(double km, boolean c) {
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(c ? km : km / 1.609344);
    }

    private static void reply(WebStandIn.Call call, StringBuilder xml) throws IOException {
        call.reply(200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
