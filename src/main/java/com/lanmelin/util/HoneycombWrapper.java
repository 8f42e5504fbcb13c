package com.lanmelin.util;

import android.database.sqlite.SQLiteCantOpenDatabaseException;

/**
 * Wrapper class for methods that will not run below api level 11 (Honeycomb)
 */
public final class HoneycombWrapper {

    private HoneycombWrapper() {}

    public static interface ExceptionHandler {
        void handle(Exception e);
    }

    /**
     * Passes e to the handler when the database could not be opened; rethrows any other exception.
     */
    public static void handleSQLiteCantOpenDatabaseException(RuntimeException e, ExceptionHandler handler) {
        if (e instanceof SQLiteCantOpenDatabaseException) {
            handler.handle(e);
        } else {
            throw e;
        }
    }
}
