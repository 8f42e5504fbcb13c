/*
 * Turns a parsed weather RSS document into one WeatherInfo: each single-valued section is taken
 * from the first element with that prefixed name anywhere under the root, and every forecast
 * element adds one entry to six parallel lists. Only the location element is checked for absence;
 * it is looked up before anything else, so an unknown place fails with WeatherInputException
 * before any other field is read. The drawable table is a separate lookup from condition code to
 * icon.
 */
package com.lanmelin.weather.model;

import com.lanmelin.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the weather RSS reply, whose data sits in the attributes of its yweather elements.
 */
public class YahooWeatherHelper {
    /**
     * Rows of {drawable id, weather condition code}. Code 3200 means "not available".
     */
    public static final int[][] m_ImageArr = {
            {R.drawable.c0, 0}, {R.drawable.c1, 1}, {R.drawable.c2, 2}, {R.drawable.c3, 3},
            {R.drawable.c4, 4}, {R.drawable.c5, 5}, {R.drawable.c6, 6}, {R.drawable.c7, 7},
            {R.drawable.c8, 8}, {R.drawable.c9, 9}, {R.drawable.c10, 10}, {R.drawable.c11, 11},
            {R.drawable.c12, 12}, {R.drawable.c13, 13}, {R.drawable.c14, 14}, {R.drawable.c15, 15},
            {R.drawable.c16, 16}, {R.drawable.c17, 17}, {R.drawable.c18, 18}, {R.drawable.c19, 19},
            {R.drawable.c20, 20}, {R.drawable.c21, 21}, {R.drawable.c22, 22}, {R.drawable.c23, 23},
            {R.drawable.c24, 24}, {R.drawable.c25, 25}, {R.drawable.c26, 26}, {R.drawable.c27, 27},
            {R.drawable.c28, 28}, {R.drawable.c29, 29}, {R.drawable.c30, 30}, {R.drawable.c31, 31},
            {R.drawable.c32, 32}, {R.drawable.c33, 33}, {R.drawable.c34, 34}, {R.drawable.c35, 35},
            {R.drawable.c36, 36}, {R.drawable.c37, 37}, {R.drawable.c38, 38}, {R.drawable.c39, 39},
            {R.drawable.c40, 40}, {R.drawable.c41, 41}, {R.drawable.c42, 42}, {R.drawable.c43, 43},
            {R.drawable.c44, 44}, {R.drawable.c45, 45}, {R.drawable.c46, 46}, {R.drawable.c47, 47},
            {R.drawable.c3200, 3200}
    };

    /**
     * getElementsByTagName compares the qualified tag name, so the prefix has to be part of the
     * searched name, e.g. "yweather:condition".
     */
    private static final String PREFIX = "yweather:";

    /**
     * Fills a WeatherInfo from location, units, wind, atmosphere, condition and the forecast
     * elements (one list entry per forecast day). A reply without a location, which is what an
     * unknown WOEID gets, throws WeatherInputException; another missing element throws
     * NullPointerException.
     */
    public static WeatherInfo parserYahooWeatherInfo(@NotNull Document docWeather) throws WeatherInputException {
        final Element root = docWeather.getDocumentElement();
        // Joins adjacent text nodes in the whole tree before the searches below.
        root.normalize();
        final Element location = getElement(root, "location");
        if (location == null) {
            throw new WeatherInputException("No weather found for this location");
        }
        final WeatherInfo weatherInfo = new WeatherInfo();
        weatherInfo.setCity(location.getAttribute("city"));
        weatherInfo.setCountry(location.getAttribute("country"));

        final Element units = getElement(root, "units");
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so absent
        // attributes arrive in WeatherInfo as "".
        weatherInfo.setTempUnit(units.getAttribute("temperature"));
        weatherInfo.setDistUnit(units.getAttribute("distance"));
        weatherInfo.setSpeedUnit(units.getAttribute("speed"));

        // Dereferenced straight away, so a reply without a wind element throws
        // NullPointerException here, as units, atmosphere and condition do above.
        weatherInfo.setWind(getElement(root, "wind").getAttribute("speed"));

        final Element atmosphere = getElement(root, "atmosphere");
        weatherInfo.setHumidity(atmosphere.getAttribute("humidity"));
        weatherInfo.setVisibility(atmosphere.getAttribute("visibility"));

        final Element condition = getElement(root, "condition");
        weatherInfo.setText(condition.getAttribute("text"));
        weatherInfo.setCode(condition.getAttribute("code"));
        weatherInfo.setTemperature(condition.getAttribute("temp"));
        weatherInfo.setDate(condition.getAttribute("date"));

        // The lists stay in step: index i in each of them comes from the same forecast element,
        // e.g. the second forecast's high and low are both at index 1.
        final ArrayList<String> high = new ArrayList<String>(), low = new ArrayList<String>(),
                date = new ArrayList<String>(), text = new ArrayList<String>(),
                day = new ArrayList<String>(), code = new ArrayList<String>();
        // Forecasts come in document order; a reply with none gives six empty lists, not an error.
        final NodeList forecasts = root.getElementsByTagName(PREFIX + "forecast");
        for (int i = 0; i < forecasts.getLength(); i++) {
            // The cast holds because getElementsByTagName returns only element nodes.
            final Element forecast = (Element) forecasts.item(i);
            high.add(forecast.getAttribute("high"));
            low.add(forecast.getAttribute("low"));
            date.add(forecast.getAttribute("date"));
            text.add(forecast.getAttribute("text"));
            day.add(forecast.getAttribute("day"));
            code.add(forecast.getAttribute("code"));
        }
        weatherInfo.setHigh(high);
        weatherInfo.setLow(low);
        weatherInfo.setFDate(date);
        weatherInfo.setFText(text);
        weatherInfo.setFDay(day);
        weatherInfo.setFCode(code);
        return weatherInfo;
    }

    @Nullable
    private static Element getElement(@NotNull Element root, @NotNull String name) {
        // item(0) is the first match in document order, or null when there is none, which is what
        // the location check relies on.
        return (Element) root.getElementsByTagName(PREFIX + name).item(0);
    }
}
