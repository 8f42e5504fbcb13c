package com.lanmelin.standin;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.ERROR;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's workout upload (Upload) and label commands (GetWorkoutLabel,
 * SetWorkoutLabel), and for the workout sync host (SyncWorkouts, GetWorkout). An uploaded Workout
 * element joins the server's workouts (WebStandIn.addWorkout) and is kept with the account, its
 * tags as its label; the sync host lists the account's uploaded workouts with when each last
 * changed, and gives one back as its points grouped by part.
 */
final class SyncCommands {

    private static final String SYNC = "www.trainingsync.example/api/";

    private SyncCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "Upload", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final Element w = call.xmlElement("Workout");
                if (w == null || w.getElementsByTagName("Coord").getLength() == 0) {
                    call.json(status(ERROR, "No workout points"));
                    return;
                }
                final long id = s.addWorkout(a.email);
                final ServerWorkout sw = new ServerWorkout(w, System.currentTimeMillis());
                a.uploaded.put(id, sw);
                call.json(status(0, "").put("workoutId", id).put("workoutURL", s.workoutUrl(id))
                        .put("dateModified", sw.modified));
            }
        });
        s.add(API + "GetWorkoutLabel", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                label(call, false);
            }
        });
        s.add(API + "SetWorkoutLabel", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                label(call, true);
            }
        });
        s.add(SYNC + "SyncWorkouts", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final JSONArray list = new JSONArray();
                for (long id : a.uploaded.keySet()) {
                    list.put(new JSONObject().put("Id", id).put("DateModified", a.uploaded.get(id).modified));
                }
                call.json(status(0, "").put("workout", list));
            }
        });
        s.add(SYNC + "GetWorkout", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.account();
                final ServerWorkout sw = a == null ? null
                        : a.uploaded.get(Long.valueOf(call.lastPart()));
                call.json(sw == null ? status(ERROR, "No such workout") : workout(sw));
            }
        });
    }

    /** Replies with a workout's location and tags, after storing those the call sets. */
    private static void label(WebStandIn.Call call, boolean set) throws IOException, JSONException {
        final WebStandIn.Account a = call.signedIn();
        if (a == null) {
            return;
        }
        final ServerWorkout sw = a.uploaded.get(Long.valueOf(call.query.get("workoutId")));
        if (sw == null) {
            call.json(status(ERROR, "No such workout"));
            return;
        }
        if (set && (call.query.containsKey("location") || call.query.containsKey("tags"))) {
            if (call.query.containsKey("location")) {
                sw.location = call.query.get("location").trim();
            }
            if (call.query.containsKey("tags")) {
                sw.tags = call.query.get("tags").trim();
            }
            sw.modified = System.currentTimeMillis();
        }
        call.json(status(0, "").put("Data", new JSONObject().put("Location", sw.location).put("Tags", sw.tags)));
    }

    /** The workout as the sync host sends it: totals, then each part's points that has any. */
    private static JSONObject workout(ServerWorkout sw) throws JSONException {
        final JSONArray map = new JSONArray();
        final NodeList parts = sw.data.getElementsByTagName("Part");
        long end = 0;
        for (int i = 0; i < parts.getLength(); i++) {
            final Element part = (Element) parts.item(i);
            final NodeList coords = part.getElementsByTagName("Coord");
            final JSONArray points = new JSONArray();
            for (int j = 0; j < coords.getLength(); j++) {
                final Element c = (Element) coords.item(j);
                end = Long.parseLong(c.getAttribute("ts"));
                points.put(new JSONObject().put("TS", end)
                        .put("Lat", Double.parseDouble(c.getAttribute("lat")))
                        .put("Lng", Double.parseDouble(c.getAttribute("lng")))
                        .put("Alt", Double.parseDouble(c.getAttribute("alt")))
                        .put("HR", c.hasAttribute("hr") ? Integer.valueOf(c.getAttribute("hr")) : JSONObject.NULL)
                        .put("IsCP", "1".equals(c.getAttribute("isCP"))));
            }
            if (points.length() > 0) {
                map.put(new JSONObject().put("Coordinates", points).put("IsPause", "1".equals(part.getAttribute("isPause"))));
            }
        }
        final NodeList track = sw.data.getElementsByTagName("Track");
        return status(0, "")
                .put("workout", new JSONObject().put("map", map).put("best", new JSONArray()))
                .put("workoutTypeId", (int) sw.number("workType"))
                .put("distance", sw.number("distance"))
                .put("totalTime", sw.number("time"))
                .put("averageSpeed", sw.number("avgSpeed"))
                .put("calories", sw.number("calories"))
                .put("dateModified", sw.modified)
                .put("startTime", (long) sw.number("date"))
                .put("endTime", end)
                .put("trackId", track.getLength() > 0 ? Long.valueOf(track.item(0).getTextContent()) : JSONObject.NULL);
    }
}
