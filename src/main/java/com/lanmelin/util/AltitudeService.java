package com.lanmelin.util;

import android.util.Log;

import com.lanmelin.providers.Hosts;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Getting altitude from Internet Web Services
 */

public final class AltitudeService {

    private static final String TAG = "AltitudeService";

    private AltitudeService() {}

    /**
     * @param longitude longitude of the required location
     * @param latitude latitude of the required location
     * @return altitude value or NaN if there was an error
     */
    public static double getAltitudeUSGS(double longitude, double latitude) {
        // The [lng] and [lat] placeholders stay in the URL text and are replaced in
        // getDataFromWebXml.
        final String url = "http://gisdata.usgs.gov/xmlwebservices2/elevation_service.asmx/"
                + "getElevation?" +
                "X_Value=" + LONGITUDE + "&" +
                "Y_Value=" + LATITUDE + "&" +
                "Elevation_Units=METERS&" +
                "Source_Layer=-1&" +
                "Elevation_Only=true";
        return getDataFromWebXml(url, "double", longitude, latitude);
    }

    /**
     * @param longitude longitude of the required location
     * @param latitude latitude of the required location
     * @return altitude value or NaN if there was an error
     */
    public static double getAltitudeGoogleMaps(double longitude, double latitude) {
        final String url = "http://maps.googleapis.com/maps/api/elevation/xml?" +
                "locations=" + LONGITUDE + "," + LATITUDE + "&sensor=true";
        return getDataFromWebXml(url, "elevation", longitude, latitude);
    }

    /**
     * @param longitude longitude of the required location
     * @param latitude latitude of the required location
     * @return altitude value or NaN if there was an error
     */
    public static double getAltitudeEarthTools(double longitude, double latitude) {
        // In this URL path, latitude comes before longitude.
        return getDataFromWebXml(String.format("http://www.earthtools.org/height-1.0/%s/%s", LATITUDE, LONGITUDE),
                "meters", longitude, latitude);
    }

    /**
     * Get some data from a web xml
     * @param url the url to query
     * @param tag the XML value desired.
     *     This is what is parsed out of the returned XML.
     *     ie. something like <tag>somevalue</tag> is in the
     *     returned XML, then enter the value of tag as the parameter.
     *     Note: Do NOT include angle brackets, just the text of the tag.
     * @param longitude value inserted in url for LONGITUDE variable
     * @param latitude value inserted in url for LATITUDE variable
     * @return value that was in the <tag>somevalue</tag>
     *    or Double.NaN if an error occurred.
     */
    private static double getDataFromWebXml(String url, String tag,
                                                double longitude, double latitude) {
        // NaN is returned for every failure: no entity, tag absent, unparsable value, or a network
        // or I/O error.
        double result = Double.NaN;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            // String.valueOf(double) uses E notation for magnitudes below 0.001, e.g. 0.0001
            // becomes "1.0E-4".
            url = url.replace(LONGITUDE, String.valueOf(longitude));
            url = url.replace(LATITUDE, String.valueOf(latitude));
            HttpGet httpGet = new HttpGet(Hosts.url(url));
            HttpResponse response = httpClient.execute(httpGet, localContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                try {
                    StringBuilder respStr = new StringBuilder();
                    int ch;
                    // Each byte is cast straight to a char, so only single-byte characters come
                    // through unchanged.
                    while ((ch = instream.read()) != -1) {
                        respStr.append((char) ch);
                    }
                    // Matches only a bare open tag with no attributes. For example, "meters"
                    // becomes "<meters>" and the close tag "</meters>".
                    tag = "<" + tag + ">"; // looking for an open tag
                    int start = respStr.indexOf(tag);
                    int end = start == -1 ? -1
                            : respStr.indexOf("</" + tag.substring(1), start + tag.length());
                    if (end != -1) {
                        // The value lies between the first open tag and the first close tag after
                        // it, e.g. <meters>312.5</meters> gives 312.5.
                        String value = respStr.substring(start + tag.length(), end);
                        try {
                            result = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse " + value + " as an altitude number", e);
                        }
                    }
                } finally {
                    instream.close();
                }
            }

        } catch (ProtocolException e) {
            Log.w(TAG, "Could not execute HTTP request", e);
        } catch (ClientProtocolException e) {
            Log.w(TAG, "Could not execute HTTP request", e);
        } catch (IOException e) {
            Log.w(TAG, "Could not execute HTTP request", e);
        }

        return result;
    }

    /**
     * Placeholder tokens; the text must appear literally in the URLs and nowhere else in them.
     */
    private static final String LONGITUDE = "[lng]";
    private static final String LATITUDE = "[lat]";

    /**
     * NaN and values at or below -500 count as invalid.
     */
    private static boolean isValidAltitude(double altitude){
        return !Double.isNaN(altitude) && altitude > -500;
    }
    /**
     * The altitude must also lie strictly within 500 of compareValue; e.g. 900 against 300 differs
     * by 600 and is rejected.
     */
    public static boolean isValidAltitude(double altitude, double compareValue) {
        return isValidAltitude(altitude) && Math.abs(altitude - compareValue) < 500;
    }

}
