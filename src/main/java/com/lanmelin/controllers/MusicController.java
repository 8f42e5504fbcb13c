package com.lanmelin.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.util.collections.IterableHashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static controller class for starting a music player on different types of phones.
 * The system music intents are tried first; if they fail, the known music player activities
 * (e.g. com.htc.music, com.sec.android.app.music, com.sonyericsson.music) are tried in turn.
 */
public final class MusicController {

    /** Package of the default music player and its browser activity */
    private final static String DEFAULT_MUSIC_PLAYER = "com.android.music",
                                MUSIC_BROWSER_ACTIVITY = "com.android.music.MusicBrowserActivity";

    /**
     * Static use only; no instances.
     */
    private MusicController() {}

    /**
     * Retrieves the key-value coordinate string pairs of known music player packages and their
     * implemented activities.
     * @param depth Depth; we will go deep in the depth chain until we don't find the player we're
     *              looking for or we have covered the entire chain.
     * @return String coordinates (package name -> actId) of the music player(s) as supported.
     */
    @Nullable
    private static IterableHashMap<String, String> getKnownPlayers(int depth) {
        // Depth 0 lists several candidate players, depths 1 to 3 each hold a single fallback, and
        // any other depth returns null.
        IterableHashMap<String, String> result = new IterableHashMap<>();
        switch (depth) {
            case 0: {
                // This player is added only when Settings.isSonyEricssonPhone() returns true.
                if (Settings.isSonyEricssonPhone()) {
                    result.put("com.sonyericsson.music", "com.sonyericsson.music.PlayerActivity");
                }
                result.put("com.android.music", "com.android.music.MediaPlaybackActivity");
                result.put("com.htc.music", "com.htc.music.HtcMusic");
                result.put("com.sec.android.app.music", "com.sec.android.app.music.player.activity.MusicPlayer");
                result.put("com.google.android.music", "com.android.music.MusicBrowserActivity");
                result.put("com.motorola.cmp", "com.motorola.cmp.HomeListActivity");
                break;
            }
            case 1: {
                result.put("com.android.music", "com.android.music.MusicBrowserActivity");
                break;
            }
            case 2: {
                result.put("com.android.music", "com.android.music.list.activity.MpMainTabActivity");
                break;
            }
            case 3: {
                result.put("com.nullsoft.winamp", "com.nullsoft.winamp.SplashScreenActivity");
                break;
            }
            default: {
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Attempts to start a music player activity on whatever device depending on the Map of known
     * activity players.
     * @param c Current context
     */
    public static void tryStartMusicPlayer(@NotNull Context c) {
        // The system music intents are tried first; the explicit player components are tried only
        // if both of them fail.
        if (!startViaIntent(c)) {
            final Context ctx = c;
            int currDepth = 0;
            IterableHashMap<String, String> players = getKnownPlayers(currDepth);
            while (players != null) {
                for (Map.Entry<String, String> p : players) {
                    String pkg = p.getKey();
                    String actId = p.getValue();
                    // startActivity throws when the component is not installed. The error is
                    // skipped and the next entry is tried, and the first success returns, so only
                    // one player is launched.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        ComponentName cn = new ComponentName(pkg, actId);
                        i.setComponent(cn);
                        ctx.startActivity(i);
                        return;
                    } catch (Exception e) {
                        // Try the next player
                    }
                }
                // Select deeper depth level if we failed so far
                currDepth++;
                // A null result past depth 3 ends the loop, so all four levels are tried before
                // the toast is shown.
                players = getKnownPlayers(currDepth);
            }

            // If we've come to this point here, we've failed everything
            Toast.makeText(c, R.string.unable_to_start_music_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attempts to start the music player via a given intent
     * @param c Current context
     * @return True if the intent was triggered, False otherwise (this does not guarantee that a
     * music player will be available to run the intent).
     */
    public static boolean startViaIntent(@NotNull Context c) {
        // Below FROYO no intent is tried and false is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // makeMainSelectorActivity and CATEGORY_APP_MUSIC exist only from API 15
            // (ICE_CREAM_SANDWICH_MR1).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    c.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
                    return true;
                } catch (Exception e) {
                    Log.w("MusicController", "Failed to start music player via android.intent.category.APP_MUSIC intent", e);
                }
            }

            // Also tried when the selector intent above threw.
            Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
            try {
                c.startActivity(intent);
                // true only means startActivity did not throw.
                return true;
            } catch (Exception e) {
                Log.w("MusicController", "Failed to start music player via android.intent.action.MUSIC_PLAYER intent", e);
            }
        }
        return false;
    }
}
