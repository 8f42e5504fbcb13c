package com.lanmelin.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.AUTH_FAIL;
import static com.lanmelin.standin.WebStandIn.ERROR;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the social networks behind the web service: the web-connect pages (Twitter's and
 * Facebook's) connect the network to the account whose session cookie the page address carries;
 * GetSocialNetworks lists the connected ones; TwitterPublish and FacebookPublishWorkout post to a
 * connected network, and the post is kept in the account's posts. A Facebook post is made from the
 * stored workout's distance, time and calories, with its page address unless nolink is set.
 */
final class SocialCommands {

    private static final int FACEBOOK = 1;
    private static final int TWITTER = 2;

    private SocialCommands() {}

    static void addTo(final WebStandIn s) {
        s.add("fitnessportal.example/Mobile/ConnectTwitter", connect(s, TWITTER, "Twitter"));
        s.add("app.example/Mobile/ConnectFB", connect(s, FACEBOOK, "Facebook"));
        s.add(API + "GetSocialNetworks", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final JSONArray list = new JSONArray();
                for (int id : a.networks) {
                    list.put(new JSONObject().put("Id", id));
                }
                call.json(status(0, "").put("networks", list));
            }
        });
        s.add(API + "TwitterPublish", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.account();
                final String post = "Twitter: " + call.query.get("status");
                if (a == null) {
                    call.json(status(AUTH_FAIL, "Not logged in").put("twitterMessage", ""));
                } else if (!a.networks.contains(TWITTER)) {
                    call.json(status(ERROR, "Twitter is not connected").put("twitterMessage", ""));
                } else if (a.posts.contains(post)) {
                    call.json(status(ERROR, "Status is a duplicate").put("twitterMessage", "TWITTER_ERROR"));
                } else {
                    a.posts.add(post);
                    call.json(status(0, "").put("twitterMessage", "OK"));
                }
            }
        });
        s.add(API + "FacebookPublishWorkout", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final long id = Long.parseLong(call.lastPart());
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final ServerWorkout w = a.uploaded.get(id);
                if (!a.networks.contains(FACEBOOK)) {
                    call.json(status(ERROR, "Facebook is not connected"));
                } else if (w == null) {
                    call.json(status(ERROR, "No such workout"));
                } else {
                    final long t = (long) w.number("time");
                    String post = String.format(Locale.US, "%.2f km in %d:%02d:%02d, %.0f kcal",
                            w.number("distance") / 1000, t / 3600, t / 60 % 60, t % 60, w.number("calories"));
                    if (!"true".equals(call.query.get("nolink"))) {
                        post += " " + s.workoutUrl(id);
                    }
                    if (call.query.containsKey("message")) {
                        post = call.query.get("message") + "\n" + post;
                    }
                    a.posts.add("Facebook: " + post);
                    call.json(status(0, ""));
                }
            }
        });
    }

    /** The page that connects a network to the account of the session the "cookie" parameter names. */
    private static WebStandIn.Command connect(final WebStandIn s, final int network, final String name) {
        return new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final String cookie = call.query.get("cookie");
                final WebStandIn.Account a = cookie != null && cookie.startsWith("session=")
                        ? s.sessionAccount(cookie.substring("session=".length())) : null;
                final String text;
                if (a == null) {
                    text = "Sign in to connect " + name + ".";
                } else {
                    a.networks.add(network);
                    text = name + " is connected to " + a.email + ".";
                }
                call.reply(200, "text/html", ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
