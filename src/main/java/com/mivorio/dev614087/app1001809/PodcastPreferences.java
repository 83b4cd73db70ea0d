/*
 * Reads which player type the default shared preferences hold under "player_type".
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings.
 */
public class PodcastPreferences {
    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
