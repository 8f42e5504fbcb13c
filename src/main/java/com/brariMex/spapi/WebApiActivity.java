/*
 * Hosts a bundled local HTML page in the HTML5Activity web view and gives that page four
 * JavaScript bridges: reading a cookie, reporting that it has loaded, quitting, and reading or
 * writing per-file boolean preferences. A progress dialog is shown in onCreate unless the page has
 * already reported loading. The dialog is dismissed by whichever comes first, the page's onLoaded
 * bridge call or the onPageLoaded callback, and the failed dismiss from the other is ignored.
 * Cancelling the dialog finishes the activity, and the back key is sent to the page as an event.
 */
package com.brariMex.spapi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanmelin.R;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.model.Settings;
import com.brariMex.spapi.webApi.HTML5Activity;

import org.jetbrains.annotations.NotNull;

public class WebApiActivity extends HTML5Activity {

    static private final String TAG = "WebApiActivity";
    private static final int DIALOG_PROGRESS = 1;

    /**
     * Set by onPageLoaded so that onCreate skips showing the progress dialog when the page
     * finished loading first.
     */
    private boolean loaded;

    @SuppressWarnings("UnusedDeclaration")
    @SuppressLint({"JavascriptInterface", "SdCardPath"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK_INT above 15 means API 16 and later; the window gets hardware acceleration while the
        // web view's own layer is forced to software rendering.
        if (Build.VERSION.SDK_INT > 15) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                findViewById(R.id.mainWebView).setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
        // Exposed to the page as the JavaScript object "Cookie"; get() returns the cookie that
        // Settings holds for the application context.
        addJavascriptInterface(new Object() {
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public String get() {
                return Settings.getInstance().getCookie(getApplicationContext());
            }
        }, "Cookie");
        // The page calls LoadingListener.onLoaded() to close the dialog; an
        // IllegalArgumentException from dismissDialog, raised when the dialog is not showing, is
        // swallowed.
        addJavascriptInterface(new Object() {
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public void onLoaded() {
                try {
                    dismissDialog(DIALOG_PROGRESS);
                } catch (IllegalArgumentException e) {
                    // Dialog already dismissed
                }

            }
        }, "LoadingListener");
        addJavascriptInterface(new Object() {
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public void quit() {
                finish();
            }
        }, "System");
        // Each call opens the private preferences file named by fileName; putBoolean commits
        // synchronously and returns whether the write succeeded, and getBoolean returns
        // defaultValue when the key is absent.
        addJavascriptInterface(new Object() {
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public boolean putBoolean(String fileName, String valueName, boolean value) {
                return getSharedPreferences(fileName, MODE_PRIVATE).edit().putBoolean(valueName, value).
                    commit();
            }
            @SuppressWarnings("UnusedDeclaration")
            @JavascriptInterface
            public boolean getBoolean(String fileName, String valueName, boolean defaultValue) {
                return getSharedPreferences(fileName, MODE_PRIVATE).getBoolean(valueName, defaultValue);
            }
        }, "SharedPreferences");
        // Showing a dialog can fail, for example when the window token is no longer valid; each
        // failure is only logged so creation still completes.
        try {
            if (!isFinishing()) {
                if (!loaded)
                    showDialog(DIALOG_PROGRESS);
            } else {
                Log.w(TAG, "Not showing progress dialog as the activity is currently finishing");
            }
        } catch (WindowManager.BadTokenException ex) {
            Log.w(TAG, "The dreaded bad token exception while showing progress dialog", ex);
        } catch (InflateException ex) {
            Log.e(TAG, "Could not inflate progress dialog", ex);
       } catch (RuntimeException ex) {
            Log.e(TAG, "Could not show progress dialog", ex);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_PROGRESS:
                result = DialogController.makeProgressDialog(this, R.string.connecting_with_server, false);
                // Cancellable, so pressing Back while connecting cancels the dialog, and the
                // listener then finishes the whole activity.
                result.setCancelable(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                          finish();
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /*
        Once the page has loaded, the loading dialog is dismissed.
     */
    @Override
    protected void onPageLoaded() {
        // Recorded before dismissing so that the check in onCreate does not show the dialog again
        // afterwards.
        loaded = true;
        super.onPageLoaded();
        try {
            dismissDialog(DIALOG_PROGRESS);
        } catch (IllegalArgumentException e) {
            // Dialog already dismissed
        }
    }

    @NotNull
    @Override
    protected String getPageURL() {
        return "file:///android_asset/www/main.html";
    }

    @NotNull
    @Override
    protected ContentView getContentView() {
        // Captured for the anonymous ContentView, which looks the web view up on the activity
        // rather than in the contentView argument.
        final WebApiActivity activity = this;
        return new ContentView(R.layout.mainapi) {

            @NotNull
            @Override
            protected WebView getWebView(View contentView) {
                return (WebView) activity.findViewById(R.id.mainWebView);
            }
        };
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // Back is always consumed (result stays true) and forwarded to the page as
            // "os:backButton"; the page can then close the activity through System.quit(). Every
            // other key goes to the superclass.
            case KeyEvent.KEYCODE_BACK:
                triggerEvent("os:backButton");
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
