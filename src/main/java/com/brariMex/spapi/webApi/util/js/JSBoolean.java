/*
 * Only these two shared instances can exist, because the constructor is private; they hold the
 * bare literals true and false.
 */
package com.brariMex.spapi.webApi.util.js;

public class JSBoolean extends JSObject {

    public static final JSBoolean TRUE = new JSBoolean(true);
    public static final JSBoolean FALSE = new JSBoolean(false);

    private JSBoolean(final boolean value) {
        super(value ? "true" : "false");
    }

}
