/*
 * Holds the literal produced by JavaScript.wrapInQuotes, or the bare null literal when the input
 * is null.
 */
package com.brariMex.spapi.webApi.util.js;

import org.jetbrains.annotations.Nullable;

public class JSString extends JSObject {

    public JSString(final @Nullable String input) {
        super(input != null ? JavaScript.wrapInQuotes(input) : "null");
    }

}
