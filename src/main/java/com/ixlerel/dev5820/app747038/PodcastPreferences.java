/*
 * Reads the player mode from the app's default shared preferences, where it is stored under the
 * name of its enum constant.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    private static final String KEY_PLAYER_MODE = "player_mode";

    public static PlayerMode getPlayerMode(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        // A missing key gives STREAM. A stored name that matches no PlayerMode constant makes
        // valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(name);
    }
}
