package com.brariMex.spapi.webApi.util.js;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A JavaScript value held as its source text, ready to be placed in a command.
 */
public class JSObject {

    public static final JSObject NULL = new JSObject("null");

    private final String source;

    public JSObject(final @NotNull String jsSource) {
        this.source = jsSource;
    }

    /**
     * JSON is valid JavaScript, so the object's JSON text is used as it is.
     */
    public static @NotNull JSObject fromJSON(final @NotNull JSONObject json) {
        return new JSObject(json.toString());
    }

    @Override
    public String toString() {
        return source;
    }

}
