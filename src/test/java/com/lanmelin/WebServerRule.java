package com.lanmelin;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.UserInfo;
import com.lanmelin.providers.Hosts;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.standin.WebStandIn;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the web stand-in for one test and points the app's hosts at it.
 */
public class WebServerRule extends ExternalResource {
    public WebStandIn web;

    @Override
    protected void before() throws Throwable {
        web = WebStandIn.start();
        Hosts.setBase(web.base());
    }

    @Override
    protected void after() {
        Hosts.setBase(null);
        web.stop();
    }

    /** Ann's account, registered on the server from this phone and kept here, as after a registration. */
    public UserInfo registerAnn() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        UserInfo u = new UserInfo();
        u.email = "ann@example.org";
        u.password = "secret1";
        u.name = "Ann";
        u.weight = 60;
        u.height = 170;
        u.date = "1990-5-12";
        assertTrue(WebProvider.register(u, c).isOk());
        UserInfoController.getInstance(c).saveUserInfo(u);
        return u;
    }

    /** Runs the main looper until the condition holds: the app's worker threads post their results to it. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
