package com.solvovia.populer.offline;

/**
 * Receives a file's tags on the main thread, or null when they can't be read.
 */
interface InfoCallback {
    /**
     * A null argument means the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
