package com.lanmelin.controllers;

/**
 * Link shortening for shared workout links.
 */
public final class TwitterShare {

    private TwitterShare() {}

    /**
     * No shortening service is set up for this app, so the long URL is shared as it is. A null URL
     * stays null, which the callers treat as a missing link.
     */
    public static String bitLy(String longUrl) {
        return longUrl;
    }
}
