package com.solvovia.populer.offline;

/**
 * A file's tags for the track-info dialog. A tag the file lacks is null.
 */
final class TrackInfo {
    /**
     * The track-info callbacks copy these into the activity as they are, so a null tag stays null
     * there.
     */
    String artist;
    String album;
    String year;
}
