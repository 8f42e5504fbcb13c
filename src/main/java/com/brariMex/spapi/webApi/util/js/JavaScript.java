package com.brariMex.spapi.webApi.util.js;

import com.brariMex.spapi.webApi.util.ArrayConverter;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Helpers that build JavaScript source text.
 */
public final class JavaScript {

    /**
     * Turns a Java value into JavaScript source: JSObjects, numbers and booleans as they print,
     * null as null and anything else as a quoted string.
     */
    public static final ArrayConverter<Object, String> OBJECT_STRING_CONVERTER = new ArrayConverter<Object, String>(
            new ArrayConverter.Converter<Object, String>() {
                @Override
                public String convert(final Object input) {
                    if (input == null) {
                        return "null";
                    }
                    if (input instanceof JSObject || input instanceof Number || input instanceof Boolean) {
                        return input.toString();
                    }
                    return wrapInQuotes(input.toString());
                }
            });

    /**
     * Leaves each item as it is.
     */
    public static final ArrayConverter.Converter<String, String> DEFAULT_MANIPULATOR = new ArrayConverter.Converter<String, String>() {
        @Override
        public String convert(final String input) {
            return input;
        }
    };

    private JavaScript() {}

    /**
     * Escapes quotes, backslashes and control characters, e.g. a"b becomes "a\"b".
     */
    public static @NotNull String wrapInQuotes(final @NotNull String input) {
        return JSONObject.quote(input);
    }

    /**
     * Appends the items, each passed through the manipulator, with the separator between them.
     */
    public static @NotNull StringBuilder join(final @NotNull StringBuilder builder, final @NotNull String[] items,
                                              final @NotNull String separator,
                                              final @NotNull ArrayConverter.Converter<String, String> manipulator) {
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(manipulator.convert(items[i]));
        }
        return builder;
    }

    /**
     * A call statement whose arguments are already JavaScript source, e.g. f(1, "a");
     */
    public static @NotNull String command(final @NotNull String function, final @NotNull String... args) {
        return join(new StringBuilder(function).append('('), args, ", ", DEFAULT_MANIPULATOR).append(");").toString();
    }

}
