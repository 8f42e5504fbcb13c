/*
 * Wraps the server's HTTP API as static calls: each public method fills query parameters or an XML
 * body, sends it through getApiJSON (GET) or sendToApi (POST), and wraps the parsed JSON in a
 * response object. getJSONResponse is the shared tail of both paths. It rejects any status other
 * than 200 and parses the body as UTF-8 JSON. Two static fields carry session state across calls:
 * setCookie loads the stored cookie into lastOutgoingCookie for the next request, and
 * lastIncomingCookie keeps the cookie the server set, which register and login copy into Settings.
 * Several calls also store returned module data in Settings when the reply is ok.
 */
package com.lanmelin.providers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.MyLocationsController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.controllers.XMLController;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.Workout;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.model.web.BuyResponse;
import com.lanmelin.model.web.FeedsResponse;
import com.lanmelin.model.web.LabelResponse;
import com.lanmelin.model.web.LicenceResponse;
import com.lanmelin.model.web.LoginResponse;
import com.lanmelin.model.web.ProductsResponse;
import com.lanmelin.model.web.QueryStringParameters;
import com.lanmelin.model.web.RegisterResponse;
import com.lanmelin.model.web.SocialNetworkResponse;
import com.lanmelin.model.web.TrialResponse;
import com.lanmelin.model.web.TwitterResponse;
import com.lanmelin.model.web.UploadResponse;
import com.lanmelin.model.web.VersionResponse;
import com.lanmelin.model.web.WebException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor blocks instances, and the two cookie fields
 * are shared by every caller in the process, so each request reads and overwrites the same values.
 */
public final class WebProvider {

    /**
     * Base of every request URL; the command name and query string are appended directly after it,
     * so commands carry no leading slash.
     */
    private static final String MAIN_URL_API = "https://www.fitness-service.example/Api/";

    private static final String TAG = "WebProvider";

    private WebProvider() {
        //Utility class
    }

    /**
     * Cookie sent with the next request; it stays set between calls, so a method that skips
     * setCookie sends whatever an earlier setCookie left, or no cookie while it is still null.
     */
    private static String lastOutgoingCookie;
    /**
     * Name=value part of the last Set-Cookie header seen on a request made with saveCookies true;
     * it is never cleared, so if a later login reply lacks the header, the older value is what
     * gets persisted.
     */
    private static String lastIncomingCookie;

    /**
     * Must run before the request it should authenticate; bindLicence, register, login,
     * getLatestVersion and getAppleProducts skip it and send whatever is already held.
     */
    private static void setCookie(@NotNull final Context c) {
        lastOutgoingCookie = Settings.getInstance().getCookie(c);
    }

    /**
     * Finishes both request paths: it checks the status, optionally captures the session cookie,
     * reads the whole body and parses it as one JSON object. The connection is disconnected in the
     * outer finally whatever happens, so callers must not reuse it.
     */
    private static JSONObject getJSONResponse(HttpURLConnection c, boolean saveCookies) throws IOException, JSONException, WebException, OutOfMemoryError {
        JSONObject ret;
        try {
            int rc = c.getResponseCode();

            // Any status other than 200, including other 2xx codes such as 204, becomes a
            // WebException carrying the code before the body is read.
            if (rc != 200) {
                throw new WebException(rc);
            }

            if (saveCookies && c.getHeaderField("Set-Cookie") != null) {
                // Keeps only the part before the first semicolon; for a header "SID=abc; Path=/;
                // HttpOnly" the stored value is "SID=abc", ready to send back as a Cookie header.
                lastIncomingCookie = c.getHeaderField("Set-Cookie").split(";")[0];
            }
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            // The whole body is buffered in memory before parsing, so a very large reply can end
            // in OutOfMemoryError, which the signature declares; the stream is closed in the inner
            // finally even when copying fails.
            BufferedInputStream bis = new BufferedInputStream(c.getInputStream(), 8*1024);
            int read, i;

            byte[] buffer = new byte[8*1024];
            try {
				/* memcopy buffer into string */

                while ((read = bis.read(buffer)) != -1) {
                    i = 0;
                    try {
                        for (i = 0; i < read; i++) {
                            sb.write(buffer[i]);
							/*
							 * The buffer is never cleaned, so if for example the previously read buffer had 8k and the new has only 2k
							 * the remaining 6k of the buffer array are the old data. That's why only the 2k are copied
							 * This should not produce any exception
							 */
                        }
                    } catch (IndexOutOfBoundsException iobe) {
				/*
				 * This should never happen, but if an exception is thrown while reading from the buffer i want to know
				 */
                        throw new WebException(String.format("Error reading from input stream (%d of %d)", i, read), iobe);
                    }
                }
            } finally {
                bis.close();
            }

            // Decoding runs once over all bytes, so a multi-byte UTF-8 character split across two
            // 8 KB reads still decodes correctly; a body that is not a JSON object throws
            // JSONException.
            ret = new JSONObject(sb.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
        return ret;
    }

    /**
     * Shortcut for commands with no parameters of their own; the fresh parameter set ends up
     * holding only format=json.
     */
    private static JSONObject getApiJSON(String command, boolean saveCookies) throws IOException, JSONException, WebException {
        return getApiJSON(command, new QueryStringParameters(1), saveCookies);
    }

    private static JSONObject getApiJSON(String command, QueryStringParameters qs, boolean savesCookies) throws IOException, JSONException, WebException, OutOfMemoryError {
        // Adds format to the caller's object, so a QueryStringParameters passed in is changed by
        // this call.
        qs.put("format", "json");

        try {
            // The raw URL string goes through Hosts.url before use; the error message below
            // reports the string as it was before that mapping.
            URL url = new URL(Hosts.url(MAIN_URL_API + command + qs.toString()));
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            c.setRequestMethod("GET");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(false);

            // Sends the cookie only when setCookie or an earlier call has set one; with null the
            // request goes out without a session.
            if (lastOutgoingCookie != null) {
                c.setRequestProperty("Cookie", lastOutgoingCookie);
            }

            c.connect();

            return getJSONResponse(c, savesCookies);
        } catch (MalformedURLException e) {
            // URL and permission problems both surface as WebException, so callers handle one
            // exception type for setup failures as well as bad status codes.
            throw new WebException("Bad URL: " + MAIN_URL_API + command + qs.toString(), e);
        } catch (SecurityException e) {
            throw new WebException("Permission denied", e);
        }
    }

    /**
     * Shortcut that posts with no extra query parameters besides format and, when it applies,
     * compression.
     */
    private static JSONObject sendToApi(String command, String data, boolean compress, boolean saveCookies) throws  IOException,JSONException,WebException {
        return sendToApi(command,data,new QueryStringParameters(1),compress,saveCookies);
    }

    /**
     * Posts data as the request body, labelled as UTF-8 XML, and returns the reply parsed by
     * getJSONResponse. The connection is disconnected in the outer finally even if writing the
     * body fails.
     */
    private static JSONObject sendToApi(@NotNull String command, @NotNull String data, @NotNull QueryStringParameters qs, boolean compress, boolean saveCookies) throws IOException, JSONException, WebException, OutOfMemoryError {
        JSONObject ret = null;

        qs.put("format", "json");
        if (compress) {
            // On API 19 and later compression is switched off and no compression parameter is
            // added, so plain bytes are sent; on older versions compression=gzip is added and the
            // body below is gzipped.
            if (Build.VERSION.SDK_INT >= 19) {
                Log.w(TAG, "Ignoring compression for Android 4.4 and above");
                compress = false;
            }
            else qs.put("compression", "gzip");
        }

        try {
            URL url = new URL(Hosts.url(MAIN_URL_API + command + qs.toString()));
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            try {
            byte[] bytes = data.getBytes("UTF-8");

            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Language", "en-US");
            // Content-Length is set only for the plain body, whose size is bytes.length; the gzip
            // size is not known until the stream has been written.
            if (!compress) {
                c.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            }
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            if (lastOutgoingCookie != null) {
                c.setRequestProperty("Cookie", lastOutgoingCookie);
            }

            c.setUseCaches(false);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.connect();

            if (compress) {
                // Wraps the connection's output stream; finish writes the gzip trailer so the body
                // is complete, and close in the finally also closes the underlying stream.
                GZIPOutputStream zip = new GZIPOutputStream(c.getOutputStream());

                try {
                    zip.write(bytes);
                    zip.finish();
                    zip.flush();
                }
                catch (Exception e) {
                    // Any failure while writing, including an IOException from the socket, leaves
                    // this block as a WebException unless it is a MalformedURLException or
                    // SecurityException, which are rethrown and then wrapped by the outer
                    // handlers.
                    if ( e instanceof DataFormatException ) {
                        throw new WebException("Output stream fail", e);
                    }
                    else if ( e instanceof MalformedURLException ) {
                        throw (MalformedURLException)e;
                    }
                    else if ( e instanceof SecurityException ) {
                        throw (SecurityException)e;
                    }
                    else {
                        throw new WebException("Unexpected error, see cause", e);
                    }
                }
                finally {
                    zip.close();
                }
            }
            else {
                DataOutputStream dos = new DataOutputStream(c.getOutputStream());
                try {
                    dos.write(bytes);
                    dos.flush();
                }
                finally {
                    dos.close();
                }
            }

            // The reply is read only after the body is fully written and closed, since
            // HttpURLConnection does not allow writing to the output stream once the response has
            // been requested.
            ret = getJSONResponse(c, saveCookies);
            } finally {
                c.disconnect();
            }
        } catch (UnsupportedEncodingException e) {
            // Very unlikely
            e.printStackTrace();
        } catch (MalformedURLException e) {
            throw new WebException("Bad URL: " + MAIN_URL_API + command + qs.toString(), e);
        } catch (SecurityException e) {
            throw new WebException("Permission denied", e);
        }

        return ret;
    }

    /**
     * Asks for the newest version for AppId 3 on Android; it does not refresh the outgoing cookie
     * and never saves one.
     */
    public static VersionResponse getLatestVersion() throws IOException, JSONException,WebException, OutOfMemoryError {
        QueryStringParameters qs = new QueryStringParameters();
        qs.put("AppId", "3");
        qs.put("Platform", "Android");
        return new VersionResponse(getApiJSON("GetLatestVersion", qs, false));
    }

    /**
     * Posts the user's XML profile with saveCookies true so the session cookie in the reply is
     * captured; only on an ok reply is it persisted, the account marked registered and the stored
     * modules cleared.
     */
    public static RegisterResponse register(UserInfo u, Context c) throws IOException, JSONException, WebException {
        RegisterResponse ret =
                new RegisterResponse(sendToApi("Register", XMLController.userInfoXML(u), false, true));

        if (ret.isOk()) {
            Settings s = Settings.getInstance();
            // Stores lastIncomingCookie as captured by this request or, if the reply set none, the
            // value from an earlier request or null.
            s.setCookie(c, lastIncomingCookie);
            s.setRegistered(true,c);
            s.clearModules(c);
        }

        return ret;
    }

    /**
     * Binds a licence number to the user and, when the server accepts it, replaces the stored
     * module data with the returned set.
     */
    public static LicenceResponse bindLicence(UserInfo u, String licenseNumber, Context c) throws IOException, JSONException, WebException {
        LicenceResponse ret =
                new LicenceResponse(sendToApi("BindLicence", XMLController.bindLicence(u, licenseNumber), false, false));

        if (ret.isOk()) {
            Settings.getInstance().setJSONModule(c, ret.getJsonModules());
        }

        return ret;
    }

    /**
     * Logs in with an already hashed password and captures the session cookie; on success the
     * local profile, modules, registered flag and unit settings are all rebuilt from the reply.
     */
    public static LoginResponse login(String email, String md5Pass, Context c) throws IOException, JSONException, WebException, SQLException {
        LoginResponse ret =
                new LoginResponse(sendToApi("Login", XMLController.login(email, md5Pass), false, true));

        if (ret.isOk()) {
            Settings s = Settings.getInstance();
            s.setCookie(c, lastIncomingCookie);
            UserInfo infoUser = new UserInfo();
            infoUser.height = ret.getHeight();
            infoUser.weight = ret.getWeight();
            infoUser.name = ret.getPalName();
            infoUser.email = email;
            infoUser.setDate(ret.getBirthday());
            infoUser.setGener(ret.getGender());
            // A missing VO2max in the reply is stored as -1.0 rather than left unset.
            infoUser.vo2max = ret.getVO2Max() != null ? ret.getVO2Max().doubleValue() : -1.0;
            infoUser.setMaxHr(ret.getHRMax());
            infoUser.setRestingHr(ret.getHRResting());
            // The profile is saved before modules and flags, so a database failure here leaves the
            // cookie already stored while this call has not marked the account registered.
            UserInfoController.getInstance(c).saveUserInfo(infoUser);
            s.setJSONModule(c, ret.getJsonModules());
            s.setRegistered(true, c);
            // One unit system value from the reply drives both the distance and the weight
            // setting.
            s.setMetricDistance(ret.getUnitSystem(),c);
            s.setMetricWeight(ret.getUnitSystem() , c);
        }

        return ret;
    }

    /**
     * deviceId is sent only when given; moduleId is always sent as a decimal string, so module 7
     * becomes "7".
     */
    public static TrialResponse requestTrial(@Nullable String deviceID, int moduleID, @NotNull Context c) throws IOException, JSONException, WebException {
        QueryStringParameters qs = new QueryStringParameters();
        if (deviceID != null) {
            qs.put("deviceId", deviceID);
        }
        qs.put("moduleId", String.valueOf(moduleID));

        setCookie(c);

        TrialResponse ret = new TrialResponse(getApiJSON("RequestTrial", qs, false));
        if (ret.isOk()) {
            Settings.getInstance().setJSONModule(c, ret.getJsonModules());
        }

        return ret;
    }

    /**
     * Sends the edited profile as XML; the reply is only wrapped, nothing is stored locally.
     */
    public static ApiResponse updateProfile(UserInfo u, Context c) throws IOException, JSONException, WebException {
        setCookie(c);
        return new ApiResponse(sendToApi("UpdateProfile", XMLController.updateProfileXML(u),  false, false));
    }

    public static SocialNetworkResponse getSocialNetworks(Context c) throws IOException, JSONException, WebException {
        setCookie(c);
        return new SocialNetworkResponse(getApiJSON("GetSocialNetworks", false));
    }

    /**
     * The status text travels as a query parameter on a GET request, not in a request body.
     */
    public static TwitterResponse twitterPublish(String s, Context c) throws IOException, JSONException, WebException {
        setCookie(c);
        QueryStringParameters qs = new QueryStringParameters(2);
        qs.put("status", s);
        return new TwitterResponse(getApiJSON("TwitterPublish",qs ,false));
    }

    public static ApiResponse registerLiveView(Context c) throws IOException, JSONException, WebException {
        setCookie(c);
        return new ApiResponse(getApiJSON("RegisterLiveview", false));
    }

    /**
     * Returns the workoutURL field when the server reports ok, otherwise null; an ok reply without
     * that field throws JSONException. The id is appended to the command path, so id 42 gives
     * GetWorkoutById/42.
     */
    public static String isWorkoutOnServer(long id, Context cont) throws IOException, JSONException, WebException {
        setCookie(cont);

        JSONObject json = getApiJSON("GetWorkoutById/" + id, false);
        ApiResponse ret = new ApiResponse(json);
        String workloadURL = null;

        if (ret.isOk()) {
            workloadURL = json.getString("workoutURL");
        }

        return workloadURL;
    }

    /**
     * Refreshes the stored module data only when the reply is ok; otherwise the stored modules are
     * left as they were.
     */
    public static LicenceResponse getModules(Context c) throws IOException, JSONException, WebException {
        setCookie(c);

        LicenceResponse mod = new LicenceResponse(getApiJSON("GetModules", false));
        if (mod.isOk()) {
            Settings.getInstance().setJSONModule(c, mod.getJsonModules());
        }

        return mod;
    }

    public static ApiResponse facebookPublishWorkout(@NotNull Context c, long serverID) throws IOException, JSONException, WebException {
        return facebookPublishWorkout(c, serverID, null);
    }

    /**
     * nolink is added when the link setting is off; message is added only when the add-message
     * setting is on and the text is non-empty, so null or an empty string sends no message.
     */
    public static ApiResponse facebookPublishWorkout(@NotNull Context c, long serverID, @Nullable String message) throws IOException, JSONException, WebException {
        setCookie(c);
        QueryStringParameters qs = new QueryStringParameters(3);
        if (!Settings.getInstance().getFacebookLinkOption(c)) {
            qs.put("nolink", "true");
        }
        if (Settings.getInstance().getFacebookAddMessage(c) && message != null && message.length() > 0) {
            qs.put("message", message);
        }
        return new ApiResponse(getApiJSON("FacebookPublishWorkout/" + serverID, qs, false));
    }

    /**
     * Needs a stored user profile, and without one throws IllegalStateException before any network
     * call. The workout's email and locations are filled from local data, and on an ok reply it is
     * marked sent, given the server id and modification time, and saved back.
     */
    public static UploadResponse upload(Context c, @NotNull Workout w) throws IOException, JSONException, WebException,
        IllegalArgumentException, IllegalStateException, OutOfMemoryError {
        try {
            UserInfo u = UserInfoController.getInstance(c).getUserInfo();
            if ( u != null ) {
                w.email = u.email;
            }
            else {
                throw new IllegalStateException("Cannot upload workout while not logged in");
            }

            w.locations = MyLocationsController.getInstance(c).getLocationsByWorkoutId(w.id);
            setCookie(c);
            // Asks for compression, which sendToApi honours only below API 19.
            UploadResponse ret = new UploadResponse(sendToApi("Upload",XMLController.workoutDataXML(w,c),true,false));

            if (ret.isOk()) {
                w.isSended = true;
                w.serverId = ret.getWorkoutID();
                // The server's modification time is cast to long before being stored on the
                // workout.
                w.lastModified = (long)ret.getDateModified();
                WorkoutsController.getInstance(c).updateWorkout(w);
            }

            return ret;
        }
        catch (SQLiteException e) {
            // Local database failures become IOException; the original exception is logged here
            // and not attached as the cause, so callers see only the message.
            Log.e(TAG, "Could not retrieve data", e);
            throw new IOException("Could not retrieve required data from local database");
        }
        catch (DataRetrievalException e) {
            Log.e(TAG, "Could not retrieve data", e);
            throw new IOException("Could not retrieve required data from local database");
        }
    }

    /**
     * Uploads a workout of the other model type uncompressed; on an ok reply only the sent flag is
     * set and saved, and no server id is recorded.
     */
    public static UploadResponse uploadIndoor(Context c, @NotNull com.jaldetec.model.Workout w) throws IOException, JSONException, WebException {
        setCookie(c);

        try {
            UploadResponse ret = new UploadResponse(sendToApi("UploadIndoor", XMLController.UploadIndoor(c,w),false,false));
            if (ret.isOk()) {
                w.isSended = true;
                com.jaldetec.controllers.WorkoutsController.updateWorkout(w,c);
            }
            return ret;
        }
        catch (OutOfMemoryError e) {
            // Running out of memory anywhere in building the XML, sending it or reading the reply
            // becomes an IOException, so callers handle it like a network failure.
            throw new IOException("Not enough memory to upload workout");
        }
    }

    public static ApiResponse updatePocketExchange(@NotNull Context c) throws IOException, WebException, JSONException {
        setCookie(c);

        return new ApiResponse(getApiJSON("UpdatePocketExchange", false));
    }

    /**
     * No cookie refresh here: the request carries whatever lastOutgoingCookie holds from earlier
     * calls.
     */
    public static ProductsResponse getAppleProducts(@NotNull Context c, int moduleID) throws IOException, WebException, JSONException {
        QueryStringParameters qsp = new QueryStringParameters(2);
        qsp.put("moduleId", String.valueOf(moduleID));
        return new ProductsResponse(getApiJSON("GetAppleProducts", qsp, false));
    }

    /**
     * mode is sent as methodId and cartID as transactionId; module data from an ok reply replaces
     * the stored set.
     */
    public static BuyResponse buyWithTransaction(int productID, int mode, String cartID, Context context) throws OutOfMemoryError, IOException, JSONException, WebException {
        BuyResponse ret;

        setCookie(context);

        QueryStringParameters qs = new QueryStringParameters(4);
        qs.put("productId", productID);
        qs.put("methodId", mode);
        qs.put("transactionId", cartID);
        ret = new BuyResponse(getApiJSON("BuyWithTransaction", qs, false));

        if (ret.isOk()) {
            Settings.getInstance().setJSONModule(context, ret.getJsonModules());
        }

        return ret;
    }

    /**
     * Checks with the server whether a transaction was successful. It is synchronous.
     * If the response is ok, the returned modules are stored in the settings.
     *
     * @param cartID the cart id of the transaction
     * @param context a context, used to retrieve the stored cookie
     * @return BuyResponse holding the response
     * @throws OutOfMemoryError there was not enough memory to handle the request
     * @throws IOException There is no net connection, or there was an error on the server
     * @throws JSONException The response was not what expected
     * @throws WebException the server returned an error code
     */
    public static BuyResponse checkMyTransaction(String cartID, Context context) throws OutOfMemoryError, IOException, JSONException, WebException {
        BuyResponse ret;

        setCookie(context);

        QueryStringParameters qs = new QueryStringParameters(2);
        qs.put("cartId", cartID);
        ret = new BuyResponse(getApiJSON("CheckMyTransaction", qs, false));

        if (ret.isOk()) {
            Settings.getInstance().setJSONModule(context, ret.getJsonModules());
        }

        return ret;
    }

    /**
     * Gets feeds from the backend
     * @param c a context, used to retrieve the stored cookie, and it should never be null
     * @return {@link com.lanmelin.model.web.FeedsResponse} the response object to this request, parsed
     * @throws IOException There was some error requesting data
     * @throws WebException the server returned an error code
     * @throws JSONException the server returned an unknown response
     */
    public static FeedsResponse feeds(@NotNull Context c) throws IOException, WebException, JSONException {
        setCookie(c);

        return new FeedsResponse(getApiJSON("Feeds", false));
    }

    /**
     * Gets a workout label
     * <p>
     * @param c a context, used to retrieve the stored cookie, and it should never be null
     * @param workoutID the id of the workout to get information from
     *
     * @return {@link com.lanmelin.model.web.LabelResponse} holding the response
     *
     * @throws IOException if there was a problem with the connection
     * @throws WebException if the server returned an error code
     * @throws JSONException the response could not be parsed
     */
    public static LabelResponse getWorkoutLabel(@NotNull Context c, long workoutID) throws IOException, WebException, JSONException {

        setCookie(c);

        QueryStringParameters qsp = new QueryStringParameters(2);
        qsp.put("workoutId", workoutID);

        return new LabelResponse(getApiJSON("GetWorkoutLabel", qsp, false));
    }

    /**
     * Sets the label on a workout
     * <p>
     * @param c a context, used to retrieve the stored cookie, and it should never be null
     * @param workoutID the id of the workout to set the label onto
     * @param location the string representing the workout location
     * @param tags the string of tags
     * @return {@link com.lanmelin.model.web.LabelResponse} holding the response
     * @throws IOException if there was a problem with the connection
     * @throws WebException if the server returned an error code
     * @throws JSONException the response could not be parsed
     */
    public static LabelResponse setWorkoutLabel(@NotNull Context c, long workoutID, @Nullable String location, @Nullable String tags) throws IOException, WebException, JSONException {
        setCookie(c);

        QueryStringParameters qsp = new QueryStringParameters(4);
        qsp.put("workoutId", workoutID);
        // Location and tags are each sent only when non-null; an empty string is still sent as a
        // parameter.
        if ( location != null ) {
            qsp.put("location", location);
        }
        if ( tags != null ) {
            qsp.put("tags", tags);
        }

        return new LabelResponse(getApiJSON("SetWorkoutLabel", qsp, false));
    }
}
