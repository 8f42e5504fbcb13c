/*
 * Checked exception that wraps a cause, optionally with a message; both constructors pass straight
 * to Exception.
 */
package com.lanmelin.util;

public class UnknownCauseException extends Exception {

    public UnknownCauseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnknownCauseException(Throwable throwable) {
        super(throwable);
    }
}
