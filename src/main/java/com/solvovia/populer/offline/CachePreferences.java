package com.solvovia.populer.offline;

/**
 * Cache preferences.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * Records of downloaded tracks are checked against the files on disk.
     */
    static boolean isFileCheckEnabled() {
        // Fixed, so no setting turns the check off.
        return true;
    }

    /**
     * Tracks left queued are queued again.
     */
    static boolean isAutoDownloadEnabled() {
        // Fixed, so no setting turns it off.
        return true;
    }
}
