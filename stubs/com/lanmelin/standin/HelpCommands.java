package com.lanmelin.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the help blog host: a few posts, each with its tags. "tag/NAME/" lists the posts
 * with that tag, the root lists them all, a post's path shows it; any other path is not found.
 */
final class HelpCommands {

    static final String HOST = "helpblog.example";

    /** Rows of {path, title, tags, text}. */
    private static final String[][] POSTS = {
            {"recording-a-workout/", "Recording a workout", "android",
                    "Choose the activity type on the main screen and press Start once the GPS has a fix."},
            {"heart-rate-straps/", "Heart rate straps", "android sensors",
                    "Pair the strap under Heart rate; ANT+ straps need the ANT radio service."},
            {"syncing-workouts/", "Syncing workouts", "web",
                    "Sign in under Settings and upload a workout from its details screen."},
    };

    private HelpCommands() {}

    static void addTo(WebStandIn s) {
        s.add(HOST, new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final String page = call.path.substring(HOST.length()).replaceFirst("^/", "");
                final StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body>");
                if (page.isEmpty() || page.startsWith("tag/")) {
                    final String tag = page.isEmpty() ? null : page.substring(4).replaceFirst("/$", "");
                    html.append("<h1>").append(tag == null ? "Help" : "Help: " + tag).append("</h1><ul>");
                    for (String[] post : POSTS) {
                        if (tag == null || (" " + post[2] + " ").contains(" " + tag + " ")) {
                            html.append("<li><a href=\"/").append(HOST).append('/').append(post[0]).append("\">")
                                    .append(post[1]).append("</a></li>");
                        }
                    }
                    reply(call, 200, html.append("</ul>"));
                    return;
                }
                for (String[] post : POSTS) {
                    if (post[0].equals(page)) {
                        reply(call, 200, html.append("<h1>").append(post[1]).append("</h1><p>").append(post[3]).append("</p>"));
                        return;
                    }
                }
                reply(call, 404, html.append("<h1>Not found</h1>"));
            }
        });
    }

    private static void reply(WebStandIn.Call call, int code, StringBuilder html) throws IOException {
        call.reply(code, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
