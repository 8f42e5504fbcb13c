/*
 * Holds String.valueOf of the number as source text, so 1.0 gives "1.0" and 1L gives "1".
 * toJSString passes toString() to JSString for quoting.
 */
package com.brariMex.spapi.webApi.util.js;

import org.jetbrains.annotations.NotNull;

public class JSNumber extends JSObject {
    public JSNumber(final double number) {
        super(String.valueOf(number));
    }

    public JSNumber(final long number) {
        super(String.valueOf(number));
    }

    public @NotNull JSString toJSString() {
        return new JSString(toString());
    }
}
