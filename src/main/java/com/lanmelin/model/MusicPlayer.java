package com.lanmelin.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.controllers.MusicController;
import com.lanmelin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enumeration for the music players supported.
 * Also contains relevant information required to start them
 */
public enum MusicPlayer {

    /**
     * DEFAULT has no package or activity name; both stay null.
     */
    DEFAULT(0),
    WINAMP(1, "Winamp","com.nullsoft.winamp","com.nullsoft.winamp.SplashScreenActivity"),
    POWER_AMP(2, "Power Amp", "com.maxmpz.audioplayer", "com.maxmpz.audioplayer.StartupActivity");


    /**
     * Whether or not this a default music player.
     */
    private boolean isDefault;

    /**
     * The ID of the music player
     */
    private final int id;

    /**
     * The friendly name of the music player
     * Applicable for all music players except DEFUALT
     */
    private String friendlyName;

    /**
     * The package name of the music player
     * Applicable for all music players except DEFUALT
     */
    private String packageName;
    /**
     * The activity name of the music player
     * Applicable for all music players except DEFUALT
     */
    private String activityName;


    /**
     * Constructor for default music player.
     */
    private MusicPlayer(int id){
        // Because packageName stays null, this entry must never reach the ComponentName branch or
        // the package matching; both are guarded by isDefault.
        isDefault = true;
        friendlyName = "Default";
        this.id = id;
    }

    /**
     * Constructor for music players.
     * @param id
     *              The ID of the music player, is unique for each music player.
     *              should ONLY be used for all music players except DEFUALT
     * @param friendlyName
     *              The friendly name of the music player
     * @param packageName
     *              The package name of the music player
     * @param activityName
     *              The activity name of the music player
     */
    private MusicPlayer(int id, String friendlyName, String packageName, String activityName){
        isDefault = false;
        this.friendlyName = friendlyName;
        this.packageName = packageName;
        this.activityName = activityName;
        this.id = id;
    }

    /**
     * Starts this music player. If the {@link MusicController} cannot start
     * it via an intent, the default player or the activity of this player
     * is started directly.
     *
     * @param c The current context
     * @return  False if starting the activity of this player failed, else true
     */
    public boolean start(@NotNull Context c){
        boolean isStarted = true;
        // Player-specific fallbacks run only when the controller's intent start fails. The
        // default-player fallback always reports success.
        if (!MusicController.startViaIntent(c)) {
            if (isDefault)
            {
                MusicController.tryStartMusicPlayer(c);
            }
            //if not default music player
            else
            {
                final Intent i =
                        new Intent(android.content.Intent.ACTION_VIEW)
                                .setComponent(new ComponentName(packageName,
                                        activityName));
                try {
                    c.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(
                            c,
                            StringUtils.errorMessageFormat(c, R.string.unable_to_start_music_player,e.getMessage()),
                            Toast.LENGTH_LONG).show();
                    Log.e("MusicPlayer", "Unable to start " + friendlyName, e);
                    isStarted = false;
                }
            }
        }
        return isStarted;
    }

    /**
     * Gets the ID of the music player
     * @return  ID of the music player
     */
    public int getID()
    {
        return id;
    }

    /**
     * Gets the appropriate music player according to the ID specified
     * @param id    ID of the music player
     * @return      The music player if a mapping exists with the
     *              specified ID otherwise null
     */
    public static @Nullable MusicPlayer fromID(int id){
        // A linear scan over the constants; an unknown ID gives null.
        for (final MusicPlayer mp : MusicPlayer.values()) {
            if (mp.getID() == id)
                return mp;
        }
        return null;
    }

    /**
     * Get a list of the music players installed on the phone.
     *
     * @param c The current context.
     *
     * @return A list of the music players installed on the current phone.
     */
    public static @NotNull List<MusicPlayer> getPlayers(@NotNull Context c){
        final MusicPlayer[] players = MusicPlayer.values();
        final int playerCount = players.length;
        final List<MusicPlayer> result = new ArrayList<>(playerCount);
        // The size assumes exactly one default entry among the constants.
        final List<MusicPlayer> nonDefaultPlayers = new ArrayList<>(playerCount - 1);
        // DEFAULT is always first and always present, even if the package query fails.
        result.add(DEFAULT);
        for (final MusicPlayer player : players) {
            if (!player.isDefault)
                nonDefaultPlayers.add(player);
        }
        try {
            final List<PackageInfo> packages =
                    c.getPackageManager().getInstalledPackages(0);
            for (final PackageInfo pack : packages) {
                for (MusicPlayer player : nonDefaultPlayers)
                {
                    // Matching is case-insensitive. The break stops at the first matching player,
                    // so a package is counted at most once.
                    if (pack.packageName.compareToIgnoreCase(player.packageName) == 0)
                    {
                        result.add(player);
                        break;
                    }
                }
                // Stops scanning once every supported player has been found.
                if (result.size() == playerCount) {
                    // no need to keep digging, all supported players were found
                    break;
                }
            }
        } catch (RuntimeException e) {
            // On failure, whatever players were found so far are returned.
            Log.w("MusicPlayer", "Could not get installed packages from the package manager", e);
        }
        return result;
    }

    @Override
    public String toString() {
        // DEFAULT shows "Default"; the others show their friendly name.
        return friendlyName;
    }
}
