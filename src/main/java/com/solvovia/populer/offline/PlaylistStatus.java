package com.solvovia.populer.offline;

/**
 * What a playlist manager is doing, or how its last request ended. The managers keep the name in
 * their preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks values already saved.
     */
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
