package com.lanmelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmelin.providers.Hosts;
import com.lanmelin.standin.WebStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher screen under Robolectric, the host: creates SplashScreen, lets
 * 2 s pass, then creates each screen of the app that the previous one started. For each screen
 * (and a dialog it shows) it prints the visible texts and saves target/screens/NN-Name.png.
 * The README's start command runs it; `mvn test` does not (its name is no test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        // Stand-ins from stubs/ for the servers the app talks to start here.
        WebStandIn web = WebStandIn.start();
        Hosts.setBase(web.base());

        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int n = 1; screen != null; n++) {
            show(String.format("%02d-%s", n, screen.getClass().getSimpleName()), screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(String.format("%02d-%s-dialog", n, screen.getClass().getSimpleName()), dialog.getWindow().getDecorView());
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            screen = next();
        }
    }

    /** Creates and focuses the next screen of the app that was started, or gives null. */
    private static Activity next() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true).get();
            }
            System.out.println("(outside the app: " + intent + ")");
        }
        return null;
    }

    private static void show(String name, View root) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name);
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
