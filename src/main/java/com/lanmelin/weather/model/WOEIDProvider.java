/*
 * Looks up a WOEID for a location, with YAHOO as the one enum constant. getUrlForQuery turns a
 * Location into a lookup URL, a caller fetches that URL as an XML Document, and parseWOEIDData
 * takes the WOEID string out of it. Both methods switch on the constant, so another constant needs
 * a case in each. They fail differently: an unhandled constant throws from getUrlForQuery, while
 * parseWOEIDData turns it, like any parse error, into a null result.
 */
package com.lanmelin.weather.model;

import android.location.Location;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WOEID provider
 */
public enum WOEIDProvider
{
    YAHOO;
    private static final String TAG = "WOEIDProvider";
    private static final String PARAM_WOEID = "woeid";

    /**
     * Rounds to five decimal places by scaling by 100000. For example, 51.5074456 becomes
     * 5150744.56, rounds to 5150745, then divides back to 51.50745; dividing by 100000.0 rather
     * than an int keeps the fraction of the long that Math.round returns.
     */
    private static double roundTo6(double d) {
        return Math.round(d*100000)/100000.0;
    }

    @NotNull
    public String getUrlForQuery(@NotNull Location location) {
        if ( location == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "location", "com/lanmelin/weather/model/WOEIDProvider", "getUrlForQuery"));
        }
        switch (this) {
            case YAHOO: {
                // Coordinates go into the query as rounded latitude, an encoded comma, then
                // rounded longitude.
                String s = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.placefinder%20where%20text%3D\""
                        + roundTo6(location.getLatitude()) + "%2C" + roundTo6(location.getLongitude())
                        + "\"%20and%20gflags%3D\"R\"";
                if ( s == null ) {
                    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/lanmelin/weather/model/WOEIDProvider", "getUrlForQuery"));
                }
                return s;
            }
            default:
                throw new UnknownWOEIDProviderException();
        }
    }

    /**
     * Reads the text of the first woeid element anywhere under the root, after normalize merges
     * adjacent text nodes so that the first child holds the whole value. A document with no woeid
     * element makes item(0) null and the chain throw. That, like every other failure, lands in the
     * catch, so callers get null instead of an exception.
     */
    public String parseWOEIDData(@NotNull Document docWeather) {
        if ( docWeather == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "docWeather", "com/lanmelin/weather/model/WOEIDProvider", "parseWOEIDData"));
        }
        String strWOEID = null;
        try {
            Element elementRootDocWeather = docWeather.getDocumentElement();
            elementRootDocWeather.normalize();
            switch (this) {
                case YAHOO: {
                        strWOEID = elementRootDocWeather.getElementsByTagName(PARAM_WOEID).item(0).getFirstChild().getNodeValue();
                        // Replace a known invalid WOEID with a valid one
                        if ( "1939952".compareTo(strWOEID) == 0 ) {
                            strWOEID = "12738496";
                        }
                    break;
                }
                default: {
                    throw new UnknownWOEIDProviderException();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Something wrong with parser data");
            strWOEID = null;
        }
        return strWOEID;
    }

    /**
     * Inner (non-static) class, so the message can name, through WOEIDProvider.this, the constant
     * that reached a default branch.
     */
    public class UnknownWOEIDProviderException extends RuntimeException {
        UnknownWOEIDProviderException() {
            super("This WOEID provider (" + WOEIDProvider.this + ") has not been implemented yet");
        }
    }
}
