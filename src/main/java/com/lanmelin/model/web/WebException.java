package com.lanmelin.model.web;

/**
 * A request to the web API failed: a reply other than HTTP 200, or a failure to send or read.
 */
public class WebException extends Exception {

    public WebException(int httpStatus) {
        super("HTTP " + httpStatus);
    }

    public WebException(String detailMessage) {
        super(detailMessage);
    }

    public WebException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
