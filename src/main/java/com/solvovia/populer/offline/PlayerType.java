package com.solvovia.populer.offline;

/**
 * How tracks are played; streaming is the only way.
 */
public enum PlayerType {
    /**
     * PodcastPreferences.getPlayerType always returns this value.
     */
    STREAM
}
