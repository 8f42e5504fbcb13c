/*
 * A lazily created singleton that fetches weather data as XML through one shared HttpConnectHelper
 * and turns it into a WeatherInfo. A caller first resolves a Location to a WOEID with
 * getWOEIDByLocation, then passes that WOEID to getWeatherData. getWeatherData builds the forecast
 * URL with createURL, downloads the Document and hands it to YahooWeatherHelper. Network and XML
 * failures are logged and surface as null, while a WeatherInputException from the parser is
 * rethrown with the WOEID as its data.
 */
package com.lanmelin.weather.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.lanmelin.model.Settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Weather data model
 */
public class WeatherDataModel {
    private static final String TAG = "WeatherDataModel";

    /**
     * Every request shares this helper through the singleton; it is created once, in the private
     * constructor.
     */
    private HttpConnectHelper m_ConnectHelper = null;
    private static WeatherDataModel m_Instance = null;
    private static final String URL_YAHOO_API_WEATHER = "http://weather.yahooapis.com/forecastrss?w=%s";

    /**
     * The only request type createURL accepts; any other value gives a null URL.
     */
    private static final int REG_GET_WEATHER = 1;


    private WeatherDataModel() {
        m_ConnectHelper = new HttpConnectHelper();
    }

    /**
     * synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized WeatherDataModel getInstance() {
        if ( m_Instance == null ) {
            m_Instance = new WeatherDataModel();
        }
        return m_Instance;
    }

    @Nullable
    public WeatherInfo getWeatherData(String strQuerry, @NotNull Context c) throws WeatherInputException {
        if ( c == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "c", "com/lanmelin/weather/model/WeatherDataModel", "getWeatherData"));
        }
        WeatherInfo weatherInfo = null;
        try {
            if ( strQuerry == null ) {
                Log.e(TAG, "Input is invalid");
            } else {
                weatherInfo = getYahooWeatherInfo(strQuerry, c);
                if ( weatherInfo == null ) {
                    Log.e(TAG, "Weather info is null for query: " + strQuerry);
                }
            }

        } catch (Exception e) {
            throw e;
        }
        return weatherInfo;

    }

    private WeatherInfo getYahooWeatherInfo(String strWOEID, @NotNull Context c) throws WeatherInputException {
        WeatherInfo weatherInfo = null;
        if ( c == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "c", "com/lanmelin/weather/model/WeatherDataModel", "getYahooWeatherInfo"));
        }
        if ( strWOEID == null ) {
            Log.e(TAG, "Invalid location");
        } else {
            String strRegURL = createURL(REG_GET_WEATHER, strWOEID, c);
            if ( strRegURL == null ) {
                Log.e(TAG, "Reg URL error");
            } else {
                // The inner catch wraps the parser's WeatherInputException with the WOEID as its
                // data. This outer catch then catches that new exception and rethrows it as is,
                // while any other failure from fetching or parsing is only logged and leaves
                // weatherInfo null.
                try {
                    Document doc = m_ConnectHelper.getDocumentFromURL(strRegURL);

                    if (doc != null) {
                        try {
                            weatherInfo = YahooWeatherHelper.parserYahooWeatherInfo(doc);
                        } catch (WeatherInputException e) {
                            throw new WeatherInputException(e, strWOEID);
                        }
                    }
                } catch (Exception e) {
                    if(e instanceof WeatherInputException) {
                        throw (WeatherInputException) e;
                    }

                    Log.e(TAG, "XML parsing error: " + e);
                }
                if (weatherInfo == null) {
                    Log.e(TAG, "Weather data is null for request to " + strRegURL);
                }
            }
        }
        return weatherInfo;
    }

    /**
     * Every failure, from a null location to a network or parse error, is logged and gives null,
     * so callers must check the result before passing it to getWeatherData.
     */
    public String getWOEIDByLocation(final Location location, @NotNull WOEIDProvider provider) {
        String strWOEID = null;
        if ( provider == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "provider", "com/lanmelin/weather/model/WeatherDataModel", "getWOEIDByLocation"));
        }
        try {
            if ( location == null ) {
                Log.e(TAG, "Can not create WOEID");
            } else {

                Document doc = m_ConnectHelper.getDocumentFromURL(provider.getUrlForQuery(location));
                if (doc != null) {
                    strWOEID = provider.parseWOEIDData(doc);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "XML parsing error: " + e);
        }
        return strWOEID;
    }

    /**
     * Returns null for a null strData or an unknown request type. For a WOEID of 12345 with metric
     * distance setting 0, the result is the forecast URL with w=12345 followed by &u=c.
     */
    private String createURL(int nRequestType, String strData, @NotNull Context c) {
        String strURL = null;
        if ( c == null ) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "c", "com/lanmelin/weather/model/WeatherDataModel", "createURL"));
        }
        if ( strData == null) {
            Log.e(TAG, "Invalid input data");
        } else {
            switch (nRequestType) {
                case REG_GET_WEATHER:
                    // Metric distance setting 0 selects Celsius, otherwise Fahrenheit
                    if ( Settings.getInstance().getMetricDistance(c) == 0 ) {
                        strURL = String.format(URL_YAHOO_API_WEATHER, strData) + "&u=c";
                    } else {
                        strURL = String.format(URL_YAHOO_API_WEATHER, strData) + "&u=f";
                    }
                    break;

                default:
                    Log.e(TAG,"Not support this request: " + nRequestType);
                    break;
            }

        }
        return strURL;
    }
}
