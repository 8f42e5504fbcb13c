package com.lanmelin.standin;

import org.w3c.dom.Element;

/**
 * Stands in for a workout an account holds on the web service: the Workout element as the app
 * uploaded it (its attributes, Part and Coord elements), its label and when it last changed.
 */
public final class ServerWorkout {
    public final Element data;
    /** When the workout or its label last changed, ms */
    public long modified;
    public String location = "";
    public String tags;

    ServerWorkout(Element data, long modified) {
        this.data = data;
        this.modified = modified;
        tags = data.getAttribute("tags");
    }

    /** @return the attribute as a number */
    double number(String attribute) {
        return Double.parseDouble(data.getAttribute(attribute));
    }
}
