/*
 * MyLocation point on a track that records it has been passed; no method here clears that flag.
 */
package com.lanmelin.model;

public class TrackLocation extends MyLocation {
    private boolean wasPassed;

    public TrackLocation() {
        super();
    }

    public boolean wasPassed() {
        return wasPassed;
    }

    public void setPassed() {
        wasPassed = true;
    }
}
