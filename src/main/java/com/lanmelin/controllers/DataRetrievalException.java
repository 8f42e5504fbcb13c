package com.lanmelin.controllers;

/**
 * Stored data could not be read; the cause is always set.
 */
public class DataRetrievalException extends Exception {

    public DataRetrievalException(Throwable cause) {
        super(cause);
    }
}
