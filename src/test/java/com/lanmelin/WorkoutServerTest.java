/*
 * Runs app screens under Robolectric against a web account held in memory by WebServerRule, and
 * checks both sides of each action: the phone's database through WorkoutsController and the
 * account's uploaded map and posts list. Each test saves a workout with saveRun, opens the screen
 * under test, clicks menus and dialogs, and then polls with idleUntil, because uploads, syncs and
 * posts finish asynchronously. The @Before method runs first so account points at the signed-in
 * user. dialog() reads the latest shown dialog, so each step needs the dialog from the step before
 * to be showing already.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.standin.WebStandIn;
import com.lanmelin.view.FacebookLikeDialog;
import com.lanmelin.view.NewVersionDialog;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.TwitterDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * A workout's life on the web account: uploaded (after the workout, from its details or the month
 * list) and synced back, labelled, posted to the social networks through the server, and counted
 * in the training plan on the main screen's Plan page; all against the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutServerTest {
    /**
     * Prefix of each uploaded workout's web page. Tests append the server id to it when they check
     * share links and posts.
     */
    private static final String WORKOUT_PAGE = "http://www.fitness-service.example/Workout/";

    /**
     * JUnit rule that owns the web server for each test. Its web field holds the accounts, plan
     * and latest version the app talks to.
     */
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Server-side view of the signed-in account: uploaded is keyed by server id, and posts records
     * social posts in the order they arrive.
     */
    private WebStandIn.Account account;

    /** Ann's account on the server, signed in on this phone. */
    @Before
    public void signedIn() throws Exception {
        Settings.getInstance().setStartedApp(c);
        // The registration's email selects the server-side account, which the tests keep so they
        // can inspect what the app sent.
        account = server.web.account(server.registerAnn().email);
    }

    /** Stores a 4.5 km run of five points with heart rate, an hour ago. */
    private static Workout saveRun() {
        // Later tests read this workout back with a total time of 24 s, and the posts show its 300
        // kcal.
        return HistoryTest.save(ActivityType.RUNNING, System.currentTimeMillis() - 3600000, 5, 4500, 300, 130.0);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Uses WebServerRule's shared poller, so every test here waits for background work the
        // same way.
        WebServerRule.idleUntil(done);
    }

    private static Dialog dialog() {
        // The result changes whenever a new dialog shows. The conditions below compare it by
        // identity to tell a new dialog from an old one.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(DialogInterface d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the next dialog or toast
        // exists before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details of a saved workout, as the month list opens them; "postworkout" as after recording. */
    private WorkoutDetails details(Workout w, boolean postWorkout) {
        if (postWorkout) {
            // A static switch on WorkoutDetails, so it must be set before the activity is built
            // for onCreate to see it.
            WorkoutDetails.setUploadOnCreateFlag();
        }
        // setup() drives the activity through create, start and resume. The extras name the saved
        // workout and whether it came straight from recording.
        WorkoutDetails d = Robolectric.buildActivity(WorkoutDetails.class, new Intent(c, WorkoutDetails.class)
                .putExtra("workoutId", w.id).putExtra("postworkout", postWorkout)).setup().get();
        // Runs the work posted during setup, such as the upload dialog that the post-workout test
        // expects to find showing.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The tags dialog shown after the given one. */
    private static Dialog tagsAfter(Dialog before) throws Exception {
        // The label dialog uses the same input id as the upload's tags field, so the test waits
        // for a dialog that differs from before by identity and also has that field.
        idleUntil(() -> dialog() != before && dialog().findViewById(R.id.input) != null);
        return dialog();
    }

    /** Opens a web-connect page's address as the screen's browser does. */
    private static void browse(SportyPalWebActivity page) throws Exception {
        // The private webview field is read by reflection to get the address the page last loaded.
        Field f = SportyPalWebActivity.class.getDeclaredField("webview");
        f.setAccessible(true);
        String url = shadowOf((WebView) f.get(page)).getLastLoadedUrl();
        // Fetches that address from the web server as the page's browser would, and requires a 200
        // response.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    @Test
    public void uploadedWorkoutComesBackWhenSyncedIntoAFreshDatabase() throws Exception {
        Workout w = saveRun();
        MonthWorkouts month = HistoryTest.openMonth(1);
        ListView list = (ListView) month.findViewById(R.id.workouts_list);
        // A long press on the first row opens the list's context menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) dialog()).clickOnItem(3); // Upload all unuploaded
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Rereads the workout on each poll so the test sees the isSended flag once the upload has
        // set it.
        idleUntil(() -> WorkoutsController.getInstance(c).getWorkoutById(w.id).isSended);
        // The server assigns serverId on upload, and it keys account.uploaded.
        long serverId = WorkoutsController.getInstance(c).getWorkoutById(w.id).serverId;
        assertEquals(1, account.uploaded.size());
        // The server stores distance as the string form of a double, so 4500 m reads "4500.0".
        assertEquals("4500.0", account.uploaded.get(serverId).data.getAttribute("distance"));
        month.finish();

        // A fresh database, as on a new phone signed in to the same account.
        assertTrue(c.deleteDatabase("spaldb"));
        MonthWorkouts empty = HistoryTest.openMonth(0);
        empty.startWorkoutSync(null); // the Synchronize menu, once module 4 is valid
        // getListView is non-null only for list-style alert dialogs, so this waits for the choice
        // of what to sync.
        idleUntil(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null);
        shadowOf((AlertDialog) dialog()).clickOnItem(0); // All workouts
        // The sync is done once the empty database holds exactly the one uploaded workout.
        idleUntil(() -> WorkoutsController.getInstance(c).getWorkouts().size() == 1);

        Workout back = WorkoutsController.getInstance(c).getWorkouts().get(0);
        // Every value here came from the server: the id, start time, 4500 m, 24 s, all five points
        // and the last point's position and heart rate.
        assertEquals(serverId, back.serverId);
        back.loadLocations(c);
        assertEquals(w.date, back.date);
        assertEquals(4500, back.distance, 0.01);
        assertEquals(24, back.totalTime);
        assertEquals(5, back.locations.size());
        assertEquals(46.0508, back.locations.get(4).getLatitude(), 1e-9);
        assertEquals(134, back.locations.get(4).getHeartRate(), 0.01);
        HistoryTest.openMonth(1);
    }

    @Test
    public void syncThatLosesTheNetworkAfterTheCountEndsAndSaysSo() throws Exception {
        // Uploads through WebProvider directly, so the account holds one workout before the local
        // database is wiped.
        assertTrue(WebProvider.upload(c, saveRun()).isOk());
        assertTrue(c.deleteDatabase("spaldb"));
        MonthWorkouts empty = HistoryTest.openMonth(0);
        boolean[] finished = new boolean[1];
        // The callback writes into an array so the lambda can set the flag the poll reads.
        empty.startWorkoutSync(() -> finished[0] = true);
        idleUntil(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cutting the mobile network after the choice dialog is up, but before a choice is made,
        // makes the network vanish in the middle of the sync.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf((AlertDialog) dialog()).clickOnItem(0); // All workouts
        idleUntil(() -> finished[0]);
        // startsWith, because the failure toast may carry more text after the sync_failed message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(c.getString(R.string.sync_failed)));
    }

    @Test
    public void tagsGivenAtTheUploadAreTheLabelOnTheServerWhereEditsAreSavedAndReadBack() throws Exception {
        Settings.getInstance().setFacebookPreferences(c, 1, true, false); // no sharing asked after the upload
        Settings.getInstance().setTwitterPreferences(c, 1, true, false);
        Workout w = saveRun();
        WorkoutDetails details = details(w, true);
        Dialog upload = dialog(); // the upload dialog, tags first
        // The upload dialog must be wider than half the screen.
        assertTrue(upload.getWindow().getDecorView().getWidth() > c.getResources().getDisplayMetrics().widthPixels / 2);
        ((EditText) upload.findViewById(R.id.input)).setText("hills");
        upload.findViewById(R.id.yes).performClick();
        // Waits for any toast and then requires the upload-complete text, so a failure toast fails
        // the test here.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(c.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());
        long serverId = WorkoutsController.getInstance(c).getWorkoutById(w.id).serverId;
        assertEquals("hills", account.uploaded.get(serverId).tags);

        // The label menu item opens the tags dialog again for editing.
        details.onMenuItemSelected(0, new RoboMenuItem(R.id.label));
        Dialog label = tagsAfter(upload);
        // The dialog opens prefilled with the tags stored at upload.
        assertEquals("hills", ((EditText) label.findViewById(R.id.input)).getText().toString());
        ((EditText) label.findViewById(R.id.input)).setText("hills, tempo");
        label.findViewById(R.id.yes).performClick();
        // The edit is saved on the phone first. The next line checks that the server got it as
        // well.
        idleUntil(() -> "hills, tempo".equals(WorkoutsController.getInstance(c).getWorkoutById(w.id).getTags()));
        assertEquals("hills, tempo", account.uploaded.get(serverId).tags);

        details.onMenuItemSelected(0, new RoboMenuItem(R.id.label));
        // Opening the dialog a third time shows the saved edit read back.
        assertEquals("hills, tempo", ((EditText) tagsAfter(label).findViewById(R.id.input)).getText().toString());

        // The share menu's link is the uploaded workout's page.
        details.onMenuItemSelected(0, new RoboMenuItem(R.id.share_link));
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each started intent, so the poll stores the one it
        // finds. The chooser carries the real send intent in EXTRA_INTENT.
        idleUntil(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(WORKOUT_PAGE + serverId));
    }

    @Test
    public void autoUploadAfterTheWorkoutSendsItOnceThoughTheScreenTurnsAndOffersANewVersion() throws Exception {
        // The server reports version 99.0, which the test expects the app to offer as a new
        // version.
        server.web.setLatestVersion("99.0");
        Settings.getInstance().setFacebookPreferences(c, 1, true, false); // no sharing asked after the upload
        Settings.getInstance().setTwitterPreferences(c, 1, true, false);
        // With auto-upload on, the details screen uploads on create without asking first.
        Settings.getInstance().setAutoUploadServer(c, true);
        Workout w = saveRun();
        WorkoutDetails.setUploadOnCreateFlag();
        ActivityController<WorkoutDetails> details = Robolectric.buildActivity(WorkoutDetails.class,
                new Intent(c, WorkoutDetails.class).putExtra("workoutId", w.id).putExtra("postworkout", true)).setup();
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof NewVersionDialog));

        // recreate runs onCreate again with the same intent and postworkout extra.
        details.recreate(); // the phone turned
        // Waiting until no progress dialog is showing lets any second upload finish before the
        // count, so exactly one upload proves the workout was sent once.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals(1, account.uploaded.size());
    }

    @Test
    public void twitterPostFromTheDetailsUploadsConnectsAndCarriesTheWorkoutAndItsLink() throws Exception {
        server.web.setLatestVersion("99.0");
        EditTwitter settings = Robolectric.buildActivity(EditTwitter.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.add_msg)).setChecked(true);
        settings.finish();
        assertEquals(SettingsEdit.class.getName(), StartTest.nextScreen().getComponent().getClassName());
        WorkoutDetails details = details(saveRun(), false);

        details.findViewById(R.id.twitterShare).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // not on the server yet: upload it
        Intent[] started = new Intent[1];
        // After the upload the app starts the Twitter connect screen.
        idleUntil(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof NewVersionDialog));
        // The test plays the connect step itself. It builds the page from the started intent,
        // loads its address on the server, finishes it, and returns RESULT_OK to the details
        // screen.
        TwitterWebConnect connect = Robolectric.buildActivity(TwitterWebConnect.class, started[0]).setup().get();
        browse(connect);
        connect.finish();
        shadowOf(details).receiveResult(started[0], Activity.RESULT_OK, null);

        idleUntil(() -> dialog() instanceof TwitterDialog);
        EditText status = (EditText) dialog().findViewById(R.id.input);
        // Puts the user's words in front of the status text the app filled in.
        status.setText("Easy one. " + status.getText());
        dialog().findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> account.posts.size() == 1);
        // The server prefixes "Twitter: " to the typed words and the twitter_status_init template.
        // The template has its type, 4.50 km, 00:00:24 and the workout link filled in.
        assertEquals("Twitter: Easy one. " + c.getString(R.string.twitter_status_init)
                .replace("[type]", ActivityType.RUNNING.toString(c)).replace("[d]", "4.50 km")
                .replace("[t]", "00:00:24").replace("[link]", WORKOUT_PAGE + details.mWorkout.serverId), account.posts.get(0));
        // A success toast follows the post.
        idleUntil(() -> c.getString(R.string.twitter_update_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookPostAfterTheWorkoutIsMadeByTheServerFromTheUploadedWorkout() throws Exception {
        // Connected on the web site, through the page the app declares for it.
        browse(Robolectric.buildActivity(FacebookWebConnect.class).setup().get());
        EditFacebook settings = Robolectric.buildActivity(EditFacebook.class).setup().get();
        settings.findViewById(R.id.Connect).performClick();
        // Skips the progress dialog and waits for the result alert.
        idleUntil(() -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog));
        // Connect checks with the server and reports that the account is already connected,
        // because the page above connected it.
        assertEquals(c.getString(R.string.connect_to_facebook_already_connected),
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        ((CheckBox) settings.findViewById(R.id.add_msg)).setChecked(true);
        settings.finish();
        Settings.getInstance().setTwitterPreferences(c, 1, true, false);
        Settings.getInstance().setAutoUploadServer(c, true);
        // The test expects this workout's share to bring up the share dialog after these counted
        // shares.
        for (int i = 0; i < 4; i++) {
            Settings.getInstance().checkFBShareCount(c); // four shares before this one
        }
        WorkoutDetails details = details(saveRun(), true);

        idleUntil(() -> dialog() instanceof AlertDialog
                && c.getString(R.string.share).equals(String.valueOf(shadowOf((AlertDialog) dialog()).getTitle())));
        // Positive chooses Facebook, which opens the message dialog.
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // share on Facebook
        idleUntil(() -> dialog() instanceof TwitterDialog);
        ((EditText) dialog().findViewById(R.id.input)).setText("Felt great");
        dialog().findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> account.posts.size() == 1);
        // The server builds the post from the uploaded workout. It holds the message, 4.50 km, a
        // time of 0:00:24 (not Twitter's 00:00:24), 300 kcal and the page link.
        assertEquals("Facebook: Felt great\n4.50 km in 0:00:24, 300 kcal " + WORKOUT_PAGE + details.mWorkout.serverId,
                account.posts.get(0));
        // After the post the app offers the like dialog.
        idleUntil(() -> dialog() instanceof FacebookLikeDialog);
    }

    @Test
    public void planPageShowsTheProgressAndWhereThePlanIsBehindOrAhead() throws Exception {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // Module 4, the subscription: a trial the account already holds.
        Settings.getInstance().setJSONModule(c, new JSONObject("{\"module\":[{\"moduleId\":4,\"hasTrial\":true,"
                + "\"trialExpires\":" + (now + day) + "}]}"));
        // The uploaded run is the workout that the plan counts as done.
        assertTrue(WebProvider.upload(c, saveRun()).isOk());
        // Two weeks, half gone: 2 workouts (1 done), 30 km (4.5 done) and 200 kcal (300 done).
        server.web.setPlan(account.email, now - 7 * day, now + 7 * day, new int[] {ActivityType.RUNNING.value()}, 2, 30000, 0, 200);

        LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        // The first click fetches the plan and stores its JSON. The poll waits for that before the
        // second click renders it.
        main.findViewById(R.id.goal).performClick(); // the Plan page fetches the plan
        idleUntil(() -> Settings.getInstance().getJsonPlanString(c) != null);
        main.findViewById(R.id.goal).performClick(); // and shows it the next time
        TextBar progress = (TextBar) main.findViewById(R.id.progressBar);
        assertEquals("54%", progress.getText()); // (1/2 + 4.5/30 + 1) / 3, cut to a whole percent
        assertEquals(54, progress.getGreenLineProgress());
        assertEquals("1", ((TextView) main.findViewById(R.id.numberText)).getText().toString());
        // 2 planned minus 1 done leaves 1.
        assertEquals("1", ((TextView) main.findViewById(R.id.numberRemainingText)).getText().toString());
        assertEquals("4.5 km", ((TextView) main.findViewById(R.id.distanceText)).getText().toString());
        // 30 km minus the 4.5 km done leaves 25.5 km.
        assertEquals("25.5 km", ((TextView) main.findViewById(R.id.distanceRemainingText)).getText().toString());
        // At half time, 4.5 of 30 km is expected to show behind, and 300 of 200 kcal ahead.
        assertArrow(R.drawable.plan_strelka_behind, main.findViewById(R.id.distanceArrow));
        assertArrow(R.drawable.plan_strelka_fronti, main.findViewById(R.id.calArrow));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.timeArrow).getVisibility());
    }

    private static void assertArrow(int image, View arrow) {
        // The arrow must be visible and its drawable loaded from the given resource id.
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(image, shadowOf(((ImageView) arrow).getDrawable()).getCreatedFromResId());
    }
}
