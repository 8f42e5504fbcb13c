/*
 * Builds JavaScript array literal source: each argument is converted by OBJECT_STRING_CONVERTER,
 * joined with ", " through JavaScript.join, and bracketed.
 */
package com.brariMex.spapi.webApi.util.js;

import org.jetbrains.annotations.NotNull;

public class JSArray extends JSObject {

    public JSArray(final @NotNull Object... array) {
        super(
                JavaScript.join(new StringBuilder("["), JavaScript.OBJECT_STRING_CONVERTER.convert(array), ", ",
                                JavaScript.DEFAULT_MANIPULATOR)
                        .append(']')
                        .toString()
        );
    }

}
