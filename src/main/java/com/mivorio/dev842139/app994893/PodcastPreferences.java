/*
 * Reads the chosen player type by name from the default shared preferences, falling back to STREAM
 * when none is stored.
 */
package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
