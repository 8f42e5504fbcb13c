/*
 * Robolectric tests that reach the weather, help, HTML5 and music screens from the main screen and
 * check what each one shows or does. main() stores the started and registered flags and then
 * builds LanmeLin. open() takes the intent from StartTest.nextScreen, checks which class it
 * targets, and builds that screen from the same intent. The weather tests wait through runUntil,
 * which moves the main looper's clock forward while it polls. The @After step resets the stored
 * place, because WeatherPreferences keeps its value from one test to the next.
 */
package com.lanmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariMex.spapi.WebApiActivity;
import com.lanmelin.model.Settings;
import com.lanmelin.weather.controller.ActivityWeatherSetting;
import com.lanmelin.weather.model.WeatherPreferences;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Weather, help, the HTML5 section and the music player, opened from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * The rule's server is the host of the help page: the expected URL starts with
     * server.web.base(), and the test reads the page back from that server.
     */
    @Rule
    public final WebServerRule server = new WebServerRule();

    /**
     * Application context shared by the tests and the screens, and the one the Settings and
     * WeatherPreferences singletons read and write through.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @After
    public void noPlaceChosen() {
        // "0" is the value the no-place test expects to remain stored, so each test starts with no
        // place chosen.
        WeatherPreferences.getInstance(c).setLocation("0");
    }

    /**
     * Both flags are stored before the activity is built, so its setup reads them.
     */
    private LanmeLin main() {
        Settings.getInstance().setStartedApp(c);
        Settings.getInstance().setRegistered(true, c);
        return Robolectric.buildActivity(LanmeLin.class).setup().get();
    }

    /**
     * The class check fails with a clear message if a different screen was started. Building from
     * the started intent keeps its extras for the new screen.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        final Intent next = StartTest.nextScreen();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The weather screen's requests wait on the main looper's clock: it runs on while waiting. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Each poll idles the main looper for 100 ms, so posts delayed on its clock run between
        // checks of done. How long it keeps trying is left to WebServerRule.idleUntil.
        WebServerRule.idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.call();
        });
    }

    private static String text(Activity a, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherOfTheChosenPlaceShowsTheServersValuesForIt() throws Exception {
        // The stored place id decides which place's weather the screen asks for. The assertions
        // below are the values expected for that id.
        WeatherPreferences.getInstance(c).setLocation("1002");
        main().onMenuItemSelected(0, new RoboMenuItem(R.id.weather));
        final ActivityWeatherSetting weather = open(ActivityWeatherSetting.class);
        // The layout becomes visible only once the data has been filled in, so the texts are read
        // after this point.
        runUntil(() -> weather.findViewById(R.id.weatherLayout).getVisibility() == View.VISIBLE);
        assertEquals("Lisbon", text(weather, R.id.location));
        assertEquals("Portugal", text(weather, R.id.country));
        assertEquals("Temperature: 18 C", text(weather, R.id.temperature));
        assertEquals("61%", text(weather, R.id.humidityValue));
        assertEquals("22 km/h", text(weather, R.id.windValue));
        assertEquals("16.1 km", text(weather, R.id.visiValue));
        assertEquals("20 C", text(weather, R.id.temperature_high_one_value));
        assertEquals("14 C", text(weather, R.id.temperature_low_two_value));
        // Drawables can't be compared directly, so the icon is identified by the resource id its
        // drawable was created from.
        assertEquals(R.drawable.c30, shadowOf(((ImageView) weather.findViewById(R.id.weather_icon)).getDrawable()).getCreatedFromResId());
    }

    /** The weather screen for the stored place; once it waits for the network location, that fix. */
    private ActivityWeatherSetting weatherFrom(String place, double lat, double lng) throws Exception {
        // The place is stored and the network provider enabled before the screen is built, because
        // its setup reads both.
        WeatherPreferences.getInstance(c).setLocation(place);
        final LocationManager locations = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final ActivityWeatherSetting weather = Robolectric.buildActivity(ActivityWeatherSetting.class).setup().get();
        // A showing dialog is taken as the sign that the screen is waiting for a location. The fix
        // is sent only after that, so it reaches a screen that is already waiting for it.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(locations).simulateLocation(fix);
        return weather;
    }

    @Test
    public void anUnknownPlaceGivesWayToThePlaceOfTheNetworkLocation() throws Exception {
        // "999" is a place id with no place behind it. The network fix takes its place, and the
        // stored id becomes the one found for the fix.
        final ActivityWeatherSetting weather = weatherFrom("999", 59.92, 10.75);
        runUntil(() -> "Oslo".equals(text(weather, R.id.location)));
        assertEquals("1001", WeatherPreferences.getInstance(c).getLocation());
    }

    @Test
    public void withNoPlaceChosenALocationFarFromAnyPlaceHasNoWeather() throws Exception {
        // Latitude -75 is far from every place. The screen finishes with the no-weather toast, and
        // the stored place stays "0" instead of being replaced.
        final ActivityWeatherSetting weather = weatherFrom("0", -75, 0);
        runUntil(weather::isFinishing);
        assertEquals(c.getString(R.string.no_weather), ShadowToast.getTextOfLatestToast());
        assertEquals("0", WeatherPreferences.getInstance(c).getLocation());
    }

    @Test
    public void helpOpensTheHelpHostsAndroidPosts() throws Exception {
        main().onMenuItemSelected(0, new RoboMenuItem(R.id.help));
        final HelpBlogPage help = open(HelpBlogPage.class);
        // getDeclaredField only sees fields declared on the class itself, so the field is looked
        // up on SportyPalWebActivity, where webview is declared, and read from the help screen.
        final Field f = SportyPalWebActivity.class.getDeclaredField("webview");
        f.setAccessible(true);
        final String url = shadowOf((WebView) f.get(help)).getLastLoadedUrl();
        assertEquals(server.web.base() + "/helpblog.example/tag/android/", url);
        // Opening the loaded URL also checks that the server actually serves the page the screen
        // points at.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Recording a workout"));
        }
    }

    @Test
    public void theHtml5PageCallsTheActivitysBridge() throws Exception {
        // The main screen's API button opens the HTML5 screen.
        main().findViewById(R.id.apiBtn).performClick();
        final WebApiActivity web = open(WebApiActivity.class);
        final WebView view = (WebView) web.findViewById(R.id.mainWebView);
        assertEquals("file:///android_asset/www/main.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream in = web.getAssets().open("www/main.html")) {
            // The page itself calls LoadingListener.onLoaded(). The test makes that call by hand
            // further down, since the WebView here does not run the page's script.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("LoadingListener.onLoaded()"));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(false, js(view, "SharedPreferences", "getBoolean", "web", "visited", false));
        js(view, "SharedPreferences", "putBoolean", "web", "visited", true);
        js(view, "LoadingListener", "onLoaded");
        // The version the page gets matches the versionName in the package info.
        assertEquals(web.getPackageManager().getPackageInfo(web.getPackageName(), 0).versionName, js(view, "AppInfo", "getVersion"));
        assertTrue(web.getSharedPreferences("web", Context.MODE_PRIVATE).getBoolean("visited", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        js(view, "System", "quit");
        assertTrue(web.isFinishing());
    }

    /** Calls a bridge method as the page does: only methods marked for JavaScript are reachable. */
    private static Object js(WebView view, String object, String method, Object... args) throws Exception {
        final Object bridge = shadowOf(view).getJavascriptInterface(object);
        // getMethods also returns inherited public methods. The first one with a matching name and
        // the annotation is invoked, so with overloads the arguments must fit that method, or
        // invoke throws IllegalArgumentException.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        // Methods that exist but lack the annotation end here, just as the page could not call
        // them.
        throw new AssertionError(object + "." + method + " is not reachable from JavaScript");
    }

    @Test
    public void musicOpensAnInstalledPlayerWhenNoAppTakesTheMusicIntents() {
        final LanmeLin main = main();
        // With activity checking on, starting an intent that no activity resolves fails. That way,
        // only the player component registered below can take the menu's intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final ComponentName player = new ComponentName("com.htc.music", "com.htc.music.HtcMusic");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(player);
        // The player accepts only ACTION_VIEW, so the check below shows that the menu falls back
        // to a view intent that resolves to it.
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(player, new IntentFilter(Intent.ACTION_VIEW));
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.music_player));
        assertEquals(player, StartTest.nextScreen().getComponent());
    }
}
