package com.lanmelin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stands in for the app's web hosts (the sign-in, profile and licence service behind the main API,
 * and whatever other host a command group adds): one HTTP server on this machine's loopback
 * address. Point the app at it with Hosts.setBase(server.base()); a request for
 * "https://host/path" then arrives here as "/host/path".
 *
 * Each command is a Command registered in the table below under "host/path"; a group of commands
 * lives in its own class with a static addTo(WebStandIn). A path with an id after the command
 * ("GetWorkoutById/42") finds the command registered without it.
 */
public final class WebStandIn {

    /** The main API's host and path; its commands are registered under this prefix. */
    public static final String API = "www.fitness-service.example/Api/";
    /** The errorCodes of a failed request, and of one without a signed-in session. */
    static final int ERROR = 1, AUTH_FAIL = 2;

    public interface Command {
        void run(Call call) throws IOException, JSONException;
    }

    /** One account of the service. */
    public static final class Account {
        public final String email;
        public String password;
        public String nickname;
        public double weight;
        public double height;
        public String birthday;
        public boolean male = true;
        public Integer maxHr;
        public Integer restHr;
        public Double vo2max;
        public int unitSystem;
        public int newNotifications;
        public int newMessages;
        /** Uploaded indoor workouts, as sent. */
        public final List<Element> indoorWorkouts = new ArrayList<>();
        /** Uploaded workouts, by server id. */
        public final Map<Long, ServerWorkout> uploaded = new LinkedHashMap<>();
        /** Ids of the social networks connected to the account. */
        public final Set<Integer> networks = new HashSet<>();
        /** What was posted to the social networks, oldest first: "Twitter: " or "Facebook: " and the text. */
        public final List<String> posts = new ArrayList<>();
        /** The active training plan, or null. */
        PlanCommands.Plan plan;

        Account(String email) {
            this.email = email;
        }
    }

    private final HttpServer server;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, JSONArray> products = new HashMap<>();
    /** Each stored workout's owner, by the workout's server id. */
    private final Map<Long, Account> workouts = new HashMap<>();
    private String latestVersion;
    /** The tracks host's tracks; a test adds them here. */
    public final TrackCommands tracks;

    private WebStandIn() throws IOException {
        AccountCommands.addTo(this);
        StoreCommands.addTo(this);
        WeatherCommands.addTo(this);
        HelpCommands.addTo(this);
        IndoorCommands.addTo(this);
        WorkoutCommands.addTo(this);
        SyncCommands.addTo(this);
        SocialCommands.addTo(this);
        PlanCommands.addTo(this);
        tracks = TrackCommands.addTo(this);
        ElevationCommands.addTo(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server with no accounts on a free loopback port. */
    public static WebStandIn start() throws IOException {
        final WebStandIn s = new WebStandIn();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** @return "http://address:port", the base to hand to Hosts.setBase */
    public String base() {
        final InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public synchronized void add(String hostAndPath, Command c) {
        commands.put(hostAndPath, c);
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    synchronized String getLatestVersion() {
        return latestVersion;
    }

    /** @return the stored account, or null */
    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** Stores a new account; null when the email is taken. */
    synchronized Account createAccount(String email) {
        if (accounts.containsKey(email)) {
            return null;
        }
        final Account a = new Account(email);
        accounts.put(email, a);
        return a;
    }

    /** Adds new notifications and messages to an account's feed. */
    public synchronized void addFeeds(String email, int notifications, int messages) {
        final Account a = accounts.get(email);
        a.newNotifications += notifications;
        a.newMessages += messages;
    }

    /** Adds a product to a module's store list. */
    public synchronized void addProduct(int moduleId, int id, String storeId, String name, String description) throws JSONException {
        if (!products.containsKey(moduleId)) {
            products.put(moduleId, new JSONArray());
        }
        products.get(moduleId).put(new JSONObject().put("Id", id).put("AppStoreId", storeId)
                .put("Name", name).put("ShortDescription", description).put("SmallImage", "/Images/Products/" + id + ".png"));
    }

    /** @return whether a product with this id is stored for any module */
    synchronized boolean hasProduct(int id) {
        for (JSONArray list : products.values()) {
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i).optInt("Id") == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the module's products, as the store lists them */
    synchronized JSONArray products(int moduleId) {
        return products.containsKey(moduleId) ? products.get(moduleId) : new JSONArray();
    }

    /** Stores a workout of the account on the server; returns its server id. */
    public synchronized long addWorkout(String email) {
        final long id = workouts.size() + 1;
        workouts.put(id, accounts.get(email));
        return id;
    }

    /** @return the account holding the workout, or null */
    synchronized Account workoutOwner(long id) {
        return workouts.get(id);
    }

    /** @return the address of the workout's page on the web site */
    String workoutUrl(long id) {
        return "http://www.fitness-service.example/Workout/" + id;
    }

    /**
     * Gives the account a training plan from start to end (ms) for these workout types; a target
     * of 0 is not part of the plan.
     */
    public synchronized void setPlan(String email, long start, long end, int[] types, int workouts, double metres, long seconds, double kcal) {
        accounts.get(email).plan = new PlanCommands.Plan(start, end, types, workouts, metres, seconds, kcal);
    }

    /** @return the account signed in with this session id, or null */
    synchronized Account sessionAccount(String id) {
        return sessions.get(id);
    }

    synchronized String newSession(Account a) {
        final String id = UUID.randomUUID().toString();
        sessions.put(id, a);
        return id;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getRawPath().substring(1);
            String p = path;
            Command c = commands.get(p);
            while (c == null && p.lastIndexOf('/') > 0) {
                p = p.substring(0, p.lastIndexOf('/'));
                c = commands.get(p);
            }
            if (c == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            final Call call = new Call(ex, path);
            c.run(call);
            if (!call.replied) {
                ex.sendResponseHeaders(500, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** One request and its reply. */
    public final class Call {
        private final HttpExchange ex;
        /** "host/path" without the query */
        public final String path;
        public final String method;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        private Document xml;
        boolean replied;

        Call(HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.path = path;
            method = ex.getRequestMethod();
            final String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    final int i = kv.indexOf('=');
                    if (i > 0) {
                        query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
            }
            body = readAll(ex.getRequestBody());
        }

        /** @return the signed-in account from the session cookie, or null */
        public Account account() {
            final String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String kv : cookie.split(";")) {
                    final String[] p = kv.trim().split("=", 2);
                    if (p.length == 2 && p[0].equals("session")) {
                        return sessions.get(p[1]);
                    }
                }
            }
            return null;
        }

        /** @return the signed-in account; null, once "Not logged in" is replied, when there is none */
        public Account signedIn() throws IOException, JSONException {
            final Account a = account();
            if (a == null) {
                json(status(AUTH_FAIL, "Not logged in"));
            }
            return a;
        }

        /** @return the path's last part, e.g. the id in "GetWorkoutById/42" */
        public String lastPart() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** @return the body's first element with this name, or null */
        public Element xmlElement(String tag) throws IOException {
            if (xml == null) {
                try {
                    xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
                } catch (Exception e) {
                    throw new IOException("Body is not XML", e);
                }
            }
            return (Element) xml.getElementsByTagName(tag).item(0);
        }

        /** @return the text of the body's first element with this name, or null */
        public String xmlText(String tag) throws IOException {
            final Element e = xmlElement(tag);
            return e != null ? e.getTextContent() : null;
        }

        public void setSession(Account a) {
            ex.getResponseHeaders().add("Set-Cookie", "session=" + newSession(a) + "; Path=/; HttpOnly");
        }

        /** Replies 200 with the object as JSON, non-ASCII characters escaped. */
        public void json(JSONObject o) throws IOException {
            final StringBuilder sb = new StringBuilder();
            for (char ch : o.toString().toCharArray()) {
                if (ch < 128) {
                    sb.append(ch);
                } else {
                    sb.append(String.format("\\u%04x", (int) ch));
                }
            }
            reply(200, "application/json", sb.toString().getBytes(StandardCharsets.US_ASCII));
        }

        public void reply(int code, String contentType, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                final OutputStream os = ex.getResponseBody();
                os.write(data);
                os.close();
            }
            replied = true;
        }
    }

    /** The status every API reply carries: errorCode 0 is success. */
    public static JSONObject status(int errorCode, String errorMessage) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
