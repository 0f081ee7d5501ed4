/*
 * Answers playback preference lookups; the context is not read, and streaming is always the player
 * type returned.
 */
package com.solvovia.populer.offline;

import android.content.Context;

/**
 * Playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
