/*
 * Exercises the account screens against the server held in WebServerRule: registering and logging
 * in, logging off, editing the profile, refused licence and trial requests, the update dialog, the
 * feed badge and sending a profile to an ANT+ scale. Most tests sign in with server.registerAnn()
 * and then open one screen directly, while the register and login test walks from screen to screen
 * with next, which asserts each started activity's class before building it. Server replies arrive
 * asynchronously, so tests wait with WebServerRule.idleUntil on a toast, a started activity or a
 * finishing screen before asserting.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.model.Module;
import com.lanmelin.model.MyLocation;
import com.lanmelin.model.Settings;
import com.lanmelin.model.VersionCheckTask;
import com.lanmelin.model.Workout;
import com.lanmelin.standin.WebStandIn;
import com.lanmelin.view.NewVersionDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Account features through their screens, against the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final WebServerRule server = new WebServerRule();

    private final Context c = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the activity the given screen started last, fails unless it is the expected class,
        // then builds and sets it up so the walk continues from it.
        final Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(Activity a, int id) {
        // Clearing the last toast first means a later idleUntil on toast() only ends once this
        // click has produced a new one.
        ShadowToast.reset();
        a.findViewById(id).performClick();
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void registerThenLogInWithWrongAndRightPassword() throws Exception {
        // A device account is added so the register screen can offer it; the assert below checks
        // the email field was filled with it.
        shadowOf(AccountManager.get(c)).addAccount(new Account("bob@example.org", "com.google"));
        final RegisterLoginEditSkip choice = Robolectric.buildActivity(RegisterLoginEditSkip.class,
                new Intent(c, RegisterLoginEditSkip.class).putExtra("fatherActivity", "register")).setup().get();
        click(choice, R.id.register);
        final RegisterFirst register = next(choice, RegisterFirst.class);
        assertEquals("bob@example.org", ((EditText) register.findViewById(R.id.email)).getText().toString());
        text(register, R.id.password, "pass123");
        text(register, R.id.confirm_password, "pass123");
        click(register, R.id.registerUser);
        // Registration goes to the server; the wait ends when the screen has started its next
        // activity, which must be EditInfo.
        WebServerRule.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        next(register, EditInfo.class);
        assertNotNull(server.web.account("bob@example.org"));
        assertTrue(Settings.getInstance().getRegistered(c));

        // Logging out first means the login below starts signed out, so the registered flag it
        // checks can only come from that login.
        UserInfoController.logout(c);
        final RegisterLoginEditSkip again = Robolectric.buildActivity(RegisterLoginEditSkip.class,
                new Intent(c, RegisterLoginEditSkip.class).putExtra("fatherActivity", "register")).setup().get();
        click(again, R.id.login);
        final Login login = next(again, Login.class);
        text(login, R.id.email, "bob@example.org");
        text(login, R.id.password, "wrong");
        click(login, R.id.login_button);
        WebServerRule.idleUntil(() -> toast() != null);
        // A wrong password gives the server's error toast and leaves the registered flag false.
        assertTrue(toast(), toast().contains("Wrong email or password"));
        assertFalse(Settings.getInstance().getRegistered(c));

        text(login, R.id.password, "pass123");
        click(login, R.id.login_button);
        // A good login finishes the Login screen; the toast and the stored profile email are read
        // once it has.
        WebServerRule.idleUntil(login::isFinishing);
        assertEquals(login.getString(R.string.login_success), toast());
        assertTrue(Settings.getInstance().getRegistered(c));
        assertEquals("bob@example.org", UserInfoController.getInstance(c).getUserInfo().email);
    }

    @Test
    public void logOffForgetsTheAccount() throws Exception {
        server.registerAnn();
        final Profile profile = Robolectric.buildActivity(Profile.class,
                new Intent(c, Profile.class).putExtra("fatherActivity", "settingsEdit")).setup().get();
        // Log off takes effect at once: flag, cookie and user info are checked right after the
        // click with no wait, and RegisterLoginEditSkip must then be the next screen.
        click(profile, R.id.logoff);
        assertFalse(Settings.getInstance().getRegistered(c));
        assertNull(Settings.getInstance().getCookie(c));
        assertNull(UserInfoController.getInstance(c).getUserInfo());
        next(profile, RegisterLoginEditSkip.class);
    }

    @Test
    public void profileIsSavedHereAndOnTheServer() throws Exception {
        server.registerAnn();
        final EditInfo edit = Robolectric.buildActivity(EditInfo.class,
                new Intent(c, EditInfo.class).putExtra("fatherActivity", "profile")).setup().get();
        text(edit, R.id.name, "Annie");
        text(edit, R.id.weight, "62.5");
        // Saving asks for confirmation in a dialog; its positive button sends the change, and the
        // screen finishes once it is done.
        click(edit, R.id.editInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServerRule.idleUntil(edit::isFinishing);
        assertEquals("Annie", UserInfoController.getInstance(c).getUserInfo().name);
        final WebStandIn.Account a = server.web.account("ann@example.org");
        assertEquals("Annie", a.nickname);
        // The weight typed as 62.5 is checked as a number on the server within 0.01.
        assertEquals(62.5, a.weight, 0.01);
    }

    @Test
    public void licenceKeyAndTrialAreRefused() throws Exception {
        server.registerAnn();
        final Licence licence = Robolectric.buildActivity(Licence.class).setup().get();
        final ViewGroup entry = (ViewGroup) licence.findViewById(R.id.licenceEntry);
        ((EditText) entry.getChildAt(0)).setText("ABCDEFGHJKLMNPQR");
        // The key is typed into the first child of licenceEntry, and the server rejects it.
        click(licence, R.id.enter_sub);
        WebServerRule.idleUntil(() -> toast() != null);
        assertTrue(toast(), toast().contains("Licence key not valid"));

        // The trial request is refused as well; the screen stays open and modules 3 and 4 stay
        // invalid.
        click(licence, R.id.trail_sub);
        WebServerRule.idleUntil(() -> toast() != null);
        assertTrue(toast(), toast().contains("No trial available"));
        assertFalse(licence.isFinishing());
        assertFalse(Module.isValid(3, c));
        assertFalse(Module.isValid(4, c));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        server.registerAnn();
        // The server reports 1.10 as the latest version, and the dialog is expected to appear for
        // it.
        server.web.setLatestVersion("1.10");
        // The program runs the check after an upload; any of its screens can host it.
        final Profile host = Robolectric.buildActivity(Profile.class).setup().get();
        // The check is run directly with a Profile screen as its host and null as its second
        // argument.
        new VersionCheckTask(host, null).execute();
        WebServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NewVersionDialog);
        assertEquals(host.getString(R.string.new_version_available),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.newVersionText)).getText().toString());
        // The dialog's window is expected to be wider than half the screen width.
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getDecorView().getWidth() > host.getResources().getDisplayMetrics().widthPixels / 2);
    }

    @Test
    public void mainScreenShowsTheNewFeedCount() throws Exception {
        server.registerAnn();
        // The two counts given, 2 and 1, add up to the 3 the badge is expected to show.
        server.web.addFeeds("ann@example.org", 2, 1);
        Settings.getInstance().setStartedApp(c);
        final LanmeLin main = Robolectric.buildActivity(LanmeLin.class).setup().get();
        final TextView badge = (TextView) main.findViewById(R.id.notification);
        WebServerRule.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void scaleGetsTheProfileWithTheTrainingLevelOfTheLast14Days() throws Exception {
        server.registerAnn();
        // One workout a day old (86400000 ms) lasting 1800 s, inside the 14 days the training
        // level is taken from.
        final Workout w = new Workout(0, UserInfoController.getInstance(c).getUserInfo());
        w.locations.add(new MyLocation());
        w.locations.get(0).setTimestamp(System.currentTimeMillis() - 86400000L);
        w.totalTime = 1800;
        WorkoutsController.getInstance(c).saveWorkout(w);
        AntInterface.setRadio(true);
        final EditInfo edit = Robolectric.buildActivity(EditInfo.class).setup().get();
        click(edit, R.id.from_scale);
        // The scale's main data page with weight 0xFFFE: it waits for the user's profile.
        WebServerRule.idleUntil(() -> AntInterface.receive((short) 7, new byte[]{9, 78, 2, 1, 0, 0, 0, 0, 0, (byte) 0xFE, (byte) 0xFF}));
        // Lets the screen handle the scale's message before the second tap, which sends the
        // profile.
        ShadowLooper.idleMainLooper();
        click(edit, R.id.from_scale);
        // Waits until data has been sent for the first argument 2, then checks byte 7 of it.
        WebServerRule.idleUntil(() -> AntInterface.getSentData((byte) 2) != null);
        assertEquals(3, AntInterface.getSentData((byte) 2)[7]); // the training level
        // Turns the radio back off at the end of the test.
        AntInterface.setRadio(false);
    }
}
