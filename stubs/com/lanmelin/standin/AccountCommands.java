package com.lanmelin.standin;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.AUTH_FAIL;
import static com.lanmelin.standin.WebStandIn.ERROR;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's account and licence commands: Register, Login, UpdateProfile,
 * Feeds, GetLatestVersion, and the licence service (GetModules, BindLicence, RequestTrial), which
 * refuses every time: no module is valid, no key is accepted, no trial is given.
 */
final class AccountCommands {

    private static final int INVALID_LICENCE = 4;

    private AccountCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "Register", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final String email = call.xmlText("Email");
                final String password = call.xmlText("Password");
                if (email == null || email.trim().length() == 0 || password == null || password.length() == 0) {
                    call.json(status(ERROR, "Email and password are required"));
                    return;
                }
                final WebStandIn.Account a = s.createAccount(email);
                if (a == null) {
                    call.json(status(0, "").put("existingUser", true));
                    return;
                }
                a.password = password;
                readProfile(call, a);
                call.setSession(a);
                call.json(status(0, "").put("existingUser", false));
            }
        });
        s.add(API + "Login", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = s.account(call.xmlText("Email"));
                if (a == null || !a.password.equals(call.xmlText("Password"))) {
                    call.json(status(AUTH_FAIL, "Wrong email or password"));
                    return;
                }
                call.setSession(a);
                final JSONObject o = status(0, "")
                        .put("palName", a.nickname)
                        .put("weight", a.weight)
                        .put("height", a.height)
                        .put("unitSystem", a.unitSystem)
                        .put("birthday", a.birthday)
                        .put("genderM", a.male)
                        .put("module", new JSONArray());
                if (a.maxHr != null) o.put("hrMax", a.maxHr.intValue());
                if (a.restHr != null) o.put("hrRest", a.restHr.intValue());
                if (a.vo2max != null) o.put("VO2Max", a.vo2max.doubleValue());
                call.json(o);
            }
        });
        s.add(API + "UpdateProfile", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                readProfile(call, a);
                call.json(status(0, ""));
            }
        });
        s.add(API + "Feeds", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                call.json(status(0, "").put("NewNotificationsCount", a.newNotifications)
                        .put("NewMessagesCount", a.newMessages));
            }
        });
        s.add(API + "GetLatestVersion", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final String v = s.getLatestVersion();
                call.json(v == null ? status(ERROR, "No version published") : status(0, "").put("latestVersion", v));
            }
        });
        s.add(API + "GetModules", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                if (call.signedIn() != null) {
                    call.json(status(0, "").put("module", new JSONArray()));
                }
            }
        });
        s.add(API + "BindLicence", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                call.json(status(INVALID_LICENCE, "Licence key not valid"));
            }
        });
        s.add(API + "RequestTrial", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                call.json(status(ERROR, "No trial available").put("trialBelongsToRequestor", false)
                        .put("module", new JSONArray()));
            }
        });
    }

    /** Stores the profile fields the request carries. */
    private static void readProfile(WebStandIn.Call call, WebStandIn.Account a) throws IOException {
        a.nickname = call.xmlText("Nickname");
        a.weight = Double.parseDouble(call.xmlText("Weight"));
        a.height = Double.parseDouble(call.xmlText("Height"));
        a.birthday = call.xmlText("Birthday");
        a.male = !"Female".equals(call.xmlText("Gender"));
        a.maxHr = Integer.valueOf(call.xmlText("MaxHeartRate"));
        a.restHr = Integer.valueOf(call.xmlText("RestHeartRate"));
        final String vo2 = call.xmlText("VO2Max");
        a.vo2max = vo2 != null ? Double.valueOf(vo2) : null;
    }
}
