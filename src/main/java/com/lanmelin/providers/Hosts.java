package com.lanmelin.providers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the fixed web hosts are reached. By default every URL goes where the code names it. Once a
 * base is set, "scheme://host/path" goes to base + "/host/path" instead, so one server can answer
 * for every host, e.g. "https://h.example/Api/Login" becomes "http://127.0.0.1:8080/h.example/Api/Login".
 */
public final class Hosts {

    private static volatile String base;

    private Hosts() {}

    /**
     * @param b "scheme://host:port" of the server to use, or null for the hosts the URLs name
     */
    public static void setBase(@Nullable String b) {
        base = b;
    }

    @NotNull
    public static String url(@NotNull String url) {
        final String b = base;
        return b == null ? url : url.replaceFirst("^[A-Za-z]+://", b + "/");
    }
}
