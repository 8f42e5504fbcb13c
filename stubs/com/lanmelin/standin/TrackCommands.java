package com.lanmelin.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the tracks host: the tracks each account keeps there. SyncTracks lists the
 * signed-in account's tracks with their change times; GetTrack/ID gives one of them, its route
 * as Coordinates or, with newFormat=true, as TrackData (route and waypoints); the image paths
 * give a track's picture (its route drawn on a plain square) and a waypoint's icon (a plain dot,
 * its colour taken from the icon's name).
 */
public final class TrackCommands {

    static final String HOST = "tracks.example";
    private static final int NOT_FOUND = 1;

    /** One track on the host; change it only through its methods, which mark it modified. */
    public static final class Track {
        final int id;
        final String email, name, description, location, tags;
        final int[] workoutTypes;
        final long created;
        long modified;
        /** lat, lng, alt, checkpoint (1 or 0) */
        final List<double[]> route = new ArrayList<>();
        final List<JSONObject> waypoints = new ArrayList<>();

        Track(int id, String email, String name, String description, String location, String tags, int[] workoutTypes) {
            this.id = id;
            this.email = email;
            this.name = name;
            this.description = description;
            this.location = location;
            this.tags = tags;
            this.workoutTypes = workoutTypes;
            created = modified = System.currentTimeMillis();
        }

        public int id() {
            return id;
        }

        public Track point(double lat, double lng, double alt, boolean checkpoint) {
            route.add(new double[]{lat, lng, alt, checkpoint ? 1 : 0});
            modified = System.currentTimeMillis();
            return this;
        }

        /** @param icon the icon's file name, e.g. "water.png" */
        public Track waypoint(double lat, double lng, String name, String description, String icon) throws JSONException {
            waypoints.add(new JSONObject().put("Lat", lat).put("Lng", lng).put("Name", name)
                    .put("Description", description).put("Icon", "/Images/Icons/" + icon));
            modified = System.currentTimeMillis();
            return this;
        }

        /** Length of the route in metres, along the great circle between its points. */
        double distance() {
            double d = 0;
            for (int i = 1; i < route.size(); i++) {
                final double[] a = route.get(i - 1), b = route.get(i);
                final double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
                final double h = Math.pow(Math.sin(dLat / 2), 2)
                        + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
                d += 2 * 6371000 * Math.asin(Math.sqrt(h));
            }
            return d;
        }
    }

    private final WebStandIn web;
    private final List<Track> tracks = new ArrayList<>();

    private TrackCommands(WebStandIn web) {
        this.web = web;
    }

    /** Adds a track, with no points yet, to the account's tracks on the host. */
    public Track add(String email, String name, String description, String location, String tags, int... workoutTypes) {
        synchronized (web) {
            final Track t = new Track(tracks.size() + 1, email, name, description, location, tags, workoutTypes);
            tracks.add(t);
            return t;
        }
    }

    static TrackCommands addTo(final WebStandIn s) {
        final TrackCommands t = new TrackCommands(s);
        s.add(HOST + "/API/SyncTracks", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final JSONArray list = new JSONArray();
                for (Track track : t.tracks) {
                    if (track.email.equals(a.email)) {
                        list.put(new JSONObject().put("Id", track.id).put("DateModified", track.modified));
                    }
                }
                call.json(status(0, "").put("track", list));
            }
        });
        s.add(HOST + "/API/GetTrack", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final Track track = t.find(call);
                if (track == null) {
                    call.json(status(NOT_FOUND, "No such track"));
                    return;
                }
                final JSONArray route = new JSONArray();
                for (double[] p : track.route) {
                    route.put(new JSONObject().put("Lat", p[0]).put("Lng", p[1]).put("Alt", p[2]).put("IsCP", p[3] == 1));
                }
                final JSONArray types = new JSONArray();
                for (int type : track.workoutTypes) {
                    types.put(type);
                }
                final JSONObject o = status(0, "")
                        .put("Lat", track.route.isEmpty() ? 0 : track.route.get(0)[0])
                        .put("Lng", track.route.isEmpty() ? 0 : track.route.get(0)[1])
                        .put("DateCreated", track.created)
                        .put("DateModified", track.modified)
                        .put("Distance", track.distance())
                        .put("Name", track.name)
                        .put("Description", track.description)
                        .put("Location", track.location)
                        .put("TagList", track.tags)
                        .put("ImageUrl", "/Images/Tracks/" + track.id + ".png")
                        .put("WorkoutTypes", types)
                        .put("Workouts", new JSONArray());
                if ("true".equals(call.query.get("newFormat"))) {
                    o.put("TrackData", new JSONObject().put("route", route).put("waypoints", new JSONArray(track.waypoints)));
                } else {
                    o.put("Coordinates", route);
                }
                call.json(o);
            }
        });
        s.add(HOST + "/Images", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException {
                final String file = call.lastPart();
                if (call.path.startsWith(HOST + "/Images/Icons/")) {
                    call.reply(200, "image/png", icon(file));
                    return;
                }
                for (Track track : t.tracks) {
                    if (call.path.equals(HOST + "/Images/Tracks/" + track.id + ".png")) {
                        call.reply(200, "image/png", picture(track.route));
                        return;
                    }
                }
                call.reply(404, "text/plain", new byte[0]);
            }
        });
        return t;
    }

    /** @return the signed-in account's track named by the path's last part, or null */
    private Track find(WebStandIn.Call call) {
        final WebStandIn.Account a = call.account();
        final String id = call.lastPart();
        for (Track track : tracks) {
            if (a != null && track.email.equals(a.email) && String.valueOf(track.id).equals(id)) {
                return track;
            }
        }
        return null;
    }

    /** The route as a blue line on a light 64-pixel square. */
    private static byte[] picture(List<double[]> route) throws IOException {
        final BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(new Color(236, 232, 220));
        g.fillRect(0, 0, 64, 64);
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (double[] p : route) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        final double scale = 52 / Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-9);
        final Path2D.Double path = new Path2D.Double();
        for (double[] p : route) {
            final double x = 6 + (p[1] - minLng) * scale, y = 58 - (p[0] - minLat) * scale;
            if (path.getCurrentPoint() == null) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
        g.dispose();
        return png(img);
    }

    /** A 24-pixel dot on a clear ground, its hue taken from the icon's name. */
    private static byte[] icon(String name) throws IOException {
        final BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.8f, 0.85f));
        g.fillOval(2, 2, 20, 20);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
