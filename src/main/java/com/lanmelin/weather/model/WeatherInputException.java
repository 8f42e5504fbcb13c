package com.lanmelin.weather.model;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime exception that carries the input data of the failed weather request.
 */
public class WeatherInputException extends RuntimeException {
    /**
     * Input of the failed request, such as the WOEID. Null when built with the message-only
     * constructor.
     */
    public final String data;

    public WeatherInputException(String message) {
        this(message, null);
    }

    public WeatherInputException(String message, @Nullable String data) {
        super(message);
        this.data = data;
    }

    public WeatherInputException(Throwable e, String data) {
        super(e);
        this.data = data;
    }
}
