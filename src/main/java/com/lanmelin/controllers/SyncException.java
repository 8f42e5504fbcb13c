package com.lanmelin.controllers;

import com.lanmelin.model.web.ApiResponse;

import org.json.JSONException;

/**
 * Synchronizing workouts or tracks with the server failed; the message is shown to the user.
 */
public class SyncException extends Exception {

    public SyncException(String detailMessage) {
        super(detailMessage);
    }

    public SyncException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Takes the message from the server's error reply.
     */
    public SyncException(ApiResponse response) throws JSONException {
        super(response.getErrorMessage());
    }
}
