package com.lanmelin;

import com.lanmelin.providers.Hosts;
import com.lanmelin.standin.WebStandIn;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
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
