/*
 * Holds one weather report, for the place and the present: the current conditions, units and place
 * as strings, plus six forecast lists with one entry per forecast day. An instance is filled
 * either all at once through the long constructor, or from the default constructor followed by
 * setters. Nothing here checks values or keeps the forecast lists the same length, so readers must
 * check each list's size before indexing it.
 */
package com.lanmelin.weather.model;

import java.util.ArrayList;

/**
 * Weather information
 */
public class WeatherInfo {
    private static final String DEFAULT_DATA = "No data";

    public static final int TEMPERATURE_FMT_CELSIUS = 1;
    public static final int TEMPERATURE_FMT_FAHRENHEIT = 2;

    /**
     * An empty list. Default-constructed instances do not use it; each of their list fields gets
     * a new empty list of its own.
     */
    private static final ArrayList<String> DEFAULT_DATA_LIST = new ArrayList<>();

    /**
     * String fields hold numbers such as temperature and humidity as text; this class never parses
     * or converts them.
     */
    private String m_City;
    private String m_Country;
    private String m_Temperature;
    private String m_TemperatureUnit;
    private String m_Humidity;
    private String m_Text;
    private String m_Visi;
    //High array
    private ArrayList<String> m_High = new ArrayList<>();
    //Low array
    private ArrayList<String> m_Low = new ArrayList<>();
    //Forecast date array
    private ArrayList<String> m_FDate = new ArrayList<>();
    //Forecast text array
    private ArrayList<String> m_FText = new ArrayList<>();
    //Forecast day array
    private ArrayList<String> m_FDay = new ArrayList<>();
    //Forecast code array
    private ArrayList<String> m_FCode = new ArrayList<>();
    //Current weather code
    private String m_Code;
    private String m_Date;

    //Wind info
    private String m_Wind;

    //Distance unit
    private String m_DistUnit;
    //Wind speed unit
    private String m_SpeedUnit;


    /**
     * Parameter order differs from field order: the temperature unit comes eighth, after strDate
     * rather than beside strTem, followed by wind, visibility and the two units. Since all of
     * these are Strings, a positional mistake still compiles. Lists are stored by reference, not
     * copied, so later changes to a caller's list show up here, and the empty lists from the field
     * initializers are replaced.
     */
    public WeatherInfo(String strCity, String strCountry,
                       String strTem, String strHum, String strText,
                       String strCode, String strDate,
                       String strTempUnit, String strWind, String strVisi,
                       String strDistUnit, String strSpeedUnit,
                       ArrayList<String> strHigh, ArrayList<String> strLow,
                       ArrayList<String> strFDate, ArrayList<String> strFText,
                       ArrayList<String> strFDay, ArrayList<String> strFCode) {
        m_City          = strCity;
        m_Country       = strCountry;
        m_Temperature   = strTem;
        m_Humidity      = strHum;
        m_Text          = strText;
        m_Code          = strCode;
        m_Date          = strDate;
        m_TemperatureUnit     = strTempUnit;
        m_Wind                = strWind;

        m_Visi              = strVisi;
        m_DistUnit          = strDistUnit;
        m_SpeedUnit         = strSpeedUnit;
        // A null list passed here stays null, and its getter then returns null rather than an
        // empty list.
        m_High              = strHigh;
        m_Low               = strLow;
        m_FDate             = strFDate;
        m_FText             = strFText;
        m_FDay              = strFDay;
        m_FCode             = strFCode;
    }

    /**
     * Every string field reads "No data" until set. Every list field is a new empty list of its
     * own.
     */
    public WeatherInfo() {
        this(DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA,
                DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA,
                DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA, DEFAULT_DATA,
                new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Setters accept null and any text; only the default constructor fills fields with "No data".
     */
    public void setTemperature(String nValue) {
        m_Temperature = nValue;
    }

    public String getTemperature() {
        return m_Temperature;
    }

    public void setTempUnit(String nValue) {
        m_TemperatureUnit = nValue;
    }

    public String getTempUnit() {
        return m_TemperatureUnit;
    }

    public void setWind(String nValue) {
        m_Wind = nValue;
    }

    public String getWind() {
        return m_Wind;
    }

    public void setCode(String nValue) {
        m_Code = nValue;
    }

    public String getCode() {
        return m_Code;
    }

    public String getCity() {
        return m_City;
    }

    public void setCity(String city) {
        m_City = city;
    }

    public String getDate() {
        return m_Date;
    }

    public void setDate(String strValue) {
        m_Date = strValue;
    }

    public String getCountry() {
        return m_Country;
    }

    public void setCountry(String country) {
        m_Country = country;
    }

    public String getHumidity() {
        return m_Humidity;
    }

    public void setHumidity(String humidity) {
        m_Humidity = humidity;
    }

    public String getText() {
        return m_Text;
    }

    public void setText(String strText) {
        m_Text = strText;
    }

    public String getVisibility() {
        return m_Visi;
    }

    public void setVisibility(String strText) {
        m_Visi = strText;
    }

    public String getDistUnit() {
        return m_DistUnit;
    }

    public void setDistUnit(String strText) {
        m_DistUnit = strText;
    }

    public String getSpeedUnit() {
        return m_SpeedUnit;
    }

    public void setSpeedUnit(String strText) {
        m_SpeedUnit = strText;
    }

    /**
     * Stores the caller's list itself, and getHigh returns that same object, so editing it from
     * either side changes this instance.
     */
    public void setHigh(ArrayList<String> strText) {
        m_High = strText;
    }

    public ArrayList<String> getHigh() {
        return m_High;
    }

    public void setLow(ArrayList<String> strText) {
        m_Low = strText;
    }

    public ArrayList<String> getLow() {
        return m_Low;
    }


    public void setFDate(ArrayList<String> strText) {
        m_FDate = strText;
    }

    public ArrayList<String> getFDate() {
        return m_FDate;
    }

    public void setFText(ArrayList<String> strText) {
        m_FText = strText;
    }

    public ArrayList<String> getFText() {
        return m_FText;
    }

    public void setFDay(ArrayList<String> strText) {
        m_FDay = strText;
    }

    public ArrayList<String> getFDay() {
        return m_FDay;
    }

    /**
     * Like the other list setters, this keeps the reference it is given; nothing here ties its
     * length to the other forecast lists.
     */
    public void setFCode(ArrayList<String> strText) {
        m_FCode = strText;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds or removes entries changes what
     * later readers of this WeatherInfo see.
     */
    public ArrayList<String> getFCode() {
        return m_FCode;
    }
}
